/*
 * Keeps one app's issue lists: a library rebuilt from downloaded .mz files and per-issue
 * SharedPreferences values, and store lists filled from the content server. initialize starts a
 * chain of requests (app infos, then associated applications, then contents), each sent from the
 * previous response callback. initFromHttpResponse parses the contents on a background thread and
 * writes the per-issue preferences that the next initialize reads back. When the server can't be
 * reached, postInitialize builds the store lists from the library instead. Purchase,
 * payment-check, validation and subscription requests go to the same server and change flags on
 * the shared MozzoIssue objects. Covers still missing are then downloaded one at a time through
 * coverLoaded.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoNotEnoughSpaceException;
import com.melvarex.mozzo.data.MozzoCoverLoadedListener;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;
import com.melvarex.mozzo.utils.MD5;
import com.melvarex.mozzo.utils.MozzoHttpClient;
import com.melvarex.mozzo.utils.MozzoResponseListener;
import com.melvarex.mozzo.utils.MozzoUID;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the MozzoCoverLoadedListener passed to each downloadCover call, so every finished cover
 * comes back to coverLoaded, which starts the next one. The context field is only set by
 * initialize, so initialize must run before any method that builds a request from MozzoUID, reads
 * preferences or shows a dialog.
 */
public class ContentStore implements MozzoCoverLoadedListener {

    /**
     * Regular issues from the server list, or from the library when offline; anything whose
     * periodicity isn't "HS", "FREE-HS" or "SUP" lands here.
     */
    public ArrayList<MozzoIssue> storeIssues = new ArrayList<MozzoIssue>();
    /**
     * Issues whose periodicity is "HS" or "FREE-HS"; subscriptions only unlock them when
     * unlockSubscription gets "1" for includingSpecialIssues.
     */
    public ArrayList<MozzoIssue> storeIssuesSpecial = new ArrayList<MozzoIssue>();
    /**
     * Downloaded issues rebuilt from the .mz files on disk, kept sorted newest first after every
     * change.
     */
    public ArrayList<MozzoIssue> libraryIssues = new ArrayList<MozzoIssue>();
    /**
     * Supplements ("SUP" periodicity) keyed by the contentId of the regular issue with the same
     * publication date; see initSupplements.
     */
    public HashMap<String, ArrayList<MozzoIssue>> supplements = new HashMap<String, ArrayList<MozzoIssue>>();
    /**
     * Taken around libraryIssues changes in initialize, addToLibrary and removeFromLibrary, and
     * around the offline rebuild in postInitialize; initFromHttpResponse fills the store lists
     * without taking it.
     */
    public final Object LOCK_LIBRARY = new Object();
    /**
     * Becomes true once initFromHttpResponse or postInitialize has filled the store lists; nothing
     * shown sets it back to false.
     */
    public volatile boolean ready = false;

    public boolean isFreeDevice;
    public boolean isMozzoReaderDevice;

    private ContentStoreController controller;

    /**
     * Sort direction read by the shared comparator: true gives newest first, false oldest first.
     * Every sort sets it just before calling Collections.sort, so the order comes from that last
     * write.
     */
    private volatile boolean comparatorDesc = true;
    /**
     * Orders issues by the calendar day in publicationDate, read from fixed positions: characters
     * 0-3 year, 5-6 month, 8-9 day. Any separator works, but a string shorter than ten characters
     * or without digits there throws from substring or parseInt during the sort. The month is
     * lowered by one because GregorianCalendar counts months from 0, e.g. "03" becomes index 2.
     * Time of day is ignored, so issues of one day compare equal and keep their relative order,
     * since Collections.sort is stable.
     */
    private Comparator<MozzoIssue> comparator = new Comparator<MozzoIssue>() {
        @Override
        public int compare(MozzoIssue object1, MozzoIssue object2) {
            int year = Integer.parseInt(object1.publicationDate.substring(0, 4));
            int month = Integer.parseInt(object1.publicationDate.substring(5, 7));
            int day = Integer.parseInt(object1.publicationDate.substring(8, 10));
            GregorianCalendar gc1 = new GregorianCalendar(year, month - 1, day);
            year = Integer.parseInt(object2.publicationDate.substring(0, 4));
            month = Integer.parseInt(object2.publicationDate.substring(5, 7));
            day = Integer.parseInt(object2.publicationDate.substring(8, 10));
            GregorianCalendar gc2 = new GregorianCalendar(year, month - 1, day);
            return comparatorDesc ? gc2.compareTo(gc1) : gc1.compareTo(gc2);
        }
    };

    /**
     * Set while parsing the store list when a "FREE-HS" issue or a zero-priced issue that is
     * neither "SUP" nor "HS" is seen. Like notFree it is only ever set to true, so it stays set
     * across later refreshes.
     */
    public boolean hasFree = false;
    /**
     * Latched true by the first issue with a non-zero price in initFromHttpResponse.
     */
    public boolean notFree = false;
    /**
     * Read from "EditorSubscription" in the app infos; true only for the exact text "1".
     */
    public boolean hasEditorSubscription = false;
    /**
     * From "EditorURL"; the literal text "NULL" or a failed read leaves it empty.
     */
    public String editorURL = "";
    public boolean hasAndroidSubscription = false;
    /**
     * First zero-priced regular issue in sorted storeIssues order, looked for only when hasFree is
     * set.
     */
    public MozzoIssue firstFree = null;
    /**
     * Associated applications from the server, or from the saved associatedApplications.json copy
     * when the request or its parsing fails; stays null if neither works.
     */
    public JSONArray associatedApplications = null;
    /**
     * Sent as AppID, bundleID or appid in every request, and used as the SharedPreferences file
     * name for per-issue values.
     */
    public String appId = null;
    /**
     * When true, initializeContents sends Transformer=1 instead of 0.
     */
    public boolean kiosqueMaster;
    /**
     * When true, initFromHttpResponse sorts the store lists newest first and starts cover
     * downloads at the first queued cover; it has to be set before that method's thread reads it.
     */
    private boolean initialisedFromKiosque= false;

    public void setInitialisedFromKiosque(boolean initialisedFromKiosque) {
        this.initialisedFromKiosque = initialisedFromKiosque;
    }

    /**
     * Only stores its arguments and the cover-time format; nothing is loaded until initialize.
     */
    public ContentStore(ContentStoreController controller, String mozzoId, boolean kiosqueMaster) {
        this.controller = controller;
        this.appId = mozzoId;
        this.kiosqueMaster = kiosqueMaster;

        // Format of the CoverTime values, day-month-year then hours:minutes:seconds; an empty or
        // differently formatted value fails to parse and leaves the issue's cover time null.
        this.dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    }

    private SimpleDateFormat dateFormat;

    private Context context;
    /**
     * Cleared by the first networkError, so only the first failure of this instance shows a
     * dialog; later failures still schedule their retries.
     */
    private boolean showError = true;

    /**
     * Shows a network-error dialog on the UI thread and, when asked, restarts the whole
     * initialization; finalContext must be an Activity because of the casts. The response is only
     * read when error is false, so it may be null after a transport failure. A transport error, or
     * any status other than 403 and 404, gives DIAG_NO_NETWORK; 403 and 404 get their own dialogs.
     */
    public void networkError(final ContentStoreListener listener, final boolean error, final HttpResponse response, final Context finalContext, final boolean doInit) {
        ((Activity) finalContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showError) {
                    showError = false;
                    int nDialogId = GenericConsts.DIAG_NO_NETWORK;
                    if (error) {
                        nDialogId = GenericConsts.DIAG_NO_NETWORK;
                    } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                        nDialogId = GenericConsts.DIAG_SERVER_403;
                    } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                        nDialogId = GenericConsts.DIAG_SERVER_404;
                    }

                    ((Activity) finalContext).showDialog(nDialogId);
                }
                // Only initialize and initializeContents pass a listener with doInit true; the
                // purchase, payment and subscription calls pass null and false, so for them this
                // only shows the dialog.
                if (listener != null & doInit) {
                    // the store is asked again after a pause, not at once, while it can't be reached
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Starts again from the file scan and the app infos, so each failure
                            // leads to a full new chain five seconds later.
                            initialize(listener, finalContext);
                        }
                    }, 5000);
                }
            }
        });
    }

    /**
     * Rebuilds the library from disk on the calling thread, then posts fetchAppInfos.php. Its
     * callback goes on to initAssociatedApplications and then initializeContents only when
     * listener is non-null, so a null listener reads app infos but never fetches the store
     * contents. A failed request falls back to postInitialize.
     */
    public void initialize(final ContentStoreListener listener, final Context context) {
        this.context = context;

        SharedPreferences pref = context.getSharedPreferences(appId, Context.MODE_PRIVATE);

        // Each downloaded issue is a file named after its contentId with the .mz extension; the
        // name without its last extension is the key of all its preferences.
        File contentIds[] = MozzoFileProxy.getDir().listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".mz");
            }
        });

        // listFiles returns null when the directory is missing or can't be read; the empty array
        // then just leaves the library empty.
        if (contentIds == null) {
            contentIds = new File[0];
        }

        // The request to the configured URL runs on its own thread and only when that constant is
        // non-empty; its response is never read and failures are only printed, so it doesn't
        // affect initialization.
        if (!TextUtils.equals(GenericConsts.urlMediametrie_Android, "")) {

            Thread oThreadMediametry = new Thread(new Runnable() {
                public void run() {
                    HttpURLConnection urlConnection = null;
                    try {
                        URL url = new URL(
                                GenericConsts.urlMediametrie_Android);
                        urlConnection = (HttpURLConnection) url
                                .openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.connect();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (org.apache.http.client.ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }

                }

            });

            oThreadMediametry.start();

        }

        // Rebuilt while holding the lock, so code that takes LOCK_LIBRARY never sees the library
        // half-filled.
        synchronized (LOCK_LIBRARY) {
            libraryIssues.clear();
            for (int i = 0; i < contentIds.length; i++) {
                String contentId = contentIds[i].getName().substring(0,
                        contentIds[i].getName().lastIndexOf("."));
                // These are the keys initFromHttpResponse writes for each issue: the bare
                // contentId holds the publication date and suffixed keys hold the rest; a missing
                // key gives an empty string or 0.
                String publicationDate = pref.getString(contentId, "");
                String periodicity = pref.getString(contentId + "_periodicity", "");
                int mediaBoxVersion = pref.getInt(contentId + "_mediaBoxVer", 0);
                String description = pref.getString(contentId
                        + "_description", "");
                String onePageMode = pref.getString(contentId + "_onePageMode", "");
                String flipPageMode = pref.getString(contentId + "_flipPageMode", "");
                String coverDateTime = pref.getString(contentId + "_coverTime", "");

                Date convertedDateFromStoredString = null;

                // A missing "_coverTime" value is an empty string, which throws ParseException
                // here, so the issue gets a null cover time.
                try {
                    convertedDateFromStoredString = dateFormat.parse(coverDateTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Library issues get owned "1", price 0 and an empty currency and product id,
                // since only the store list carries those values.
                MozzoIssue issue = new MozzoIssue(pref.getString(contentId + "_name", ""), publicationDate, contentId, periodicity, description, "1", false, 0, "", "", mediaBoxVersion, onePageMode, flipPageMode, GenericConsts.DOMAIN, convertedDateFromStoredString);
                // A file whose preferences lack the date or the periodicity is kept out of the
                // library; the two getFile calls name its .mz file and first zip, and their
                // results are not used here.
                if (publicationDate.equals("") || periodicity.equals("")) {
                    MozzoFileProxy.getFile(issue.contentId + ".mz");
                    MozzoFileProxy.getFile(issue.contentId + "_1.zip");
                } else {
                    libraryIssues.add(issue);
                }
            }
            // Library order is newest first.
            comparatorDesc = true;
            Collections.sort(libraryIssues, comparator);
        }

        this.context = context;

        // The device identifiers are sent by MozzoUID index 0 to 4, matching AndroidID,
        // TelephonyID, WifiMAC, HiddenSerialNo and SerialNo in that order in every request.
        HttpPost httppost = new HttpPost(GenericConsts.FCCONTENTSTORE + "fetchAppInfos.php");
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
        nameValuePairs.add(new BasicNameValuePair("AppID", appId));
        nameValuePairs.add(new BasicNameValuePair("AndroidID", MozzoUID.get(context, 0)));
        nameValuePairs.add(new BasicNameValuePair("TelephonyID", MozzoUID.get(context, 1)));
        nameValuePairs.add(new BasicNameValuePair("WifiMAC", MozzoUID.get(context, 2)));
        nameValuePairs.add(new BasicNameValuePair("HiddenSerialNo", MozzoUID.get(context, 3)));
        nameValuePairs.add(new BasicNameValuePair("SerialNo", MozzoUID.get(context, 4)));

        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e) {
            Log.e("MOZZO", "UnsupportedEncodingException caught while initializing the content store", e);
            return;
        }

        final Context finalContext = context;
        MozzoHttpClient.sendRequest(httppost, new MozzoResponseListener() {
            @Override
            public void onResponseReceived(HttpResponse response, boolean error) {
                // The retry is scheduled only when a listener was given, and postInitialize builds
                // an offline store from the library; associated applications and contents are
                // skipped for this attempt.
                if (error || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    if (listener != null) {
                        networkError(listener, error, response, finalContext, true);
                    }
                    postInitialize();
                    return;
                }

                HttpEntity entity = response.getEntity();
                if (entity != null) {

                    try {
                        InputStream instream = entity.getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        instream.close();

                        try {
                            // getString throws when a key is missing. For EditorSubscription that
                            // exception reaches the catch below and the later fields keep their
                            // previous values; each later field has its own fallback to false or
                            // empty.
                            JSONObject appInfos = new JSONObject(sb.toString());

                            String sEditorSubscription = appInfos.getString("EditorSubscription");
                            try {

                                hasEditorSubscription = sEditorSubscription.equals("1");
                            } catch (Exception e) {
                                hasEditorSubscription = false;
                            }

                            try {

                                editorURL = appInfos.getString("EditorURL");
                                if (TextUtils.equals(editorURL, "NULL")) {
                                    editorURL = "";
                                }
                            } catch (Exception e) {
                                editorURL = "";
                            }

                            try {
                                isFreeDevice = appInfos.getString("FreeDevice").equals("1");
                            } catch (Exception e) {
                                isFreeDevice = false;
                            }

                            try {
                                isMozzoReaderDevice = appInfos.getString("MozzoReaderDevice").equals("1");
                            } catch (Exception e) {
                                isMozzoReaderDevice = false;
                            }

                        } catch (Exception e) {
                            // Unreadable application infos: the store goes on with the values read so far
                        }

                    } catch (Exception e) {
                        Log.e("MOZZO", "Exception caught while retrieving content list", e);
                        e.printStackTrace();
                    }
                }

                // Without a listener the chain ends here.
                if (listener != null) {
                    initAssociatedApplications(listener);
                }
            }
        }, true);
    }

    /**
     * Fetches the app's associated applications, keeps a copy on disk, falls back to that copy
     * when the response can't be used, and then calls initializeContents whether the request, the
     * parsing and the save worked or not.
     */
    private void initAssociatedApplications(final ContentStoreListener listener) {
        HttpPost httppost = new HttpPost(GenericConsts.ASSOCIATED_APP_SERVICE);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("bundleID", appId));
        nameValuePairs.add(new BasicNameValuePair("deviceVersion", "android"));
        // SDK_INT as decimal text, e.g. 19 becomes "19".
        nameValuePairs.add(new BasicNameValuePair("osVersion", Integer.toString(Build.VERSION.SDK_INT)));

        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e) {
            Log.e("MOZZO", "UnsupportedEncodingException caught while initializing the content store", e);
            initializeContents(listener);
            return;
        }

        MozzoHttpClient.sendRequest(httppost, new MozzoResponseListener() {
            @Override
            public void onResponseReceived(HttpResponse response, boolean error) {
                if (!error && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        try {
                            InputStream instream = entity.getContent();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                            instream.close();

                            // The field is set before the file is written, so a failed write still
                            // leaves the fresh list in memory.
                            associatedApplications = new JSONArray(sb.toString());

                            // The raw response text is saved unchanged so the fallback below can
                            // parse it the same way.
                            File saveAppList = MozzoFileProxy.getFile("associatedApplications.json");
                            FileOutputStream oFileOutputStream = new FileOutputStream(saveAppList);
                            oFileOutputStream.write((sb.toString()).getBytes());
                            oFileOutputStream.close();
                        } catch (Exception e) {
                            // the saved list, if any, stands in below
                            Log.e("MOZZO", "Exception caught while retrieving associated applications", e);
                        }
                    }
                }

                // Null here means neither this response nor any earlier call produced a list; a
                // list from an earlier call is kept as it is even if this request failed.
                if (associatedApplications == null) {
                    try {
                        File loadAppList = MozzoFileProxy.getFile("associatedApplications.json");
                        if (loadAppList.exists()) {
                            FileInputStream oFileInputStream = new FileInputStream(loadAppList);
                            byte[] buf = new byte[4096];
                            StringBuilder sb = new StringBuilder();
                            int len = 0;
                            while ((len = oFileInputStream.read(buf)) > 0) {
                                sb.append(new String(buf, 0, len));
                            }

                            associatedApplications = new JSONArray(sb.toString());
                        }
                    } catch (Exception e) {
                        Log.e("MOZZO", "Exception caught while retrieving (locally) associated applications", e);
                    }
                }
                initializeContents(listener);
            }
        }, false);
    }

    /**
     * Posts fetchAppContents.php and hands a successful body to initFromHttpResponse, using the
     * context saved by initialize. contentStoreInitialized is called as soon as the parse thread
     * has started, before the store lists are filled; ready and controller.initializeStore mark
     * the real end.
     */
    public void initializeContents(final ContentStoreListener listener) {
        HttpPost httppost = new HttpPost(GenericConsts.FCCONTENTSTORE + "fetchAppContents.php");
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

        // With this build flag on, the calling thread sleeps in 50 ms steps until other code sets
        // the current user constant; the request isn't built before that, and interruptions are
        // only printed.
        if (GenericConsts.ACTIVATE_AMAZON) {
            while (TextUtils.equals(GenericConsts.AMAZON_CURRENT_USER, "")) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            nameValuePairs.add(new BasicNameValuePair("AmazonUser", GenericConsts.AMAZON_CURRENT_USER));
        }

        nameValuePairs.add(new BasicNameValuePair("AppID", appId));
        if (kiosqueMaster) {
            nameValuePairs.add(new BasicNameValuePair("Transformer", "1"));
        } else {
            nameValuePairs.add(new BasicNameValuePair("Transformer", "0"));
        }
        nameValuePairs.add(new BasicNameValuePair("AndroidID", MozzoUID.get(context, 0)));
        nameValuePairs.add(new BasicNameValuePair("TelephonyID", MozzoUID.get(context, 1)));
        nameValuePairs.add(new BasicNameValuePair("WifiMAC", MozzoUID.get(context, 2)));
        nameValuePairs.add(new BasicNameValuePair("HiddenSerialNo", MozzoUID.get(context, 3)));
        nameValuePairs.add(new BasicNameValuePair("SerialNo", MozzoUID.get(context, 4)));

        /***********
         * ADD ADDITIONAL INFORMATION
         ***********/
        SharedPreferences preferences = context
                .getApplicationContext()
                .getSharedPreferences("InitializeContents", Context.MODE_PRIVATE);
        // Subscription and Group from the InitializeContents preferences are only sent as a pair;
        // if either is empty neither is added.
        String subscription = preferences.getString("Subscription", "");
        String group = preferences.getString("Group", "");
        if (!(TextUtils.equals(subscription, "")) && !(TextUtils.equals(group, ""))) {
            nameValuePairs.add(new BasicNameValuePair("Subscription",
                    subscription));
            nameValuePairs.add(new BasicNameValuePair("Group", group));
        }

        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e) {
            Log.e("MOZZO", "UnsupportedEncodingException caught while initializing the content store", e);
            return;
        }

        final Context finalContext = context;

        MozzoHttpClient.sendRequest(httppost, new MozzoResponseListener() {
            @Override
            public void onResponseReceived(HttpResponse response, boolean error) {
                // Same failure handling as in initialize: the dialog, a retry of the whole chain
                // after the delay, and the offline store.
                if (error || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    if (listener != null) {
                        networkError(listener, error, response, finalContext, true);
                    }

                    postInitialize();

                    return;
                }

                initFromHttpResponse(response.getEntity());

                if (listener != null) {
                    listener.contentStoreInitialized();
                }
            }

        }, false);
    }

    /**
     * Builds the store lists from downloaded issues when the server can't be reached. It does
     * nothing when any store collection already has content, so it never replaces a server list,
     * nor when the library is empty, in which case ready stays as it was and initializeStore isn't
     * called. The issues placed in the store are the same objects as those in the library.
     */
    private void postInitialize() {
        synchronized (LOCK_LIBRARY) {
            if (storeIssues.isEmpty() && storeIssuesSpecial.isEmpty() && supplements.isEmpty() && !libraryIssues.isEmpty()) {
                storeIssuesSpecial.clear();
                storeIssues.clear();
                supplements.clear();

                Iterator<MozzoIssue> i = libraryIssues.iterator();
                ArrayList<MozzoIssue> localSupplements = new ArrayList<MozzoIssue>();

                while (i.hasNext()) {
                    MozzoIssue current = i.next();

                    // Same periodicity split as initFromHttpResponse: "HS" and "FREE-HS" special,
                    // "SUP" supplements, anything else regular.
                    if (current.periodicity.equals("HS") || current.periodicity.equals("FREE-HS")) {
                        storeIssuesSpecial.add(current);
                    } else if (current.periodicity.equals("SUP")) {
                        localSupplements.add(current);
                    } else {
                        storeIssues.add(current);
                    }
                }

                // Offline store lists are oldest first, as server lists are when not initialised
                // from the kiosque.
                comparatorDesc = false;
                Collections.sort(storeIssues, comparator);
                Collections.sort(storeIssuesSpecial, comparator);

                // Runs after sorting, because a supplement attaches to the first matching issue in
                // storeIssues order.
                initSupplements(localSupplements);

                ready = true;

                controller.initializeStore();
            }
        }
    }

    /**
     * Adds an issue only if no library issue has the same contentId, so repeated calls keep one
     * entry; the list is re-sorted newest first only when something was added.
     */
    public void addToLibrary(MozzoIssue issue) {
        synchronized (LOCK_LIBRARY) {
            boolean bFound = false;
            Iterator<MozzoIssue> i = libraryIssues.iterator();
            while (i.hasNext() && !bFound) {
                MozzoIssue current = i.next();
                if (current.contentId.equals(issue.contentId)) {
                    bFound = true;
                }
            }

            if (!bFound) {
                libraryIssues.add(issue);
                comparatorDesc = true;
                Collections.sort(libraryIssues, comparator);
            }
        }
    }

    /**
     * Attaches each supplement to the first regular issue whose publicationDate string is exactly
     * equal, keyed by that issue's contentId; a supplement with no such issue, or one that only
     * matches a special issue, is dropped. Several can share a key, e.g. two "SUP" items dated
     * like one regular issue give a two-item list. Lists are only appended to, so callers clear
     * supplements first.
     */
    private void initSupplements(ArrayList<MozzoIssue> localSupplements) {
        Iterator<MozzoIssue> j;

        for (Iterator<MozzoIssue> i = localSupplements.iterator(); i.hasNext(); ) {
            MozzoIssue current = i.next();

            for (j = storeIssues.iterator(); j.hasNext(); ) {
                MozzoIssue toCompare = j.next();

                if (current.publicationDate.equals(toCompare.publicationDate)) {
                    ArrayList<MozzoIssue> sup = supplements.get(toCompare.contentId);
                    if (sup == null) {
                        sup = new ArrayList<MozzoIssue>();
                        supplements.put(toCompare.contentId, sup);
                    }

                    sup.add(current);
                    break;
                }
            }
        }
    }

    /**
     * Removes the first library issue with the given contentId and deletes its FCCS_FileInfos
     * rows; the list is re-sorted even when nothing matched.
     */
    public void removeFromLibrary(MozzoIssue issue) {
        synchronized (LOCK_LIBRARY) {
            boolean bFound = false;
            Iterator<MozzoIssue> i = libraryIssues.iterator();
            while (i.hasNext() && !bFound) {
                MozzoIssue current = i.next();

                if (current.contentId.equals(issue.contentId)) {
                    // The list changes while its iterator is open, but bFound ends the loop at
                    // once, so next() is never called again on the changed list.
                    libraryIssues.remove(current);

                    MozzoDatabase.init(context.getApplicationContext());
                    // Single quotes in the contentId are doubled to keep the SQL literal intact,
                    // e.g. O'X is written as 'O''X'.
                    MozzoDatabase.delete("DELETE FROM FCCS_FileInfos WHERE ContentID = '"
                            + issue.contentId.replace("'", "''") + "'");

                    bFound = true;
                }
            }
            comparatorDesc = true;
            Collections.sort(libraryIssues, comparator);
        }
    }

    /**
     * Reports a purchase with a GET to purchased.php. Platform 0 sends "PPL", 1 sends "GGL", any
     * other value an empty platform. The controller parameter is the LibraryController and hides
     * the controller field inside this method.
     */
    public void purchasedIssue(final MozzoIssue issue, String paymentId, int platform, final LibraryController controller) {
        String platformString = "";
        if (platform == 0) {
            platformString = "PPL";
        } else if (platform == 1) {
            platformString = "GGL";
        }

        HttpGet httpget = new HttpGet(GenericConsts.FCCONTENTSTORE + "purchased.php?"
                + "androidid=" + MozzoUID.get(context, 0)
                + "&telephonyid=" + MozzoUID.get(context, 1)
                + "&wifimac=" + MozzoUID.get(context, 2)
                + "&hiddenserial=" + MozzoUID.get(context, 3)
                + "&serial=" + MozzoUID.get(context, 4)
                + "&platform=" + platformString
                + "&paymentid=" + paymentId
                + "&contentid=" + issue.contentId
                + "&appid=" + appId);

        final Context finalContext = context;

        MozzoHttpClient.sendRequest(httpget, new MozzoResponseListener() {
            @Override
            public void onResponseReceived(HttpResponse response, boolean error) {
                // Both flags are set before the status is checked, so the issue is marked owned
                // with payment pending even when the report failed.
                issue.owned = true;
                issue.paymentInProgress = true;

                if (error || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    networkError(null, error, response, finalContext, false);
                    return;
                } else {
                    // An open wait dialog is dismissed before the new one replaces it in
                    // controller.waitDialog, so only one stays referenced.
                    if (null != controller.waitDialog) {
                        controller.waitDialog
                                .dismiss();
                    }
                    controller.waitDialog = ProgressDialog
                            .show(controller.getContext(),
                                    "", "Waiting for payment confirmation ...",
                                    true);

                    // The download runs off the callback thread and uses
                    // controller.purchasedIssue, not the issue argument; that field is cleared
                    // once downloadIssue returns.
                    Thread oDownloadIssueThread = new Thread() {
                        public void run() {
                            controller
                                    .downloadIssue(controller.purchasedIssue);
                            controller.purchasedIssue = null;
                        }
                    };
                    oDownloadIssueThread.start();
                }
            }
        }, true);
    }

    /**
     * Sends the same report as purchasedIssue, but any platform other than 0 sends "GGL". Only a
     * failure is acted on, with the error dialog; the issue's flags and the controller argument
     * are left alone.
     */
    public void purchasedIssueGGL(final MozzoIssue issue, String paymentId, int platform, final LibraryController controller) {
        String url = GenericConsts.FCCONTENTSTORE + "purchased.php?"
                + "androidid=" + MozzoUID.get(context, 0)
                + "&telephonyid=" + MozzoUID.get(context, 1)
                + "&wifimac=" + MozzoUID.get(context, 2)
                + "&hiddenserial=" + MozzoUID.get(context, 3)
                + "&serial=" + MozzoUID.get(context, 4)
                + "&platform=" + (platform == 0 ? "PPL" : "GGL")
                + "&paymentid=" + paymentId
                + "&contentid=" + issue.contentId
                + "&appid=" + appId;

        final Context finalContext = context;

        MozzoHttpClient.sendRequest(new HttpGet(url), new MozzoResponseListener() {
            @Override
            public void onResponseReceived(HttpResponse response, boolean error) {
                if (error || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    networkError(null, error, response, finalContext, false);
                }
            }
        }, false);
    }

    /**
     * Asks paymentValid.php whether an issue's payment is confirmed. synchronized only covers
     * building and sending the request; the answer is handled later in the callback.
     */
    public synchronized void checkPayment(final MozzoIssue issue) {
        HttpGet httpget = new HttpGet(GenericConsts.FCCONTENTSTORE
                + "paymentValid.php?"
                + "androidid=" + MozzoUID.get(context, 0)
                + "&telephonyid=" + MozzoUID.get(context, 1)
                + "&wifimac=" + MozzoUID.get(context, 2)
                + "&hiddenserial=" + MozzoUID.get(context, 3)
                + "&serial=" + MozzoUID.get(context, 4)
                + "&contentid=" + issue.contentId
                + "&appid=" + appId);

        final Context finalContext = context;

        MozzoHttpClient.sendRequest(httpget, new MozzoResponseListener() {
            @Override
            public void onResponseReceived(HttpResponse response, boolean error) {
                if (error || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    networkError(null, error, response, finalContext, false);
                } else {
                    try {
                        InputStream is = response.getEntity().getContent();
                        // Only the first byte of the body counts: paymentInProgress clears when it
                        // is the byte value 1, not the character '1', which reads as 49. Any other
                        // value, or -1 for an empty body, leaves it pending.
                        if (is.read() == 1) {
                            issue.paymentInProgress = false;
                        }
                    } catch (IllegalStateException e) {
                        Log.e("MOZZO", "IllegalStateException caught while getting 'checkPayment' response from server", e);
                        // The dialog is posted through the store controller's view so that it is
                        // shown on the UI thread.
                        controller.getView().post(new Runnable() {
                            public void run() {
                                ((Activity) finalContext).showDialog(1019);
                            }
                        });
                    } catch (IOException e) {
                        Log.e("MOZZO", "IOException caught while getting 'checkPayment' response from server", e);
                        controller.getView().post(new Runnable() {
                            public void run() {
                                ((Activity) finalContext).showDialog(1019);
                            }
                        });
                    }
                }
            }
        }, false);
    }

    /**
     * Replaces the store lists from the server's JSON array on a new thread and returns at once.
     * Each entry becomes a MozzoIssue, is filed by periodicity, and has its values saved to the
     * appId preferences that initialize reads back. Then it sorts, picks firstFree, attaches
     * supplements, sets ready, calls controller.initializeStore and starts the cover downloads. A
     * null entity still clears the lists and marks the store ready with them empty.
     */
    public void initFromHttpResponse(HttpEntity entity) {
        Thread oThread = new Thread() {
            public void run() {
                MozzoDatabase.init(context.getApplicationContext());

                ArrayList<MozzoIssue> localSupplements = new ArrayList<MozzoIssue>();

                // Cleared before parsing, so other threads can see empty or partly filled lists
                // until ready is set.
                storeIssuesSpecial.clear();
                storeIssues.clear();
                supplements.clear();

                if (entity != null) {
                    try {
                        InputStream instream = entity.getContent();
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(instream));
                        StringBuilder sb = new StringBuilder();
                        String line = null;

                        SharedPreferences.Editor editor = context.getSharedPreferences(
                                appId, Context.MODE_PRIVATE).edit();
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        instream.close();

                        try {
                            // Transform the String into a JSONArray
                            JSONArray jArray = new JSONArray(sb.toString());
                            // Through the JSONArray
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject json_data = jArray
                                        .getJSONObject(i);

                                String contentId = json_data
                                        .getString("ContentID");
                                String contentName = json_data.getString("Name");
                                String contentTitle = json_data
                                        .getString("PublicationDate");

                                String contentPeriodicity = json_data.getString("Periodicity");
                                String contentPrice = json_data
                                        .getString("Price");
                                String issueValidated = json_data
                                        .getString("Validated");
                                String contentPaid = json_data.getString("Owned");
                                String contentCcy = json_data.getString("Ccy");

                                // Issues whose publication date lies strictly between the start
                                // and end constants, compared as strings, are made free; a date
                                // equal to either bound stays priced.
                                if (GenericAd.IS_CONTENT_DELIVRED_BY_INTERSTITIAL && contentTitle.compareTo(GenericAd.CONTENT_DELIVRED_BY_INTERSTITIAL_START_DATE) > 0 && GenericAd.CONTENT_DELIVRED_BY_INTERSTITIAL_END_DATE.compareTo(contentTitle) > 0) {
                                    contentPrice = "0";
                                }

                                String productId = json_data.getString("ProductId");
                                String mediaBoxVer = json_data.getString("MediaBoxVer");
                                String contentDescription = json_data.getString("Description");

                                String contentOnePageMode = json_data.getString("OnePageMode");
                                String contentFlipPageMode = json_data.getString("FlipPageMode");

                                String coverDateTime = json_data.getString("CoverTime");

                                JSONArray prices = null;

                                // First get the cover time using the simple date formatter

                                Date convertedDateFromWebService = null;
                                try {
                                    convertedDateFromWebService = dateFormat.parse(coverDateTime);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                if (json_data.has("Prices")) {
                                    prices = json_data.getJSONArray("Prices");
                                }

                                // Trace: while notFree is still false, a priced issue sets notFree
                                // and skips the other tests, even if it is "FREE-HS". After that,
                                // a "FREE-HS" issue or a zero-priced issue that is neither "SUP"
                                // nor "HS" sets hasFree. Price text that isn't a number throws
                                // NumberFormatException, which the catches below don't handle, so
                                // the thread ends before ready is set.
                                if (!notFree && Double.parseDouble(contentPrice) != 0) {
                                    notFree = true;
                                } else if (contentPeriodicity.equals("FREE-HS")) {
                                    hasFree = true;
                                } else if ((Double.parseDouble(contentPrice) == 0) && !contentPeriodicity.equals("SUP") && !contentPeriodicity.equals("HS")) {
                                    hasFree = true;
                                }

                                // The price parsed here as a float is what the firstFree search
                                // compares with 0, and MediaBoxVer must be an integer string or
                                // this line throws.
                                MozzoIssue mi = new MozzoIssue(contentName, contentTitle, contentId, contentPeriodicity, contentDescription, contentPaid, issueValidated.equals("0"), Float.parseFloat(contentPrice), contentCcy, productId, Integer.parseInt(mediaBoxVer), contentOnePageMode, contentFlipPageMode, GenericConsts.DOMAIN, convertedDateFromWebService);

                                if (prices != null) {
                                    for (int j = 0; j < prices.length(); ++j) {
                                        JSONObject price = prices.getJSONObject(j);
                                        mi.addPrice(price.getString("price"), price.getString("ccy"));
                                    }
                                }

                                // An issue the server doesn't list as owned is still marked owned
                                // when MozzoGGLContent has a row for its ContentID;
                                // validatePurchase deletes that row once the server confirms the
                                // payment.
                                if (!mi.owned) {

                                    Cursor c = MozzoDatabase
                                            .selectIfExists(
                                                    "MozzoGGLContent",
                                                    new String[]{"ContentID"},
                                                    "ContentID = '" + mi.contentId.replace("'", "''") + "'",
                                                    null, null, null, null, true);
                                    if (c != null) {
                                        c.close();
                                        mi.owned = true;
                                    }
                                }

                                if (contentPeriodicity.equals("HS") || contentPeriodicity.equals("FREE-HS")) {
                                    storeIssuesSpecial.add(mi);
                                } else if (contentPeriodicity.equals("SUP")) {
                                    localSupplements.add(mi);
                                } else {
                                    storeIssues.add(mi);
                                }

                                // Page modes are only saved when non-empty, so an earlier saved
                                // value survives an empty one from the server.
                                if (contentOnePageMode != null && contentOnePageMode.length() > 0) {
                                    editor.putString(contentId + "_onePageMode", contentOnePageMode);
                                }

                                if (contentFlipPageMode != null && contentFlipPageMode.length() > 0) {
                                    editor.putString(contentId + "_flipPageMode", contentFlipPageMode);
                                }

                                editor.putString(contentId+"_description",contentDescription);
                                editor.putString(contentId+"_periodicity", contentPeriodicity);
                                // The bare contentId key holds the publication date; initialize
                                // needs it, with the periodicity, to accept a downloaded file into
                                // the library.
                                editor.putString(contentId, contentTitle);
                                editor.putString(contentId + "_name", contentName);
                                editor.putString(contentId + "_coverTime", coverDateTime);
                                editor.putInt(contentId + "_mediaBoxVer", Integer.parseInt(mediaBoxVer));
                                // Committed once per issue, so the values of entries parsed before
                                // a failure are already saved.
                                editor.commit();
                            }
                        } catch (JSONException e) {
                            Log.e("MOZZO", "JSONException caught while initializing content store", e);
                        }
                    } catch (IOException e) {
                        Log.e("MOZZO", "IOException caught while initializing content store", e);
                    }
                }
                // Store order is newest first when initialised from the kiosque, oldest first
                // otherwise.
                if (initialisedFromKiosque) {
                    comparatorDesc = true;
                } else {
                    comparatorDesc = false;
                }

                Collections.sort(storeIssues, comparator);
                Collections.sort(storeIssuesSpecial, comparator);

                // firstFree is the first zero-priced regular issue in that order; it keeps its
                // earlier value when hasFree is false or no free issue is found.
                if (hasFree) {
                    Iterator<MozzoIssue> i = storeIssues.iterator();
                    boolean bFound = false;
                    while (i.hasNext() && !bFound) {
                        MozzoIssue current = i.next();
                        if (current.price == 0) {
                            firstFree = current;
                            bFound = true;
                        }
                    }
                }

                initSupplements(localSupplements);

                ready = true;

                // Called from this background thread once the lists, firstFree and supplements are
                // complete.
                controller.initializeStore();

                // Covers are queued in the order regular, special, then each supplement list,
                // keeping only issues whose cover isn't present and up to date.
                coverToDownload = new ArrayList<MozzoIssue>();

                buildCoverList(storeIssues);
                buildCoverList(storeIssuesSpecial);

                Iterator<ArrayList<MozzoIssue>> j = supplements.values()
                        .iterator();

                while (j.hasNext()) {
                    ArrayList<MozzoIssue> current = j.next();
                    buildCoverList(current);
                }

                // One cover downloads at a time: this thread starts the first and each coverLoaded
                // call starts the next. From the kiosque the chain starts at index 0; otherwise it
                // takes the last element, as every later step does. Exceptions are only logged.
                Thread coverLoader = new Thread() {
                    public void run() {
                        if (coverToDownload != null && !coverToDownload.isEmpty()) {
                            try {
                                if (initialisedFromKiosque) {
                                    coverToDownload.get(0).downloadCover(controller.getView().getContext(),
                                            ContentStore.this);
                                } else {
                                    coverToDownload.get(coverToDownload.size() -1).downloadCover(controller.getView().getContext(),
                                            ContentStore.this);
                                }
                            } catch (ClientProtocolException e) {
                                Log.e("MOZZO", "Exception caught while downloading cover", e);
                            } catch (MozzoNotEnoughSpaceException e) {
                                Log.e("MOZZO", "MozzoNotEnoughSpaceException caught while downloading cover", e);
                            } catch (IOException e) {
                                Log.e("MOZZO", "IOException caught while downloading cover", e);
                            }
                        }
                    }
                };
                coverLoader.start();

            }
        };
        oThread.start();

    }

    /**
     * Queues each issue whose cover checkCoverPresentAndUpToDate rejects; coverToDownload must
     * already exist.
     */
    private void buildCoverList(ArrayList<MozzoIssue> issues) {
        Iterator<MozzoIssue> i = issues.iterator();

        while (i.hasNext()) {
            MozzoIssue currentIssue = i.next();
            if (!currentIssue.checkCoverPresentAndUpToDate(controller
                    .getView().getContext())) {
                coverToDownload.add(currentIssue);
            }
        }
    }

    /**
     * Pending cover downloads, rebuilt by each initFromHttpResponse; coverLoaded removes finished
     * ones and takes the next from the end.
     */
    public ArrayList<MozzoIssue> coverToDownload = null;

    /**
     * Removes the finished cover from the queue, starts the next download from the end on a new
     * thread, and asks the view to redraw so the new cover shows. An issue that isn't in the queue
     * leaves it unchanged before the next download starts.
     */
    @Override
    public void coverLoaded(MozzoIssue issue) {
        coverToDownload.remove(issue);

        Thread otherCoverLoader = new Thread() {
            public void run() {
                if (!coverToDownload.isEmpty()) {
                    try {
                        coverToDownload.get(coverToDownload.size() - 1)
                                .downloadCover(controller.getView().getContext(), ContentStore.this);
                    } catch (ClientProtocolException e) {
                        Log.e("MOZZO", "ClientProtocolException caught while downloading cover", e);
                    } catch (MozzoNotEnoughSpaceException e) {
                        Log.e("MOZZO", "MozzoNotEnoughSpaceException caught while downloading cover", e);
                    } catch (IOException e) {
                        Log.e("MOZZO", "IOException caught while downloading cover", e);
                    }
                }
            }
        };
        otherCoverLoader.start();
        controller.getView().postInvalidate();
    }

    private boolean validateSubscription(String productId, String orderId, String clientValue) {
        return true;
    }

    private volatile boolean validation;
    private volatile boolean waitValidation;

    /**
     * Confirms an in-app purchase with validate.php and blocks until the answer arrives. Product
     * ids ending in "_subMonthly" or "_subYearly" go to validateSubscription instead. Otherwise
     * the result is true only when the server answered 200 and the steps after it ran without
     * IllegalStateException.
     */
    public boolean validatePurchase(String productId, String orderId, String clientValue) {
        if (productId.endsWith("_subMonthly") || productId.endsWith("_subYearly"))
            return validateSubscription(productId, orderId, clientValue);
        else {
            final Context finalContext = context;
            // Both flags belong to the instance, so overlapping calls share them; each call resets
            // them before sending.
            validation = false;
            waitValidation = true;
            Iterator<MozzoIssue> i = storeIssues.iterator();
            boolean bFound = false;
            String contentIdSearch = null;
            // The contentId is looked up by productId in storeIssues first, then in
            // storeIssuesSpecial; without a match it stays null and the URL carries the text
            // "null".
            while (i.hasNext() && !bFound) {
                MozzoIssue current = i.next();
                if (current.productId.equals(productId)) {
                    bFound = true;
                    contentIdSearch = current.contentId;
                }
            }

            if (!bFound) {
                i = storeIssuesSpecial.iterator();

                while (i.hasNext() && !bFound) {
                    MozzoIssue current = i.next();
                    if (current.productId.equals(productId)) {
                        bFound = true;
                        contentIdSearch = current.contentId;
                    }
                }
            }

            final String contentId = contentIdSearch;

            String url = GenericConsts.FCCONTENTSTORE + "validate.php?"
                    + "androidid=" + MozzoUID.get(context, 0)
                    + "&telephonyid=" + MozzoUID.get(context, 1)
                    + "&wifimac=" + MozzoUID.get(context, 2)
                    + "&hiddenserial=" + MozzoUID.get(context, 3)
                    + "&serial=" + MozzoUID.get(context, 4)
                    + "&contentid=" + contentId
                    + "&paymentid=" + orderId
                    + "&platform=" + "GGL"
                    + "&appid=" + appId;

            MozzoHttpClient.sendRequest(new HttpGet(url), new MozzoResponseListener() {
                @Override
                public void onResponseReceived(HttpResponse response, boolean error) {
                    if (error || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        networkError(null, error, response, finalContext, false);
                    } else {
                        try {
                            Iterator<MozzoIssue> i = storeIssues.iterator();

                            while (i.hasNext()) {
                                MozzoIssue current = i.next();
                                if (current.contentId.equals(contentId)) {
                                    current.paymentInProgress = false;
                                    break;
                                }
                            }

                            i = storeIssuesSpecial.iterator();

                            while (i.hasNext()) {
                                MozzoIssue current = i.next();
                                if (current.contentId.equals(contentId)) {
                                    current.paymentInProgress = false;
                                    break;
                                }
                            }

                            // Once the MozzoGGLContent row is gone, a later initFromHttpResponse
                            // no longer marks this issue owned from that table; ownership then
                            // depends only on what the server sends.
                            MozzoDatabase.init(context.getApplicationContext());
                            MozzoDatabase.delete("DELETE FROM MozzoGGLContent WHERE ContentID = '"
                                    + (contentId == null ? null : contentId.replace("'", "''")) + "'");
                            validation = true;

                        } catch (IllegalStateException e) {
                            Log.e("MOZZO", "IllegalStateException caught while validating payment", e);
                        }
                    }

                    // Cleared on every path through the callback that doesn't throw, which ends
                    // the wait loop below.
                    waitValidation = false;
                }
            }, false);

            // The calling thread polls every 50 ms; interruptions are logged and the wait goes on.
            while (waitValidation) {

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Log.e("MOZZO", "Interrupted Exception caught while waiting for payment validation", e);
                }
            }

            return validation;
        }
    }

    /**
     * Marks as subscribed each issue whose publicationDate lies from startingDate to endingDate,
     * both ends included. The test compares strings, which follows the calendar only when both
     * sides share one zero-padded year-month-day form. A null bound skips the range entirely, and
     * issues are never unsubscribed here.
     */
    public void unlockForPeriod(ArrayList<MozzoIssue> issueList, String startingDate, String endingDate) {

        Iterator<MozzoIssue> i = issueList.iterator();

        if (startingDate != null && endingDate != null) {
            while (i.hasNext()) {
                MozzoIssue current = i.next();

                if (current.publicationDate.compareTo(startingDate) >= 0 && current.publicationDate.compareTo(endingDate) <= 0 && !current.subscribed) {
                    current.subscribed = true;
                }
            }
        }
    }

    /**
     * Marks issues subscribed when their contentId appears in contentIdList; a null or empty list
     * does nothing. Each issue scans the ids until its first match, so the cost is issues times
     * ids.
     */
    public void unlockContentIds(ArrayList<MozzoIssue> issueList, ArrayList<String> contentIdList) {
        if (contentIdList != null && contentIdList.size() > 0) {
            Iterator<MozzoIssue> i = issueList.iterator();
            while (i.hasNext()) {
                MozzoIssue current = i.next();
                Iterator<String> j = contentIdList.iterator();
                boolean bFound = false;
                while (j.hasNext() && !bFound) {
                    String contentId = j.next();
                    if (contentId.equals(current.contentId)) {
                        bFound = true;
                        current.subscribed = true;
                    }
                }
            }
        }
    }

    /**
     * Each period is a list whose element 0 is the start and element 1 the end; a period with
     * fewer than two elements throws IndexOutOfBoundsException.
     */
    public void unlockPeriods(ArrayList<MozzoIssue> issueList, ArrayList<ArrayList<String>> periodsList) {
        if (periodsList != null && periodsList.size() > 0) {
            Iterator<ArrayList<String>> i = periodsList.iterator();

            while (i.hasNext()) {
                ArrayList<String> period = i.next();
                unlockForPeriod(issueList, period.get(0), period.get(1));
            }
        }
    }

    /**
     * Applies all three unlock forms to regular issues, and to special issues only when
     * includingSpecialIssues is exactly "1". Unlocks only add, so replacing a subscription needs
     * lockSubscription first. Supplements are not unlocked here.
     */
    public void unlockSubscription(String startingDate, String endingDate, String includingSpecialIssues, ArrayList<String> contentIdList, ArrayList<ArrayList<String>> periodsList) {
        unlockForPeriod(storeIssues, startingDate, endingDate);
        unlockContentIds(storeIssues, contentIdList);
        unlockPeriods(storeIssues, periodsList);

        if (includingSpecialIssues != null && includingSpecialIssues.equals("1")) {
            unlockForPeriod(storeIssuesSpecial, startingDate, endingDate);
            unlockContentIds(storeIssuesSpecial, contentIdList);
            unlockPeriods(storeIssuesSpecial, periodsList);
        }
    }

    /**
     * Clears subscribed on every regular and special issue, undoing all unlock calls; supplements
     * are left as they are.
     */
    public void lockSubscription() {
        Iterator<MozzoIssue> i = storeIssues.iterator();

        while (i.hasNext()) {
            MozzoIssue current = i.next();
            current.subscribed = false;
        }

        i = storeIssuesSpecial.iterator();

        while (i.hasNext()) {
            MozzoIssue current = i.next();
            current.subscribed = false;
        }
    }

    /**
     * Asks subscribed.php to register an issue taken through a subscription; only a failure is
     * acted on, with the error dialog.
     */
    public void getBySubscription(final MozzoIssue issue) {
        final Context finalContext = context;

        Random r = new Random();
        // The random secret is sent as is beside key, which is the MD5 of today's date as
        // yyyy-MM-dd from the device clock, the lowercased appId and the secret in decimal; a
        // negative secret keeps its minus sign, e.g. -42 adds "-42".
        final int secret = r.nextInt();

        String date = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        String key = MD5.md5(date + appId.toLowerCase() + Integer.toString(secret));

        String url = GenericConsts.FCCONTENTSTORE + "subscribed.php?"
                + "androidid=" + MozzoUID.get(context, 0)
                + "&telephonyid=" + MozzoUID.get(context, 1)
                + "&wifimac=" + MozzoUID.get(context, 2)
                + "&hiddenserial=" + MozzoUID.get(context, 3)
                + "&serial=" + MozzoUID.get(context, 4)
                + "&platform=SUB" + "&paymentid=subscription"
                + "&contentid=" + issue.contentId + "&appid=" + appId
                + "&key=" + key + "&secret=" + secret;

        MozzoHttpClient.sendRequest(new HttpGet(url), new MozzoResponseListener() {
            @Override
            public void onResponseReceived(HttpResponse response, boolean error) {
                if (error || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    networkError(null, error, response, finalContext, false);
                }
            }
        }, false);
    }
}
