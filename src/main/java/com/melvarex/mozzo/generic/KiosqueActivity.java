/*
 * Hosts a full-screen KiosqueController built from the JSON in the "KIOSQUES" intent extra, and
 * passes lifecycle, touch and activity results on to it. onResume clears the controller's reading
 * flag and restarts its update thread. onStop clears running only when reading is false. onDestroy
 * unbinds the remote service under the controller's LOCK_SERVICE, disposes billing and closes the
 * controller. Results for request code 1 carry a payment outcome, which is posted onto the
 * controller's view thread; request code 2 re-initializes the content store. onCreateDialog builds
 * the error dialogs on demand, by numeric id.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.MozzoConsts;

import java.util.HashMap;

public class KiosqueActivity extends Activity{
	public KiosqueController controller=null;



	/**
	 * Callers must put the kiosk JSON as a string under "KIOSQUES", because the extras are read
	 * here without any check.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//On récupère la liste des kiosques passée a l'activity (json)
		String kiosqueJSON=getIntent().getExtras().getString("KIOSQUES");
	
		Log.d("JSON", kiosqueJSON);
		
		//On vire les marges sur l'activity
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This and the no-title request run before setContentView, because Android rejects window
		// features requested after content has been added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Asks for a 32-bit window surface whose alpha byte is unused, for the controller's own
		// drawing.
		getWindow().setFormat(PixelFormat.RGBX_8888);
	
		//On initialise le controleur
		controller=new KiosqueController(this,kiosqueJSON);
		// The controller is both the screen's logic object and its root view, so the rest of this
		// class reaches all state through it.
		setContentView(controller);

	}





	protected void onPause() {
		super.onPause();

	}

	public void onDestroy() {

		// The null check and the unbind run under the same lock object the controller exposes for
		// the service, so they form one step for any code holding that lock.
		synchronized(controller.LOCK_SERVICE) {
			if (controller.remoteService != null) {

				unbindService(controller.conn);

			}
		}

		// The billing helper is only disposed when that feature flag is on and a manager exists.
		if(GenericConsts.ACTIVATE_GGL && controller.billingManager!=null) {
			controller.billingManager.disposeBillingHelper();
		}

		// running is cleared before close(), which is the same flag onStop clears.
		controller.running=false;
		controller.close();

		super.onDestroy();

	}


	public boolean dispatchTouchEvent(MotionEvent me) {
		//détection de swipe etc
		if(controller!=null && controller.gestureFilter!=null) {
			// The gesture filter sees every event before normal dispatch. It does not consume the
			// event: the super result is still returned, so child views get it too.
			controller.gestureFilter.onTouchEvent(me);
		}
		
		
		return super.dispatchTouchEvent(me);
	}



	protected void onResume() {
		super.onResume();
		
		if(controller!=null) {
			// Resetting reading here means a later onStop will clear running, unless something
			// sets reading again in between.
			controller.reading=false;
			controller.startUpdateThread();
		}
		
	}


	protected void onStop() {

		if(controller!=null) {
		// While reading is true, running stays set across the stop.
		if(controller.reading==false) {
			controller.running=false;
		}
		}
	
		super.onStop();	


	}


	@Override
	public void onBackPressed() {
		// Back is swallowed unless that constant is 0.
		if(GenericConsts.KIOSQUE_HOME_BUTTON_IS_HIDDEN==0) {
			super.onBackPressed();
		}
	}




	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Appel de paypal
		if(controller.waitDialog!=null) {
			controller.waitDialog.dismiss();
			controller.waitDialog=null;		
		}

		
		// For request 1, only RESULT_OK (-1) and the literal result code 2 are handled; any other
		// result, such as RESULT_CANCELED (0), only dismisses the wait dialog.
		if (requestCode == 1) {
			switch (resultCode) {
	
	
			case Activity.RESULT_OK:
	
				// On success, data is expected to be non-null and to carry the pay key extra.
				final String payKey = data.getStringExtra("com.paypal.android.PAY_KEY");
	
	
				// The work is posted to the controller's view, so it runs on the UI thread after
				// this callback returns.
				controller.post(new Runnable() {                         
	
					public void run() {
	
						if(MozzoConsts.ENABLE_FLURRY) {
						//Flurry
						HashMap<String,String> params= new HashMap<String,String>();
						// Uses the issue held in controller.purchasedIssue, so that field must be
						// set before the payment activity returns.
						params.put("contentName", controller.purchasedIssue.name);
						params.put("contentDate",controller.purchasedIssue.publicationDate);
	
						//On logue l'achat dans flurry
						FlurryAgent.onEvent("purchaseContent",params);
						//fin gestion flurry
						}
						
						// Hands the issue and the pay key to the content store, passing the
						// controller as the last argument.
						controller.contentStore.purchasedIssue(controller.purchasedIssue, payKey, 0,controller);

				
					}
				});
	
	
				break;
	
			//Echec du paiement paypal
			case 2:
				// The error text comes from the result intent and is shown as-is in a
				// non-cancelable alert.
				final String errorMsg = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
	
				controller.post(new Runnable() {                         
	
					public void run() {
	
	
						AlertDialog.Builder builder = new AlertDialog.Builder(KiosqueActivity.this);
						builder.setMessage(errorMsg)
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
			if (resultCode == Activity.RESULT_OK) {
				Log.i("MOZZO", "init content store");
				// Request 2 only re-initializes the store on RESULT_OK; other result codes are
				// ignored.
				controller.contentStore.initialize(controller,this);


			}
		}
		
	}



	/**
	 * Called by Activity's managed-dialog mechanism with the id given to showDialog. Every branch
	 * builds a non-cancelable alert with one neutral button. An id that no case matches leaves
	 * alert null.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert=null;
		AlertDialog.Builder builder=null;

		builder = new AlertDialog.Builder(this);


		//Dialogues d'erreur, identifiés par leur numéro
		switch(id) {
		case GenericConsts.DIAG_ERROR_CHECKING_PAYMENT:

			builder.setMessage(GenericConsts.RES_STRING_ERROR_CHECKING_PAYMENT)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setCancelable(false)
			.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			alert = builder.create();
			break;
		case GenericConsts.DIAG_PAYMENT_NOT_CONFIRMED:

			builder.setMessage(GenericConsts.RES_STRING_ERROR_PAYMENT_NOT_CONFIRMED)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			alert = builder.create();
			break;


		case GenericConsts.DIAG_ERROR_GETTING_DOWNLOAD_SERVICE:

			builder.setMessage(GenericConsts.RES_STRING_ERROR_GETTING_DOWNLOAD_SERVICE)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			alert = builder.create();
			break;
		case GenericConsts.DIAG_ERROR_GETTING_GOOGLE_CHECKOUT:

			builder.setMessage(GenericConsts.RES_STRING_ERROR_GETTING_GOOGLE_CHECKOUT)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			alert = builder.create();
			break;

		case GenericConsts.DIAG_NO_NETWORK:

			builder.setMessage(GenericConsts.RES_STRING_ERROR_NO_NETWORK)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			alert = builder.create();
			break;


		case GenericConsts.DIAG_SERVER_403:

			builder.setMessage(GenericConsts.RES_STRING_ERROR_403)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			alert = builder.create();
			break;
		case GenericConsts.DIAG_SERVER_404:

			builder.setMessage(GenericConsts.RES_STRING_ERROR_404)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			alert = builder.create();
			break;
		case GenericConsts.RESOLUTION_WARNING:

			builder.setMessage(GenericConsts.RES_STRING_RESOLUTION_WARNING)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			alert = builder.create();
			break;
		case GenericConsts.DIAG_ERROR_MISSING_SUBFIELD:

			builder.setMessage(GenericConsts.RES_STRING_MISSING_SUBFIELD)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			alert = builder.create();
			break;

		// These ids are matched as literal numbers rather than through GenericConsts; 1016 shows
		// the same message as DIAG_NO_NETWORK.
		case 1010:

			builder.setMessage(GenericConsts.RES_STRING_NOT_ENOUGH_SPACE_MZ)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			alert = builder.create();
			break;
		case 1011:

			builder.setMessage(GenericConsts.RES_STRING_ERROR_GETTING_MZ)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			alert = builder.create();
			break;
		case 1016:

			builder.setMessage(GenericConsts.RES_STRING_ERROR_NO_NETWORK)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			alert = builder.create();
			break;

		case 1017:

			builder.setMessage(GenericConsts.RES_STRING_ERROR_SETTING_VIDEO)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			alert = builder.create();
			break;

		case 1018:

			builder.setMessage(GenericConsts.RES_STRING_ERROR_INIT_MAG)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			alert = builder.create();
			break;

		case 1019:

			builder.setMessage(GenericConsts.RES_STRING_ERROR_SERVER_BAD_DATA)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			alert = builder.create();
			break;

		case 1020:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_LOADING_IAS)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			alert = builder.create();
			break;

		case 1021:

			// This is the only dialog whose OK button does more than dismiss: it finishes the
			// activity.
			builder.setMessage(GenericConsts.RES_STRING_ERROR_LOADING_MZ)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					KiosqueActivity.this.finish();

				}
			});
			
			
			
			alert = builder.create();
			break;

		}



		// Returns null when no case matched the id.
		return alert;
	}




}
