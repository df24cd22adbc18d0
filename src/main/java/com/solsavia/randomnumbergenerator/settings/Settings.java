/*
 * Holds every preference key, default value and settings item id as constants, and builds the
 * settings list and the per-item title, icon and page from those ids. getHeaders fills three
 * headers with items, and a caller turns a chosen item id into its title, drawable or fragment
 * through the three switch methods. The key strings name values in two private stores, "prefs" and
 * "config", whose XML files getPrefsFile and getConfigFile locate. getNightMode turns the stored
 * theme choice into an AppCompat night mode. restoreDefaultPrefs and sendPrefAnalyticEvent both
 * read or rewrite the store passed in, and SettingsActivity.finish calls the latter when the
 * settings screen closes.
 */
package com.solsavia.randomnumbergenerator.settings;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.main.MainLog;
import com.solsavia.randomnumbergenerator.settings.about.changelog.ChangelogFragment;
import com.solsavia.randomnumbergenerator.settings.about.developer.DeveloperFragment;
import com.solsavia.randomnumbergenerator.settings.about.faq.FaqFragment;
import com.solsavia.randomnumbergenerator.settings.about.thirdparty.ThirdPartyFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Every member is static, so callers use it without an instance.
 */
public class Settings {
    public static final String TAG = "Settings";

    /**
     * SettingsActivity opens its stores by these names, and the file helpers build "<name>.xml"
     * from them, so renaming one points every reader at a new, empty store.
     */
    public static final String PREFERENCE_DATABASE_PREF_NAME = "prefs";
    public static final String PREFERENCE_DATABASE_CONFIG_NAME = "config";

    /*
     * List Header, Items, and items description ids
     */
    public static final int HEADER_APP = 0;
    /**
     * These ids are not list positions: getHeaders builds About second but gives it 2, and Help
     * third with 1.
     */
    public static final int HEADER_ABOUT = 2;
    public static final int HEADER_HELP = 1;

    // App items
    public static final int ITEM_ADVERTISEMENT = 0;
    /**
     * The item ids are case labels in getTitleForId, getDrawableForId and getFragmentForId, so
     * they must stay distinct compile-time constants; a duplicate value would not compile in those
     * switches.
     */
    public static final int ITEM_GENERAL = 1;
    /**
     * Number, list, dice and coin have titles, icons and pages in the switches, but getHeaders
     * adds none of them to the list.
     */
    public static final int ITEM_NUMBER = 2;
    public static final int ITEM_LIST = 3;
    public static final int ITEM_DICE = 4;
    public static final int ITEM_COIN = 5;
    public static final int ITEM_OTHER = 6;

    // About items
    public static final int ITEM_DEVELOPER = 7;
    public static final int ITEM_CHANGELOG = 8;
    public static final int ITEM_THIRD_PARTY = 9;

    // Help Items
    public static final int ITEM_FAQ = 10;
    /**
     * Email and intro are added by getHeaders, yet no switch has a case for them, so they get the
     * developer title and icon and a null fragment.
     */
    public static final int ITEM_EMAIL = 11;
    public static final int ITEM_INTRO = 12;

    // Preference keys
    public static final String ADVERTISEMENT_KEY_STATUS = "pref_advertisement";
    public static final String ADVERTISEMENT_KEY_PROMPT = "pref_advertisement_purchase_prompt";

    /**
     * The theme is stored as a String and only parsed to an int inside getNightMode.
     */
    public static final String GENERAL_KEY_THEME = "pref_theme";
    public static final String GENERAL_KEY_BANNER = "pref_banner";

    // Other Settings
    public static final String OTHER_KEY_ANALYTICS = "pref_analytics";
    public static final String OTHER_KEY_BROWSER = "pref_browser";

    /**
     * The key strings are what the stores hold, so they are used exactly as written; changing one
     * leaves values saved under the old string unread.
     */
    public static final String OTHER_KEY_CONFIRM_EXIT = "pref_scary_terry";
    public static final String OTHER_KEY_DEVELOPER_MODE = "pref_developer_mode";
    public static final String OTHER_KEY_DEVELOPER = "developer";
    public static final String OTHER_KEY_SUPPORT_DEVELOPMENT = "pref_support_development";
    public static final String OTHER_KEY_BETA_TESTER = "pref_beta_testers";
    public static final String OTHER_KEY_OPENS = "app_opens";
    public static final String OTHER_KEY_APP_RATE = "show_app_dialog";
    public static final String OTHER_KEY_INFO = "pref_other_info";

    /**
     * When the key is absent, sendPrefAnalyticEvent reports this default, "true".
     */
    public static final boolean ADVERTISEMENT_DEFAULT_STATUS = true;

    /**
     * "0" is the string form of GENERAL_ENTRIES_THEME_AUTOMATIC, so an empty store resolves to
     * automatic night mode.
     */
    public static final String GENERAL_DEFAULT_THEME = "0";
    /**
     * "0" is the string form of OTHER_ENTRIES_BROWSER_TAB.
     */
    public static final String OTHER_DEFAULT_BROWSER = "0";

    public static final int OTHER_ENTRIES_BROWSER_TAB = 0;
    public static final int OTHER_ENTRIES_BROWSER_EXTERNAL = 1;

    // Theme Entries
    public static final int GENERAL_ENTRIES_THEME_AUTOMATIC = 0;
    public static final int GENERAL_ENTRIES_THEME_DARK = 1;
    public static final int GENERAL_ENTRIES_THEME_LIGHT = 2;

    // Default settings
    public static final boolean COIN_DEFAULT_SHOW_HISTORY = true;

    public static final boolean NUMBER_VIEWER_DEFAULT_SHOW_HISTORY = true;
    public static final boolean NUMBER_VIEWER_DEFAULT_SHOW_PARAMS = false;
    /**
     * Text size defaults are strings, so they pair with getString reads rather than getInt.
     */
    public static final String NUMBER_VIEWER_DEFAULT_TEXT_SIZE = "0";

    public static final boolean LIST_VIEWER_DEFAULT_SHOW_HISTORY = true;
    public static final boolean LIST_VIEWER_DEFAULT_SHOW_PARAMS = false;
    public static final String LIST_VIEWER_DEFAULT_TEXT_SIZE = "0";

    public static final boolean GENERAL_DEFAULT_BANNER = true;
    public static final boolean OTHER_DEFAULT_ANALYTICS = true;

    public static final boolean OTHER_DEFAULT_DEVELOPER_MODE = false;
    public static final boolean OTHER_DEFAULT_DEVELOPER = false;
    public static final boolean OTHER_DEFAULT_CONFIRM_EXIT = false;
    public static final boolean OTHER_DEFAULT_SUPPORT_DEVELOPMENT = true;

    public static final int OTHER_DEFAULT_OPENS = 0;
    public static final boolean OTHER_DEFAULT_SHOW_APP_RATE = true;

    /**
     * Dice sides and count are also strings; a reader needing numbers must parse them, e.g. "8"
     * gives 8.
     */
    public static final String DICE_DEFAULT_SIDES = "8";
    public static final String DICE_DEFAULT_COUNT = "3";
    public static final boolean DICE_DEFAULT_SHOW_PARAMS = true;
    public static final boolean DICE_DEFAULT_SHOW_HISTORY = true;

    // Dice Keys
    public static final String DICE_KEY_SHOW_PARAMS = "pref_dice_show_params";
    public static final String DICE_KEY_SHOW_HISTORY = "pref_dice_show_history";
    public static final String DICE_KEY_SIDES = "pref_dice_sides";
    public static final String DICE_KEY_COUNT = "pref_dice_count";

    // Coin Keys
    public static final String COIN_KEY_SHOW_HISTORY = "pref_coin_show_history";

    // Number Keys
    public static final String NUMBER_VIEWER_KEY_SHOW_PARAMS = "pref_number_viewer_show_param";
    public static final String NUMBER_VIEWER_KEY_TEXT_SIZE = "pref_number_viewer_text_size";
    public static final String NUMBER_VIEWER_KEY_SHOW_HISTORY = "pref_number_viewer_show_history";

    // Config Things
    public static final String CONFIG_KEY_VERSION_NUMBER = "pref_version_number";
    public static final String CONFIG_KEY_OPENS = "pref_app_opens";
    public static final String CONFIG_KEY_PLAY_SERVICE = "pref_play_service";
    public static final String CONFIG_KEY_DATABASE_VERSION = "pref_database_version";
    public static final String CONFIG_KEY_NAVIGATION_INDEX = "pref_navigation_index";
    public static final String CONFIG_KEY_DATA_LOADED = "pref_data_loaded";

    public static final int CONFIG_DEFAULT_VERSION_NUMBER = -1;
    public static final int CONFIG_DEFAULT_OPENS = 0;
    public static final boolean CONFIG_DEFAULT_PLAY_SERVICE = false;
    public static final int CONFIG_DEFAULT_NAVIGATION_INDEX = 0;

    // List viewer keys
    public static final String LIST_VIEWER_KEY_TEXT_SIZE = "pref_list_viwer_text_size";
    public static final String LIST_VIEWER_KEY_SHOW_PARAMS = "pref_list_viewer_show_param";
    public static final String LIST_VIEWER_KEY_SHOW_HISTORY = "pref_list_viewer_show_history";

    // Developer message keys
    public static final String CONFIG_DEVELOPER_MESSAGE_KEY_STATUS = "pref_message_from_developer";
    public static final String CONFIG_DEVELOPER_MESSAGE_KEY_ID = "pref_message_from_developer_id";

    public static final String CONFIG_DEVELOPER_MESSAGE_KEY_TITLE = "pref_message_from_developer_title";
    public static final String CONFIG_DEVELOPER_MESSAGE_KEY_SUBTITLE = "pref_message_from_developer_subtitle";
    public static final String CONFIG_DEVELOPER_MESSAGE_KEY_PAYLOAD = "pref_message_from_developer_payload";

    /**
     * As with every key here, the string itself names the stored value; only the constant should
     * be used to reach it.
     */
    public static final String CONFIG_DEVELOPER_MESSAGE_KEY_MESSAGE = "pref_messege_from_developer_message";
    public static final String CONFIG_DEVELOPER_MESSAGE_KEY_TYPE = "pref_message_from_developer_type";

    // Developer message defaults
    public static final String CONFIG_DEVELOPER_MESSAGE_DEFAULT_ID = "";
    /**
     * "0" is the string form of OTHER_DEVELOPER_ENTRIES_MESSAGE_NONE.
     */
    public static final String CONFIG_DEVELOPER_MESSAGE_DEFAULT_STATUS = "0";

    public static final String CONFIG_DEVELOPER_MESSAGE_DEFAULT_TITLE = "";
    public static final String CONFIG_DEVELOPER_MESSAGE_DEFAULT_SUBTITLE = "";
    public static final String CONFIG_DEVELOPER_MESSAGE_DEFAULT_PAYLOAD = "";

    public static final String CONFIG_DEVELOPER_MESSAGE_DEFAULT_MESSAGE = "";
    public static final String CONFIG_DEVELOPER_MESSAGE_DEFAULT_TYPE = "";

    // Developer message entries
    public static final int OTHER_DEVELOPER_ENTRIES_MESSAGE_NONE = 0;
    public static final int OTHER_DEVELOPER_ENTRIES_MESSAGE_IN_APP = 1;
    public static final int OTHER_DEVELOPER_ENTRIES_MESSAGE_SYSTEM = 2;

    //
    // Setting parameter keys & Default values
    //
    // Number parameter keys and defaults
    public static final String NUMBER_PARAM_KEY_ID = "pref_number_param_id";
    public static final String NUMBER_PARAM_KEY_INDEX = "pref_number_param_key_index";
    public static final String NUMBER_PARAM_KEY_NAME = "pref_number_param_name";
    public static final String NUMBER_PARAM_KEY_MIN = "pref_number_param_min";
    public static final String NUMBER_PARAM_KEY_MAX = "pref_number_param_max";
    public static final String NUMBER_PARAM_KEY_REPEAT = "pref_number_param_repeat";
    public static final String NUMBER_PARAM_KEY_IGNORE = "pref_number_param_ignore";

    public static final String NUMBER_PARAM_DEFAULT_ID = "643";
    public static final int NUMBER_PARAM_DEFAULT_INDEX = 0;
    public static final String NUMBER_PARAM_DEFAULT_NAME = "Default";
    /**
     * The default number range has its minimum, 1, below its maximum, 5.
     */
    public static final int NUMBER_PARAM_DEFAULT_MIN = 1;
    public static final int NUMBER_PARAM_DEFAULT_MAX = 5;
    public static final boolean NUMBER_PARAM_DEFAULT_REPEAT = true;
    public static final String NUMBER_PARAM_DEFAULT_IGNORE = "{}";

    // List parameter keys and defaults
    public static final String LIST_PARAM_KEY_ID = "pref_list_param_id";
    public static final String LIST_PARAM_KEY_INDEX = "pref_list_param_key_index";
    public static final String LIST_PARAM_KEY_NAME = "pref_list_param_name";
    public static final String LIST_PARAM_KEY_MASTER = "pref_list_param_master";
    public static final String LIST_PARAM_KEY_REPEAT = "pref_list_param_repeat";
    public static final String LIST_PARAM_KEY_IGNORE = "pref_list_param_ignore";

    public static final String LIST_PARAM_DEFAULT_ID = "987765";
    public static final int LIST_PARAM_DEFAULT_INDEX = 0;
    public static final String LIST_PARAM_DEFAULT_NAME = "Default";
    public static final String LIST_PARAM_DEFAULT_MASTER = "{}";
    public static final int LIST_PARAM_DEFAULT_MIN = 1;
    public static final int LIST_PARAM_DEFAULT_MAX = 5;
    public static final boolean LIST_PARAM_DEFAULT_REPEAT = true;
    public static final String LIST_PARAM_DEFAULT_IGNORE = "{}";

    /**
     * Returns a new list on each call, with titles read through the context so they follow its
     * current locale. The order of the adds below is the order of the headers and of the items
     * inside each.
     */
    public static ArrayList<SettingsHeader> getHeaders(Context context) {
        ArrayList<SettingsHeader> headers = new ArrayList<>();

        SettingsHeader header;
        SettingsItem settingsItem;

        // App Header
        header = new SettingsHeader(context.getString(R.string.settings_header_app),
                                    HEADER_APP);

        // The item is added through the header's own list, so it travels with the header object
        // added to headers below.
        settingsItem = new SettingsItem(context.getString(R.string.settings_item_advertisement),
                                        R.drawable.settings_item_advertisement,
                                        ITEM_ADVERTISEMENT);
        header.getItems().add(settingsItem);

        settingsItem = new SettingsItem(context.getString(R.string.settings_item_general),
                                        R.drawable.settings_item_general,
                                        ITEM_GENERAL);
        header.getItems().add(settingsItem);

        settingsItem = new SettingsItem(context.getString(R.string.settings_item_other),
                                        R.drawable.settings_item_other,
                                        ITEM_OTHER);
        header.getItems().add(settingsItem);

        // The header must be added before the variable is reassigned to the next one; otherwise
        // the filled header would be lost.
        headers.add(header);

        // About Header
        header = new SettingsHeader(context.getString(R.string.settings_header_about),
                                    HEADER_ABOUT);

        settingsItem = new SettingsItem(context.getString(R.string.settings_item_developer),
                                        R.drawable.settings_item_developer,
                                        ITEM_DEVELOPER);
        header.getItems().add(settingsItem);

        settingsItem = new SettingsItem(context.getString(R.string.settings_item_changelog),
                                        R.drawable.settings_item_changelog,
                                        ITEM_CHANGELOG);
        header.getItems().add(settingsItem);

        settingsItem = new SettingsItem(context.getString(R.string.settings_item_third_party),
                                        R.drawable.settings_item_third_party,
                                        ITEM_THIRD_PARTY);
        header.getItems().add(settingsItem);

        headers.add(header);

        // Help Header
        header = new SettingsHeader(context.getString(R.string.settings_header_help),
                                    HEADER_HELP);

        settingsItem = new SettingsItem(context.getString(R.string.settings_item_faq),
                                        R.drawable.settings_item_faq,
                                        ITEM_FAQ);
        header.getItems().add(settingsItem);

        settingsItem = new SettingsItem(context.getString(R.string.settings_item_email),
                                        R.drawable.settings_item_email,
                                        ITEM_EMAIL);
        header.getItems().add(settingsItem);

        settingsItem = new SettingsItem(context.getString(R.string.settings_item_intro),
                                        R.drawable.settings_item_intro,
                                        ITEM_INTRO);
        header.getItems().add(settingsItem);

        headers.add(header);

        return headers;
    }

    /**
     * Maps an item id to its string resource. Ids without a case, such as ITEM_EMAIL, ITEM_INTRO
     * or any out-of-range value, fall to the developer title.
     */
    public static String getTitleForId(Context context, int id) {
        switch (id) {
            case ITEM_ADVERTISEMENT:
                return context.getString(R.string.settings_item_advertisement);
            case ITEM_GENERAL:
                return context.getString(R.string.settings_item_general);
            case ITEM_NUMBER:
                return context.getString(R.string.settings_item_number);
            case ITEM_LIST:
                return context.getString(R.string.settings_item_list);
            case ITEM_DICE:
                return context.getString(R.string.settings_item_dice);
            case ITEM_COIN:
                return context.getString(R.string.settings_item_coin);
            case ITEM_OTHER:
                return context.getString(R.string.settings_item_other);
            case ITEM_DEVELOPER:
                return context.getString(R.string.settings_item_developer);
            case ITEM_CHANGELOG:
                return context.getString(R.string.settings_item_changelog);
            case ITEM_THIRD_PARTY:
                return context.getString(R.string.settings_item_third_party);
            case ITEM_FAQ:
                return context.getString(R.string.settings_item_faq);
            default:
                // This fallback makes the method return a string for every int, never throwing on
                // an unknown id.
                return context.getString(R.string.settings_item_developer);
        }
    }

    /**
     * Same mapping as getTitleForId but to drawable resource ids, with the developer icon as the
     * fallback.
     */
    public static int getDrawableForId(int id) {
        switch (id) {
            case ITEM_ADVERTISEMENT:
                return R.drawable.settings_item_advertisement;
            case ITEM_GENERAL:
                return R.drawable.settings_item_general;
            case ITEM_NUMBER:
                return R.drawable.settings_item_number;
            case ITEM_LIST:
                return R.drawable.settings_item_list;
            case ITEM_DICE:
                return R.drawable.settings_item_dice;
            case ITEM_COIN:
                return R.drawable.settings_item_coin;
            case ITEM_OTHER:
                return R.drawable.settings_item_other;
            case ITEM_DEVELOPER:
                return R.drawable.settings_item_developer;
            case ITEM_CHANGELOG:
                return R.drawable.settings_item_changelog;
            case ITEM_THIRD_PARTY:
                // This case returns settings_item_legal, a different resource from
                // settings_item_third_party, the one getHeaders gives the same item.
                return R.drawable.settings_item_legal;
            case ITEM_FAQ:
                return R.drawable.settings_item_faq;
            default:
                return R.drawable.settings_item_developer;
        }
    }

    /**
     * Builds a new page through each class's newInstance. Only ids with a case get a fragment, so
     * callers must handle the null this returns for the rest.
     */
    public static Fragment getFragmentForId(int id) {
        switch (id) {
            case ITEM_ADVERTISEMENT:
                return AdvertisementPreferenceFragment.newInstance();
            case ITEM_GENERAL:
                return GeneralPreferenceFragment.newInstance();
            case ITEM_NUMBER:
                return NumberPreferenceFragment.newInstance();
            case ITEM_LIST:
                return ListPreferenceFragment.newInstance();
            case ITEM_DICE:
                return DicePreferenceFragment.newInstance();
            case ITEM_COIN:
                return CoinPreferenceFragment.newInstance();
            case ITEM_OTHER:
                return OtherPreferenceFragment.newInstance();
            case ITEM_DEVELOPER:
                return DeveloperFragment.newInstance();
            case ITEM_CHANGELOG:
                return ChangelogFragment.newInstance();
            case ITEM_THIRD_PARTY:
                return ThirdPartyFragment.newInstance();
            case ITEM_FAQ:
                return FaqFragment.newInstance();
            default:
                // ITEM_EMAIL, ITEM_INTRO and unknown ids reach here.
                return null;
        }
    }

    /**
     * Example: a stored "1" parses to 1, matches DARK and gives MODE_NIGHT_YES; a stored "7"
     * matches no case and gives MODE_NIGHT_AUTO; a missing key uses "0", which is automatic.
     */
    public static int getNightMode(SharedPreferences sharedPreferences) {
        // A stored value that is not a decimal integer makes Integer.parseInt throw
        // NumberFormatException, and a non-String value under this key makes getString throw
        // ClassCastException.
        switch (Integer.parseInt(sharedPreferences.getString(GENERAL_KEY_THEME, GENERAL_DEFAULT_THEME))) {
            case GENERAL_ENTRIES_THEME_DARK:
                return AppCompatDelegate.MODE_NIGHT_YES;

            case GENERAL_ENTRIES_THEME_LIGHT:
                return AppCompatDelegate.MODE_NIGHT_NO;

            //noinspection ConstantConditions
            case GENERAL_ENTRIES_THEME_AUTOMATIC:
            // Automatic, and any unrecognised number, take appcompat's automatic night mode, which
            // is applied at once over a mode already in effect.
            default:
                return AppCompatDelegate.MODE_NIGHT_AUTO;
        }
    }

    /**
     * Builds the path SharedPreferences uses for the "prefs" store: for a files directory at
     * X/files the result is X/shared_prefs/prefs.xml. The File is only a path; the file exists
     * only once the store has been written.
     */
    public static File getPrefsFile(Context context) {
        return new File(context.getFilesDir().getParentFile().getAbsolutePath() + File.separator +
            "shared_prefs" + File.separator + PREFERENCE_DATABASE_PREF_NAME + ".xml");
    }

    /**
     * Same construction as getPrefsFile, giving X/shared_prefs/config.xml for the "config" store.
     */
    public static File getConfigFile(Context context) {
        return new File(context.getFilesDir().getParentFile().getAbsolutePath() + File.separator +
            "shared_prefs" + File.separator + PREFERENCE_DATABASE_CONFIG_NAME + ".xml");
    }

    /**
     * sharedPreferences must be the store named fileName for the clear and the defaults to reach
     * the same file. With readFromXml true, every key is wiped and the defaults from both
     * preference XMLs are written again. With false, the defaults of both XMLs are written only to
     * keys with no value, so existing choices survive. Both XMLs are always read again, since
     * PreferenceManager keeps a single "already set" flag for all of them.
     */
    public static void restoreDefaultPrefs(Context context,
                                           SharedPreferences sharedPreferences,
                                           String fileName,
                                           boolean readFromXml) {
        // Clear the existing preferences
        if (readFromXml) {
            // apply empties the in-memory map at once and writes to disk later. So the
            // setDefaultValues calls below see an empty store when fileName opens the same store
            // as sharedPreferences.
            sharedPreferences.edit().clear().apply();
        }

        // setDefaultValues writes a value only for a key that has none. Only these two XML
        // resources supply defaults here, so after a clear, any key not declared in them stays
        // absent and its readers fall back to their own default argument.
        PreferenceManager.setDefaultValues(context,
                                           fileName,
                                           Context.MODE_PRIVATE,
                                           R.xml.settings_preference_general,
                                           true);
        // Both calls pass readAgain true, so the second XML is applied even though the first call
        // has just run.
        PreferenceManager.setDefaultValues(context,
                                           fileName,
                                           Context.MODE_PRIVATE,
                                           R.xml.settings_preference_other,
                                           true);
    }

    /**
     * Each value is sent as a user property named by its preference key and turned into a string:
     * booleans become "true" or "false", and the theme and browser choices are sent as their
     * stored strings, such as "0". A missing key sends the matching default constant.
     */
    public static void sendPrefAnalyticEvent(Context context, SharedPreferences sharedPreferences) {
        MainLog.setUserProperty(context, ADVERTISEMENT_KEY_STATUS, String.valueOf(sharedPreferences.getBoolean(ADVERTISEMENT_KEY_STATUS, ADVERTISEMENT_DEFAULT_STATUS)));
        MainLog.setUserProperty(context, OTHER_KEY_ANALYTICS, String.valueOf(sharedPreferences.getBoolean(OTHER_KEY_ANALYTICS, OTHER_DEFAULT_ANALYTICS)));
        MainLog.setUserProperty(context, OTHER_KEY_SUPPORT_DEVELOPMENT, String.valueOf(sharedPreferences.getBoolean(OTHER_KEY_SUPPORT_DEVELOPMENT, OTHER_DEFAULT_SUPPORT_DEVELOPMENT)));
        MainLog.setUserProperty(context, OTHER_KEY_DEVELOPER_MODE, String.valueOf(sharedPreferences.getBoolean(OTHER_KEY_DEVELOPER_MODE, OTHER_DEFAULT_DEVELOPER_MODE)));
        // This reads the play-service flag from the store passed in; SettingsActivity.finish
        // passes its "prefs" store.
        MainLog.setUserProperty(context, CONFIG_KEY_PLAY_SERVICE, String.valueOf(sharedPreferences.getBoolean(CONFIG_KEY_PLAY_SERVICE, CONFIG_DEFAULT_PLAY_SERVICE)));
        // The raw stored string is sent, not the night mode that getNightMode would derive from
        // it.
        MainLog.setUserProperty(context, GENERAL_KEY_THEME, String.valueOf(sharedPreferences.getString(GENERAL_KEY_THEME, GENERAL_DEFAULT_THEME)));
        MainLog.setUserProperty(context, GENERAL_KEY_BANNER, String.valueOf(sharedPreferences.getBoolean(GENERAL_KEY_BANNER, GENERAL_DEFAULT_BANNER)));
        MainLog.setUserProperty(context, OTHER_KEY_BROWSER, String.valueOf(sharedPreferences.getString(OTHER_KEY_BROWSER, OTHER_DEFAULT_BROWSER)));
    }
}
