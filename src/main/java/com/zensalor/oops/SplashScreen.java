/*
 * Configures a magazine reader app by overriding the base splash screen's initRes hook, which
 * writes this app's package id, unzip path, content and ad base addresses, page ratio, drawable
 * and layout ids, resolved strings and version label into static fields of the library classes
 * GenericConsts, MozzoConsts and HTMLZIPManager. getAppClass separately hands the base class the
 * Oops class. All of this is process-wide static state, so any code reading these fields sees Java
 * defaults or earlier values until initRes has run.
 */
package com.zensalor.oops;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.melvarex.fcad.HTMLZIPManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.generic.GenericConsts;

/**
 * Adds no fields or logic of its own; everything app-specific is supplied by filling library
 * statics and by the class returned from getAppClass.
 */
public class SplashScreen extends com.melvarex.mozzo.generic.SplashScreen {

	/**
	 * Calls getString and getResources, which need the activity's attached Context, so this setup
	 * cannot be moved into a constructor or a static initializer.
	 */
	@Override
	public void initRes() {
		// additional generic initializations
		HTMLZIPManager.UNZIP_LOCATION = Environment.getExternalStorageDirectory()
		.getAbsolutePath()
		+ "/Android/data/com.zensalor.oops/Oops/InterstitialHTML";
		// This id repeats the package name embedded in the unzip path above, so renaming the
		// package means editing both strings.
		GenericConsts.APP_ID = "com.zensalor.oops";
		// issues and covers are fetched from the content host under this base
		GenericConsts.DOMAIN = "http://media.content-host.example/MozzoMagV2/Contents/Publics/";
		// magazine pages are 3:4 portrait
		GenericConsts.PAGE_W_OVER_H = 0.75f;
		// in-app purchases go through Google Play
		GenericConsts.ACTIVATE_GGL = true;

		// specific initializations
		GenericConsts.RES_DRAW_CLOSE = R.drawable.close;
		// MozzoConsts keeps its own copy of the close drawable id, separate from GenericConsts, so
		// both assignments must change together or the two libraries will show different icons.
		MozzoConsts.RES_DRAW_CLOSE = R.drawable.close;
		GenericConsts.RES_DRAW_COVER_BUTTON_ALT = R.drawable.cover_button_alt;
		GenericConsts.RES_DRAW_COVER_BUTTON = R.drawable.cover_button;
		GenericConsts.RES_DRAW_HEADER_BACK = R.drawable.header_back;
		GenericConsts.RES_DRAW_LOGO = R.drawable.splash_logo;
		GenericConsts.RES_DRAW_HOME_BUTTON_ALT = R.drawable.home_button_alt;
		GenericConsts.RES_DRAW_HOME_BUTTON = R.drawable.home_button;
		GenericConsts.RES_DRAW_LANGUETTE = R.drawable.languette;
		GenericConsts.RES_DRAW_LIBRARY_LANDSCAPE_BACK = R.drawable.library_landscape_back;
		GenericConsts.RES_DRAW_LIBRARY_PORTRAIT_BACK = R.drawable.library_portrait_back;
		GenericConsts.RES_DRAW_PAGES_BUTTON_ALT = R.drawable.pages_button_alt;
		GenericConsts.RES_DRAW_PAGES_BUTTON = R.drawable.pages_button;
		GenericConsts.RES_DRAW_POUBELLE = R.drawable.poubelle;
		GenericConsts.RES_DRAW_SHADOW = R.drawable.shadow;
		GenericConsts.RES_DRAW_SUPPL_PLUS = R.drawable.suppl_plus;
		GenericConsts.RES_DRAW_PRICE = R.drawable.price ;
		GenericConsts.RES_DRAW_BACKGROUND = R.drawable.background;
		GenericConsts.RES_DRAW_BACKGROUND_SPLASH = R.drawable.splash;
		// As with the close icon, the background id is set in both constant classes and must be
		// kept in step.
		MozzoConsts.RES_DRAW_BACKGROUND = R.drawable.background;
		GenericConsts.RES_DRAW_SHADOW_BACKGROUND = R.drawable.shadow_back;
		GenericConsts.RES_DRAW_ARROW = R.drawable.fleche;
		GenericConsts.RES_DRAW_MOZZO_SIG = R.drawable.mozzosig;
		GenericConsts.RES_DRAW_INFO = R.drawable.info;
		GenericConsts.RES_DRAW_LOGO_MOZZO = R.drawable.logomozzo;
		GenericConsts.RES_DRAW_LOGO_CREDIT = R.drawable.credit_logo;
		GenericConsts.RES_DRAW_LOGO_NAVBAR = R.drawable.navbar_logo;
		GenericConsts.RES_DRAW_FREE_DEVICE = R.drawable.free_device;
		GenericConsts.RES_DRAW_MOZZOREADER_DEVICE = R.drawable.mozzoreader_device;
		// Unlike its neighbours, this stores a loaded Drawable object rather than a resource id,
		// so the icon is resolved once here.
		GenericConsts.APP_ICON = getResources().getDrawable(R.drawable.icon);
		GenericConsts.RES_DRAW_RIPPLE_1 = R.drawable.ripple100001;

		// Lines from here to the error strings store resource ids that are resolved later; the
		// getString calls further down instead capture text in the locale active when initRes
		// runs.
		GenericConsts.RES_LAYOUT_PAYMENT = R.layout.paymentlayout;
		GenericConsts.RES_STRING_ERROR_CHECKING_PAYMENT = R.string.error_checking_payment;
		GenericConsts.RES_STRING_ERROR_PAYMENT_NOT_CONFIRMED = R.string.error_payment_not_confirmed;
		GenericConsts.RES_STRING_ERROR_GETTING_DOWNLOAD_SERVICE = R.string.error_getting_download_service;
		GenericConsts.RES_STRING_ERROR_GETTING_GOOGLE_CHECKOUT = R.string.error_getting_google_checkout;
		GenericConsts.RES_STRING_ERROR_NO_NETWORK = R.string.error_no_network;
		GenericConsts.RES_STRING_ERROR_403 = R.string.error_server_403;
		GenericConsts.RES_STRING_ERROR_404 = R.string.error_server_404;
		GenericConsts.RES_STRING_ERROR_SERVER_BAD_DATA = R.string.error_server_bad_data;
		GenericConsts.RES_STRING_NOT_ENOUGH_SPACE_MZ = R.string.error_not_enough_space_mz;
		GenericConsts.RES_STRING_ERROR_GETTING_MZ = R.string.error_getting_mz;
		GenericConsts.RES_STRING_ERROR_SETTING_VIDEO = R.string.error_setting_video;
		GenericConsts.RES_STRING_ERROR_INIT_MAG = R.string.error_init_mag;
		GenericConsts.RES_STRING_ERROR_LOADING_IAS = R.string.error_loading_ias;
		GenericConsts.RES_STRING_ERROR_LOADING_MZ = R.string.error_loading_mz;
		GenericConsts.RES_STRING_OK = R.string.ok;
		GenericConsts.RES_STRING_RESOLUTION_WARNING = R.string.resolutionwarning;
		GenericConsts.RES_STRING_MISSING_SUBFIELD = R.string.missingsubfield;
		
		MozzoConsts.RES_ID_PAGE_BAR = R.layout.pagebar;
		MozzoConsts.RES_ID_CURRENT_PAGE_LABEL = R.id.currentPageLabel;
		MozzoConsts.RES_ID_PAGE_NAV_BAR = R.id.pageNavBar;
		MozzoConsts.RES_LAYOUT_FULLSCREEN_WEB = R.layout.fullscreen_web_layout;
		MozzoConsts.RES_ID_FULLSCREEN_WEB_VIEW = R.id.fullscreen_web_view;
		MozzoConsts.RES_ID_CLOSE_FULLSCREEN_WEB_VIEW = R.id.close_fullscreen_web_view;
		MozzoConsts.RES_ID_FULLSCREEN_WEB_PROGRESS = R.id.progressBar1;
		MozzoConsts.RES_LAYOUT_FULLSCREEN_VIDEO = R.layout.full_screen_web_video;
		MozzoConsts.RES_ID_FULLSCREEN_CUSTOM_CONTENT = R.id.fullscreen_custom_content;
		MozzoConsts.RES_ID_FULLSCREEN_MAIN_CONTENT = R.id.main_content;
		MozzoConsts.kewegoKey = "oops";

		// favourites panel of the reader
		GenericConsts.RES_DRAW_FAVORIS_BUTTON = R.drawable.favoris_button;
		GenericConsts.RES_DRAW_FAVORIS_BUTTON_ALT = R.drawable.favoris_button_alt;
		GenericConsts.RES_DRAW_ADD_FAV_STAR = R.drawable.add_favoris;
		GenericConsts.RES_FAVORITE_ENTRY_LAYOUT = R.layout.favorite_entry;
		GenericConsts.RES_ID_FAVORITE_ENTRY_GO_TO_PAGE_TEXT_VIEW = R.id.go_to_page_layout;
		GenericConsts.RES_ID_FAVORITE_ENTRY_DESCRIPTION_EDIT_TEXT = R.id.description_entry_editText;
		GenericConsts.RES_ID_FAVORITE_ENTRY_CLOSE_BUTTON = R.id.close_favorite_button;
		GenericConsts.RES_ID_FAVORITE_ENTRY_OK_BUTTON = R.id.ok_button;
		// These favourites labels are resolved strings fixed at this moment, so a later locale
		// change does not update them unless initRes runs again.
		GenericConsts.FAVORIS = getString(R.string.favoris);
		GenericConsts.ADD_TO_FAVORITES = getString(R.string.add_favoris);
		GenericConsts.RES_STRING_GO_TO_PAGE = getString(R.string.go_to_page);
		GenericConsts.RES_STRING_FAV_DESC = getString(R.string.fav_desc);

		GenericConsts.SPLASH_TEXT = getString(R.string.splash_text);
		GenericConsts.LIBRARY_HEADER_TITLE = getString(R.string.mymag);
		GenericConsts.DOWNLOADING_TEXT = getString(R.string.downloading);
		GenericConsts.DOWNLOAD_TEXT = getString(R.string.download);
		GenericConsts.BUY_TEXT = getString(R.string.buy);
		// A single space is appended to the resolved text, so a resource value of Content is
		// stored as "Content ".
		GenericConsts.DOWNLOAD_PANEL_TEXT = getString(R.string.content) + " ";
		GenericConsts.DOWNLOAD_MEDIA_PANEL_TEXT = getString(R.string.mediacontent);
		GenericConsts.DELETE_PANEL_TEXT = getString(R.string.delete);
		GenericConsts.READ_TEXT = getString(R.string.read);
		GenericConsts.CLOSE_TEXT = getString(R.string.close);
		GenericConsts.CANCEL_TEXT = getString(R.string.cancel);
		GenericConsts.OK_TEXT = getString(R.string.ok);
		GenericConsts.WHICH_PAY_PLATFORM = getString(R.string.payplatform);
		GenericConsts.STORE = getString(R.string.store);
		GenericConsts.FIRST_PAGE = getString(R.string.firstpage);
		GenericConsts.PAGES = getString(R.string.pages);
		GenericConsts.INIT_PAY = getString(R.string.payinit);
		GenericConsts.INIT_PAY_LIB = getString(R.string.paylibinit);
		GenericConsts.SUPPL = getString(R.string.suppl);
		GenericConsts.LAUNCHING_ISSUE = getString(R.string.launching);
		GenericConsts.SUPPL_NUM = getString(R.string.supplnum);
		GenericConsts.POWERED = getString(R.string.powered);
		GenericConsts.APP_NAME = getString(R.string.app_name);
		GenericConsts.FREE_ISSUE = getString(R.string.freeissue);
		GenericConsts.STR_PAGE = getString(R.string.page);
		GenericConsts.SUBS_TEXT = getString(R.string.subscription);
		GenericConsts.SUBSOFF_TEXT = getString(R.string.subscriptionoff);
		GenericConsts.PERIODICS = getString(R.string.issuesButton);
		GenericConsts.SPECIALS = getString(R.string.occasionalsButton);
		GenericConsts.ASSOCIATED_APPS_TITLE = getString(R.string.assocapptitle);
		GenericConsts.LOCALE_MESSAGE = getString(R.string.locale_message);
		// The default language and country come from resources, so they follow whichever resource
		// qualifiers matched the device configuration when this line ran.
		GenericConsts.DEFAULT_LANGUAGE = getString(R.string.language);
		GenericConsts.DEFAULT_COUNTRY = getString(R.string.country);
		
		GenericConsts.VOTE_MESSAGE = getString(R.string.vote_popup_message);
		GenericConsts.VOTE_NOW = getString(R.string.vote_now);
		GenericConsts.VOTE_LATER = getString(R.string.vote_later);
		GenericConsts.NEVER_REMIND_ME = getString(R.string.never_remind_me);

		// editor subscription popup, subscription web form and kiosque (the kiosque login reuses the SUB_ view ids)
		GenericConsts.SUB_LAYOUT_ID = R.layout.editorsubscription;
		GenericConsts.SUB_LOGIN_FIELD = R.id.loginField;
		GenericConsts.SUB_PWD_FIELD = R.id.passwordField;
		GenericConsts.SUB_SAVEPWD_CHECK = R.id.savePass;
		GenericConsts.SUB_CONNECT_BUTTON = R.id.subConnectButton;
		GenericConsts.SUB_CANCEL_BUTTON = R.id.subCancelButton;
		GenericConsts.SUB_INFO_BUTTON = R.id.infoButton;
		GenericConsts.SUB_POPUP_TITLE = R.id.sub_popup_title;
		GenericConsts.SUBSCRIBE_FORM_VIEW = R.layout.subscription_web_layout;
		GenericConsts.SUBSCRIBE_WEBVIEW = R.id.subscribe_web_view;
		GenericConsts.SUBSCRIBE_FORM_CLOSE_BUTTON = R.id.close_subscribe_form;
		GenericConsts.KIOSQUE_SUB_LAYOUT_ID = R.layout.kiosquesubscription;
		GenericConsts.KIOSQUE_LIST_LAYOUT = R.layout.kiosques;
		GenericConsts.KIOSQUES_LIST = R.id.kiosqueList;
		GenericConsts.KIOSQUES_CANCEL = R.id.cancelKiosque;
		GenericConsts.RES_DRAW_SHELF = R.drawable.shelf;
		GenericConsts.RES_DRAW_BACK_KIOSQUE = R.drawable.kiosque;
		// The back-from-kiosque control reuses the same home_button drawable that is assigned to
		// RES_DRAW_HOME_BUTTON.
		GenericConsts.RES_DRAW_BACK_FROM_KIOSQUE = R.drawable.home_button;
		GenericConsts.RES_DRAW_KIOSQUES_ICON = R.drawable.kiosque_icon;
		GenericConsts.RES_DRAW_KIOSQUE_SHOW_INFOS = R.drawable.kiosque_btn_infos;
		GenericConsts.RES_DRAW_LOGIN_ICON = R.drawable.login;
		GenericConsts.RES_STRING_KIOSQUES = getString(R.string.kiosques);
		GenericConsts.RES_STRING_KIOSQUE = getString(R.string.kiosque);
		GenericConsts.RES_STRING_LOGIN_ERROR = getString(R.string.loginError);
		GenericConsts.RES_STRING_ACCESS_TO_KIOSQUE_USERS = getString(R.string.access_to_kiosque_users);

		// Looks up this app's own package with flags 0; getPackageInfo declares a checked
		// NameNotFoundException, so the call has to sit in a try block.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The label is the literal prefix plus the manifest versionName; a versionName of 1.2
			// gives "Version 1.2".
			GenericConsts.READER_VERSION_NAME = "Version " + pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the label falls back to an empty string rather than keeping any
			// earlier value.
			GenericConsts.READER_VERSION_NAME = "";
			e.getStackTrace();
		}

		GenericConsts.SHOW_MOZZO_SIGNATURE = true;
		
		// m_sAdURL is not declared in this class and is inherited from the base splash screen; the
		// base address ends in an empty req= query parameter.
		m_sAdURL = "http://media.adserver.example/FCAdsV2/index.php?req=";

	}

	/**
	 * Returns a Class object, not an instance, so nothing is created here; the base class decides
	 * how the returned class is used.
	 */
	@Override
	protected Class<?> getAppClass() {
		return Oops.class;
	}

}
