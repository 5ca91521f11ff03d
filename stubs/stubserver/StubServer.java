/*
 * Stand-in for the maker's servers, which can't be had here: the content store, the subscription and
 * kiosque services, the media service, the content host, the FCAd ad server and Kewego's video API.
 * One HTTP server on 127.0.0.1 port 80 (stubs/hosts points their host names here) answers from the
 * sample data in stubs/content/: data.json (apps, catalogs, subscribers, kiosque accounts, ad
 * campaigns, videos), issues/ (covers, .mz files, interactive zips) and media/ (ad images, icons, the Kewego clip).
 * What each device owns is kept in memory, keyed by the device ids the app sends.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public class StubServer {
    private static final String STORE = "/FCContentStore/Android/";
    private static final String PUBLICS = "/MozzoMagV2/Contents/Publics/";
    private static final String MEDIA = "/media/";

    private static HttpServer server;
    private static File dir;
    private static JSONObject data;
    /** Per device (its ids joined): content id -> whether the payment is validated. */
    private static final Map<String, Map<String, Boolean>> owned = new HashMap<>();
    private static final Set<String> kewegoTokens = new HashSet<>();

    /** Starts the server once per class loader (taking the port over from another sandbox); the content folder is stubs/content/ or -Dstubserver.content. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        dir = new File(System.getProperty("stubserver.content", "stubs/content"));
        reset();
        // a server started from another class loader (another Robolectric sandbox) gives the port up to this one
        Object other = System.getProperties().get("stubserver.stop");
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 50);
        } catch (BindException e) {
            System.err.println("stubserver: port 80 is taken, another stub server answers: " + e);
            server = null;
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        HttpServer mine = server;
        System.getProperties().put("stubserver.stop", (Runnable) () -> {
            synchronized (StubServer.class) {
                mine.stop(0);
                server = null;
            }
        });
    }

    public static void main(String[] args) {
        start();
    }

    /** Reloads data.json and forgets what the devices own and the Kewego tokens given. */
    public static synchronized void reset() {
        try {
            data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stubserver: can't read " + dir + "/data.json", e);
        }
        owned.clear();
        kewegoTokens.clear();
    }

    /** Changes one value of an app's parameters document, e.g. "AdInterstitialSystem_Android" to "SAS". */
    public static synchronized void setAppParameter(String appId, String key, String value) throws JSONException {
        data.getJSONObject("apps").getJSONObject(appId).getJSONObject("Parameters").put(key, value);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(PUBLICS)) {
                file(ex, new File(dir, "issues/" + path.substring(PUBLICS.length())));
                return;
            } else if (path.startsWith(MEDIA)) {
                file(ex, new File(dir, "media/" + path.substring(MEDIA.length())));
                return;
            }
            synchronized (StubServer.class) {
                if (path.startsWith(STORE)) {
                    store(ex, path.substring(STORE.length()), p);
                } else if (path.equals("/FCSubscriptions/checksubscription.php")) {
                    checkSubscription(ex, p);
                } else if (path.equals("/services/kiosque/loginToKiosque.php")) {
                    loginToKiosque(ex, p);
                } else if (path.equals("/services/associatedApplications/getAssociatedApplications.php")) {
                    JSONObject app = data.getJSONObject("apps").optJSONObject(p.getOrDefault("bundleid", ""));
                    json(ex, app == null ? new JSONArray() : app.getJSONArray("AssociatedApplications"));
                } else if (path.equals("/mediabox/fileinfo.php")) {
                    fileInfo(ex, p.getOrDefault("contentid", ""));
                } else if (path.equals("/FCAdsV2/index.php")) {
                    fcad(ex, p.getOrDefault("req", ""));
                } else if (path.equals("/app/getToken/")) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    kewegoTokens.add(token);
                    json(ex, kewego(new JSONObject().put("appToken", token)));
                } else if (path.equals("/iphone/getStreamURL/")) {
                    String video = data.getJSONObject("kewegoVideos").optString(p.getOrDefault("sig", ""), "");
                    if (!kewegoTokens.contains(p.get("apptoken")) || video.isEmpty()) {
                        json(ex, new JSONObject().put("kewego_response", new JSONObject().put("error", "invalid token or video")));
                    } else {
                        json(ex, kewego(new JSONObject().put("videoStream", "http://" + ex.getRequestHeaders().getFirst("Host") + MEDIA + video)));
                    }
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The content store: the app's settings and catalog, and what each device buys or is given. */
    private static void store(HttpExchange ex, String page, Map<String, String> p) throws IOException, JSONException {
        String appId = p.getOrDefault("appid", "");
        JSONObject app = data.getJSONObject("apps").optJSONObject(appId);
        if (appId.isEmpty() && page.equals("fetchAppInfos.php")) {
            // asked with no AppID, as the subscription web form does to check that the store answers
            json(ex, new JSONObject());
            return;
        }
        if (app == null) {
            send(ex, 404, "text/plain", ("unknown AppID " + appId).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Boolean> device = owned.computeIfAbsent(device(p), k -> new HashMap<>());
        String contentId = p.getOrDefault("contentid", "");
        switch (page) {
            case "fetchAppInfos.php":
                json(ex, app.getJSONObject("Infos"));
                return;
            case "fetchAppParameters.php":
                json(ex, app.getJSONObject("Parameters"));
                return;
            case "fetchAppContents.php":
                JSONArray catalog = new JSONArray();
                JSONArray issues = data.getJSONArray("issues");
                for (int i = 0; i < issues.length(); i++) {
                    JSONObject issue = new JSONObject(issues.getJSONObject(i).toString());
                    if (appId.equals(issue.remove("AppID"))) {
                        Boolean validated = device.get(issue.getString("ContentID"));
                        issue.put("Owned", validated != null ? "1" : "0");
                        issue.put("Validated", Boolean.FALSE.equals(validated) ? "0" : "1");
                        catalog.put(issue);
                    }
                }
                json(ex, catalog);
                return;
            case "paymentValid.php":
                // the app compares the first byte of the body with 1
                send(ex, 200, "application/octet-stream", new byte[] {(byte) (Boolean.TRUE.equals(device.get(contentId)) ? 1 : 0)});
                return;
        }
        if (findIssue(appId, contentId) == null) {
            send(ex, 404, "text/plain", ("no content " + contentId + " in " + appId).getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean ok;
        switch (page) {
            case "purchased.php":     // payment made, to be validated
                ok = !p.getOrDefault("platform", "").isEmpty();
                if (ok && !Boolean.TRUE.equals(device.get(contentId))) {
                    device.put(contentId, false);
                }
                break;
            case "validate.php":
                ok = !p.getOrDefault("paymentid", "").isEmpty();
                break;
            case "validateAmazon.php":
                ok = !p.getOrDefault("token", "").isEmpty() && !p.getOrDefault("userid", "").isEmpty();
                break;
            case "subscribed.php":    // key = md5(yyyy-MM-dd + lower-case AppID + secret)
                ok = p.getOrDefault("key", "").equals(md5(today() + appId.toLowerCase() + p.get("secret")));
                break;
            default:
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
        }
        if (ok) {
            if (!page.equals("purchased.php")) {
                device.put(contentId, true);
            }
            send(ex, 200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 403, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Editor subscription: key = md5(yyyy-MM-dd + AppID + secret); grants the subscriber's dates or issues. */
    private static void checkSubscription(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
        String appId = p.getOrDefault("bundleid", "");
        JSONObject answer = new JSONObject().put("deliver", "0").put("alertTitle", "Subscription");
        if (!p.getOrDefault("key", "").equals(md5(today() + appId + p.get("secret")))) {
            answer.put("alertMsg", "The request could not be checked.");
        } else {
            answer.put("alertMsg", "Unknown login or wrong password.");
            JSONArray subscribers = data.getJSONArray("subscribers");
            for (int i = 0; i < subscribers.length(); i++) {
                JSONObject s = subscribers.getJSONObject(i);
                if (s.getString("bundleID").equals(appId) && s.getString("login").equals(p.get("login"))
                        && s.getString("password").equals(p.get("password"))) {
                    answer = new JSONObject(s.getJSONObject("grant").toString()).put("deliver", "1");
                }
            }
        }
        send(ex, 200, "application/json; charset=ISO-8859-1", answer.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Kiosque login: the password comes in clear and as its md5; answers the kiosques the account opens. */
    private static void loginToKiosque(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
        JSONObject answer = new JSONObject().put("status", "0");
        JSONArray accounts = data.getJSONArray("kiosqueAccounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("masterAppId").equals(p.get("masterappid")) && a.getString("login").equals(p.get("kiosquelogin"))
                    && md5(a.getString("password")).equals(p.get("kiosquepassword"))) {
                answer = new JSONObject(a.getJSONObject("kiosques").toString()).put("status", "1");
            }
        }
        json(ex, answer);
    }

    /** Dates and lengths of the issue's .mz and interactive zip, from the files themselves. */
    private static void fileInfo(HttpExchange ex, String contentId) throws IOException, JSONException {
        File mz = new File(dir, "issues/" + contentId + ".mz");
        File ia = new File(dir, "issues/" + contentId + "_1.zip");
        if (contentId.isEmpty() || !mz.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        json(ex, new JSONObject()
                .put("ModificationDate", date(mz)).put("Length", Long.toString(mz.length()))
                .put("ModificationDate_1", ia.isFile() ? date(ia) : "").put("Length_1", Long.toString(ia.isFile() ? ia.length() : 0)));
    }

    /** The FCAd campaign asked for as req=<id>.fcad, with the modification dates of its media files. */
    private static void fcad(HttpExchange ex, String req) throws IOException, JSONException {
        JSONObject campaign = data.getJSONObject("fcads").optJSONObject(req.replaceFirst("\\.fcad$", ""));
        if (!req.endsWith(".fcad") || campaign == null) {
            send(ex, 404, "text/plain", "no such campaign".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject ad = new JSONObject(campaign.toString());
        JSONObject media = ad.getJSONObject("media");
        for (String side : new String[] {"Portrait", "Landscape"}) {
            String url = media.getString("FileURL-" + side);
            media.put("ModificationDate-" + side, date(new File(dir, "media/" + url.substring(url.lastIndexOf('/') + 1))));
        }
        json(ex, ad);
    }

    private static JSONObject findIssue(String appId, String contentId) throws JSONException {
        JSONArray issues = data.getJSONArray("issues");
        for (int i = 0; i < issues.length(); i++) {
            JSONObject issue = issues.getJSONObject(i);
            if (issue.getString("AppID").equals(appId) && issue.getString("ContentID").equals(contentId)) {
                return issue;
            }
        }
        return null;
    }

    /** The device ids, sent as AndroidID... in POSTs and androidid... in GETs. */
    private static String device(Map<String, String> p) {
        return p.getOrDefault("androidid", "") + "|" + p.getOrDefault("telephonyid", "") + "|" + p.getOrDefault("wifimac", "")
                + "|" + p.getOrDefault("hiddenserialno", p.getOrDefault("hiddenserial", ""))
                + "|" + p.getOrDefault("serialno", p.getOrDefault("serial", ""));
    }

    private static JSONObject kewego(JSONObject message) throws JSONException {
        return new JSONObject().put("kewego_response", new JSONObject().put("message", message));
    }

    /** Query and form-encoded body parameters, names in lower case. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).toLowerCase(),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static String date(File f) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified()));
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void file(HttpExchange ex, File f) throws IOException {
        if (f.getPath().contains("..") || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            String n = f.getName();
            send(ex, 200, n.endsWith(".png") ? "image/png" : n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream", Files.readAllBytes(f.toPath()));
        }
    }

    private static void json(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
