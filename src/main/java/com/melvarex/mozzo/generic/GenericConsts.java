/*
 * Holds the app's shared settings as public static fields: dialog codes, view and resource ids,
 * URLs, sizes, colors and display text. Only the dialog codes are final. Every other field can be
 * reassigned at runtime, and that value is then seen by every class that reads it.
 * GetFileInfoThread, for example, reads FILEINFOURL each time it runs. Many fields start at -1 or
 * "" and hold those until other code assigns them.
 */
package com.melvarex.mozzo.generic;

import android.graphics.drawable.Drawable;

public class GenericConsts {

	/**
	 * These are compile-time constants, so their values are copied into the classes that use them.
	 * Changing one means recompiling those classes. The codes are distinct, running from 10 to 18,
	 * so a new code needs an unused value.
	 */
	public static final int DIAG_ERROR_CHECKING_PAYMENT = 10;
	public static final int DIAG_PAYMENT_NOT_CONFIRMED = 11;
	public static final int DIAG_ERROR_GETTING_DOWNLOAD_SERVICE = 12;
	public static final int DIAG_ERROR_GETTING_GOOGLE_CHECKOUT = 13;
	public static final int DIAG_NO_NETWORK = 14;
	public static final int DIAG_SERVER_403 = 15;
	public static final int DIAG_SERVER_404 = 16;
	public static final int RESOLUTION_WARNING = 17;
	public static final int DIAG_ERROR_MISSING_SUBFIELD = 18;

	/**
	 * String fields here mostly start as "" rather than null, so calling length() or concatenating
	 * them works before they are assigned.
	 */
	public static String APP_NAME = "";
	/**
	 * Int resource fields start at -1 and are only changed by code outside this class. Nothing in
	 * this class sets them.
	 */
	public static int RES_STRING_ERROR_GETTING_DOWNLOAD_SERVICE = -1;
	public static int RES_STRING_ERROR_SERVER_BAD_DATA = -1;
	public static int RES_LAYOUT_PAYMENT = -1;
	public static int RES_STRING_ERROR_GETTING_GOOGLE_CHECKOUT = -1;
	public static int RES_STRING_ERROR_CHECKING_PAYMENT = -1;
	public static int RES_STRING_ERROR_PAYMENT_NOT_CONFIRMED = -1;
	public static int RES_STRING_WAIT_PAYMENT = -1;
	public static int RES_STRING_ERROR_NO_NETWORK = -1;
	public static int RES_DRAW_INFO = -1;
	public static int RES_DRAW_LOGO_MOZZO = -1;
	public static int RES_STRING_ERROR_GETTING_MZ = -1;
	public static int RES_STRING_ERROR_SETTING_VIDEO = -1;
	public static int RES_STRING_ERROR_INIT_MAG = -1;
	public static int RES_STRING_ERROR_LOADING_IAS = -1;
	public static int RES_STRING_ERROR_LOADING_MZ = -1;
	/**
	 * The SUB_* view ids follow the same rule: they stay -1 until assigned.
	 */
	public static int SUB_LAYOUT_ID = -1;
	public static int SUB_LOGIN_FIELD = -1;
	public static int SUB_PWD_FIELD = -1;
	public static int SUB_CONNECT_BUTTON = -1;
	public static int SUB_CANCEL_BUTTON = -1;
	public static int SUB_SAVEPWD_CHECK = -1;
	public static int SUB_INFO_BUTTON = -1;
	public static int SUB_POPUP_TITLE = -1;


	public static String SPLASH_TEXT = "";


	public static String APP_ID = "";
	/**
	 * These have no initializer, so the booleans default to false and PAYPAL_ENV defaults to 0.
	 */
	public static boolean ACTIVATE_AMAZON;
	public static boolean ACTIVATE_PAYPAL;
	public static String PAYPAL_BIZ_ACCOUNT = "";
	public static String PAYPAL_APP_ID = "";
	public static int PAYPAL_ENV;
	public static boolean LAUNCH_KIOSQUE_AT_STARTUP = false;

	public static String WHICH_PAY_PLATFORM = "";
	public static String FIRST_PAGE = "";
	/**
	 * Unlike the string fields, APP_ICON has no default and is null until assigned.
	 */
	public static Drawable APP_ICON;

	public static String DOMAIN = "";
	public static String DOMAINIA = "";
	public static boolean ACTIVATE_GGL;

	public static int RES_STRING_ERROR_403 = -1;
	public static int RES_STRING_ERROR_404 = -1;

	public static int RES_STRING_OK = -1;
	/**
	 * Defaults to 0 because it has no initializer.
	 */
	public static int NUMBER_OF_APP_RESTARTS_BEFORE_POPUP;

	public static int RES_STRING_RESOLUTION_WARNING = -1;

	public static int RES_STRING_MISSING_SUBFIELD = -1;

	public static String SUBSCRIPTION_TYPE = "";
	public static String URL_SUBSCRIPTION_TYPE = "";
	public static int RES_DRAW_LOGO_NAVBAR = -1;

	/**
	 * Has no initializer, so it reads 0.0F until set.
	 */
	public static float PAGE_W_OVER_H;

	public static int SUBSCRIBE_FORM_VIEW = -1;
	public static int SUBSCRIBE_WEBVIEW = -1;
	public static int SUBSCRIBE_FORM_CLOSE_BUTTON = -1;

	/**
	 * The header, portrait library, landscape library and menu sizes each come as a group: a max,
	 * a min, a FORCE_* value that defaults to -1, and a ratio.
	 */
	public static int MAX_HEADER_HEIGHT = 64;
	public static int MIN_HEADER_HEIGHT = 16;
	public static int FORCE_HEADER_HEIGHT = -1;
	public static float RATIO_HEADER_HEIGHT = 0.1F;

	/**
	 * Portrait library group: the max is 384, the min is 96 and the ratio is 0.25F. The page and
	 * page-container ratios add two further fractions.
	 */
	public static int PORTRAIT_MAX_LIBRARY_HEIGHT = 384;
	public static int PORTRAIT_MIN_LIBRARY_HEIGHT = 96;
	public static int PORTRAIT_FORCE_LIBRARY_HEIGHT = -1;
	public static float PORTRAIT_RATIO_LIBRARY_HEIGHT = 0.25F;
	public static float PORTRAIT_RATIO_LIBRARY_PAGE_HEIGHT = 0.6F;
	public static float PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT = 0.82F;
	/**
	 * The minimum gap between pages is a float here, while the max and min heights are ints.
	 */
	public static float PORTRAIT_LIBRARY_MIN_INTERPAGE = 16;

	/**
	 * The landscape group mirrors the portrait one but limits width. Its ratio is 0.35F.
	 */
	public static int LANDSCAPE_MAX_LIBRARY_WIDTH = 384;
	public static int LANDSCAPE_MIN_LIBRARY_WIDTH = 96;
	public static int LANDSCAPE_FORCE_LIBRARY_WIDTH = -1;
	public static float LANDSCAPE_RATIO_LIBRARY_WIDTH = 0.35F;
	public static float LANDSCAPE_RATIO_LIBRARY_INTERPAGE_H = 0.1F;
	public static float LANDSCAPE_LIBRARY_MIN_INTERPAGE = 16;
	public static float LANDSCAPE_RATIO_LIBRARY_HEADER = 0.15F;

	public static String LIBRARY_HEADER_TITLE = "";
	/**
	 * Colors here are packed ARGB ints in Android's format, with alpha in the top byte. A value
	 * starting 0xff is fully opaque.
	 */
	public static int LIBRARY_HEADER_TITLE_COLOR = 0xffc8161d;

	public static int STORE_WALL_COLOR = 0xffeff0f0;
	public static int STORE_FLOOR_COLOR = 0xffe4e4e4;
	public static float STORE_RATIO_PAGE_HEIGHT = 0.55F;

	public static float BUTTON_HEIGHT_RATIO = 0.9F;
	public static boolean BUTTON_SHADOW = true;
	public static int BUTTON_SHADOW_COLOR_1 = 0xff000000;
	/**
	 * With 0x44 alpha, the second shadow color is partly transparent where the first is opaque.
	 */
	public static int BUTTON_SHADOW_COLOR_2 = 0x44000000;
	public static int BUTTON_COLOR_1 = 0xff3c3c3c;
	public static int BUTTON_COLOR_2 = 0xff1e1e1e;
	/**
	 * The pressed pair is the normal pair in reverse order: 117 equals BUTTON_COLOR_2 and 118
	 * equals BUTTON_COLOR_1.
	 */
	public static int BUTTON_PRESSED_COLOR_1 = 0xff1e1e1e;
	public static int BUTTON_PRESSED_COLOR_2 = 0xff3c3c3c;
	public static int BUTTON_TEXT_COLOR = 0xffffffff;


	public static boolean DRAW_DOWNLOAD_ON_COVER = true;
	public static int DOWNLOAD_BUTTON_COLOR1 = 0xffef262e;
	public static int DOWNLOAD_BUTTON_COLOR2 = 0xffa1060c;
	/**
	 * The download button pressed colors swap its normal pair the same way.
	 */
	public static int DOWNLOAD_BUTTON_PRESS_COLOR1 = 0xffa1060c;
	public static int DOWNLOAD_BUTTON_PRESS_COLOR2 = 0xffef262e;
	public static boolean DOWNLOAD_BUTTON_SHADOW = true;
	public static int DOWNLOAD_BUTTON_SHADOW_COLOR1 = 0xff000000;
	/**
	 * Like the generic button shadow, the second color is the translucent one.
	 */
	public static int DOWNLOAD_BUTTON_SHADOW_COLOR2 = 0x44000000;
	public static int DOWNLOAD_BUTTON_TEXT_COLOR = 0xffffffff;

	// colors and texts for the download panel
	public static int DOWNLOAD_BACK_COLOR = 0xffffffff; 		//background color
	public static int DOWNLOAD_SECOND_BACK_COLOR = 0xffcfcfcf;//background color 2
	public static int DOWNLOAD_MAIN_COLOR = 0xffe70c19;
	public static int DOWNLOAD_SECOND_COLOR = 0xffff7777;
	public static int DOWNLOAD_BORDER_COLOR = 0xff000000;		//color of the thin frame
	/**
	 * Download panel labels default to "" and show nothing until assigned.
	 */
	public static String DOWNLOADING_TEXT = "";
	public static String SUBS_TEXT = "";
	public static String SUBSOFF_TEXT = "";
	public static String DOWNLOAD_TEXT = "";
	public static String BUY_TEXT = "";

	public static int DOWNLOAD_PANEL_COLOR_1 = 0xff111111;// up color
	public static int DOWNLOAD_PANEL_COLOR_2 = 0xff222222;// down color
	public static int DOWNLOAD_TEXT_COLOR = 0xffa9111a;
	public static String DOWNLOAD_PANEL_TEXT = "";
	public static String DOWNLOAD_MEDIA_PANEL_TEXT = "";
	public static String DELETE_PANEL_TEXT = "";
	public static String READ_TEXT = "";
	public static String CLOSE_TEXT = "";
	public static String CANCEL_TEXT = "";
	public static String OK_TEXT = "";

	public static String FREE_ISSUE = "";

	public static boolean SHADOW_OVER_SCREEN_WHEN_DOWNLOAD = true;
	/**
	 * Uses the same 0x44 alpha as the shadow colors above, so it tints the screen without hiding
	 * it.
	 */
	public static int SHADOW_OVER_SCREEN_COLOR = 0x44000000;
	/**
	 * The menu group uses -1 for FORCE, 0.1F for the ratio, and limits of 128 and 32.
	 */
	public static int FORCE_MENU_HEIGHT = -1;
	public static float RATIO_MENU_HEIGHT = 0.1F;

	public static int MAX_MENU_HEIGHT = 128;
	public static int MIN_MENU_HEIGHT = 32;

	/**
	 * Fixed tab sizes, with no ratio or force field.
	 */
	public static int MENU_LANGUETTE_HEIGHT = 32;
	public static int MENU_LANGUETTE_WIDTH = 128;


	//drawables
	public static int RES_DRAW_SHELF = -1;


	////////////////////Kiosk/////////////////////////////////
	public static boolean KIOSQUE_MASTER = false;
	/**
	 * Declared as an int rather than a boolean, so it defaults to 0.
	 */
	public static int KIOSQUE_HOME_BUTTON_IS_HIDDEN;

	/**
	 * Kiosk list view and layout ids start at -1 like the other ids.
	 */
	public static int KIOSQUES_LIST = -1;
	public static int KIOSQUES_CANCEL = -1;
	public static int KIOSQUE_LIST_LAYOUT = -1;
	public static int RES_DRAW_BACK_KIOSQUE = -1;
	/**
	 * Despite the RES_STRING_ prefix, this one and RES_STRING_KIOSQUE are String fields holding
	 * text, not int resource ids. The same is true of RES_STRING_LOGIN_ERROR,
	 * RES_STRING_ACCESS_TO_KIOSQUE_USERS, RES_STRING_GO_TO_PAGE and RES_STRING_FAV_DESC.
	 */
	public static String RES_STRING_KIOSQUES = "";
	public static String RES_STRING_KIOSQUE = "";
	public static int RES_DRAW_KIOSQUES_ICON = -1;

	public static int RES_DRAW_BACK_FROM_KIOSQUE = -1;
	public static int RES_DRAW_KIOSQUE_SHOW_INFOS = -1;
	public static String RES_STRING_LOGIN_ERROR = "";
	public static int RES_DRAW_LOGIN_ICON = -1;
	public static String RES_STRING_ACCESS_TO_KIOSQUE_USERS = "";


	public static int RES_DRAW_CLOSE = -1;
	public static int RES_DRAW_COVER_BUTTON_ALT= -1;
	public static int RES_DRAW_COVER_BUTTON= -1;
	public static int RES_DRAW_HEADER_BACK = -1;
	public static int RES_DRAW_LOGO = -1;
	public static int RES_DRAW_LOGO_CREDIT = -1;
	public static int RES_DRAW_HOME_BUTTON_ALT= -1;
	public static int RES_DRAW_HOME_BUTTON= -1;
	public static int RES_DRAW_LANGUETTE = -1;
	public static int RES_DRAW_LIBRARY_LANDSCAPE_BACK = -1;
	public static int RES_DRAW_LIBRARY_PORTRAIT_BACK = -1;
	public static int RES_DRAW_PAGES_BUTTON_ALT = -1;
	public static int RES_DRAW_PAGES_BUTTON = -1;
	public static int RES_DRAW_FAVORIS_BUTTON = -1;
	public static int RES_DRAW_FAVORIS_BUTTON_ALT = -1;

	public static int RES_DRAW_POUBELLE= -1;
	public static int RES_DRAW_SHADOW= -1;
	public static int RES_DRAW_SUPPL_PLUS = -1;
	public static int RES_DRAW_PRICE= -1;
	public static int RES_DRAW_BACKGROUND= -1;
	public static int RES_DRAW_BACKGROUND_SPLASH= -1;
	public static int RES_DRAW_SHADOW_BACKGROUND= -1;
	public static int RES_DRAW_ARROW= -1;
	public static int RES_DRAW_MOZZO_SIG= -1;
	public static int RES_DRAW_RIPPLE_1= -1;
	public static int RES_DRAW_FREE_DEVICE= -1;
	public static int RES_DRAW_MOZZOREADER_DEVICE= -1;

	public static int KIOSQUE_SUB_LAYOUT_ID = -1;
	public static int SUB_CHOICE_LAYOUT_ID = -1;
	public static int SUB_EDITOR_CHOICE_BUTTON = -1;
	public static int SUB_GOOGLE_CHOICE_BUTTON = -1;
	public static int SUB_CHOICE_TEXT = -1;

	public static String PAGES = "";
	public static String STORE = "";
	public static String FAVORIS = "";
	public static String INIT_PAY = "";
	public static String INIT_PAY_LIB = "";
	public static String SUPPL = "";
	public static String PERIODICS = "";
	public static String SPECIALS = "";
	public static String LAUNCHING_ISSUE = "";

	public static String SUPPL_NUM = "";
	public static String POWERED = "";
	public static String READER_VERSION_NAME = "";
	public static String STR_PAGE = "";


	/**
	 * Each filter flag has a _DEFAULT partner, and all four start as true.
	 */
	public static boolean FILTER_BITMAP_LIBRARY = true;
	public static boolean FILTER_BITMAP_LIBRARY_DEFAULT = true;
	public static boolean FILTER_BITMAP_STORE = true;
	public static boolean FILTER_BITMAP_STORE_DEFAULT = true;



	//Google 	
	public static String GOOGLE_APP_KEY = "";
	
	//Amazon
	public static String AMAZON_CURRENT_USER = "";

	///////////////////Kiosk-end======================================
	public static int MEDIABOXVER;

	/**
	 * The service URLs are not final, so they can be replaced at runtime.
	 */
	public static String FCCONTENTSTORE = "http://www.contentstore.example/FCContentStore/Android/";
	public static String CHECKSUBSCRIPTIONSERVICE = "http://www.contentstore.example/FCSubscriptions/checksubscription.php";
	public static String KIOSQUELOGINSERVICE = "http://media.mediaservice.example/services/kiosque/loginToKiosque.php";
	public static String PUSHSERVICE = "http://media.mediaservice.example/services/pushAndroid/";
	public static String PUSH_ID = "";
	/**
	 * GetFileInfoThread appends "?ContentID=" to this URL, so it must not already contain a query
	 * string.
	 */
	public static String FILEINFOURL = "http://media.mediaservice.example/mediabox/fileinfo.php";
	/**
	 * Built once, when the class is initialized, from the value FCCONTENTSTORE has at that moment.
	 * Reassigning FCCONTENTSTORE later does not change it. It ends in "AppID=", so callers append
	 * the id.
	 */
	public static String APP_PARAMETERS_URL = FCCONTENTSTORE + "fetchAppParameters.php?AppID=";

	public static String DEFAULT_CCY = "";
	public static String DEFAULT_COUNTRY = "";
	public static String DEFAULT_LANGUAGE = "";
	public static boolean ANONYMOUS_LOGIN_FOR_KIOSQUE = false;


	/**
	 * Has no initializer, so it is null rather than "" like the neighbouring strings.
	 */
	public static String ASSOCIATED_APPS_TITLE;
	public static String ASSOCIATED_APP_SERVICE = "http://media.mediaservice.example/services/associatedApplications/getAssociatedApplications.php";

	/**
	 * Both delays default to 0.
	 */
	public static int DAY_DELAY = 0;
	public static int MONTH_DELAY = 0;
	public static String ADD_TO_FAVORITES = "";

	public static int RES_DRAW_ADD_FAV_STAR = -1;

	public static String RES_STRING_GO_TO_PAGE = "";
	public static String RES_STRING_FAV_DESC = "";

	/**
	 * These ids have no initializer, so they default to 0 rather than -1. A check against -1 will
	 * not detect that they are unassigned.
	 */
	public static int RES_ID_FAVORITE_ENTRY_CLOSE_BUTTON;
	public static int RES_ID_FAVORITE_ENTRY_OK_BUTTON;
	public static int RES_ID_FAVORITE_ENTRY_DESCRIPTION_EDIT_TEXT;
	public static int RES_ID_FAVORITE_ENTRY_GO_TO_PAGE_TEXT_VIEW;
	public static int RES_FAVORITE_ENTRY_LAYOUT;
	/**
	 * Unlike the favorite entry ids above, this one starts at -1.
	 */
	public static int FAV_LAYOUT_ID = -1;
	public static boolean SHOW_MOZZO_SIGNATURE = true;

	public static String urlMediametrie_Android = "";

	public static String OJD_URL_Android = "";
	public static String OJD_URL_Amazon = "";
	public static String RATE_APP_URL_ANDROID = "";
	public static String RATE_APP_URL_AMAZON = "";
	public static String VOTE_NOW = "";
	public static String VOTE_MESSAGE = "";
	public static String VOTE_LATER = "";
	public static String NEVER_REMIND_ME = "";
	public static String LOCALE_MESSAGE = "";
	/**
	 * An int id defaulting to -1, placed among the string fields.
	 */
	public static int RES_STRING_NOT_ENOUGH_SPACE_MZ = -1;
}
