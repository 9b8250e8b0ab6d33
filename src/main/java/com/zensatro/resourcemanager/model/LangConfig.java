/*
 * Reads a line-based ".lang" file into a language name, a list of resource directories and a list
 * of input modes. The constructor passes each line to parseLangLine, a small state machine held in
 * _currentTag. It starts in NONE until the "Language-Name:" line, moves to DIR to collect
 * "AddResDir" entries until an empty line, and then to ROOT, which waits for a "Name:" line
 * opening a mode. In MODE it collects resources, space candidates, input types and raw attributes
 * until an empty line, when FillLangMode turns the attributes into typed fields and the mode is
 * appended to modeList.
 */
package com.zensatro.resourcemanager.model;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class LangConfig {
	private static final String TAG = LangConfig.class.getSimpleName();

	/**
	 * Raw key/value pairs of one mode. Keys are the first token of a line as written, trailing
	 * colon included (for example "baseline_ratio:"), which is why the attribute constants end in
	 * a colon.
	 */
	public class Attributes extends Hashtable<String, String> {
		private static final long serialVersionUID = 1L;
	}

	public interface IResource {
		public boolean bSingleCandidate();

		public String name();
	}

	/**
	 * parseLangLine only sets name, and lines containing "single_candidate" are skipped, so
	 * parsing leaves bSingleCandidate false.
	 */
	public class LangResource implements IResource {
		public boolean bSingleCandidate = false;
		public String name = null;

		@Override
		public String name() {
			return name;
		}

		@Override
		public boolean bSingleCandidate() {
			return bSingleCandidate;
		}
	}

	/**
	 * One block that starts at a "Name:" line. Its fields keep their defaults until FillLangMode
	 * runs. It is a non-static inner class so it can return the enclosing config's directory list.
	 */
	public class LangMode {
		public String refModeName = null;
		public Attributes attr = null;

		public Integer speedQualityCompromise = null;
		public Integer speedMemoryCompromise = null;
		public boolean bDisableMultipleLine = false;
		public boolean isDefaultMode = false;
		public boolean bInkScroll = false;

		public ArrayList<IResource> resourceList = new ArrayList<IResource>();
		public ArrayList<String> spaceCandList = new ArrayList<String>();
		public ArrayList<String> inputTypeList = new ArrayList<String>();

		public float baselineRatio = 0;
		public float midlineRatio = 0;
		public int boxNbPort = 0;
		public int boxNbLand = 0;
		public int candidateMode = 0;

		public boolean bSmartSpace = false;
		public boolean bShowMidLine = false;
		public boolean bUserLexicon = false;
		public boolean bDoubleSizePunct = false;
		public boolean bUseFakeDot = false;
		public boolean bRTLOrientation = false;

		public boolean fs_bDisableMultipleLine = false;

		public LangMode(String name) {
			refModeName = name;
			attr = new Attributes();
		}

		/**
		 * A boolean attribute counts as set when its value is "1" or starts with "T" or "t", so
		 * "true", "TRUE" and "tx" all set it. Apart from fs_bDisableMultipleLine, flags are only
		 * ever switched on here. A malformed number throws NumberFormatException.
		 */
		public void FillLangMode() {
			String value;

			value = attr.get(_langAttrModeDefaultMode);
			if (value != null && value.equals("true")) {
				isDefaultMode = true;
			}

			value = attr.get(_langAttrModeInkScroll);
			if (value != null && (value.equals("1") || value.startsWith("T") || value.startsWith("t"))) {
				bInkScroll = true;
			}

			// The midline and box counts are read only when a baseline ratio exists. For example,
			// a mode with only "midline_ratio: 0.5" keeps midlineRatio at 0.
			value = attr.get(_langAttrModeBaseLine);
			if (value != null) {
				baselineRatio = Float.parseFloat(value);

				value = attr.get(_langAttrModeMidLine);
				if (value != null) {
					midlineRatio = Float.parseFloat(value);
				}

				value = attr.get(_langAttrModeBoxNbPort);
				if (value != null) {
					boxNbPort = Integer.parseInt(value);
				}

				value = attr.get(_langAttrModeBoxNbLand);
				if (value != null) {
					boxNbLand = Integer.parseInt(value);
				}
			}

			// For example, "Char" gives CANDIDATE_CHAR (1) and "words" gives CANDIDATE_WORD (2).
			// Any other value leaves candidateMode at 0.
			value = attr.get(_langAttrModeCandidate);
			if (value != null) {
				if (value.startsWith("C") || value.startsWith("c")) {
					candidateMode = CANDIDATE_CHAR;
				}
				if (value.startsWith("W") || value.startsWith("w")) {
					candidateMode = CANDIDATE_WORD;
				}
			}

			value = attr.get(_langAttrModeSmartSpace);
			if (value != null && (value.equals("1") || value.startsWith("T") || value.startsWith("t"))) {
				bSmartSpace = true;
			}

			value = attr.get(_langAttrModeShowMidLine);
			if (value != null && (value.equals("1") || value.startsWith("T") || value.startsWith("t"))) {
				bShowMidLine = true;
			}

			// parseLangLine skips every line containing "Use-User-Dictionary:" or
			// "SetSpeedMemoryCompromise", so neither key reaches attr and both fields keep their
			// defaults when parsing a file.
			value = attr.get(_langAttrModeUserLexicon);
			if (value != null && (value.equals("1") || value.startsWith("T") || value.startsWith("t"))) {
				bUserLexicon = true;
			}

			value = attr.get(_langAttrModeSpeedQual);
			if (value != null) {
				speedQualityCompromise = Integer.parseInt(value);
			}
			value = attr.get(_langAttrModeSpeedMem);
			if (value != null) {
				speedMemoryCompromise = Integer.parseInt(value);
			}

			value = attr.get(_langAttrModeFakeDot);
			if (value != null && (value.equals("1") || value.startsWith("T") || value.startsWith("t"))) {
				bUseFakeDot = true;
			}

			value = attr.get(_langAttrModeDisableMLines);
			if (value != null && (value.equals("1") || value.startsWith("T") || value.startsWith("t"))) {
				bDisableMultipleLine = true;
			}

			value = attr.get(_langAttrDoubleSizePunct);
			if (value != null && (value.equals("1") || value.startsWith("T") || value.startsWith("t"))) {
				bDoubleSizePunct = true;
			}

			// Unlike the other flags, this one is reset first and then assigned, so a value such
			// as "0" leaves it false.
			fs_bDisableMultipleLine = false;
			value = attr.get(_langAttrModeFullscreenDisableMLines);
			if (value != null) {
					fs_bDisableMultipleLine = value.equals("1") || value.startsWith("T")
							|| value.startsWith("t");

			}

			// Matches "RTL" exactly and is case-sensitive, so "rtl" leaves the orientation
			// left-to-right.
			value = attr.get(_langAttrModeOrientation);
			if (value != null && value.equals(LANG_FORMAT_ORIENTATION_RTL)) {
				bRTLOrientation = true;
			}
		}

		public String getRefModeName() {
			return refModeName;
		}

		public Integer speedQualityCompromise() {
			return speedQualityCompromise;
		}

		public Integer speedMemoryCompromise() {
			return speedMemoryCompromise;
		}

		public boolean bDisableMultipleLine() {
			return bDisableMultipleLine;
		}

		public boolean isDefaultMode() {
			return isDefaultMode;
		}

		public ArrayList<IResource> resourceList() {
			return resourceList;
		}

		/**
		 * Returns the enclosing LangConfig's resDirList, so every mode of one config returns the
		 * same list.
		 */
		public ArrayList<IResource> resourceDirectoryList() {
			return resDirList;
		}

		public boolean bInkScroll() {
			return bInkScroll;
		}

		public ArrayList<String> spaceCandList() {
			return spaceCandList;
		}

		public ArrayList<String> inputTypeList() {
			return inputTypeList;
		}

		public float baselineRatio() {
			return baselineRatio;
		}

		public float midlineRatio() {
			return midlineRatio;
		}

		public int boxNbPort() {
			return boxNbPort;
		}

		public int boxNbLand() {
			return boxNbLand;
		}

		public int candidateMode() {
			return candidateMode;
		}

		public boolean bSmartSpace() {
			return bSmartSpace;
		}

		public boolean bShowMidLine() {
			return bShowMidLine;
		}

		public boolean bUserLexicon() {
			return bUserLexicon;
		}

		public boolean bDoubleSizePunct() {
			return bDoubleSizePunct;
		}

		public boolean bUseFakeDot() {
			return bUseFakeDot;
		}

		public boolean fs_bDisableMultipleLine() {
			return fs_bDisableMultipleLine;
		}
		
		public boolean isRTL() {
			return bRTLOrientation;
		}

	}

	public final static int CANDIDATE_CHAR = 1;
	public final static int CANDIDATE_WORD = 2;

	public static final String LANG_EXTENSION = ".lang";

	/**
	 * These keys are compared with the first whitespace-separated token of a mode line. The two
	 * speed keys carry no colon.
	 */
	protected static final String _langAttrModeDefaultMode = "default_mode:";
	protected static final String _langAttrModeInkScroll = "ink_scroll:";
	protected static final String _langAttrModeBaseLine = "baseline_ratio:";
	protected static final String _langAttrModeMidLine = "midline_ratio:";
	protected static final String _langAttrModeBoxNbPort = "box_nb_portrait:";
	protected static final String _langAttrModeBoxNbLand = "box_nb_landscape:";
	protected static final String _langAttrModeCandidate = "Result-Item-Type:";
	protected static final String _langAttrModeSmartSpace = "smart_space:";
	protected static final String _langAttrModeShowMidLine = "mid_line:";
	protected static final String _langAttrModeSpeedQual = "SetSpeedQualityCompromise";
	protected static final String _langAttrModeSpeedMem = "SetSpeedMemoryCompromise";
	protected static final String _langAttrModeUserLexicon = "Use-User-Dictionary:";
	protected static final String _langAttrModeFakeDot = "fake_dot:";
	protected static final String _langAttrDoubleSizePunct = "double_size_punct:";
	protected static final String _langAttrModeDisableMLines = "disable_multiple_lines:";
	protected static final String _langAttrModeFullscreenDisableMLines = "fullscreen_disable_multiple_lines:";
	protected static final String _langAttrModeOrientation = "orientation:";
	protected static final String _langAttrResCandType = "single_candidate";

	protected final static String LANG_FORMAT_VERSION_1_0 = "1.0";
	protected final static String LANG_FORMAT_ORIENTATION_RTL = "RTL";

	/**
	 * States of the parser, in this order: NONE, then DIR, then ROOT, then MODE and back to ROOT
	 * for each mode.
	 */
	private static final int LANG_TAG_DIR = 3;
	private static final int LANG_TAG_MODE = 2;
	private static final int LANG_TAG_ROOT = 1;
	private static final int LANG_TAG_NONE = 0;

	protected static final String _langTagRoot_1_0 = "Language-Version:";
	protected static final String _langTagRoot_1_1 = "Format-Version:";
	protected static final String _langTagName = "Language-Name:";
	protected static final String _langTagMode = "Name:";
	protected static final String _langTagSpaceCandidate = "space_candidate:";
	protected static final String _langTagInputType = "Input_Type:";
	protected static final String _langTagResource = "AddResource";
	protected static final String _langTagResourceDir = "AddResDir";

	private String langName = null;
	private LinkedList<LangMode> modeList = new LinkedList<LangMode>();
	private ArrayList<IResource> resDirList = new ArrayList<IResource>();

	/**
	 * The mode currently being built. It is non-null only while _currentTag is LANG_TAG_MODE.
	 */
	private LangMode parsingLangMode = null;
	private int _currentTag = LANG_TAG_NONE;

	/**
	 * A missing file is only logged, leaving langName null and all lists empty. Read errors
	 * propagate as IOException. A mode still open at the end of the file is stored as if a blank
	 * line followed it.
	 */
	public LangConfig(String fileDir, String local) throws IOException {
		// For example, local "en_US" looks for "en_US.lang" inside fileDir.
		String voimConfigFile = local + LANG_EXTENSION;
		File langFile = new File(fileDir, voimConfigFile);

		if (langFile.exists()) {
			BufferedReader langFileReader = new BufferedReader(new FileReader(langFile));
			String line;
			try {
				while ((line = langFileReader.readLine()) != null) {
					parseLangLine(line);
				}
				// Flushes the last mode through the same empty-line path, so a file that ends
				// without a blank line still stores it.
				if (_currentTag == LANG_TAG_MODE) {
					parseLangLine("");
				}
			} finally {
				// Closing in finally releases the file even when parsing throws, for example a
				// number format error inside FillLangMode.
				langFileReader.close();
			}
		} else {
			Log.w(TAG, "Impossible to find " + LANG_EXTENSION + " for " + local);
		}

	}

	public List<LangMode> getLangModes() {
		return modeList;
	}

	public List<IResource> getResourceDir() {
		return resDirList;
	}

	/**
	 * Comment lines are dropped after trimming, before the state is checked. So a comment inside a
	 * mode does not end it, and an indented comment is also skipped.
	 */
	private void parseLangLine(String line) {
		// if commented: continue
		if (line.trim().startsWith(";") || line.trim().startsWith("#")) {
			return;
		}

		String dirPath;
		switch (_currentTag) {
		case LANG_TAG_NONE:
			// Lines before the name are ignored. The value is the text between the first and
			// second colon with all spaces removed; for example, "Language-Name: en US" gives
			// "enUS". The next state is DIR, not ROOT.
			if (line.startsWith(_langTagName)) {
				String value = line.split(":")[1];
				value = value.replace(" ", "");
				langName = value;
				_currentTag = LANG_TAG_DIR;
			}
			break;

		case LANG_TAG_ROOT:
			// The mode name is the trimmed text after the first ": ". A line such as "Name:Fast"
			// with no space is ignored and no mode opens.
			if (line.startsWith(_langTagMode)) {
				int inputModePos = line.indexOf(": ");
				if (inputModePos > 0) {
					String inputModeName = line.substring(inputModePos + 2).trim();
					parsingLangMode = new LangMode(inputModeName);
					_currentTag = LANG_TAG_MODE;
				}
			}
			break;

		case LANG_TAG_MODE:
			// Only a truly empty line ends a mode, not a whitespace-only one; the constructor ends
			// a mode left open at the end of the file.
			if (line.length() == 0) {
				// FillLangMode must run before attr is cleared because it reads the attributes.
				parsingLangMode.FillLangMode();
				parsingLangMode.attr.clear();
				modeList.add(parsingLangMode);
				_currentTag = LANG_TAG_ROOT;
			} else if (line.contains(_langAttrModeSpeedMem) || line.contains(_langAttrModeUserLexicon)) {
				// there are attributes that should not go in fillLangMode: so ignore them
			} else if (line.contains(_langTagResource)) {
				LangResource res = new LangResource();
				// The offset is counted from the start of the line, skipping "AddResource" and one
				// separator character, so the tag is expected at the beginning of the line.
				res.name = line.substring(_langTagResource.length() + 1).trim();
				parsingLangMode.resourceList.add(res);

			} else if (line.contains(_langAttrResCandType)) {
				// ignore

			} else if (line.contains(_langTagSpaceCandidate)) {
				// The character after "space_candidate:" and its space is the delimiter, taken
				// literally. For example, "space_candidate: ,a,b" yields "a" and "b".
				int valuePos = _langTagSpaceCandidate.length() + 1;
				String delimiter = line.substring(valuePos, valuePos + 1);

				// Element 0 holds the tag itself and is skipped. Empty pieces between two
				// delimiters are kept, so ",a,,b" yields "a", "", "b". Trailing empty pieces are
				// dropped by String.split.
				String[] strings = line.split(Pattern.quote(delimiter));
				int size = strings.length;
				for (int idx = 1; idx < size; idx++) {
					parsingLangMode.spaceCandList.add(strings[idx]);
				}
			} else if (line.contains(_langTagInputType)) {
				// collect the input types following the tag
				String[] strings = line.split(" ");
				int size = strings.length;
				for (int idx = 1; idx < size; idx++) {
					parsingLangMode.inputTypeList.add(strings[idx]);
				}
			} else if (line.contains("Configuration-Script:")) {
				// ignore
			} else {
				// split word
				// add first as name, and second as value; a line without a value is skipped
				String[] strings = line.split(" ");
				// The key is the first non-empty token and the value is the second; any later
				// tokens are ignored. For example, "baseline_ratio:  0.8 x" stores "0.8". A
				// repeated key overwrites the earlier value.
				String key = null, value = null;

				for (String str : strings) {
					if (str.length() == 0) {
						continue;
					}
					if (key == null) {
						key = str;
					} else {
						value = str;
						break;
					}
				}
				if (value != null) {
					parsingLangMode.attr.put(key, value);
				}
			}
			break;

		case LANG_TAG_DIR:
			// tagPos must be above 0, so a line that begins exactly with "AddResDir" is skipped.
			// The path "." maps to the language name; any other path keeps its last segment, so "
			// AddResDir ./shared/common" gives "common".
			if (line.contains(_langTagResourceDir)) {
				int tagPos = line.indexOf(_langTagResourceDir);
				if (tagPos > 0) {
					LangResource res = new LangResource();
					dirPath = line.substring(tagPos + _langTagResourceDir.length() + 1).trim();
					if (dirPath.equals(".")) {
						res.name = langName;
					} else {
						res.name = dirPath.substring(dirPath.lastIndexOf("/") + 1).trim();
					}
					resDirList.add(res);
				}
			} else if (line.equals("")) {
				_currentTag = LANG_TAG_ROOT;
			}
			break;

		default:
			break;
		}

	}
}
