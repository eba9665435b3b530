/*
 * Stand-in for the mall's HTTP server, used for running and testing the app locally.
 *
 * Every answer is computed from the request and from the JSON files of the data folder
 * (system property "mallserver.data", default "stubs/mallserver-data"); users, login tokens,
 * SMS codes and activity views are kept in memory. Uploaded images and error logs go to a
 * temporary folder that stop() removes, never into the data folder.
 *
 * Run: java -cp <classes>:<fastjson.jar> mallserver.MallServer [port]   (default port 8080)
 */
package mallserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MallServer {

    /**
     * These result codes are used only for /api/ paths; the other paths report type "1" or "0"
     * instead (see envelope).
     */
    static final String CODE_OK = "00000000";
    static final String CODE_REFUSED = "10000001";
    private static final String INVITE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * Path relative to /cdn/, used for new users and for any user whose headImgUrl is null or
     * empty.
     */
    private static final String DEFAULT_HEAD = "static/img/avatar-default.png";

    private final HttpServer server;
    /**
     * A cached pool lets concurrent requests run on separate threads, so the state below that
     * several requests touch is kept in concurrent maps or guarded by synchronized blocks.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File dataDir;
    private final File runtimeDir;
    private final SecureRandom random = new SecureRandom();
    /**
     * One counter is shared by error-log names, upload names and prepay ids, so numbers are unique
     * across all three but have gaps within any one of them.
     */
    private final AtomicInteger sequence = new AtomicInteger();
    /**
     * Loaded once in the constructor. Users added by newUser exist only in memory and are not
     * written back; every access is under synchronized(users).
     */
    private final JSONArray users;
    /**
     * Maps a phone to its latest SMS code. Sending again replaces the earlier code, and a
     * successful code login removes it, so each code works once.
     */
    private final Map<String, String> lastCodes = new ConcurrentHashMap<String, String>();
    /**
     * Maps a path to the parameters of its latest request, including refused and 404 requests; the
     * stored map is the Request's own map.
     */
    private final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<String, Map<String, String>>();
    /**
     * Maps a login token to the very JSONObject held in users, so the token and the user list
     * refer to the same object.
     */
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<String, JSONObject>();
    /**
     * Maps userId, then activityId, to a view count. It is a plain HashMap, so every access is
     * under synchronized(views).
     */
    private final Map<String, Map<String, Integer>> views = new HashMap<String, Map<String, Integer>>();
    /**
     * Files are appended in upload order under this list's lock, which gives errorLogs its
     * oldest-first order.
     */
    private final List<File> errorLogFiles = new ArrayList<File>();

    /** A refusal: answered with the refusal code/type and this message. */
    static class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refused(String message) {
            super(message);
        }
    }

    /** Parameters of one request (query string + form body), and the "file" part of a multipart upload. */
    static class Request {
        final HttpExchange exchange;
        /**
         * Insertion-ordered. A repeated name keeps the last value seen, and the text fields of a
         * multipart body land here too.
         */
        final Map<String, String> params = new LinkedHashMap<String, String>();
        /**
         * fileName and file are set only by parseMultipart, for a part named file; both stay null
         * when no such part arrives.
         */
        String fileName;
        byte[] file;

        Request(HttpExchange exchange) {
            this.exchange = exchange;
        }

        /**
         * Missing and blank parameters both give "", so callers test isEmpty() rather than null.
         * Code that needs the untrimmed value reads params directly.
         */
        String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }
    }

    private MallServer(int port) throws IOException {
        dataDir = new File(System.getProperty("mallserver.data", "stubs/mallserver-data"));
        // Read before the port is bound. If users.json is missing, the constructor throws
        // IllegalStateException and no server starts.
        users = dataArray("users.json");
        runtimeDir = Files.createTempDirectory("mallserver-").toFile();
        // Listens on loopback only. Port 0 lets the system pick a free port, which getPort then
        // reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A single context at "/" means every path, including unknown ones, reaches handle.
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        // The server is started inside the constructor, so start returns a server that is already
        // accepting requests.
        server.start();
    }

    /** Starts a server on the port (0 = any free port). */
    public static MallServer start(int port) {
        try {
            return new MallServer(port);
        } catch (IOException e) {
            // Wraps the IOException, for example when the port is already in use.
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 stops without waiting for open exchanges. The pool threads are then
        // interrupted, and the temporary folder holding uploads and logs is deleted.
        server.stop(0);
        executor.shutdownNow();
        deleteTree(runtimeDir);
    }

    /** The last SMS code sent to the phone and not used yet, or null. */
    public String lastCode(String phone) {
        // Returns null again once the code has been consumed by a successful verCode login.
        return lastCodes.get(phone);
    }

    /** The parameters of the last request to the path, or null. */
    public Map<String, String> lastParams(String path) {
        return lastParams.get(path);
    }

    /** The contents of the uploaded error logs, oldest first. */
    public List<String> errorLogs() {
        List<String> result = new ArrayList<String>();
        // The list is read under its lock so that a concurrent upload cannot change it during
        // iteration. Each file is reread from disk, and after stop the files are gone, so reading
        // throws UncheckedIOException.
        synchronized (errorLogFiles) {
            for (File f : errorLogFiles) {
                result.add(new String(readBytes(f), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    public static void main(String[] args) throws InterruptedException {
        // A non-numeric argument throws NumberFormatException before any server starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final MallServer s = start(port);
        System.out.println("Mall server running at http://127.0.0.1:" + s.getPort() + "/ (data: "
                + s.dataDir.getAbsolutePath() + ")");
        // The shutdown hook runs stop, so the temporary folder is removed on a normal exit or an
        // interrupt.
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        // A thread joining itself never returns, which keeps main alive while the pool threads
        // serve requests.
        Thread.currentThread().join(); // keep running until the process is stopped
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            // getPath gives the decoded path without the query, so routing ignores query
            // parameters.
            String path = ex.getRequestURI().getPath();
            if (path.equals("/")) {
                sendBytes(ex, 200, "text/html; charset=UTF-8", bytes("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<meta name=\"viewport\" content=\"width=device-width\"><title>商城</title></head>"
                        + "<body><h1>商城</h1><p>本地测试服务器 " + baseUrl(ex) + "</p></body></html>"));
            } else if (path.startsWith("/cdn/")) {
                // For example, /cdn/img/a.png is read from dataDir/cdn/img/a.png.
                sendFile(ex, new File(dataDir, "cdn"), path.substring("/cdn/".length()));
            } else if (path.startsWith("/uploads/")) {
                // These files are the ones written by uploadImage into the runtime folder.
                sendFile(ex, new File(runtimeDir, "uploads"), path.substring("/uploads/".length()));
            } else {
                Request r = parse(ex);
                // Parameters are recorded before routing, so lastParams also shows requests that
                // were refused or got a 404.
                lastParams.put(path, r.params);
                Object data;
                try {
                    data = route(path, r);
                } catch (Refused e) {
                    // A refusal is still answered with HTTP 200; it shows only in the envelope's
                    // code or type field.
                    sendJson(ex, envelope(path, false, e.getMessage(), null));
                    return;
                }
                // null comes only from route's default case, meaning the path is unknown.
                if (data == null) {
                    sendBytes(ex, 404, "text/plain; charset=UTF-8", bytes("Not Found"));
                } else {
                    sendJson(ex, envelope(path, true, "成功", data));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any other exception, such as a missing data file or a write failure, gives a 500
            // carrying the exception text.
            sendBytes(ex, 500, "text/plain; charset=UTF-8", bytes("Server Error: " + e));
        } finally {
            // Runs on every exit, including the early return after a refusal.
            ex.close();
        }
    }

    /** The data of the answer, or null for an unknown path; throws Refused to refuse. */
    private Object route(String path, Request r) {
        // Only an exact match routes, so a trailing slash or a different letter case gets a 404.
        // The index, activity, article and broadcast cases reread their data files on each
        // request, so edits show at once, unlike users.json.
        switch (path) {
            case "/api/custom/access/sendLoginSmsCode": return sendLoginSmsCode(r);
            case "/api/login/loginCheck": return loginCheck(r);
            case "/api/regist/getUserByInviteCode": return userByInviteCode(r);
            case "/api/app/app_version": return appVersion(r);
            case "/api/app/index": return object("pagemodels", dataArray("pagemodels.json"));
            case "/api/app/activitys": return object("activitysReg", dataArray("activitys.json"));
            case "/api/app/viewActivity": return viewActivity(r);
            case "/api/app/todayGoodArticle": return dataArray("articles.json");
            case "/api/app/surpriseBroadcast": return object("list", dataArray("stores.json"));
            case "/account/autologin.do": return autologin(r);
            case "/app/uploadErrorLog.do": return uploadErrorLog(r);
            case "/pay/wxpay/prepay.do": return prepay(r);
            case "/upload/image.do": return uploadImage(r);
            default: return null;
        }
    }

    /**
     * There are two envelope shapes: /api/ paths get code and description, other paths get type
     * and msg. On refusal data is null, and fastjson's default serialization then leaves the key
     * out. For example, a refused /account/autologin.do gives {"type":"0","msg":"自动登录失败，请重新登录"}.
     */
    private static JSONObject envelope(String path, boolean ok, String message, Object data) {
        // Created as an ordered object, so the keys serialize in the order they are put.
        JSONObject answer = new JSONObject(true);
        if (path.startsWith("/api/")) {
            answer.put("code", ok ? CODE_OK : CODE_REFUSED);
            answer.put("description", message);
        } else {
            answer.put("type", ok ? "1" : "0");
            answer.put("msg", message);
        }
        answer.put("data", data);
        return answer;
    }

    // ---------------------------------------------------------------- endpoints

    private Object sendLoginSmsCode(Request r) {
        String phone = requirePhone(r);
        // Gives six digits with leading zeros. For example, nextInt returning 4821 gives "004821".
        String code = String.format("%06d", random.nextInt(1000000));
        lastCodes.put(phone, code);
        // The code is printed to the console rather than sent; lastCode exposes it to callers.
        System.out.println("SMS to " + phone + ": " + code);
        // The phone need not belong to a known user; a code login for an unknown phone creates the
        // user later.
        return object("mobileNo", phone);
    }

    private Object loginCheck(Request r) {
        String phone = requirePhone(r);
        JSONObject user = findUser("mobileNo", phone);
        // A loginType of "pwd" selects password login; any other or missing value falls through to
        // SMS-code login.
        if ("pwd".equals(r.get("loginType"))) {
            if (user == null) throw new Refused("用户不存在");
            if (r.get("password").isEmpty()) throw new Refused("密码不能为空");
            // The client sends the password AES-encrypted with a key built from the phone, then
            // Base64-encoded; any decryption failure gives null and is refused as a wrong
            // password.
            String plain = decryptPassword(phone, r.get("password"));
            String stored = user.getString("password");
            // Users created by newUser have an empty stored password, so password login always
            // fails for them.
            if (plain == null || stored == null || stored.isEmpty() || !plain.equals(stored)) {
                throw new Refused("密码错误");
            }
        } else {
            String code = r.get("verCode");
            if (code.isEmpty()) throw new Refused("验证码不能为空");
            // remove(key, value) checks and consumes the code in one atomic step, so two
            // concurrent logins cannot both use it. A wrong code leaves the stored one in place
            // for another try.
            if (!lastCodes.remove(phone, code)) throw new Refused("验证码错误");
            // The first code login for an unknown phone registers a new user.
            if (user == null) user = newUser(phone);
        }
        String token = randomHex(16);
        // Each login adds a new 32-hex-character token. Nothing in this class removes tokens, so
        // earlier tokens of the same user keep working until stop.
        tokens.put(token, user);
        JSONObject data = new JSONObject(true);
        data.put("loginToken", token);
        data.put("identityInfo", identity(user, baseUrl(r.exchange)));
        return data;
    }

    private Object userByInviteCode(Request r) {
        String code = r.get("inviteCode");
        if (code.isEmpty()) throw new Refused("邀请码不能为空");
        // The input is upper-cased before comparing, so "ab12cd" matches a stored "AB12CD"; the
        // match is otherwise exact.
        JSONObject user = findUser("inviteCode", code.toUpperCase());
        if (user == null) throw new Refused("邀请码不存在");
        return identity(user, baseUrl(r.exchange));
    }

    private Object appVersion(Request r) {
        JSONObject version = JSON.parseObject(readData("version.json"), Feature.OrderedField);
        JSONObject data = new JSONObject(true);
        data.put("versionCode", version.getIntValue("versionCode"));
        data.put("versionName", version.getString("versionName"));
        data.put("descript", version.getString("descript"));
        data.put("downloadUrl", baseUrl(r.exchange) + "/cdn/" + version.getString("apk"));
        return data;
    }

    private Object viewActivity(Request r) {
        // The token comes from a request header, not from the parameters as in autologin.
        String token = r.exchange.getRequestHeaders().getFirst("token");
        JSONObject user = token == null ? null : tokens.get(token.trim());
        if (user == null) throw new Refused("请先登录");
        String id = r.get("activityId");
        JSONObject activity = null;
        // The whole list is scanned, so with duplicate activityIds the last match wins, and an
        // empty id never matches.
        for (Object o : dataArray("activitys.json")) {
            if (!id.isEmpty() && id.equals(((JSONObject) o).getString("activityId"))) activity = (JSONObject) o;
        }
        if (activity == null) throw new Refused("活动不存在");
        int count;
        synchronized (views) {
            Map<String, Integer> counts = views.get(user.getString("userId"));
            if (counts == null) {
                counts = new HashMap<String, Integer>();
                views.put(user.getString("userId"), counts);
            }
            // The first view gives 1, and each later view by the same user of the same activity
            // adds 1. Counts last until the server stops.
            count = counts.containsKey(id) ? counts.get(id) + 1 : 1;
            counts.put(id, count);
        }
        JSONObject data = new JSONObject(true);
        data.put("activityId", activity.get("activityId"));
        data.put("views", count);
        return data;
    }

    private Object autologin(Request r) {
        // uuid is a token issued by loginCheck, and the same value is echoed back as token.
        JSONObject user = r.get("uuid").isEmpty() ? null : tokens.get(r.get("uuid"));
        if (user == null) throw new Refused("自动登录失败，请重新登录");
        JSONObject data = new JSONObject(true);
        data.put("token", r.get("uuid"));
        data.put("name", user.getString("name"));
        return data;
    }

    private Object uploadErrorLog(Request r) {
        // Reads the raw value rather than r.get, so the stored log keeps its surrounding
        // whitespace; only content that is entirely blank is refused.
        String content = r.params.get("content");
        if (content == null || content.trim().isEmpty()) throw new Refused("日志内容不能为空");
        // safeName maps the device id to file-name characters; for example, "a b/c" becomes
        // "a_b_c".
        String device = r.get("deviceid").isEmpty() ? "unknown" : safeName(r.get("deviceid"));
        // For example, a counter value of 3 and device x give error-3-x.log.
        String name = "error-" + sequence.incrementAndGet() + "-" + device + ".log";
        File file = new File(mkdirs(new File(runtimeDir, "logs")), name);
        writeBytes(file, content.getBytes(StandardCharsets.UTF_8));
        synchronized (errorLogFiles) {
            errorLogFiles.add(file);
        }
        System.out.println("Error log from " + device + " saved as " + name);
        return object("file", name);
    }

    private Object prepay(Request r) {
        String json = r.get("jsonparams");
        if (json.isEmpty()) throw new Refused("支付参数不能为空");
        JSONObject order;
        try {
            // Any parse failure becomes a refusal instead of a 500. The text "null" parses to null
            // and is handled on the next line.
            order = JSON.parseObject(json);
        } catch (RuntimeException e) {
            throw new Refused("支付参数格式错误");
        }
        // A null order, a missing orderNo and a blank orderNo all become "" and are refused.
        String orderNo = order == null || order.getString("orderNo") == null ? "" : order.getString("orderNo").trim();
        if (orderNo.isEmpty()) throw new Refused("订单号不能为空");
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // A TreeMap sorts the keys, so both the signed string and data list noncestr, prepayid and
        // timestamp in that order.
        Map<String, String> fields = new TreeMap<String, String>();
        // The id is "wx" plus a 14-digit local time plus the first 18 hex characters of an MD5
        // over orderNo, amt and a counter value, 34 characters in all. A missing amt is appended
        // as "null". The counter makes repeated calls for the same order give different ids.
        fields.put("prepayid", "wx" + stamp + md5Hex(orderNo + "#" + order.getString("amt") + "#"
                + sequence.incrementAndGet()).substring(0, 18));
        fields.put("noncestr", randomHex(16));
        // Whole seconds since the epoch.
        fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder signed = new StringBuilder();
        // Builds key=value pairs joined by &, for example noncestr=…&prepayid=…&timestamp=…, with
        // no separator before the first pair.
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (signed.length() > 0) signed.append('&');
            signed.append(e.getKey()).append('=').append(e.getValue());
        }
        JSONObject data = new JSONObject(true);
        data.putAll(fields);
        // paySign is the MD5 of that string alone, with no key added.
        data.put("paySign", md5Hex(signed.toString()));
        return data;
    }

    private Object uploadImage(Request r) {
        // r.file is non-null only when the multipart body had a part named file.
        if (r.file == null) throw new Refused("没有上传文件");
        if (r.file.length == 0) throw new Refused("文件为空");
        String original = r.fileName == null || r.fileName.isEmpty() ? "image.png" : r.fileName;
        // getName drops any directory part of the client's name, and safeName replaces the other
        // characters. For example, counter 7 and "../My Photo.jpg" give "7-My_Photo.jpg".
        String name = sequence.incrementAndGet() + "-" + safeName(new File(original).getName());
        writeBytes(new File(mkdirs(new File(runtimeDir, "uploads")), name), r.file);
        JSONObject data = new JSONObject(true);
        // The returned URL is served back by handle's /uploads/ branch.
        data.put("url", baseUrl(r.exchange) + "/uploads/" + name);
        data.put("size", r.file.length);
        // Echoes the other form fields, copied into a new ordered object.
        data.put("params", new JSONObject(new LinkedHashMap<String, Object>(r.params)));
        return data;
    }

    // ---------------------------------------------------------------- users

    private String requirePhone(Request r) {
        String phone = r.get("mobileNo");
        if (phone.isEmpty()) throw new Refused("手机号不能为空");
        return phone;
    }

    private JSONObject findUser(String field, String value) {
        // A linear scan under the users lock returns the first match. A user lacking the field
        // never matches, because value is never null here.
        synchronized (users) {
            for (Object o : users) {
                if (value.equals(((JSONObject) o).getString(field))) return (JSONObject) o;
            }
        }
        return null;
    }

    private JSONObject newUser(String phone) {
        synchronized (users) {
            // Ids start above 10000. With no users the first id is 10001; otherwise it is one more
            // than the largest userId, and a missing userId counts as 0.
            long maxId = 10000;
            for (Object o : users) maxId = Math.max(maxId, ((JSONObject) o).getLongValue("userId"));
            String invite;
            // Codes are drawn until one is unused. findUser takes the users lock again
            // reentrantly, so no other thread can add the same code between this check and the
            // add.
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 6; i++) sb.append(INVITE_CHARS.charAt(random.nextInt(INVITE_CHARS.length())));
                invite = sb.toString();
            } while (findUser("inviteCode", invite) != null);
            JSONObject user = new JSONObject(true);
            user.put("userId", maxId + 1);
            user.put("mobileNo", phone);
            // The empty password makes password login refuse this user.
            user.put("password", "");
            // The name uses the phone's last four characters; a phone shorter than four characters
            // makes substring throw, and handle reports that as a 500.
            user.put("name", "用户" + phone.substring(phone.length() - 4));
            user.put("roleType", 10);
            user.put("headImgUrl", DEFAULT_HEAD);
            user.put("inviteCode", invite);
            users.add(user);
            System.out.println("New user " + user.get("userId") + " for " + phone);
            return user;
        }
    }

    private static JSONObject identity(JSONObject user, String baseUrl) {
        JSONObject info = new JSONObject(true);
        info.put("userId", user.getLongValue("userId"));
        info.put("roleType", user.getIntValue("roleType"));
        info.put("name", user.getString("name"));
        String head = user.getString("headImgUrl");
        info.put("headImgUrl", baseUrl + "/cdn/" + (head == null || head.isEmpty() ? DEFAULT_HEAD : head));
        info.put("mobileNo", user.getString("mobileNo"));
        info.put("inviteCode", user.getString("inviteCode"));
        return info;
    }

    private static SecretKeySpec aesKey(String mobileNo) {
        // The key is the phone's UTF-8 bytes plus a fixed five-character suffix. AES accepts only
        // 16-, 24- or 32-byte keys, so an 11-digit phone gives a 16-byte AES-128 key, and other
        // lengths fail in cipher.init.
        return new SecretKeySpec((mobileNo + "abcde").getBytes(StandardCharsets.UTF_8), "AES");
    }

    /** The plain password, or null when it does not decrypt with this phone's key. */
    static String decryptPassword(String mobileNo, String base64) {
        try {
            // ECB mode with PKCS5 padding, so no IV is needed.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey(mobileNo));
            byte[] data = Base64.getDecoder().decode(base64);
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A bad key length, bad Base64 or a padding error all end here as null.
            return null;
        }
    }

    // ---------------------------------------------------------------- request parsing

    private static Request parse(HttpExchange ex) throws IOException {
        Request r = new Request(ex);
        // The raw query is decoded once in parseForm. Body fields parsed afterwards overwrite
        // query fields of the same name.
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        // The whole body is read into memory before any parsing.
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            // The boundary may be quoted or not; a multipart body without a boundary is ignored.
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) parseMultipart(body, m.group(1), r);
        } else if (body.length > 0) {
            // Any other non-empty body is parsed as a URL-encoded form, whatever its Content-Type.
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null) return;
        // For example, "a=1&b&c=x%20y" gives a=1, b="" and c="x y". URLDecoder also turns + into a
        // space.
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request r) {
        // Each boundary line is CRLF, two dashes and the boundary. ISO-8859-1 maps each character
        // to exactly one byte.
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // Requiring ; or whitespace before name= keeps this pattern from matching inside
        // filename=.
        Pattern namePattern = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
        Pattern filePattern = Pattern.compile("(?i)filename=\"([^\"]*)\"");
        // the first delimiter has no CRLF before it: search from -2 by prefixing the body
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // Two dashes right after a delimiter mark the closing boundary and end the loop.
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            // A part's headers run from just after the delimiter to the blank line, and its
            // content runs from there to the next delimiter. The delimiter's leading CRLF is
            // therefore not part of the content.
            int headersEnd = indexOf(data, headEnd, start);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            // A part with no header end, or with no delimiter after it, stops parsing; parts
            // already read are kept.
            if (next < 0) break;
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
            Matcher name = namePattern.matcher(headers);
            Matcher file = filePattern.matcher(headers);
            if (name.find()) {
                // A part named file becomes the upload whether or not it has a filename, and a
                // later such part replaces an earlier one.
                if ("file".equals(name.group(1))) {
                    r.file = content;
                    r.fileName = file.find() ? file.group(1) : null;
                } else if (!file.find()) {
                    r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- responses and files

    private String baseUrl(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        // Uses the client's Host header so that URLs in answers work from where the client sits,
        // such as an emulator; without the header it falls back to loopback and the bound port.
        return "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + getPort() : host);
    }

    private static void sendJson(HttpExchange ex, Object answer) throws IOException {
        sendBytes(ex, 200, "application/json; charset=UTF-8", bytes(JSON.toJSONString(answer)));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // -1 tells HttpExchange there is no body; otherwise the exact length is declared.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Sends root/relative, or 404 when it is not a file inside root. */
    private static void sendFile(HttpExchange ex, File root, String relative) throws IOException {
        File file = new File(root, relative);
        // The separator is appended so that a sibling such as cdn2 does not count as inside cdn.
        String rootPath = root.getCanonicalPath() + File.separator;
        // Canonical paths resolve .. and links, so a path like ../users.json resolves outside root
        // and gets a 404, as do folders and the root itself.
        if (relative.isEmpty() || !file.getCanonicalPath().startsWith(rootPath) || !file.isFile()) {
            sendBytes(ex, 404, "text/plain; charset=UTF-8", bytes("Not Found"));
            return;
        }
        String name = file.getName().toLowerCase();
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".gif") ? "image/gif"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        sendBytes(ex, 200, type, readBytes(file));
    }

    private String readData(String name) {
        File file = new File(dataDir, name);
        // Turned into a 500 by handle during a request, or thrown from the constructor for
        // users.json.
        if (!file.isFile()) throw new IllegalStateException("missing data file " + file.getAbsolutePath());
        return new String(readBytes(file), StandardCharsets.UTF_8);
    }

    /** A data file's JSON array, keeping the order of the fields. */
    private JSONArray dataArray(String name) {
        // The cast throws ClassCastException if the file holds an object rather than an array.
        // OrderedField keeps the file's key order in the answer.
        return (JSONArray) JSON.parse(readData(name), Feature.OrderedField);
    }

    private static JSONObject object(String key, Object value) {
        JSONObject o = new JSONObject(true);
        o.put(key, value);
        return o;
    }

    private String randomHex(int byteCount) {
        byte[] b = new byte[byteCount];
        random.nextBytes(b);
        // Each byte gives two hex characters, so 16 bytes give 32 characters.
        return hex(b);
    }

    static String md5Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Every Java platform is required to provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff prints negative bytes as 80 to ff instead of with a sign.
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static String safeName(String s) {
        // Every character other than letters, digits, dot, underscore and hyphen becomes _. A
        // leading dot gets a _ prefix, so ".." becomes "_..".
        String name = s.replaceAll("[^A-Za-z0-9._-]", "_");
        return name.startsWith(".") ? "_" + name : name;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeBytes(File f, byte[] data) {
        try {
            Files.write(f.toPath(), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static File mkdirs(File dir) {
        // The result is ignored. An existing folder is fine, and a failure shows up later in
        // writeBytes.
        dir.mkdirs();
        return dir;
    }

    private static void deleteTree(File f) {
        // listFiles gives null for a plain file, so files are deleted directly and folders only
        // after their contents; failures are ignored.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteTree(c);
        }
        f.delete();
    }
}
