/*
 * Runs as a background service that receives language update, update-result and delete broadcasts
 * from permission holders and acts on them. Update requests share static state:
 * numberLanguagesProcessing counts requests, and once it passes 3, further requests wait in
 * waitingForDownloadLanguages until an update-result broadcast frees a slot. Delete requests
 * remove a language folder and broadcast the outcome. Both paths clear DataStorageProvider's cache
 * after acting. onCreate registers the three receivers and cleans up failed languages, onDestroy
 * unregisters them, and the two static helpers let other code read and prune the waiting queue.
 */
package com.zensatro.resourcemanager;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.IBinder;

import com.zensatro.resourcemanager.core.FileSystemHelper;
import com.zensatro.resourcemanager.core.LanguageUpdater;
import com.zensatro.resourcemanager.util.Utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ResourceManagerService extends Service {
	private static final boolean DBG = false;

	/**
	 * Handles ACTION_DELETE_LANG by deleting the folder the helper maps the language to. It
	 * answers with ACTION_DELETE_LANG_RESULT, which carries the result code, the language and
	 * whether a preloaded copy is still found.
	 */
	private class DeleteReceiver extends BroadcastReceiver {
		private final String TAG = DeleteReceiver.class.getSimpleName();
		private static final boolean DBG = false;

		@Override
		public void onReceive(Context context, Intent action) {
			if (action.getAction().equals("com.zensatro.resourcemanager.ACTION_DELETE_LANG")){		
					FileSystemHelper fileSystemHelper = new FileSystemHelper(context);
					String lang = action.getExtras().getString("com.zensatro.resourcemanager.EXTRA_LANG");
					// The result stays RESULT_FAILURE when the helper has no path for the
					// language, when the path is not an existing directory, or when
					// Utils.deleteDir returns false.
					int result = ResourceManagerIntent.RESULT_FAILURE;
					boolean preload = false;
					
					String folderToDeletePath = fileSystemHelper.getPath(lang);
					if (folderToDeletePath != null) {
						File folderToDelete = new File(folderToDeletePath);
						if ((folderToDelete.exists()) && (folderToDelete.isDirectory())
	    						&& (Utils.deleteDir(folderToDelete))) {
	    					result = ResourceManagerIntent.RESULT_SUCCESS;
	    				}
	
						// A new helper is built after the deletion so the language is resolved
						// again; if it now maps to a path that isPreloadedPath accepts, the reply
						// says a preloaded version remains.
						FileSystemHelper refreshedFileSystemHelper = new FileSystemHelper(context);
						String folderPath = refreshedFileSystemHelper.getPath(lang);
						if (folderPath != null && FileSystemHelper.isPreloadedPath(folderPath)) {
							preload = true;
						}
					}
	
					// The cache is cleared whatever the outcome, including when nothing was
					// deleted.
					DataStorageProvider.clearCache();
					
					Intent intent = new Intent();
					intent.setAction("com.zensatro.resourcemanager.ACTION_DELETE_LANG_RESULT");
					intent.putExtra("com.zensatro.resourcemanager.EXTRA_DELETE_RESULT", result);
					intent.putExtra("com.zensatro.resourcemanager.EXTRA_LANG", lang);
					intent.putExtra("com.zensatro.resourcemanager.EXTRA_LANG_PRELOADED", preload);

					context.sendBroadcast(intent);
			}
		}
	}

	/**
	 * One class serves both update actions; the service registers one instance per action, and
	 * both instances change the same static counter and queue.
	 */
	private class UpdateReceiver extends BroadcastReceiver {
		private final String TAG = UpdateReceiver.class.getSimpleName();
		private static final boolean DBG = false;

		@Override
		public void onReceive(Context context, Intent action) {
			if (action.getAction().equals("com.zensatro.resourcemanager.ACTION_UPDATE_LANG")){//ask for downloading new language
				// The counter counts each request, whether started or queued. Example: with three
				// updates under way, a fourth request raises it to 4, which is above 3, so that
				// intent is queued instead of started.
				numberLanguagesProcessing++;
				if(numberLanguagesProcessing > 3){//the maximum number of language for downloading is 3
					waitingForDownloadLanguages.add(action);
				}else{
					makeUpdate(action, context);
				}
			}else if(action.getAction().equals("com.zensatro.resourcemanager.ACTION_UPDATE_LANG_RESULT")){//receive download language done
				// A finished update frees a slot, so the oldest queued intent is taken in its
				// place.
				if(waitingForDownloadLanguages.size() > 0){//take next language
					Intent nextIntent = waitingForDownloadLanguages.remove(0);
					
					String langName = nextIntent.getExtras().getString("com.zensatro.resourcemanager.EXTRA_LANG");
					boolean languageCancelled = LanguageUpdater.isCancelled(langName);
					
					// Intents whose language LanguageUpdater reports as cancelled are dropped one
					// after another; if the queue runs out while the last one taken is cancelled,
					// nothing is started.
					while(languageCancelled && waitingForDownloadLanguages.size() > 0){//if cancel language try to take next language 
						nextIntent = waitingForDownloadLanguages.remove(0);
						langName = nextIntent.getExtras().getString("com.zensatro.resourcemanager.EXTRA_LANG");
						languageCancelled = LanguageUpdater.isCancelled(langName);
					}
					
					if(!languageCancelled){
						makeUpdate(nextIntent, context);
					}
				}
				
				// The counter is lowered only when Utils.isSpecificLanguage rejects the language
				// named in the result broadcast, not the language just started.
				String lg = action.getExtras().getString("com.zensatro.resourcemanager.EXTRA_LANG");
				if(!Utils.isSpecificLanguage(lg)){
					numberLanguagesProcessing--;
				}
			}
		}
	}

	private final UpdateReceiver mUpdateReceiver = new UpdateReceiver();
	/**
	 * A second UpdateReceiver instance; it is registered only for ACTION_UPDATE_LANG_RESULT, so in
	 * practice it runs the result branch.
	 */
	private final UpdateReceiver mResponseReceiver = new UpdateReceiver();
	private final DeleteReceiver mDeleteReceiver = new DeleteReceiver();

	/**
	 * start the update of a given language
	 * @param action intent
	 * @param context calling context
	 */
	private void makeUpdate(Intent action, Context context) {
		// Reads the language, the PendingIntent and the three notification texts from the
		// request's extras, passes them to a new LanguageUpdater, then clears
		// DataStorageProvider's cache.
		LanguageUpdater updater = new LanguageUpdater(context);
		String lang = action.getExtras().getString("com.zensatro.resourcemanager.EXTRA_LANG");
		
		PendingIntent pendingIntent = action.getExtras().getParcelable("com.zensatro.resourcemanager.EXTRA_PENDING_INTENT");
		
		String notificationTitle = action.getExtras().getString("com.zensatro.resourcemanager.EXTRA_NOTIFICATION_TITLE");
		String successText = action.getExtras().getString("com.zensatro.resourcemanager.EXTRA_UPDATE_SUCCESS_TEXT");
		String failedText = action.getExtras().getString("com.zensatro.resourcemanager.EXTRA_UPDATE_FAILED_TEXT");
		updater.update(lang, pendingIntent, notificationTitle, successText, failedText);

		DataStorageProvider.clearCache();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients reach the service only through the broadcasts it
		// registers for.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Class<?> classInitManager;
		try {
			// Looks up a static Initialize(Resources) method by name and invokes it with the
			// service's resources. Every lookup or invocation failure is caught and ignored, so
			// the service starts without this step when the class or method is absent.
			classInitManager = Class.forName("com.zensatro.resourcemanager.InitResourceManagerService");

			Class<?>[] parameterTypes = new Class[1];
			parameterTypes[0] = Resources.class;
			// call by reflection
			Method methodInit = classInitManager.getDeclaredMethod("Initialize", parameterTypes);
			methodInit.invoke(null, getResources());
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}

		IntentFilter updateFilter = new IntentFilter("com.zensatro.resourcemanager.ACTION_UPDATE_LANG");
		IntentFilter responseFilter = new IntentFilter("com.zensatro.resourcemanager.ACTION_UPDATE_LANG_RESULT");
		IntentFilter deleteFilter = new IntentFilter("com.zensatro.resourcemanager.ACTION_DELETE_LANG");

		// Only apps that hold the permission reach these receivers; this app holds it for its results.
		registerReceiver(mUpdateReceiver, updateFilter, ResourceManagerIntent.PERMISSION, null);
		registerReceiver(mResponseReceiver, responseFilter, ResourceManagerIntent.PERMISSION, null);
		registerReceiver(mDeleteReceiver, deleteFilter, ResourceManagerIntent.PERMISSION, null);

		// clean up failed language
		cleanFailedLangs();
	}

	private void cleanFailedLangs() {
		// Delegates clean-up to FileSystemHelper: first the languages it treats as failed, then
		// its download files.
		FileSystemHelper.cleanFailedLangs(this);
		FileSystemHelper.cleanDownloadFiles();
	}

	@Override
	public void onDestroy() {
		// Unregisters the three receivers registered in onCreate, before the superclass teardown.
		unregisterReceiver(mUpdateReceiver);
		unregisterReceiver(mResponseReceiver);
		unregisterReceiver(mDeleteReceiver);
		super.onDestroy();
	}
	
	/** liste of language ready for download */
	private static ArrayList<Intent> waitingForDownloadLanguages = new ArrayList<Intent>();
	
	/** number of languages processing */
	private static int numberLanguagesProcessing = 0;

	/**
	 * get the list of language ready to download
	 * @return List of language
	 */
	public static List<String> getWaitForDownloadingLanguage(){
		// Builds a new list of the EXTRA_LANG value of each queued intent, in queue order, so
		// callers do not iterate the queue itself.
		ArrayList<String> res = new ArrayList<String>();
		for (Intent intent : waitingForDownloadLanguages) {
			res.add(intent.getExtras().getString("com.zensatro.resourcemanager.EXTRA_LANG"));
		}
		return res;
	}

	/**
	 * remove language from the ready to download list
	 * @param langName language name we want to delete
	 */
	public static void removeFromWaitingDownloadList(String langName){
		for (Intent intent : waitingForDownloadLanguages) {
			// Only the first queued intent for the language is removed. The break is needed
			// because removing from the list inside the for-each loop would make the iterator
			// throw ConcurrentModificationException on its next step.
			if( intent.getExtras().getString("com.zensatro.resourcemanager.EXTRA_LANG").equals( langName)){
				waitingForDownloadLanguages.remove(intent);
				break;
			}
		}
	}
}
