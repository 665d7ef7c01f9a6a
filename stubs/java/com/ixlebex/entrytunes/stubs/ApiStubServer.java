/*
 * A stand-in for the app's remote API server, for tests and local runs. It is NOT the real
 * server. It speaks the app's HTTP contract (form-encoded requests, JSON object answers, always HTTP 200
 * with "status" and "message"), keeps its accounts and collections in memory only, and takes its content
 * (banners, featured rows, albums, news, vouchers) from the data file content.txt (stubs/data, read from
 * the classpath root). Images, songs and videos are generated in code and served by the server itself.
 * SMS messages (activation codes, new passwords) are only printed to System.out; lastSms reads them.
 *
 * Start: ApiStubServer.start(0) binds 127.0.0.1 on a free port; point the app at baseUrl() through the
 * system property entrytunes.base_url. From the command line: java ...ApiStubServer [port].
 */
package com.ixlebex.entrytunes.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ApiStubServer {

    private static final String PHONE = "\\+62[0-9]{6,13}";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final List<String> AUTHENTICATED = Arrays.asList("user/reset_password",
            "user/change_phone_number", "showcase/list_banner", "featured/list_featured", "news/list_news",
            "news/list_featured_news", "collection/list_collection", "voucher/redeem_voucher");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final String host;
    private final Map<String, List<String[]>> content = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> apiKeys = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1;

    private static class User {
        String id, phone, password, name, gender, birthDate, activationCode;
        boolean active;
        final Set<String> collection = new LinkedHashSet<>();
        final Set<String> vouchers = new HashSet<>();
    }

    private ApiStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        loadContent();
        server.createContext("/api/", this::handleApi);
        server.createContext("/files/", this::handleFile);
        server.setExecutor(executor);
    }

    public static ApiStubServer start(int port) throws IOException {
        ApiStubServer stub = new ApiStubServer(port);
        stub.server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    /** Like "http://127.0.0.1:PORT/api/". */
    public String baseUrl() {
        return host + "/api/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The secret of the last SMS sent to that phone (an activation code or a new password), or null. */
    public synchronized String lastSms(String phoneNumber) {
        return sms.get(phoneNumber);
    }

    /** The voucher codes of the data file. */
    public List<String> voucherCodes() {
        List<String> codes = new ArrayList<>();
        for (String[] v : list("voucher"))
            codes.add(v[1]);
        return codes;
    }

    // ---- content and generated files ----

    private void loadContent() throws IOException {
        InputStream in = ApiStubServer.class.getResourceAsStream("/content.txt");
        if (in == null)
            in = new FileInputStream("stubs/data/content.txt");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] f = line.split("\\|", -1);
                content.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
            }
        }
        int colour = 0;
        for (String[] m : list("media")) {
            files.put("img/media_" + m[1] + ".png", png(60, 60, colour++));
            if (m[2].equals("1")) {
                int seconds = Integer.parseInt(m[6]);
                files.put("stream/" + m[1] + ".wav", wav(seconds, 300 + 40 * colour));
                files.put("song/" + m[1] + ".wav", wav(2 * seconds, 300 + 40 * colour));
            } else {
                files.put("video/" + m[1] + ".mp4", mp4(m[1]));
            }
        }
        for (String[] c : list("card"))
            files.put("img/card_" + c[1] + ".png", png(60, 60, colour++));
        for (String[] b : list("banner"))
            files.put("img/banner_" + b[1] + ".png", png(90, 50, colour++));
        for (String kind : new String[]{"news", "featured_news"}) {
            for (String[] n : list(kind)) {
                files.put("img/" + kind + "_" + n[1] + ".png", png(96, 54, colour++));
                files.put("img/" + kind + "_thumb_" + n[1] + ".png", png(60, 60, colour++));
            }
        }
    }

    private List<String[]> list(String kind) {
        List<String[]> l = content.get(kind);
        return l == null ? Collections.<String[]>emptyList() : l;
    }

    private String[] find(String kind, String id) {
        for (String[] f : list(kind))
            if (f[1].equals(id))
                return f;
        return null;
    }

    private String url(String file) {
        return host + "/files/" + file;
    }

    /** One item shape for every media list: banner media_card, card detail, voucher and collection. */
    private Map<String, Object> mediaItem(String id) {
        String[] m = find("media", id);
        String file = m[2].equals("1") ? "song/" + id + ".wav" : "video/" + id + ".mp4";
        return obj("media_id", id, "type", m[2], "media_name", m[3], "artist_name", m[4], "album_name", m[5],
                "download_path", url(file),
                "stream_path", url(m[2].equals("1") ? "stream/" + id + ".wav" : file),
                "streaming_duration", m[6], "thumbnail_path", url("img/media_" + id + ".png"));
    }

    private List<Object> mediaItems(Iterable<String> ids) {
        List<Object> items = new ArrayList<>();
        for (String id : ids)
            items.add(mediaItem(id));
        return items;
    }

    private List<Object> news(String kind) {
        List<Object> items = new ArrayList<>();
        for (String[] n : list(kind))
            items.add(obj("news_id", n[1], "news_date", n[2], "news_title", n[3], "content", n[4],
                    "news_image", url("img/" + kind + "_" + n[1] + ".png"),
                    "thumbnail_path", url("img/" + kind + "_thumb_" + n[1] + ".png")));
        return items;
    }

    // ---- HTTP ----

    private void handleApi(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(ex.getRequestBody(), body);
        parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
        String path = ex.getRequestURI().getPath().substring("/api/".length());
        Map<String, Object> res;
        synchronized (this) {
            res = api(path, p, ex.getRequestHeaders().getFirst("X-API-KEY"));
        }
        StringBuilder json = new StringBuilder();
        json(res != null ? res : fail("Unknown endpoint"), json);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, res != null ? 200 : 404, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        byte[] bytes = files.get(name);
        if (bytes == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type",
                name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav" : "video/mp4");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches()) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(m.group(2)), bytes.length - 1);
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            send(ex, 206, Arrays.copyOfRange(bytes, from, to + 1));
        } else {
            send(ex, 200, bytes);
        }
    }

    private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
    }

    private static void parseForm(String form, Map<String, String> p) throws IOException {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            p.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    // ---- endpoints ----

    private Map<String, Object> api(String path, Map<String, String> p, String apiKey) {
        User user = apiKeys.get(apiKey == null ? "" : apiKey);
        if (AUTHENTICATED.contains(path) && user == null)
            return fail("Invalid or missing API key");
        String phone = v(p, "phone_number");
        User account = users.get(phone);
        switch (path) {
            case "user/register": {
                if (!phone.matches(PHONE))
                    return fail("Invalid phone number");
                if (v(p, "password").isEmpty() || v(p, "name").isEmpty())
                    return fail("Name and password are required");
                if (!v(p, "gender").matches("[mf]"))
                    return fail("Gender must be m or f");
                if (!v(p, "birth_date").matches("\\d{4}-\\d{2}-\\d{2}"))
                    return fail("Birth date must be YYYY-MM-DD");
                if (account != null && account.active)
                    return fail("Phone number is already registered");
                if (account == null) {
                    // A repeated register of a not yet activated phone updates that same account.
                    account = new User();
                    account.id = String.valueOf(nextUserId++);
                    account.phone = phone;
                    users.put(phone, account);
                }
                account.password = v(p, "password");
                account.name = v(p, "name");
                account.gender = v(p, "gender");
                account.birthDate = v(p, "birth_date");
                return ok("Registration success, please activate your account");
            }
            case "user/sent_activate_code":
                if (account == null)
                    return fail("Phone number is not registered");
                if (account.active)
                    return fail("Account is already active");
                if (account.activationCode == null)
                    account.activationCode = secret("0123456789", 6);
                sendSms(phone, account.activationCode, "activation code");
                return ok("Activation code has been sent");
            case "user/activation_user":
                if (account == null)
                    return fail("Phone number is not registered");
                if (account.activationCode == null || !account.activationCode.equals(v(p, "activation_code")))
                    return fail("Wrong activation code");
                account.active = true;
                return ok("Account has been activated");
            case "key/request": {
                account = users.get(v(p, "username"));
                if (account == null || !account.password.equals(v(p, "password")))
                    return fail("Wrong phone number or password");
                if (!account.active)
                    return fail("Account is not activated yet");
                String key = secret("0123456789abcdef", 32);
                apiKeys.put(key, account);
                return ok("Login success", obj("api_key", key, "id", account.id, "username", account.phone,
                        "name", account.name, "phone_number", account.phone, "gender", account.gender,
                        "birth_date", account.birthDate));
            }
            case "user/forgot_password":
                if (account == null || !account.active)
                    return fail("Phone number is not registered or not activated");
                account.password = secret("abcdefghijkmnpqrstuvwxyz23456789", 8);
                sendSms(phone, account.password, "new password");
                return ok("Your new password has been sent via SMS");
            case "user/reset_password":
                if (!phone.equals(user.phone))
                    return fail("Phone number does not match this account");
                if (!user.password.equals(v(p, "password")))
                    return fail("Wrong old password");
                if (v(p, "new_password").isEmpty())
                    return fail("New password is required");
                user.password = v(p, "new_password");
                return ok("Password has been changed");
            case "user/change_phone_number": {
                String newPhone = v(p, "new_phone_number");
                if (!phone.equals(user.phone))
                    return fail("Phone number does not match this account");
                if (!newPhone.matches(PHONE))
                    return fail("Invalid new phone number");
                if (users.containsKey(newPhone))
                    return fail("Phone number is already used");
                users.remove(user.phone);
                user.phone = newPhone;
                users.put(newPhone, user);
                return ok("Phone number has been changed");
            }
            case "showcase/list_banner": {
                List<Object> data = new ArrayList<>();
                for (String[] b : list("banner"))
                    data.add(obj("card_name", b[2], "banner_path", url("img/banner_" + b[1] + ".png"),
                            "banner_name", b[3], "media_card", mediaItems(Arrays.asList(b[4].split(",")))));
                return ok("ok", data);
            }
            case "featured/list_featured": {
                List<Object> data = new ArrayList<>();
                for (String[] f : list("featured")) {
                    List<Object> cards = new ArrayList<>();
                    for (String id : f[2].split(","))
                        cards.add(obj("card_id", id, "card_name", find("card", id)[2],
                                "card_image", url("img/card_" + id + ".png")));
                    data.add(obj("featured_name", f[1], "media_card", cards));
                }
                return ok("ok", data);
            }
            case "media/get_media_by_card_id": {
                String[] card = find("card", v(p, "card_id"));
                if (card == null)
                    return fail("Card not found");
                return ok("ok", mediaItems(Arrays.asList(card[4].split(","))));
            }
            case "news/list_news":
                return ok("ok", page(news("news"), p));
            case "news/list_featured_news":
                return ok("ok", page(news("featured_news"), p));
            case "voucher/redeem_voucher": {
                if (!user.id.equals(v(p, "user_id")))
                    return fail("User does not match the API key");
                String[] voucher = find("voucher", v(p, "voucher_code"));
                if (voucher == null)
                    return fail("Unknown voucher code");
                if (!user.vouchers.add(voucher[1]))
                    return fail("Voucher already used");
                List<String> ids = Arrays.asList(voucher[2].split(","));
                user.collection.addAll(ids);
                return ok("Voucher redeemed", mediaItems(ids));
            }
            case "collection/list_collection":
                if (!user.id.equals(v(p, "user_id")))
                    return fail("User does not match the API key");
                return ok("ok", page(mediaItems(user.collection), p));
            default:
                return null;
        }
    }

    private void sendSms(String phone, String secret, String what) {
        sms.put(phone, secret);
        System.out.println("[ApiStubServer] SMS to " + phone + ": your " + what + " is " + secret);
    }

    private String secret(String alphabet, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++)
            s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return s.toString();
    }

    private static String v(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    /** limit 0 (or missing) means all; page counts from 1 (0 is read as 1). */
    private static List<Object> page(List<Object> all, Map<String, String> p) {
        int limit = number(v(p, "limit"));
        if (limit <= 0)
            return all;
        int from = Math.min((Math.max(number(v(p, "page")), 1) - 1) * limit, all.size());
        return all.subList(from, Math.min(from + limit, all.size()));
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- tiny JSON writer ----

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static Map<String, Object> ok(String message) {
        return obj("status", true, "message", message);
    }

    private static Map<String, Object> ok(String message, Object data) {
        return obj("status", true, "message", message, "data", data);
    }

    private static Map<String, Object> fail(String message) {
        return obj("status", false, "message", message);
    }

    private static void json(Object o, StringBuilder sb) {
        if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                json(e.getKey(), sb);
                sb.append(':');
                json(e.getValue(), sb);
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object item : (List<?>) o) {
                sb.append(sep);
                json(item, sb);
                sep = ",";
            }
            sb.append(']');
        } else if (o instanceof Boolean) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char c : String.valueOf(o).toCharArray()) {
                if (c == '"' || c == '\\')
                    sb.append('\\').append(c);
                else if (c < 0x20)
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
            sb.append('"');
        }
    }

    // ---- generated media ----

    /** A solid-colour RGB PNG; each call gets its own colour from the index. */
    private static byte[] png(int width, int height, int index) throws IOException {
        int rgb = (index * 0x3F5A2B + 0x2060A0) & 0xFFFFFF;
        byte[] raw = new byte[height * (1 + 3 * width)];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0;
            for (int x = 0; x < width; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** A sine tone as 8 kHz 16-bit mono PCM WAV. */
    private static byte[] wav(int seconds, int frequency) {
        int rate = 8000, samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt(36 + 2 * samples).put(ascii("WAVE"))
                .put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
                .putShort((short) 2).putShort((short) 16)
                .put(ascii("data")).putInt(2 * samples);
        for (int i = 0; i < samples; i++)
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * i / rate)));
        return b.array();
    }

    /**
     * Placeholder video: an ISO-BMFF "ftyp" box and a "free" box naming the media. It is served as
     * video/mp4 with a real length, but it holds no playable track.
     */
    private static byte[] mp4(String id) {
        byte[] note = ascii("stub video " + id);
        return ByteBuffer.allocate(32 + note.length)
                .putInt(24).put(ascii("ftypisom")).putInt(0x200).put(ascii("isommp41"))
                .putInt(8 + note.length).put(ascii("free")).put(note).array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
