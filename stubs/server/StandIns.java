/*
 * StandIns: a STAND-IN (not the real thing) for the three outside servers the translator app talks to,
 * which cannot be reached from the build/test machine:
 *   1. a translation server (GET /translate?client=gtx&sl=..&tl=..&dt=t&q=..), backed by Debian's apertium
 *      (package apertium-eng-spa; English <-> Spanish only);
 *   2. the app's own backend (/api/ask, /api/users, /api/users/update, /api/packs, /api/packs/verify,
 *      /subscribe, /picture.png, plus /api/admin/* for tests: version, state, and ask, which sets the
 *      pass the next "ask" answers, recorded as no pass), holding its data in memory;
 *   3. Google Cloud Vision's images:annotate (HTTPS, POST /v1/images:annotate?key=..), backed by Debian's
 *      tesseract (packages tesseract-ocr, tesseract-ocr-eng, tesseract-ocr-spa).
 * Plain JDK 17, no dependencies. Run: java stubs/server/StandIns.java --key K [--port 8765] [--https-port 443]
 *   [--keystore ks.p12 --storepass pw] [--version N]. Prints "ready" once listening; runs until killed.
 */
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.GZIPInputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class StandIns {
    static final SecureRandom RND = new SecureRandom();
    static final int FREE_SCANS = 3, REWARD_SCANS = 3;
    static byte[] key;                       // the --key string, ASCII bytes
    static String visionKey, encVisionKey;   // text-recognition key handed out (plain / enciphered)
    static volatile int version = 1;
    static final Set<String> passes = ConcurrentHashMap.newKeySet();
    static volatile String nextPass;         // set by /api/admin/ask: the next "ask" answers it, unrecorded
    static final Map<String, Integer> scans = new ConcurrentHashMap<>();
    static final Map<String, String> countries = new ConcurrentHashMap<>();
    static final Map<String, String[]> subscriptions = new ConcurrentHashMap<>(); // token -> {country, package}

    public static void main(String[] args) {
        try { start(args); } catch (Exception e) { e.printStackTrace(); System.exit(1); }
    }

    static void start(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        if (!opt.containsKey("--key")) { System.err.println("usage: --key K [--port P] [--https-port P] [--keystore f.p12 --storepass pw] [--version N]"); System.exit(2); }
        key = opt.get("--key").getBytes(StandardCharsets.US_ASCII);
        version = Integer.parseInt(opt.getOrDefault("--version", "1"));
        visionKey = "standin-vision-" + hex(randomBytes(12));
        encVisionKey = encipher(visionKey);
        ExecutorService pool = Executors.newCachedThreadPool();

        // Listens on the loopback address only, so only clients on this machine reach these
        // imitations of remote servers.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(opt.getOrDefault("--port", "8765"))), 50);
        http.createContext("/translate", wrap(StandIns::translate));
        http.createContext("/api/", wrap(StandIns::api));
        http.createContext("/subscribe", wrap(StandIns::subscribe));
        http.createContext("/picture.png", wrap(StandIns::picture));
        http.setExecutor(pool);
        http.start();

        // Without --keystore no HTTPS server starts, so nothing answers in place of Cloud Vision.
        if (opt.containsKey("--keystore")) {
            char[] pw = opt.getOrDefault("--storepass", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(opt.get("--keystore"))) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(opt.getOrDefault("--https-port", "443"))), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/v1/", wrap(StandIns::vision));
            https.setExecutor(pool);
            https.start();
        }
        System.out.println("ready");
        System.out.flush();
    }

    // ---------- plumbing ----------
    interface Handler { void handle(HttpExchange ex) throws Exception; }

    static HttpHandler wrap(Handler h) {
        return ex -> {
            // Any exception from a handler becomes a plain-text 500, including on the vision path,
            // where Cloud Vision reports errors as a JSON error object.
            try { h.handle(ex); }
            catch (Throwable e) { e.printStackTrace(); try { send(ex, 500, "text/plain", "stand-in error: " + e); } catch (Exception ignored) { } }
            finally { ex.close(); }
        };
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static void json(HttpExchange ex, int code, String body) throws IOException { send(ex, code, "application/json", body); }

    static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (enc != null && enc.toLowerCase().contains("gzip")) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    static Map<String, String> params(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static Map<String, String> form(HttpExchange ex) throws IOException { return params(new String(body(ex), StandardCharsets.UTF_8)); }

    static String q(String s) {   // JSON string literal
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default: if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
            }
        }
        return b.append('"').toString();
    }

    static String unescape(String s) {   // JSON string body -> text
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) { b.append(c); continue; }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: b.append(n);
            }
        }
        return b.toString();
    }

    static byte[] randomBytes(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    /** Runs a command, feeding it stdin from a separate thread; returns stdout (stderr discarded) or null on failure. */
    static byte[] run(byte[] stdin, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Thread feeder = new Thread(() -> { try (OutputStream os = p.getOutputStream()) { os.write(stdin); } catch (IOException ignored) { } });
        feeder.start();
        byte[] out = p.getInputStream().readAllBytes();
        boolean done = p.waitFor(120, TimeUnit.SECONDS);
        feeder.join();
        if (!done) { p.destroyForcibly(); return null; }
        return p.exitValue() == 0 ? out : null;
    }

    // ---------- 1. translation (apertium) ----------
    static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?\u2026][\"'\u201d\u2019)\\]]{0,2})\\s+|\\s*\\n\\s*");
    static final Pattern UNKNOWN_MARK = Pattern.compile("(?<![\\p{L}\\p{N}])[*#@](?=[\\p{L}\\p{N}])");

    static void translate(HttpExchange ex) throws Exception {
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        String sl = p.getOrDefault("sl", "auto").toLowerCase(), tl = p.getOrDefault("tl", "").toLowerCase(), text = p.getOrDefault("q", "");
        // Google's endpoint detects the source language from the text, but here auto becomes the
        // other of en and es. With tl=es, Spanish input is still run as English to Spanish, and
        // that guess is the language the reply names as the source.
        if (sl.equals("auto")) sl = tl.equals("en") ? "es" : tl.equals("es") ? "en" : "auto";
        String mode = sl.equals("en") && tl.equals("es") ? "eng-spa" : sl.equals("es") && tl.equals("en") ? "spa-eng" : null;
        // Pairs other than English and Spanish, which the public endpoint would translate, get
        // this plain-text reply with status 200 instead of the JSON array.
        if (mode == null) { send(ex, 200, "text/plain", "Something went wrong!"); return; }

        List<String> segs = new ArrayList<>();           // sentences, each with its surrounding whitespace
        Matcher m = SENTENCE_END.matcher(text);
        int start = 0;
        while (m.find()) {
            if (m.end() == m.start() || text.substring(start, m.start()).isBlank()) continue;
            segs.add(text.substring(start, m.end()));
            start = m.end();
        }
        if (start < text.length() || segs.isEmpty()) segs.add(text.substring(start));

        List<String> cores = new ArrayList<>();
        for (String s : segs) cores.add(s.strip());
        List<String> out = apertium(mode, String.join("\n", cores));
        if (out == null || out.size() != cores.size()) {   // line count mismatch: one sentence at a time
            out = new ArrayList<>();
            for (String c : cores) { List<String> one = apertium(mode, c); if (one == null) { send(ex, 200, "text/plain", "Something went wrong!"); return; } out.add(String.join(" ", one)); }
        }
        StringBuilder b = new StringBuilder("[[");
        for (int i = 0; i < segs.size(); i++) {
            String s = segs.get(i), core = cores.get(i);
            int at = core.isEmpty() ? s.length() : s.indexOf(core);
            String lead = s.substring(0, at), trail = s.substring(Math.min(s.length(), at + core.length()));
            String t = core.isEmpty() ? "" : out.get(i).strip();
            if (i > 0) b.append(',');
            b.append('[').append(q(lead + t + trail)).append(',').append(q(s)).append(",null,null,1]");
        }
        send(ex, 200, "application/json", b.append("],null,").append(q(sl)).append(']').toString());
    }

    static List<String> apertium(String mode, String text) throws Exception {
        if (text.isBlank()) return new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        byte[] out = run(text.getBytes(StandardCharsets.UTF_8), "apertium", "-u", mode);
        if (out == null) return null;
        // Apertium marks words it has no translation for with *, # or @; dropping the mark leaves
        // those words in the source language in the result.
        String s = UNKNOWN_MARK.matcher(new String(out, StandardCharsets.UTF_8)).replaceAll("");
        if (s.endsWith("\n") && !text.endsWith("\n")) s = s.substring(0, s.length() - 1);
        return new ArrayList<>(Arrays.asList(s.split("\n", -1)));
    }

    // ---------- 2. the app's backend ----------
    static void api(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().replaceAll("/+$", ""), method = ex.getRequestMethod();
        if (path.equals("/api/ask") && method.equals("GET")) {
            String pass = nextPass;
            nextPass = null;
            if (pass == null) passes.add(pass = hex(randomBytes(16)));
            json(ex, 200, "{\"pass\":" + q(pass) + "}");
            return;
        }
        if (path.equals("/api/admin/version") && method.equals("POST")) {
            version = Integer.parseInt(form(ex).getOrDefault("version", "").trim());
            json(ex, 200, "{\"version\":" + version + "}");
            return;
        }
        if (path.equals("/api/admin/ask") && method.equals("POST")) {   // e.g. pass= (empty): the app then sends no token
            nextPass = form(ex).get("pass");
            json(ex, 200, "{\"next\":" + q(nextPass) + "}");
            return;
        }
        if (path.equals("/api/admin/state") && method.equals("GET")) { json(ex, 200, state()); return; }
        if (!authorised(ex)) { json(ex, 403, "{\"error\":\"forbidden\"}"); return; }
        switch (method + " " + path) {
            case "POST /api/users": {
                Map<String, String> f = form(ex);
                String id = f.get("deviceid");
                if (id == null || id.isBlank()) { json(ex, 400, "{\"error\":\"deviceid missing\"}"); return; }
                scans.putIfAbsent(id, FREE_SCANS);
                if (f.get("country") != null) countries.put(id, f.get("country"));
                json(ex, 200, config(id));
                return;
            }
            case "POST /api/users/update": {
                Map<String, String> f = form(ex);
                String id = f.get("deviceid");
                int n;
                try { n = Integer.parseInt(f.getOrDefault("scans", "").trim()); } catch (NumberFormatException e) { n = -1; }
                if (id == null || id.isBlank() || n < 0) { json(ex, 400, "{\"error\":\"deviceid or scans missing\"}"); return; }
                scans.put(id, n);
                json(ex, 200, config(id));
                return;
            }
            case "GET /api/packs": json(ex, 200, "{\"sku\":\"scans_pack_50\",\"scans\":\"50\"}"); return;
            case "POST /api/packs/verify":
                form(ex);   // purchase check stays in force: this stand-in never verifies a purchase
                json(ex, 200, "{\"verified\":false}");
                return;
            default: json(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    /** token = hex(pass[i] ^ K[i % |K|]) for a pass handed out; access = hex(K[i] ^ 0x5A). */
    static boolean authorised(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("token"), access = ex.getRequestHeaders().getFirst("access");
        if (token == null || access == null || key.length == 0) return false;
        byte[] a = new byte[key.length];
        for (int i = 0; i < key.length; i++) a[i] = (byte) (key[i] ^ 0x5A);
        if (!hex(a).equalsIgnoreCase(access.trim())) return false;
        token = token.trim();
        if (token.isEmpty() || token.length() % 2 != 0 || !token.matches("[0-9a-fA-F]+")) return false;
        byte[] pass = new byte[token.length() / 2];
        for (int i = 0; i < pass.length; i++)
            pass[i] = (byte) (Integer.parseInt(token.substring(2 * i, 2 * i + 2), 16) ^ key[i % key.length]);
        return passes.contains(new String(pass, StandardCharsets.ISO_8859_1));
    }

    static String config(String id) {
        return "{\"version\":" + version + ",\"reward\":" + REWARD_SCANS + ",\"key\":" + q(encVisionKey) + ",\"scans\":" + scans.getOrDefault(id, 0) + "}";
    }

    /** AES/ECB/PKCS5Padding with the first 16 characters of K (zero-padded if K is shorter), uppercase hex. */
    static String encipher(String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
        return hex(c.doFinal(plain.getBytes(StandardCharsets.UTF_8))).toUpperCase();
    }

    static String state() {
        StringBuilder b = new StringBuilder("{\"version\":" + version + ",\"visionKey\":" + q(visionKey) + ",\"passes\":" + passes.size() + ",\"devices\":{");
        String sep = "";
        for (Map.Entry<String, Integer> e : new TreeMap<>(scans).entrySet()) {
            b.append(sep).append(q(e.getKey())).append(":{\"scans\":").append(e.getValue()).append(",\"country\":").append(q(countries.get(e.getKey()))).append('}');
            sep = ",";
        }
        b.append("},\"subscriptions\":{");
        sep = "";
        for (Map.Entry<String, String[]> e : new TreeMap<>(subscriptions).entrySet()) {
            b.append(sep).append(q(e.getKey())).append(":{\"country\":").append(q(e.getValue()[0])).append(",\"packagename\":").append(q(e.getValue()[1])).append('}');
            sep = ",";
        }
        return b.append("}}").toString();
    }

    // ---------- 3. subscriptions, 4. push picture ----------
    static void subscribe(HttpExchange ex) throws Exception {
        if (!ex.getRequestMethod().equals("POST")) { send(ex, 405, "text/plain", "POST only"); return; }
        Map<String, String> f = form(ex);
        String token = f.get("token");
        if (token == null || token.isBlank()) { send(ex, 400, "text/plain", "token missing"); return; }
        if ("delete".equals(f.get("country"))) { subscriptions.remove(token); send(ex, 200, "text/plain", "unsubscribed"); return; }
        subscriptions.put(token, new String[] {f.getOrDefault("country", ""), f.getOrDefault("packagename", "")});
        send(ex, 200, "text/plain", "subscribed");
    }

    static void picture(HttpExchange ex) throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x2196F3));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    // ---------- 5. Cloud Vision images:annotate (tesseract) ----------
    static final Pattern CONTENT = Pattern.compile("\"content\"\\s*:\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"");
    static final Pattern HINT = Pattern.compile("\"languageHints\"\\s*:\\s*\\[\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"");

    static String visionError(int code, String msg) { return "{\"error\":{\"code\":" + code + ",\"message\":" + q(msg) + ",\"status\":\"" + (code == 403 ? "PERMISSION_DENIED" : "INVALID_ARGUMENT") + "\"}}"; }

    static void vision(HttpExchange ex) throws Exception {
        if (!ex.getRequestURI().getPath().equals("/v1/images:annotate") || !ex.getRequestMethod().equals("POST")) {
            json(ex, 404, visionError(404, "Not found (stand-in serves POST /v1/images:annotate only)"));
            return;
        }
        String k = params(ex.getRequestURI().getRawQuery()).get("key");
        // A wrong key gets the same 403 as a missing one, while Cloud Vision answers a key that is
        // not valid with 400 INVALID_ARGUMENT.
        if (k == null || !k.equals(visionKey)) { json(ex, 403, visionError(403, "The request is missing a valid API key.")); return; }
        String body = new String(body(ex), StandardCharsets.UTF_8);
        // Only the first languageHints value in the whole body is read, and it sets the tesseract
        // language for every image, whereas Cloud Vision reads the image context of each request.
        Matcher hm = HINT.matcher(body);
        String hint = hm.find() ? unescape(hm.group(1)) : null;
        String lang = "eng";
        if (hint != null && !hint.isBlank()) {
            try {
                String iso3 = Locale.forLanguageTag(hint).getISO3Language();
                byte[] list = run(new byte[0], "tesseract", "--list-langs");
                if (!iso3.isEmpty() && list != null && Arrays.asList(new String(list, StandardCharsets.UTF_8).split("\\s+")).contains(iso3)) lang = iso3;
            } catch (MissingResourceException ignored) { }
        }
        StringBuilder b = new StringBuilder("{\"responses\":[");
        // Every content field in the body is taken as an image and run through text recognition,
        // whatever features the request asks for; images given by a source URI are not read.
        Matcher cm = CONTENT.matcher(body);
        int n = 0;
        while (cm.find()) {
            if (n++ > 0) b.append(',');
            byte[] image;
            try { image = Base64.getDecoder().decode(unescape(cm.group(1)).replaceAll("\\s", "").replace('-', '+').replace('_', '/')); }
            catch (IllegalArgumentException e) { b.append("{\"error\":{\"code\":3,\"message\":\"Bad image data.\"}}"); continue; }
            byte[] out = run(image, "tesseract", "stdin", "stdout", "-l", lang);
            if (out == null) { b.append("{\"error\":{\"code\":3,\"message\":\"Bad image data.\"}}"); continue; }
            String text = new String(out, StandardCharsets.UTF_8).replace("\f", "").strip();
            // The reply holds one textAnnotation with the whole text and no boundingPoly, and no
            // fullTextAnnotation, where Cloud Vision also lists each word with its box; the locale
            // echoes the hint, or en, rather than a detected language.
            if (text.isEmpty()) b.append("{}");
            else b.append("{\"textAnnotations\":[{\"locale\":").append(q(hint == null || hint.isBlank() ? "en" : hint)).append(",\"description\":").append(q(text)).append("}]}");
        }
        if (n == 0) { json(ex, 400, visionError(400, "No image content in the request.")); return; }
        json(ex, 200, b.append("]}").toString());
    }
}
