/*
 * Checks whether a user may enter the kiosk area and, if so, opens KiosqueActivity with the list
 * of kiosks. loginForKiosque either goes straight to checkSubscription with empty credentials in
 * anonymous mode or shows a login dialog whose connect button calls it. Online, checkSubscription
 * posts the credentials to the kiosk login service and treats a JSON status of "1" as success;
 * offline, it compares a PBKDF2 hash against the one saved in SharedPreferences. subscriptionOK
 * saves the login, hash and kiosk list, closes the dialog and starts the kiosk activity. The
 * dialog, its buttons, the context and the preferences are fields set by loginForKiosque, which
 * must therefore run first.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.melvarex.mozzo.utils.MD5;
import com.melvarex.mozzo.utils.MozzoHttpClient;
import com.melvarex.mozzo.utils.MozzoResponseListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class KiosqueLogger {

	/**
	 * The login dialog is null for anonymous logins and after it has been dismissed, which is why
	 * the callbacks check it before touching it or its buttons.
	 */
	private Dialog pw = null;
	private SharedPreferences pref = null;
	private EditText loginView;
	private EditText passView;
	private Context context;
	private Button cancelButton;
	private Button connectButton;
	private LibraryController libController;
	
	/***
	 * Display a login window and make an HTTP request to determine if the user has subscribed to a kiosk or not
	 * @param libController
	 * @param context
	 */
	public void loginForKiosque(LibraryController libController, Context context) {
		// These fields must be set before checkSubscription runs, because it reads context, pref
		// and libController on both the online and offline paths.
		this.libController = libController;
		this.context = context;
		pref = context.getSharedPreferences(GenericConsts.APP_ID, Context.MODE_PRIVATE);

		if (GenericConsts.ANONYMOUS_LOGIN_FOR_KIOSQUE) {
			// Anonymous mode skips the dialog and checks with empty credentials.
			checkSubscription("","", true, true);
		} else {
			int minSize;
			// The dialog width is 80% of the smaller side of the library view: 600x1000 gives 480.
			if(libController.getWidth() < libController.getHeight())
				minSize = libController.getWidth();
			else
				minSize = libController.getHeight();
			
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			View contentView = inflater.inflate(GenericConsts.KIOSQUE_SUB_LAYOUT_ID,  null, false);
			
			pw = new Dialog(context);

			connectButton = (Button) contentView.findViewById(GenericConsts.SUB_CONNECT_BUTTON);
			cancelButton = (Button) contentView.findViewById(GenericConsts.SUB_CANCEL_BUTTON);
			loginView = (EditText) contentView.findViewById(GenericConsts.SUB_LOGIN_FIELD);
			passView = (EditText) contentView.findViewById(GenericConsts.SUB_PWD_FIELD);
			final Context finalContext = context;
			connectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both buttons stay disabled while a check runs. They are re-enabled on empty
					// fields or when the server reply can't be parsed; the other outcomes dismiss
					// the dialog.
					connectButton.setEnabled(false);
					cancelButton.setEnabled(false);
					
					String login = loginView.getText().toString();
					String pass  = passView.getText().toString();
					if (login == null || login.length() == 0 || pass == null || pass.length() == 0) {
						// showDialog needs an Activity, so the context passed to loginForKiosque
						// must be one.
						KiosqueLogger.this.libController.post(new Runnable() {
							@Override
							public void run() {
								((Activity)finalContext).showDialog(GenericConsts.DIAG_ERROR_MISSING_SUBFIELD);
								connectButton.setEnabled(true);
								cancelButton.setEnabled(true);
							}
						});
						return;
					} else {
						checkSubscription(login, pass, true, false);
					}

				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pw.dismiss();
				}
			});

			//on récupère le dernier login si l'utilisateur est déjà venu
			String lastLogin = pref.getString("LAST_KIOSQUE_LOGIN", "");
			loginView.setText(lastLogin);
			pref.getString("LAST_KIOSQUE_PWD", "");

			pw.requestWindowFeature(Window.FEATURE_NO_TITLE);
			pw.setContentView(contentView);
			pw.getWindow().setLayout(minSize * 80 / 100, LayoutParams.WRAP_CONTENT);
			pw.show();
		}
	}
	
	public void checkSubscription(final String login , final String pass, boolean showMsg, final boolean anonymous){
		if(!Utils.isNetworkOnline(context))
		{	
			String lastLogin = pref.getString("LAST_KIOSQUE_LOGIN", "");
			String lastPwd = pref.getString("LAST_KIOSQUE_PWD", "");

			// check whether the credential ( given i pw controller ) still matche the kiosk ones
			boolean doCredentialMatchTheStoredOnes = (lastLogin.length() > 0 && TextUtils.equals(lastLogin, login)
					&& lastPwd.length() > 0 && TextUtils.equals(lastPwd, passwordHash(pass, lastPwd)));
			Log.e("Boolean Values :","doCredentialMatchTheStoredOnes "+doCredentialMatchTheStoredOnes+" anonymous "+anonymous);
			// An anonymous check passes offline even without stored credentials and then opens the
			// kiosk list cached in LAST_KIOSQUES.
			if (!doCredentialMatchTheStoredOnes && !anonymous) {
				AlertDialog.Builder builder = new AlertDialog.Builder(libController.getContext());
				builder.setMessage(GenericConsts.RES_STRING_ERROR_NO_NETWORK)
				.setTitle("")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setNeutralButton(GenericConsts.RES_STRING_OK, null);
				
				AlertDialog alert = builder.create();
				alert.show();
				pw.dismiss();

			} else {
				try {
					// A null reply makes subscriptionOK fall back to the cached kiosk list.
					subscriptionOK(login, pass, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else {
			// The device is Online
			HttpPost httpPost = new HttpPost(GenericConsts.KIOSQUELOGINSERVICE);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

			String passMD5 = MD5.md5(pass);

			// The server receives the login, the password both as typed and as its MD5, the app id
			// and the device's ANDROID_ID.
			nameValuePairs.add(new BasicNameValuePair("kiosqueLogin",login));
			nameValuePairs.add(new BasicNameValuePair("kiosquePasswordNoMD5",pass));
			nameValuePairs.add(new BasicNameValuePair("kiosquePassword",passMD5));

			nameValuePairs.add(new BasicNameValuePair("masterAppId",GenericConsts.APP_ID));
			nameValuePairs.add(new BasicNameValuePair("udid",Secure.getString(context.getContentResolver(), Secure.ANDROID_ID)));

			try 
			{
				// If the form can't be encoded, the method returns without sending a request.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			} 
			catch (UnsupportedEncodingException e) 
			{
				Log.e("MOZZO","UnsupportedEncodingException caught while initializing the content store", e);
				return;
			}
			
			MozzoHttpClient.sendRequest(httpPost,new MozzoResponseListener()
			{
				@Override
				public void onResponseReceived(HttpResponse response,boolean error)
				{
					// Only an HTTP 200 without a transport error is read. The body is joined line
					// by line with line breaks dropped, then parsed as JSON, and a status of "1"
					// means the subscription is valid.
					if(!error && response.getStatusLine().getStatusCode() == 200) 
					{
						try 
						{
							HttpEntity entity = response.getEntity();
							InputStream stream = entity.getContent();
							BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
							StringBuilder sbuilder = new StringBuilder();
							String line = null;
							while ((line = reader.readLine()) != null) 
							{
								sbuilder.append(line);
							}
							stream.close();
							JSONObject jsonRoot = new JSONObject(sbuilder.toString());
							// A missing status or a malformed body throws here and lands in the
							// catch below, which only re-enables the buttons.
							String status = jsonRoot.getString("status");

							if (status.equals("1")) {
								subscriptionOK(login, pass, jsonRoot);
							} else {
								libController.post(new Runnable() {
									@Override
									public void run() {
										AlertDialog.Builder builder = new AlertDialog.Builder(libController.getContext());
										builder.setMessage(GenericConsts.RES_STRING_LOGIN_ERROR)
										.setTitle("")
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setCancelable(false)
										.setNeutralButton(GenericConsts.RES_STRING_OK, null);
										

										AlertDialog alert = builder.create();
										alert.show();
										if(pw != null) {
											pw.dismiss();
											pw = null;
										}
									}
								});
							}
						}catch (Exception e) {
							e.printStackTrace();
							// The buttons exist only when the dialog was built, so anonymous
							// logins skip this step.
							if(pw != null) {
								
								libController.post(new Runnable() {
									@Override
									public void run() {
										connectButton.setEnabled(true);
										cancelButton.setEnabled(true);
									}
								});

							}
						}
					} else {
						// Transport errors and non-200 replies go to the content store's shared
						// network-error handling.
						libController.contentStore.networkError(null, error, response,context,false);	
						if(pw != null) {
							pw.dismiss();
							pw = null;
						}
					}

				}
			},false);	
		}
	}

	// launch the intent with the list of all kiosks in LAST_KIOSQUES as parameter
	private void subscriptionOK(String login, String pass, JSONObject jsonRoot) throws Exception{
		// store credentials into the shared preferences, the password only as its salted hash
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("LAST_KIOSQUE_LOGIN", login);
		// passwordHash with an empty stored value draws a fresh salt, so the saved string changes
		// after each successful login, even for the same password.
		editor.putString("LAST_KIOSQUE_PWD", passwordHash(pass, ""));
		if (jsonRoot != null)
			editor.putString("LAST_KIOSQUES", jsonRoot.toString());

		// commit writes before returning, so the values are in place before the next activity is
		// started.
		editor.commit();
		if(pw != null) {
			pw.dismiss();
			pw = null;
		}

		// Go to the kiosk selection activity
		final Intent intent = new Intent(context, KiosqueActivity.class);

		Bundle extra = new Bundle();
		if (jsonRoot != null)
			extra.putString("KIOSQUES", jsonRoot.toString());
		else {
			// Offline paths get the list stored by the last online success, or an empty string if
			// there was none.
			extra.putString("KIOSQUES", pref.getString("LAST_KIOSQUES", ""));
		}

		intent.putExtras(extra);

		((Activity)context).startActivity(intent);

		// With LAUNCH_KIOSQUE_AT_STARTUP, the current Activity is finished so the kiosk screen
		// replaces it.
		if(GenericConsts.LAUNCH_KIOSQUE_AT_STARTUP){
			((Activity)context).finish();
		}
		
	}

	/**
	 * The password as "salt:hash" (PBKDF2), with the salt of the stored value, or a new one when it
	 * has none, so that an offline login can be checked against it.
	 */
	private static String passwordHash(String pass, String stored) {
		// The salt is the text before the first ':' and only counts when that colon is past index
		// 0. An empty stored value, or one without a colon, gets a new 16-byte random salt,
		// Base64-encoded to 24 characters. stored must be non-null.
		String salt = stored.indexOf(':') > 0 ? stored.substring(0, stored.indexOf(':')) : null;
		try {
			if (salt == null) {
				byte[] random = new byte[16];
				new SecureRandom().nextBytes(random);
				salt = Base64.encodeToString(random, Base64.NO_WRAP);
			}
			// PBKDF2 is fed the UTF-8 bytes of the Base64 salt text, not the raw random bytes,
			// with HMAC-SHA1, 10000 iterations and a 160-bit key, which Base64-encodes to 28
			// characters.
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(pass.toCharArray(), salt.getBytes("UTF-8"), 10000, 160)).getEncoded();
			return salt + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure, such as a missing algorithm, is rethrown unchecked, so callers need no
			// throws clause.
			throw new IllegalStateException(e);
		}
	}
}
