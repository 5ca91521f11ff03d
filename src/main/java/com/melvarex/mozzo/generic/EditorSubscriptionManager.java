/*
 * Shows a subscription login dialog, sends the entered credentials to a checking service and
 * unlocks content according to the reply. askForSubscription must run first, because it sets the
 * context, controller, dialog and widget fields that the network callback and helpers later read.
 * A reply whose "deliver" is "1" goes to subscriptionOK, which either opens a questionnaire web
 * page whose result comes back through a custom URL scheme, or unlocks dates, issues and periods
 * straight from the JSON. Any other reply goes to showMsg. UI work from these paths is queued with
 * libController.post.
 */
package com.melvarex.mozzo.generic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.utils.MD5;
import com.melvarex.mozzo.utils.MozzoHttpClient;
import com.melvarex.mozzo.utils.MozzoResponseListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the dialog and its widgets in fields so that the asynchronous response listener can
 * re-enable, read or dismiss them after askForSubscription returns.
 */
public class EditorSubscriptionManager {
	
	private Context 	context;
	private LibraryController  libController;
	/**
	 * The login dialog, which is dismissed on a network error, after the form is launched and
	 * after a reply message is handled.
	 */
	private Dialog pw;
	private Button  	connectButton;
	private Button  	cancelButton;
	private EditText 	loginView, passView;
	private CheckBox	savePass;
	private ImageButton infoButton;
	private TextView popupTitle;
	
	/**
	 * Inflates the subscription layout into a plain Dialog, wires the info, connect and cancel
	 * buttons, prefills the fields from shared preferences and shows the dialog.
	 */
	public void askForSubscription(LibraryController controller, final Context context) {
		this.libController = controller;
		this.context = context;
		final int width = libController.getWidth();
		final int height = libController.getHeight();
		
		int usedWidth = 0;
		if  (width < height) usedWidth = width;
		else usedWidth = height;
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(GenericConsts.SUB_LAYOUT_ID, null, false);

		pw = new Dialog(context);

		infoButton = (ImageButton)layout.findViewById(GenericConsts.SUB_INFO_BUTTON);
		
		
		
		popupTitle = (TextView)layout.findViewById(GenericConsts.SUB_POPUP_TITLE);
		// The info button appears only when the store has a non-empty editor URL, and the title is
		// then laid out to the right of that button.
		if (!TextUtils.equals(libController.contentStore.editorURL, "")) {
			infoButton.setEnabled(true);
			infoButton.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
				plp.addRule(RelativeLayout.RIGHT_OF, GenericConsts.SUB_INFO_BUTTON);
			popupTitle.setLayoutParams(plp);		
		}
		
		connectButton = (Button)layout.findViewById(GenericConsts.SUB_CONNECT_BUTTON);
		cancelButton  = (Button)layout.findViewById(GenericConsts.SUB_CANCEL_BUTTON);
		
	
		loginView = (EditText)layout.findViewById(GenericConsts.SUB_LOGIN_FIELD);
		loginView.setLines(1);
		passView = (EditText)layout.findViewById(GenericConsts.SUB_PWD_FIELD);
		savePass = (CheckBox)layout.findViewById(GenericConsts.SUB_SAVEPWD_CHECK);
		
		final Context finalContext = context;
		
		infoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The editor URL is read again at click time, so whatever value the store holds at
				// that moment is opened in a browser.
				if (!TextUtils.equals(libController.contentStore.editorURL, "")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(libController.contentStore.editorURL));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					((Activity)context).startActivity(intent);
				}
			}	
			
		});
		
		connectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons are disabled so the user cannot submit twice while a request is
				// pending, and the empty-field path and the parse-failure path below enable them
				// again.
				connectButton.setEnabled(false);
				cancelButton.setEnabled(false);
				
				String sLogin = loginView.getText().toString();
				String sPass = passView.getText().toString();
				
				if( sLogin == null || sLogin.length() == 0  ||
				    sPass == null  || sPass.length() == 0) {
					
					// The missing-field error dialog is shown through the activity's managed
					// dialog id, queued with libController.post.
					libController.post(new Runnable() {
						
						@Override
						public void run() {
							((Activity)finalContext).showDialog(GenericConsts.DIAG_ERROR_MISSING_SUBFIELD);
							
							connectButton.setEnabled(true);
							cancelButton.setEnabled(true);
						}
					});
					return;
				}				
				// Passing alert as true makes a successful date-based unlock show the server's
				// message instead of only closing the dialog.
				checkSubscription(sLogin, sPass, true);
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		
		
		// Preferences are keyed by APP_ID. The last login is always restored, but the password is
		// restored only when SAVE_SUB_PWD, written by saveLogin, is true.
		SharedPreferences pref = context.getSharedPreferences(GenericConsts.APP_ID, Context.MODE_PRIVATE);
		String lastLogin = pref.getString("LAST_SUB_LOGIN", "");
		loginView.setText(lastLogin);
		boolean bSPwd = pref.getBoolean("SAVE_SUB_PWD", false);
		if (bSPwd) {
			String lastPwd = pref.getString("LAST_SUB_PWD", "");
			passView.setText(lastPwd);
			savePass.setChecked(true);
		}
		else {
			savePass.setChecked(false);
		}
		
		
		// Android requires requestWindowFeature to be called before setContentView, so this order
		// must be kept.
		pw.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pw.setContentView(layout);
		
		pw.show();		
	}
	
	/**
	 * Posts the credentials as a form and handles the reply asynchronously. The alert flag only
	 * matters in the non-questionnaire success branch, where it chooses between showing the
	 * message and dismissing the dialog.
	 */
	public void checkSubscription(final String sLogin, final String sPass, final boolean alert) {

		HttpPost request = new HttpPost(GenericConsts.CHECKSUBSCRIPTIONSERVICE);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		
		Random r = new Random();
		int randomInt = r.nextInt();
		String sDate = DateFormat.format("yyyy-MM-dd", new Date()).toString();
		// The key is the MD5 of the formatted date, the app id and the random integer in decimal
		// (for example "-42"). That same integer is sent as "secret" next to the key.
		String key = MD5.md5(sDate + GenericConsts.APP_ID + Integer.toString(randomInt));
		
		nameValuePairs.add(new BasicNameValuePair("login", sLogin));
		nameValuePairs.add(new BasicNameValuePair("password", sPass));
		nameValuePairs.add(new BasicNameValuePair("bundleID", GenericConsts.APP_ID));
		nameValuePairs.add(new BasicNameValuePair("secret", Integer.toString(randomInt)));
		nameValuePairs.add(new BasicNameValuePair("key", key));
		
		try {
			// If the form entity cannot be encoded, the error is logged and no request is sent.
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			Log.e("MOZZO", "UnsupportedEncodingException caught while initializing the content store", e);
			return;
		}
		
		MozzoResponseListener   mListener = new MozzoResponseListener() {			
			@Override
			public void onResponseReceived(HttpResponse response, boolean errorPI) {
				
				
				// A transport error or any status other than 200 is passed to the content store's
				// networkError handler, and then the login dialog is closed.
				if (!errorPI && response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
					try {					
						HttpEntity entity = response.getEntity();					
				
						InputStream stream = entity.getContent();
						// The body is decoded as ISO-8859-1 and joined line by line. readLine
						// drops the line breaks, which does not change the JSON.
						BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "ISO-8859-1"));
						StringBuilder sbuilder = new StringBuilder();
						String line;
						while ((line = reader.readLine()) != null) {
							sbuilder.append(line);
						}
						stream.close();
					
						// Parse issue JSON data
						JSONObject jsonRoot = new JSONObject(sbuilder.toString());
						// "deliver" is required. If it is missing, a JSONException lands in the
						// catch below. Only the value "1" counts as a granted subscription.
						String error = jsonRoot.getString("deliver");					
						if (error.equals("1")) {
							subscriptionOK(sLogin, sPass, jsonRoot, alert);
						}
						else {
							showMsg(jsonRoot);
						}
					}
					catch (Exception e) {																											
						libController.post(new Runnable() {
							@Override
							public void run() {
								connectButton.setEnabled(true);
								cancelButton.setEnabled(true);
							}
						});
					}	
				}
				else {
					libController.contentStore.networkError(null, errorPI, response, context, false);

					pw.dismiss();
				}
			}
		};

		MozzoHttpClient.sendRequest(request, mListener, false);

	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void launchForm(final String sFormURL, final String specialIssues) {
		libController.post(new Runnable() {			
			@Override
			public void run() {
				WebView webView = new WebView(libController.getContext());
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new WebViewClient() {					
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// The form reports the delivery to unlock through this URL scheme
						if (url.startsWith("deliverContentMymozzo://")) {
							String sParameters = url.substring(24);
							String[] sParams = sParameters.split("&");
							String sDeliver = "";
							String sStartDate = "";
							String sEndDate = "";
							String sContents = "";
							for (int j = 0; j < sParams.length; j++) {
								String sParam = sParams[j];
								
								if (sParam.startsWith("deliver=")) {
									sDeliver = sParam.substring(8);
								}
								else if (sParam.startsWith("startDate=")) {
									sStartDate = sParam.substring(10);
								}
								else if (sParam.startsWith("endDate=")) {
									sEndDate = sParam.substring(8);
								}
								else if (sParam.startsWith("contents=")) {
									sContents = sParam.substring(9);
								}
							}
							ArrayList<String> issuesNum = null;
						
						    // "all" unlocks every contentId from storeIssues and
						    // storeIssuesSpecial with no dates. "date" keeps only the dates.
						    // "content" uses the comma list, so "12,15" becomes ["12","15"] and an
						    // empty list becomes [""]. Any other mode behaves like "date".
						    if (sDeliver.equals("all")) {
						    	sStartDate = null;
						    	sEndDate = null;
						    	issuesNum = new ArrayList<String>();
						    	for (MozzoIssue issue: libController.contentStore.storeIssues) {
						    		issuesNum.add(issue.contentId);
						    	}
						    
						    	for (MozzoIssue issue: libController.contentStore.storeIssuesSpecial) {
						    		issuesNum.add(issue.contentId);
						    	}
						    }
						    else if (sDeliver.equals("date")) {
						    	issuesNum = null;
						    }
						    else if (sDeliver.equals("content")) {
						    	sStartDate = null;
						    	sEndDate = null;
						    	issuesNum = new ArrayList<String>();
							
						    	String[] sCont = sContents.split(",");
						    	for (int j = 0; j < sCont.length; j++) {
						    		issuesNum.add(sCont[j]);
						    	}
						    }
						    
						    // No periods are ever passed from the form path.
						    libController.unlockSubscription(sStartDate, sEndDate, specialIssues, issuesNum, null);
							
							// This undoes the overlay state set before loading, so the controller
							// receives events again once the WebView is removed.
							libController.onTopView = null;
							libController.removeView(view);
							libController.inhibateEvents = false;
							// Returning true stops the WebView from loading the scheme URL. Any
							// other URL returns false and loads inside the WebView.
							return true;
						}						 
						return false;
					}					
				});

				webView.loadUrl(sFormURL);
				
				// Events stay inhibited until the form navigates to the delivery scheme, and that
				// is the only place the flag is reset.
				libController.inhibateEvents = true;
				libController.onTopView = webView;
				libController.addView(webView);
				
				pw.dismiss();
			}
		});
	}
	
	/**
	 * A questionnaireActif value of 1 launches the form. Otherwise content is unlocked from
	 * startDate, endDate, issues and periods taken from the reply.
	 */
	private void subscriptionOK(String sLogin, String sPass, JSONObject jsonRoot, boolean alert) throws Exception {
		// Contents delivery with or without special issues
		int nActiveForm = 0;
		if (jsonRoot.has("questionnaireActif")) nActiveForm = jsonRoot.getInt("questionnaireActif"); 
		if (nActiveForm == 1) {
			String sURLForm = "";
			String specialIssues = "";
			
			if (jsonRoot.has("specialIssues")) specialIssues = jsonRoot.getString("specialIssues");
			if (jsonRoot.has("questionnaireURL")) sURLForm = jsonRoot.getString("questionnaireURL");
	    
			// launchForm only queues the WebView, so the credentials are saved before the form
			// actually appears.
			launchForm(sURLForm, specialIssues);
			saveLogin(sLogin, sPass);
		}
		// Date (period) or/and content delivery
		else {
			String startDate = null;
			String endDate = null;
			String specialIssues = null;
			ArrayList<String> issues = null;
			ArrayList<ArrayList<String>> periods = null; 
			
			try {
				// startDate and endDate are required. If either is missing, the error is logged
				// and the method returns without unlocking anything or saving the login.
				startDate = jsonRoot.getString("startDate");
				endDate = jsonRoot.getString("endDate");
				if (jsonRoot.has("specialIssues")) specialIssues = jsonRoot.getString("specialIssues");
			}
			catch (Exception ex) {
				Log.e("MOZZO", "Exception caught while getting subscription period", ex);
				return;
			}
			
			if (jsonRoot.has("issues")) {
				JSONArray issueList = jsonRoot.getJSONArray("issues");
				issues = new ArrayList<String>();
				for (int i = 0; i < issueList.length(); i++) {					
					String issueNum = issueList.getString(i);						
					issues.add(issueNum);
				}
			}
			
			// Each period object becomes a two-element list [startDate, endDate], kept in the
			// order the array lists them.
			if (jsonRoot.has("periods")) {
				JSONArray periodList = jsonRoot.getJSONArray("periods");
				periods = new ArrayList<ArrayList<String>>();
				JSONObject jObj;
				ArrayList<String> vectDates = null;
				for (int i = 0; i < periodList.length(); i++) {
					jObj = periodList.getJSONObject(i);
					vectDates = new ArrayList<String>();
					vectDates.add(jObj.getString("startDate")); 
					vectDates.add(jObj.getString("endDate"));
					periods.add(vectDates);
				}
			}
			libController.unlockSubscription(startDate, endDate, specialIssues, issues, periods);
			saveLogin(sLogin, sPass);
			
			// A call with alert false closes the dialog silently once the content is unlocked.
			if (alert) {
				showMsg(jsonRoot);
			}
			else {
				pw.dismiss();
			}
		}
	}
	
	/**
	 * The login is always stored. The password is stored only when the checkbox is ticked, and
	 * otherwise it is overwritten with "" and the flag is cleared. commit writes synchronously.
	 */
	private void saveLogin(final String sLogin, final String sPass) {
		SharedPreferences pref = context.getSharedPreferences(GenericConsts.APP_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString("LAST_SUB_LOGIN", sLogin);
		if (savePass.isChecked()) {
			editor.putBoolean("SAVE_SUB_PWD", true);
			editor.putString("LAST_SUB_PWD", sPass);
		}
		else {
			editor.putBoolean("SAVE_SUB_PWD", false);
			editor.putString("LAST_SUB_PWD", "");
		}
		editor.commit();
	}
	
	/**
	 * Shows the reply's alert only if its title or message is non-empty, adding a browser button
	 * when both the button title and the URL are non-empty. With nothing to show, it just closes
	 * the login dialog.
	 */
	private void showMsg(JSONObject jsonRoot) throws Exception {
		String alertTitle = null;			
		if (jsonRoot.has("alertTitle")) alertTitle = jsonRoot.getString("alertTitle");
		String alertMsg = null;			
		if (jsonRoot.has("alertMsg")) alertMsg = jsonRoot.getString("alertMsg");
		if (alertMsg != null) {
			Log.d("ALERT !!!", alertMsg);
			
			Log.d("ALERT MESSAGE", alertMsg);
		}
		String alertButtonTitle = null;
		if (jsonRoot.has("alertButtonTitle")) alertButtonTitle = jsonRoot.getString("alertButtonTitle");
		String alertButtonUrl = null;
		if (jsonRoot.has("alertButtonUrl")) alertButtonUrl = jsonRoot.getString("alertButtonUrl");
		
		if( (alertTitle != null && alertTitle.length() != 0) ||
		    (alertMsg   != null && alertMsg.length() != 0) ) {
			final String msgForPost = alertMsg;
			final String titleForPost = alertTitle;
			if (alertButtonTitle != null && alertButtonTitle.length() != 0 &&
				alertButtonUrl != null && alertButtonUrl.length() != 0) {
			
				final String buttonTitle = alertButtonTitle;
				final String positiveUrl;
				
				
				String buttonUrl = alertButtonUrl;
				if (!buttonUrl.startsWith("http://") && !buttonUrl.startsWith("https://")) {
					buttonUrl = "http://" + buttonUrl;
				}
				positiveUrl = buttonUrl;  
				libController.post(new Runnable() {
					public void run() {						
						AlertDialog.Builder builder = new AlertDialog.Builder(libController.getContext());
						builder.setMessage(msgForPost)
							.setTitle(titleForPost)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setNeutralButton(GenericConsts.RES_STRING_OK, null)
							.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {				
								//open external browser
					        	Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(positiveUrl));
								context.startActivity(browserIntent);
							}
						});
						
						AlertDialog alert = builder.create();
						alert.show();
						// The login dialog is closed only after the alert is shown, inside the
						// same posted runnable.
						pw.dismiss();
					}									
				});
			}
			else {
				libController.post(new Runnable() {
					public void run() {						
						AlertDialog.Builder builder = new AlertDialog.Builder(libController.getContext());
						builder.setMessage(msgForPost)
							.setTitle(titleForPost)
							.setIcon(android.R.drawable.ic_dialog_alert)		
							.setCancelable(false)
							.setNeutralButton(GenericConsts.RES_STRING_OK, null);
						
						AlertDialog alert = builder.create();
						alert.show();
						pw.dismiss();
					}									
				});
				
			}
		}
		else {
			// The reply carried no title or message, so the dialog is simply closed.
			pw.dismiss();
		}
	}
}
