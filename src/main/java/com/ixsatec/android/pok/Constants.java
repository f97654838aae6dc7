package com.ixsatec.android.pok;

import java.util.HashMap;

/**
 * Shared keys, request codes and lookup tables. Several groups are parallel arrays or maps that
 * must stay aligned by index.
 */
public class Constants {
    /**
     * These are mostly activity request codes
     */

    public static final int SettingsActivity = 0;
    public static final int ZoomActivity = 1;
    public static final int SubredditEditor = 2;

    public static final String FILTER = "com.ixsatec.android.pok.updateUI";

    public static final String CONTENT_EXTRA = "static_content";

    public enum TitleState {
        Hidden,
        Normal,
        Subreddit
    }

    /**
     * This is usually a unique filename prepended onto thumbnail images to make sure we cache all
     * of them without colliding with item names, and vice versa.
     */

    public static final String meta_file = "meta";

    /**
     * These are all the preference strings available.
     */
    public static final String prefDlDir = "DownloadDirectory";          // STRING : relative download dir
    /**
     * Relative to a base directory chosen elsewhere. The NSFW default below is the same name, so
     * both land in one folder unless changed.
     */
    public static final String prefDlDirDefault = "download";              // relative download dir
    public static final String prefNDlDir = "NSFWDownloadDirectory";          // STRING : relative NSFW download dir
    public static final String prefNDlDirDefault = "download";              // relative NSFW download dir
    public static final String prefCache = "NumberCachedFiles";        // INT    : number of files ok to temporarily cache
    /**
     * SettingsActivity falls back to this when the cache field does not parse as an integer.
     */
    public static int prefCacheDefault = 200;

    public static final String prefLastGroup = "LastGroupId";          // INT    : the last group chosen. Used to show choices.
    public static final String prefLastGroupIdx = "LastGroupIdx";      // INT    : the last group's index used to select something
    public static final String prefLastSort = "LastSortMethod";        // STRING : lastSort

    public static final String prefLastSecondary = "LastSecondarySortMethod";        // STRING : lastSort


    public static final String prefGalleryTitles = "ShowGalleryTitles";
    public static final boolean prefGalleryTitlesDefault = false;


    public static final String prefImportComplete = "ImportComplete";
    public static final String prefTitleState = "TitleState";

    public static final String prefWasOnGrid = "WasOnGrid";

    public static final String prefDisableHowto = "DisableTheHowto";

    public static final String prefGridCols = "gridCols";
    /**
     * A column count between GRID_MIN and GRID_MAX. SettingsActivity maps each count to a seek bar
     * mark 100 / (GRID_MAX - GRID_MIN) = 25 percent apart.
     */
    public final static int prefGridColsDefault = 2;
    public final static int GRID_MIN = 1;
    public final static int GRID_MAX = 5;
    public final static int GRID_STEP = 1;

    /**
     * This is the name of the sqlite3 database for POK
     */
    public final static String DATABASE_NAME = "subreddits.db";

    /*
     * These are the supported dialog ids.
     */
    public final static int DIALOG_LOADING = 0;
    public final static int DIALOG_SAVING = 1;
    public final static int DIALOG_IMPORTING = 2;
    public final static int DIALOG_ADD_GROUP = 3;
    public final static int DIALOG_EDIT_GROUP = 4;
    public final static int DIALOG_ADD_SUBREDDIT = 5;
    public final static int DIALOG_CONFIRM_DEL_GROUP = 6;
    public final static int DIALOG_CONFIRM_DEL_SUBREDDIT = 7;
    /**
     * The value 8 is not assigned. Each id must stay distinct, since showDialog caches one dialog
     * per id.
     */
    public final static int DIALOG_CHOOSE_REDDIT_SORT = 9;
    public final static int DIALOG_CHOOSE_SECONDARY = 10;
    public final static int DIALOG_IMPORT_PROMPT = 11;
    public final static int DIALOG_EXTERNAL_STORAGE = 12;
    public final static int DIALOG_ERROR = 13;
    public final static int DIALOG_CHOOSE_FILE_SORT = 14;

    /*
    MIME type setupz
    */

    public static final String GIF_MIME = "image/gif";

    /**
     * These are the sort names and the values used for them.
     */
    public static final String[] sortNames = new String[]{"Hot", "New", "Controversial", "Top"};
    /**
     * Parallel to sortNames by index, so both arrays must keep the same length and order. The
     * empty string stands for "Hot".
     */
    public static final String[] sortValues = new String[]{"", "new", "controversial", "top"};

    /**
     * Keyed by the sortValues entries. An empty array means that primary sort offers no secondary
     * choice.
     */
    public static final HashMap<String, String[]> secondarySortValues = new HashMap<String, String[]>(4);

    static {
        secondarySortValues.put("", new String[]{});
        secondarySortValues.put("new", new String[]{"sort=rising", "sort=new"});
        secondarySortValues.put("controversial", new String[]{"t=day", "t=hour", "t=week", "t=month", "t=year", "t=all"});
        secondarySortValues.put("top", new String[]{"t=day", "t=hour", "t=week", "t=month", "t=year", "t=all"});
    }

    /**
     * Each array is parallel by index to the array under the same key in secondarySortValues.
     */
    public static final HashMap<String, String[]> secondarySortNames = new HashMap<String, String[]>(4);

    static {
        secondarySortNames.put("", new String[]{});
        secondarySortNames.put("new", new String[]{"Rising", "New"});
        secondarySortNames.put("controversial", new String[]{"Today", "This Hour", "This Week", "This Month", "This Year", "All Time"});
        secondarySortNames.put("top", new String[]{"Today", "This Hour", "This Week", "This Month", "This Year", "All Time"});
    }

    public static final float TAP_THRESHOLD = 80;

    /**
     * Java system properties that point each service somewhere else, such as a stand-in on this
     * machine. Unset, each request uses the service's own address, given beside it.
     */
    public static final String REDDIT_URL_SETTING = "pok.reddit.url";     // https://www.reddit.com/
    public static final String IMGUR_URL_SETTING = "pok.imgur.url";       // https://api.imgur.com/3/
    public static final String GFYCAT_URL_SETTING = "pok.gfycat.url";     // http://gfycat.com/cajax/get/
    public static final String GIPHY_URL_SETTING = "pok.giphy.url";       // http://api.giphy.com/v1/gifs/

    public static final String IMGUR_ID = "YOUR_IMGUR_CLIENT_ID";
    public static final String IMGUR_SECRET = "YOUR_IMGUR_CLIENT_SECRET";

    /** This code is returned when the settings/edit actions have caused the file structure to
     * substantially change.
     */
    public static final int RESULT_DIRTY = 100;
}
