/*
 * Intent actions, extra keys and result codes for talking to the resource manager service: update
 * and delete requests, progress broadcasts and result replies. Every name is built on PREFIX so it
 * stays unique to this package.
 */
package com.zensatro.resourcemanager;

public interface ResourceManagerIntent {
	
	public static final String RESOURCE_MANAGER_SERVICE_NAME = "com.zensatro.resourcemanager.ResourceManagerService";
	
	public static final String PREFIX = "com.zensatro.resourcemanager.";
	
	// Start Intents
	
	/**
	 * Intent to ask the resourcemanager service to download or update a language.
	 */
	public static final String ACTION_UPDATE_LANG = PREFIX + "ACTION_UPDATE_LANG";
	
	/**
	 * Extras carried by progress broadcasts, giving the total size, the size done so far and the
	 * progress value.
	 */
	public static final String EXTRA_TOTAL_SIZE = PREFIX + "EXTRA_TOTAL_SIZE";
	public static final String EXTRA_PROGRESS_SIZE = PREFIX + "EXTRA_PROGRESS_SIZE";
	public static final String EXTRA_PROGRESS = PREFIX + "EXTRA_PROGRESS";
	/**
	 * Written out in full, yet it equals PREFIX + "EXTRA_LANG".
	 */
	public static final String EXTRA_LANG = "com.zensatro.resourcemanager.EXTRA_LANG";
	public static final String EXTRA_LANG_PRELOADED = PREFIX + "EXTRA_LANG_PRELOADED";
	public static final String EXTRA_PENDING_INTENT = PREFIX + "EXTRA_PENDING_INTENT";
	public static final String EXTRA_NOTIFICATION_TITLE = PREFIX + "EXTRA_NOTIFICATION_TITLE";

	// End Intents
	
	// Result of update / delete
	public static final int RESULT_SUCCESS = 0;
	/**
	 * Holds RESULT_SUCCESS (0) or one of the negative RESULT_FAILURE codes below; the text extras
	 * hold a message for each outcome.
	 */
	public static final String EXTRA_UPDATE_RESULT = PREFIX + "EXTRA_UPDATE_RESULT";
	public static final String EXTRA_UPDATE_SUCCESS_TEXT = PREFIX + "EXTRA_UPDATE_SUCCESS_TEXT";
	public static final String EXTRA_UPDATE_FAILED_TEXT = PREFIX + "EXTRA_UPDATE_FAILED_TEXT";

	/**
	 * Update/Delete failed for an unknown reason
	 */
	public static final int RESULT_FAILURE = -1;
	/**
	 * Update failed because there is no space left on the device
	 */
	public static final int RESULT_FAILURE_NO_SPACE_LEFT = -2;
	/**
	 * Update failed because the media was removed during the update
	 */
	public static final int RESULT_FAILURE_MEDIA_REMOVED = -3;
	/**
	 * Update failed because user has canceled the update
	 */
	public static final int RESULT_FAILURE_USER_CANCEL = -4;

	/**
	 * Update progress
	 */
    public static final String ACTION_UPDATE_LANG_PROGRESS = PREFIX + "ACTION_UPDATE_LANG_PROGRESS";

	/**
	 * Internal task to cancel update
	 */
    public static final String ACTION_CANCEL_LANG_UPDATE = PREFIX + "ACTION_CANCEL_LANG_UPDATE";

    /**
     * Internal task to delete lang
     */
    public static final String ACTION_DELETE_LANG = PREFIX + "ACTION_DELETE_LANG";

    /**
     * Broadcast reply for update
     */
    public static final String ACTION_UPDATE_LANG_RESULT = PREFIX + "ACTION_UPDATE_LANG_RESULT";

    /**
     * Broadcast reply for delete
     */
    public static final String ACTION_DELETE_LANG_RESULT = PREFIX + "ACTION_DELETE_LANG_RESULT";
    /**
     * Extra that carries the outcome in a delete reply.
     */
    public static final String EXTRA_DELETE_RESULT = PREFIX + "EXTRA_DELETE_RESULT";

    /**
     * Signature permission that an app must hold for the service to take its update, cancel and
     * delete broadcasts.
     */
    public static final String PERMISSION = PREFIX + "permission.MANAGE_LANGUAGES";

	
}
