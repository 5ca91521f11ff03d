package com.melvarex.mozzo;

import android.os.Environment;

/**
 * Reader-wide settings held in public static fields, like GenericConsts: every value below is a
 * default that the app may overwrite at startup (com.zensalor.oops.SplashScreen.initRes).
 */
public class MozzoConsts {

	/** Resource ids start at -1 until the app assigns them. */
	public static int RES_DRAW_CLOSE = -1;
	public static int RES_DRAW_BACKGROUND = -1;
	public static int RES_ID_PAGE_BAR = -1;
	public static int RES_ID_CURRENT_PAGE_LABEL = -1;
	public static int RES_ID_PAGE_NAV_BAR = -1;
	/** Full-screen web page (MozzoFullscreenWeb) and web video (MozzoFullscreenVideoView) layouts, with their views. */
	public static int RES_LAYOUT_FULLSCREEN_WEB = -1;
	public static int RES_ID_FULLSCREEN_WEB_VIEW = -1;
	public static int RES_ID_CLOSE_FULLSCREEN_WEB_VIEW = -1;
	public static int RES_ID_FULLSCREEN_WEB_PROGRESS = -1;
	public static int RES_LAYOUT_FULLSCREEN_VIDEO = -1;
	public static int RES_ID_FULLSCREEN_CUSTOM_CONTENT = -1;
	public static int RES_ID_FULLSCREEN_MAIN_CONTENT = -1;

	public static boolean FILTER_BITMAP = true;
	public static boolean FILTER_BITMAP_DEFAULT = true;

	public static boolean ENABLE_FLURRY = false;
	public static String FLURRY_APP_KEY = "";

	public static boolean XITI_IS_ACTIVATED = false;
	public static String XiTiSubDomain_Android = "";
	public static String XiTiSubDomain_Amazon = "";
	public static String XiTiSiteID_Android = "";
	public static String XiTiSiteID_Amazon = "";

	public static String kewegoKey = "";

	/**
	 * Contents (mz files, covers, unzipped interactivities) live in the app's own folder on the
	 * external storage. Earlier versions kept them at the root of the storage, so LibraryController
	 * moves what it finds in MOZZO_OLD_DIR into MOZZO_DIR.
	 */
	public static String MOZZO_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/Android/data/com.zensalor.oops/Oops";
	public static String MOZZO_OLD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/Oops";
}
