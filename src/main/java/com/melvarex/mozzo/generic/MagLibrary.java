/*
 * Hosts a LibraryController as the activity's full-screen content view and passes it touches,
 * lifecycle events and activity results. Unless the Amazon flag is set, a Google billing manager
 * is created, and onActivityResult offers each result to its helper first. On each resume, a
 * launch counter kept in shared preferences is advanced, and a rate-the-app prompt appears once
 * the counter reaches the configured threshold. Then the controller's update thread is restarted.
 * Results with request code 1 carry PayPal payment outcomes, and request code 2 triggers content
 * store setup. onCreateDialog turns numeric dialog ids into simple alert dialogs, and onDestroy
 * unbinds the controller's service and closes the controller.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.service.googlebilling.BillingManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mozzo activity 
 * 
 */
public class MagLibrary extends Activity {
	
	/**
	 * The view used as content and shared with dialog callbacks and results; onDestroy and
	 * onActivityResult dereference it without a null check.
	 */
	public LibraryController controller = null;

	/**
	 * Only assigned when the Amazon flag is off; onActivityResult reads it only in that case,
	 * because its condition short-circuits.
	 */
	private BillingManager billingManager;

	/**
	 * Kept in a field because the rating dialog's button listeners write the counter after
	 * countNumberOfRestart has returned.
	 */
	private SharedPreferences.Editor prefEditor;

	/**
	 * The rating dialog last shown.
	 */
	private AlertDialog rateDialog;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		/* hide the notification bar on top of the screen */
		Window w = getWindow(); 
		// The same flag is passed as value and mask, so only the fullscreen bit changes.
		w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		w.setFormat(PixelFormat.RGBA_8888);

		// Initialize the billingManager for Google Play purchases
		if(!GenericConsts.ACTIVATE_AMAZON) {
			billingManager = BillingManager.getSingletonInstance(this);

		}
		// Built before setContentView because the controller itself is the content view.
		controller = new LibraryController(this,GenericConsts.APP_ID, true, GenericConsts.KIOSQUE_MASTER);
		setContentView(controller);
	}

	@Override
	protected void onRestart() {
		// Rebuilds the controller if it was cleared, but does not set it as content again.
		if (controller==null){
			controller = new LibraryController(this,GenericConsts.APP_ID, true, GenericConsts.KIOSQUE_MASTER);
		}
		super.onRestart();
	}

	/**
	 * This method is used to track the number of times the customer opened the app. This number is used to popup a dialog asking to rate the app every
	 * few open of the app.
	 */
	private void countNumberOfRestart() {
		// Counter starts at 1 when absent. With a threshold of 3, resumes read 1 and write 2, then
		// read 2 and write 3, and the next resume reads 3 and prompts. The counter is not advanced
		// at the threshold, so each resume prompts again until a button writes 1 or 1000.
		SharedPreferences settings = getApplicationContext().getSharedPreferences("AppLauncherPreferences", Context.MODE_PRIVATE);
		prefEditor = settings.edit();
		int nos = settings.getInt("NumberOfRestarts", 1);
		String lastAppVersion = settings.getString("AppVersion", "");

		// TextUtils.equals handles null, so a first run (stored empty) or any version change
		// restarts the count at 1.
		if (!TextUtils.equals(lastAppVersion, GenericConsts.READER_VERSION_NAME)) {
			prefEditor.putInt("NumberOfRestarts", 1);
			prefEditor.putString("AppVersion", GenericConsts.READER_VERSION_NAME);
			prefEditor.commit();
			nos = 1;
		}

		if (nos < GenericConsts.NUMBER_OF_APP_RESTARTS_BEFORE_POPUP) {
			// Pre-increment stores the value one above what was read.
			prefEditor.putInt("NumberOfRestarts",++nos);
			prefEditor.commit();
		}

		// While the prompt is still open, a resume adds no second one.
		else if ( nos == GenericConsts.NUMBER_OF_APP_RESTARTS_BEFORE_POPUP && (rateDialog == null || !rateDialog.isShowing()))
		{

			// Cancelable is false, so the prompt only closes through one of its three buttons,
			// each of which writes the counter.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle(GenericConsts.APP_NAME);
			alertDialogBuilder.setMessage(GenericConsts.VOTE_MESSAGE)
			.setIcon(GenericConsts.APP_ICON)
			.setCancelable(false)
			.setPositiveButton(GenericConsts.VOTE_NOW,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {

					Uri buyUri = null;

					if(GenericConsts.ACTIVATE_AMAZON) {
						buyUri = Uri.parse(GenericConsts.RATE_APP_URL_AMAZON);
					} else {
						buyUri = Uri.parse(GenericConsts.RATE_APP_URL_ANDROID);
					}

					Intent intent = new Intent(Intent.ACTION_VIEW, buyUri);

					// Starts the store page only if some activity can handle the URI, avoiding
					// ActivityNotFoundException; the counter is still set to 1000 either way.
					List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

					if (list.size() > 0) {
						startActivity(intent); 
					}

					// 1000 is neither below nor equal to any threshold under 1000, so no further
					// prompts appear.
					prefEditor.putInt("NumberOfRestarts", 1000);
					prefEditor.commit();
					dialog.cancel();
				}
			})
			.setNeutralButton(GenericConsts.VOTE_LATER, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Resetting to 1 makes the prompt return after another full cycle of resumes.
					prefEditor.putInt("NumberOfRestarts", 1);
					prefEditor.commit();
					dialog.cancel();
					
				}
				
			})
			
			
			.setNegativeButton(GenericConsts.NEVER_REMIND_ME,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					prefEditor.putInt("NumberOfRestarts", 1000);
					prefEditor.commit();
					dialog.cancel();
				}
			});

			// create alert dialog
			rateDialog = alertDialogBuilder.create();

			// show it
			rateDialog.show();
		}
	}


	@Override
	public void onDestroy(){
		// The null check and unbind run under the controller's LOCK_SERVICE monitor, as one step
		// relative to other code locking it.
		synchronized (controller.LOCK_SERVICE) {
			if (controller.remoteService != null )
				unbindService(controller.conn);
		}
		if (GenericConsts.ACTIVATE_GGL && controller.billingManager != null)
			controller.billingManager.disposeBillingHelper();
		// Clears the run flag before close so the controller's loop sees it stop.
		controller.running = false;
		controller.close();

		// Only ends a Flurry session when an app key is configured.
		if(!MozzoConsts.FLURRY_APP_KEY.isEmpty()){
			FlurryAgent.onEndSession(this);
		}

		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me){
		// The gesture filter sees every touch first; its result is ignored, so normal dispatch to
		// views always follows.
		if (controller!=null && controller.gestureFilter!=null) 
		{
			controller.gestureFilter.onTouchEvent(me);
		}
		return super.dispatchTouchEvent(me);
	}

	@Override
	protected void onResume() {

		super.onResume();

		// A threshold of 0 turns the rating prompt off entirely.
		if (GenericConsts.NUMBER_OF_APP_RESTARTS_BEFORE_POPUP!=0)
		{ 
			countNumberOfRestart();  
		}

		MozzoFileProxy.overloadedDir = null;
		if(GenericConsts.ACTIVATE_AMAZON)
		{
			PurchasingManager.initiateGetUserIdRequest();
		}

		if(controller!=null){
			// Clears the reading flag set while content was open, then restarts updates; onStop
			// relies on this flag.
			controller.reading = false ;
			controller.startUpdateThread();
		}
	}

	@Override
	protected void onStop()
	{
		// Updates keep running across a stop while content is being read; otherwise the update
		// loop is told to stop.
		if(controller != null && !controller.reading)
			controller.running = false; 
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,final Intent data) {

		// With Amazon active the billing helper is skipped; otherwise any result it consumes goes
		// no further here.
		if (GenericConsts.ACTIVATE_AMAZON||!billingManager.iabHelper.handleActivityResult(requestCode, resultCode, data)){


			String errorMsg;
			// Any pending wait dialog is removed before any result branch runs.
			if (controller.waitDialog != null){
				controller.waitDialog.dismiss();
				controller.waitDialog = null;
			}

			// PayPal payment result
			if (requestCode == 1)
			{
				// Switch branches use PayPal result codes; 2 is treated as the error code.
				switch (resultCode){
				case Activity.RESULT_OK:
					final String 	payKey = data.getStringExtra("com.paypal.android.PAY_KEY");
					// Work is posted to the controller view's message queue so it runs on the UI
					// thread.
					controller.post(new Runnable(){
						public void run(){
							if(MozzoConsts.ENABLE_FLURRY){
								Map<String, String> articleParams = new HashMap<String, String>();
								articleParams.put("contentName", controller.purchasedIssue.name);
								articleParams.put("contentDate", controller.purchasedIssue.publicationDate);
								FlurryAgent.onEvent("purchaseContent", articleParams);
							}
							// Records the purchase of the issue chosen before launching PayPal,
							// passing the returned pay key.
							controller.contentStore.purchasedIssue(controller.purchasedIssue, payKey, 0, controller);
						}
					}); 
					break;
				case Activity.RESULT_CANCELED:
					// The payment activity was canceled by the user, nothing to do
					break;
				case 2:
					// An error occurred, check the error message for details
					errorMsg = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
					// Copied to a final local so the anonymous Runnable can capture it.
					final String errorFinalMsg = errorMsg;
					controller.post(new Runnable(){
						public void run(){					
							AlertDialog.Builder builder = new AlertDialog.Builder(MagLibrary.this);
							builder.setMessage(errorFinalMsg)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setCancelable(false)
							.setNeutralButton(GenericConsts.RES_STRING_OK,null);
							AlertDialog alert = builder.create();
							alert.show();	
						}
					});
					break;
				}
			}
			else if(requestCode == 2) {
				// Any other result code for request 2 is ignored.
				if(resultCode == RESULT_OK) {
					Log.i("MOZZO", "init content store");
					controller.contentStore.initialize(controller, this);
				}
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// ids are the error codes reported by the library components
		switch(id) {
		case GenericConsts.DIAG_ERROR_CHECKING_PAYMENT:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_CHECKING_PAYMENT)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setCancelable(false)
			.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			dialog = builder.create();
			break;
		case GenericConsts.DIAG_PAYMENT_NOT_CONFIRMED:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_PAYMENT_NOT_CONFIRMED)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			dialog = builder.create();
			break;
		case GenericConsts.DIAG_ERROR_GETTING_DOWNLOAD_SERVICE:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_GETTING_DOWNLOAD_SERVICE)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			dialog = builder.create();
			break;
		case GenericConsts.DIAG_ERROR_GETTING_GOOGLE_CHECKOUT:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_GETTING_GOOGLE_CHECKOUT)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			dialog = builder.create();
			break;
		case GenericConsts.DIAG_NO_NETWORK:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_NO_NETWORK)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK,  new DialogInterface.OnClickListener() {
				// OK on the no-network dialog retries the kiosque login when kiosque launch at
				// startup is enabled.
				public void onClick(DialogInterface dialog, int which) {
					if(GenericConsts.LAUNCH_KIOSQUE_AT_STARTUP){
						KiosqueLogger kLog = new KiosqueLogger();
						kLog.loginForKiosque(controller,MagLibrary.this);	
					}			
				}
			});
			dialog = builder.create();
			break;
		case GenericConsts.DIAG_SERVER_403:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_403)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			dialog = builder.create();
			break;
		case GenericConsts.DIAG_SERVER_404:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_404)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			dialog = builder.create();
			break;
		case GenericConsts.RESOLUTION_WARNING:
			builder.setMessage(GenericConsts.RES_STRING_RESOLUTION_WARNING)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			dialog = builder.create();
			break;
		case GenericConsts.DIAG_ERROR_MISSING_SUBFIELD:
			builder.setMessage(GenericConsts.RES_STRING_MISSING_SUBFIELD)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			dialog = builder.create();
			break;
		// Literal ids 1010 to 1021 are matched directly; 1016 shows the no-network text but
		// without the retry listener.
		case 1010:
			builder.setMessage(GenericConsts.RES_STRING_NOT_ENOUGH_SPACE_MZ)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			dialog = builder.create();
			break;
		case 1011:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_GETTING_MZ)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			dialog = builder.create();
			break;
		case 1016:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_NO_NETWORK)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			dialog = builder.create();
			break;
		case 1017:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_SETTING_VIDEO)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			dialog = builder.create();
			break;
		case 1018:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_INIT_MAG)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			dialog = builder.create();
			break;
		case 1019:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_SERVER_BAD_DATA)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			dialog = builder.create();
			break;
		case 1020:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_LOADING_IAS)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			dialog = builder.create();
			break;
		case 1021:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_LOADING_MZ)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, new DialogInterface.OnClickListener() {
				// The 1021 dialog closes the whole activity when acknowledged.
				public void onClick(DialogInterface dialog, int which) {
					MagLibrary.this.finish();
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

}
