package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

/**
 * Part of the API server stand-in: everything the server knows, in memory. The data tree comes
 * from data.json (shaped as the app's reply fields) and the calls change it; sessions, verify
 * codes, tickets, the password key pair and the files it serves live beside it. Handlers run one
 * at a time under this object's lock (ApiServer), and so do the file look-ups.
 */
public final class State {
    private static final Pattern RELATIVE_TIME = Pattern.compile("now(_ms)?(?:([+-]\\d+)([smhd]))?");
    private static final long CODE_LIFETIME_MS = 5 * 60 * 1000L;
    /** Codes sent to one mobile within CODE_WINDOW_MS before a further one needs the image check. */
    private static final int CODES_BEFORE_IMAGE_CHECK = 5;
    private static final long CODE_WINDOW_MS = 10 * 60 * 1000L;

    /** The tree loaded from data.json; groups read and change it. */
    public final JsonObject data;
    /** What the event host received, one object of decoded fields per event line. */
    public final JsonArray events = new JsonArray();

    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, String[]> tickets = new HashMap<>();
    private final Map<String, List<Long>> codeSends = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final List<String> passedImageChecks = new ArrayList<>();
    private final Map<String, File> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final KeyPair passwordKeys;

    private State(JsonObject data) throws Exception {
        this.data = data;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        passwordKeys = generator.generateKeyPair();
        JsonObject images = data.has("images") ? data.getAsJsonObject("images") : new JsonObject();
        for (Map.Entry<String, JsonElement> image : images.entrySet()) {
            JsonObject spec = image.getValue().getAsJsonObject();
            putFile(image.getKey(), solidPng(spec.get("width").getAsInt(), spec.get("height").getAsInt(),
                    spec.get("color").getAsString()), "image/png");
        }
    }

    static State load() throws Exception {
        try (InputStream in = State.class.getResourceAsStream("/apiserver/data.json")) {
            JsonElement tree = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            return new State(resolveTimes(tree).getAsJsonObject());
        }
    }

    public JsonArray array(String key) {
        return data.getAsJsonArray(key);
    }

    public long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- accounts and sessions

    public JsonObject accountByMobile(String mobile) {
        for (JsonElement account : array("accounts")) {
            if (account.getAsJsonObject().getAsJsonObject("emp_info").get("mobile").getAsString().equals(mobile)) {
                return account.getAsJsonObject();
            }
        }
        return null;
    }

    public JsonObject accountByToken(String token) {
        return token == null ? null : accountById(sessions.get(token));
    }

    public JsonObject accountById(String userId) {
        for (JsonElement account : array("accounts")) {
            if (account.getAsJsonObject().get("user_id").getAsString().equals(userId)) {
                return account.getAsJsonObject();
            }
        }
        return null;
    }

    /** Opens a session for the account and returns its token. */
    public String login(JsonObject account) {
        String token = newId(16);
        sessions.put(token, account.get("user_id").getAsString());
        return token;
    }

    public JsonObject org(JsonElement orgId) {
        for (JsonElement org : array("orgs")) {
            if (orgId != null && !orgId.isJsonNull() && org.getAsJsonObject().get("org_id").equals(orgId)) {
                return org.getAsJsonObject();
            }
        }
        return null;
    }

    /** Sets an emp_info field of the account and of its entry in the branch staff list (employees). */
    public void setEmployeeField(JsonObject account, String key, String value) {
        JsonObject empInfo = account.getAsJsonObject("emp_info");
        for (JsonElement e : array("employees")) {
            if (e.getAsJsonObject().get("emp_id").equals(empInfo.get("emp_id"))) {
                e.getAsJsonObject().addProperty(key, value);
            }
        }
        empInfo.addProperty(key, value);
    }

    /** The account's mobile number (emp_info.mobile). */
    public static String mobile(JsonObject account) {
        return account.getAsJsonObject("emp_info").get("mobile").getAsString();
    }

    // ---- tasks

    /** The account's own tasks (tasks[].emp_id is its emp_info.emp_id). */
    public List<JsonObject> tasksOf(JsonObject account) {
        List<JsonObject> own = new ArrayList<>();
        JsonElement empId = account.getAsJsonObject("emp_info").get("emp_id");
        for (JsonElement task : array("tasks")) {
            if (task.getAsJsonObject().get("emp_id").equals(empId)) {
                own.add(task.getAsJsonObject());
            }
        }
        return own;
    }

    /** A task is finished when its task_status is one of the "finish" page's (task_pages). */
    public boolean finished(JsonObject task) {
        for (JsonElement page : array("task_pages")) {
            if ("finish".equals(page.getAsJsonObject().get("task_status_code").getAsString())) {
                return page.getAsJsonObject().getAsJsonArray("task_status").contains(task.get("task_status"));
            }
        }
        return false;
    }

    // ---- A/B flags (ab_flags: key -> true/false) and experiment values (ab_experiments: key -> text)

    /** Seconds of 2020-01-01 00:00 Beijing time: the app's experiment versions count from it (ABExpWorker). */
    private static final long AB_VERSION_EPOCH = 1577808000L;
    private final Map<String, NavigableMap<Long, JsonObject>> abVersions = new HashMap<>();

    /**
     * Every version the set (ab_flags or ab_experiments) had since the load, oldest first, each
     * with a copy of the set as it was; the last one is the set in data. A version is the second
     * of its change counted from AB_VERSION_EPOCH, and above the one before.
     */
    public synchronized NavigableMap<Long, JsonObject> abVersions(String set) {
        return abVersions.computeIfAbsent(set, s -> {
            NavigableMap<Long, JsonObject> versions = new TreeMap<>();
            versions.put(nowSeconds() - AB_VERSION_EPOCH, data.getAsJsonObject(s).deepCopy());
            return versions;
        });
    }

    /** Turns an A/B flag on or off, or drops it (null), as an operator would: the flags get a new version. */
    public synchronized void setAbFlag(String key, Boolean on) {
        changeAb("ab_flags", key, on == null ? null : new JsonPrimitive(on));
    }

    /** Sets an experiment's value, or drops it (null), as an operator would: the experiments get a new version. */
    public synchronized void setExperiment(String key, String value) {
        changeAb("ab_experiments", key, value == null ? null : new JsonPrimitive(value));
    }

    private void changeAb(String set, String key, JsonElement value) {
        NavigableMap<Long, JsonObject> versions = abVersions(set);
        JsonObject current = data.getAsJsonObject(set);
        if (value == null) {
            current.remove(key);
        } else {
            current.add(key, value);
        }
        versions.put(Math.max(versions.lastKey() + 1, nowSeconds() - AB_VERSION_EPOCH), current.deepCopy());
    }

    // ---- verify codes: what would go out by SMS is printed here

    public void issueCode(String mobile, String type) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile + "/" + type, new String[]{code, String.valueOf(System.currentTimeMillis() + CODE_LIFETIME_MS)});
        codeSends.computeIfAbsent(mobile, m -> new ArrayList<>()).add(System.currentTimeMillis());
        System.out.println("[apiserver] SMS to " + mobile + " (type " + type + "): verify code " + code);
    }

    /**
     * Before a code goes to this mobile: after CODES_BEFORE_IMAGE_CHECK codes within
     * CODE_WINDOW_MS it needs the image check (54001). Returns null when the code may go (a check
     * passed with this verify token counts once and clears the count), else a new verify token
     * that the image check is to be passed with.
     */
    public String imageCheckBeforeCode(String mobile, String verifyToken) {
        List<Long> sends = codeSends.computeIfAbsent(mobile, m -> new ArrayList<>());
        if (verifyToken != null && passedImageChecks.remove(verifyToken)) {
            sends.clear();
            return null;
        }
        sends.removeIf(time -> time < System.currentTimeMillis() - CODE_WINDOW_MS);
        if (sends.size() < CODES_BEFORE_IMAGE_CHECK) {
            return null;
        }
        String token = newId(12);
        captchas.put(token, null);
        return token;
    }

    /** A new picture code for the verify token of an image check; refuses an unknown token. */
    public String newCaptcha(String verifyToken) {
        if (verifyToken == null || !captchas.containsKey(verifyToken)) {
            throw Reply.fail(Reply.BAD_INPUT, "验证已失效");
        }
        String code = String.format("%04d", random.nextInt(10000));
        captchas.put(verifyToken, code);
        System.out.println("[apiserver] image check " + verifyToken + ": picture code " + code);
        return code;
    }

    /** The picture code last drawn for this verify token, or null. */
    public String issuedCaptcha(String verifyToken) {
        return verifyToken == null ? null : captchas.get(verifyToken);
    }

    /** Passes the image check when the code is the one drawn for the token; else refuses. */
    public void checkCaptcha(String verifyToken, String code) {
        String drawn = issuedCaptcha(verifyToken);
        if (drawn == null || !drawn.equals(code.trim())) {
            throw Reply.fail(Reply.BAD_INPUT, "验证码错误");
        }
        captchas.remove(verifyToken);
        passedImageChecks.add(verifyToken);
    }

    /** The code last sent by SMS to this mobile for this type and not yet used, or null. */
    public String issuedCode(String mobile, String type) {
        String[] issued = codes.get(mobile + "/" + type);
        return issued == null ? null : issued[0];
    }

    /** Takes the code if it is the one issued for this mobile and type and not expired; else refuses. */
    public void checkCode(String mobile, String type, String code) {
        String[] issued = codes.get(mobile + "/" + type);
        if (issued == null || code == null || !issued[0].equals(code.trim())
                || Long.parseLong(issued[1]) < System.currentTimeMillis()) {
            throw Reply.fail(Reply.BAD_INPUT, "验证码错误或已过期");
        }
        codes.remove(mobile + "/" + type);
    }

    /** A one-time ticket that lets the account reset its password (forgetPassword/check). */
    public String issueTicket(JsonObject account) {
        String ticket = newId(12);
        tickets.put(ticket, new String[]{account.get("user_id").getAsString(),
                String.valueOf(System.currentTimeMillis() + CODE_LIFETIME_MS)});
        return ticket;
    }

    /** The account a valid ticket was issued for (the ticket is used up); else refuses. */
    public JsonObject takeTicket(String ticket) {
        String[] issued = ticket == null ? null : tickets.remove(ticket);
        if (issued == null || Long.parseLong(issued[1]) < System.currentTimeMillis()) {
            throw Reply.fail(Reply.BAD_INPUT, "操作已过期，请重新验证身份");
        }
        JsonObject account = accountById(issued[0]);
        if (account == null) {
            throw Reply.fail(Reply.NOT_FOUND, "账号不存在");
        }
        return account;
    }

    // ---- passwords: RSA/PKCS1 with the server's own key pair (RsaPasswordUtil)

    public String publicKeyBase64() {
        return Base64.getEncoder().encodeToString(passwordKeys.getPublic().getEncoded());
    }

    public String decryptPassword(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, passwordKeys.getPrivate());
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw Reply.fail(Reply.BAD_INPUT, "密码解密失败，请重试");
        }
    }

    /** The MD5 of the bytes in hex. */
    public static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    public String newId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    // ---- files served by GET on their path (any host): images named in data.json, uploads

    public static final class File {
        public final byte[] bytes;
        public final String type;
        /** Headers that go out with the file. */
        public final Map<String, String> headers;

        File(byte[] bytes, String type, Map<String, String> headers) {
            this.bytes = bytes;
            this.type = type;
            this.headers = headers;
        }
    }

    public synchronized void putFile(String path, byte[] bytes, String type) {
        putFile(path, bytes, type, new HashMap<>());
    }

    public synchronized void putFile(String path, byte[] bytes, String type, Map<String, String> headers) {
        files.put(path, new File(bytes, type, headers));
    }

    public synchronized File file(String path) {
        return files.get(path);
    }

    private static byte[] solidPng(int width, int height, String color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(color).getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** "now+30m" becomes epoch seconds, "now_ms-1h" epoch milliseconds, anywhere in the tree. */
    private static JsonElement resolveTimes(JsonElement element) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                entry.setValue(resolveTimes(entry.getValue()));
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, resolveTimes(array.get(i)));
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            Matcher m = RELATIVE_TIME.matcher(element.getAsString());
            if (m.matches()) {
                long offset = m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * unitSeconds(m.group(3));
                long nowMs = System.currentTimeMillis();
                return new JsonPrimitive(m.group(1) != null ? nowMs + offset * 1000 : nowMs / 1000 + offset);
            }
        }
        return element;
    }

    private static long unitSeconds(String unit) {
        switch (unit) {
            case "m":
                return 60;
            case "h":
                return 3600;
            case "d":
                return 86400;
            default:
                return 1;
        }
    }
}
