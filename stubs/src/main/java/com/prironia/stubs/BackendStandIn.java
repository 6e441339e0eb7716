/*
 * Serves an in-memory imitation of the app's backend on a loopback port, where start keeps one
 * HttpServer per port in the system properties and one instance per port in RUNNING. Each start
 * re-registers the root handler and any extra routes, so the latest copy answers. Requests on the
 * root context go through handle, which runs dispatch under the instance lock. Dispatch picks an
 * endpoint by method and path, and the endpoints and the synchronized readers share the users,
 * tokens, families and feedback held in the instance's fields. An endpoint refuses by throwing
 * Reply, which handle turns into a JSON error with its status. An IllegalArgumentException or
 * ClassCastException becomes 400 bad_request.
 */
package com.prironia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the app's own backend, which can't be had here. It does the backend's work in
 * memory, on this machine's loopback: accounts with password checks and bearer tokens, device
 * registration, profile and password change, family groups joined by invite code, reminder batch
 * upload and sync with a version counter, share links, feedback, the app version record, and the
 * offline speech model's manifest and zip.
 * It also stands in for WeChat's web sign-in: /auth/wechat/start signs in a stand-in WeChat user
 * and sends the browser back to the app (tigexing://auth/wechat) with a one-time handoff code.
 * Cloud speech recognition is not here: {@link #route} adds such endpoints from other files.
 * <p>Start: {@code java -cp stubs/target/classes com.prironia.stubs.BackendStandIn [port]}
 */
public final class BackendStandIn {
    private static final Map<Integer, BackendStandIn> RUNNING = new HashMap<>();
    private static final String MODEL_NAME = "vosk-model-small-cn-0.22";
    private static final String LATEST_VERSION = "2.1.19";
    private static final int LATEST_BUILD = 243;
    private static final String APK_NAME = "prironia-" + LATEST_VERSION + ".apk";

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final String baseUrl;
    private final Map<String, HttpHandler> extraRoutes = new LinkedHashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, User> handoffCodes = new HashMap<>();
    private final List<Family> families = new ArrayList<>();
    private final Map<String, Map<String, Object>> shareLinks = new HashMap<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private final byte[] modelZip = modelZip();
    private final byte[] apk = ("stand-in package " + LATEST_VERSION).getBytes(StandardCharsets.UTF_8);
    private User wechatUser;
    private int nextReminderId = 1;

    public static void main(String[] args) throws IOException {
        BackendStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on " + standIn.baseUrl());
    }

    /**
     * Starts the stand-in on the loopback port, or returns the one already running there. A test
     * run may load this class more than once (one copy per Robolectric sandbox): the copies share
     * the port's server, and the last one started answers on it.
     */
    public static synchronized BackendStandIn start(int port) throws IOException {
        String key = BackendStandIn.class.getName() + ".port." + port;
        HttpServer server = (HttpServer) System.getProperties().get(key);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.start();
            System.getProperties().put(key, server);
        }
        BackendStandIn standIn = RUNNING.get(port);
        if (standIn == null) {
            standIn = new BackendStandIn(server);
            RUNNING.put(port, standIn);
        }
        standIn.serve("/", standIn::handle);
        standIn.extraRoutes.forEach(standIn::serve);
        return standIn;
    }

    private BackendStandIn(HttpServer server) {
        this.server = server;
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** Adds endpoints written elsewhere (the cloud speech recognition ones) under their path. */
    public synchronized void route(String path, HttpHandler handler) {
        extraRoutes.put(path, handler);
        serve(path, handler);
    }

    private void serve(String path, HttpHandler handler) {
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException notServedYet) {
            // nothing to replace
        }
        server.createContext(path, handler);
    }

    /** What the backend holds, for checks from outside: the devices an account registered. */
    public synchronized List<Map<String, Object>> devices(String phone) {
        return new ArrayList<>(byPhoneOrFail(phone).devices.values());
    }

    public synchronized List<Map<String, Object>> reminders(String phone) {
        return new ArrayList<>(byPhoneOrFail(phone).reminders.values());
    }

    public synchronized List<Map<String, Object>> feedback() {
        return new ArrayList<>(feedback);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            synchronized (this) {
                response = dispatch(exchange);
            }
        } catch (Reply reply) {
            response = json(reply.status, reply.body);
        } catch (IllegalArgumentException | ClassCastException e) {
            response = json(400, error("bad_request", "请求格式不正确"));
        }
        if (response.location != null) exchange.getResponseHeaders().set("Location", response.location);
        exchange.getResponseHeaders().set("Content-Type", response.type);
        exchange.sendResponseHeaders(response.status, response.bytes.length == 0 ? -1 : response.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.bytes);
        }
    }

    private Response dispatch(HttpExchange ex) throws IOException {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        switch (ex.getRequestMethod() + " " + ex.getRequestURI().getPath()) {
            case "POST /api/auth/register": return json(200, register(body(ex)));
            case "POST /api/auth/login": return json(200, login(body(ex)));
            case "POST /api/devices/register": return json(200, registerDevice(user(ex), body(ex)));
            case "GET /auth/wechat/start": return new Response(302, "text/plain", new byte[0], wechatStart());
            case "POST /api/auth/wechat/app-token": return json(200, wechatAppToken(body(ex)));
            case "GET /api/auth/me": return json(200, map("user", profile(user(ex))));
            case "PATCH /api/auth/profile": return json(200, updateProfile(user(ex), body(ex)));
            case "POST /api/auth/password": return json(200, changePassword(user(ex), body(ex)));
            case "GET /api/families": return json(200, listFamilies(user(ex)));
            case "POST /api/families": return json(201, createFamily(user(ex), body(ex)));
            case "POST /api/families/join": return json(200, joinFamily(user(ex), body(ex)));
            case "POST /api/reminders/batch": return json(200, uploadReminders(user(ex), body(ex)));
            case "GET /api/reminders/sync": return json(200, syncReminders(user(ex), query));
            case "POST /api/share/link": return json(200, createShareLink(user(ex), body(ex)));
            case "POST /api/feedback": return json(200, submitFeedback(optionalUser(ex), body(ex)));
            case "GET /api/app/version": return json(200, appVersion(query));
            case "GET /downloads/" + APK_NAME: return new Response(200, "application/vnd.android.package-archive", apk, null);
            case "GET /api/models/speech": return json(200, speechModels());
            case "GET /models/" + MODEL_NAME + ".zip": return new Response(200, "application/zip", modelZip, null);
            case "GET /api/asr/config": return json(200, map("configured", extraRoutes.containsKey("/api/asr/recognize")));
            default: throw new Reply(404, error("not_found", "接口不存在"));
        }
    }

    // Accounts

    private Map<String, Object> register(Map<String, Object> req) {
        String phone = str(req, "phone").trim();
        String password = str(req, "password");
        if (phone.isEmpty() || password.isEmpty()) {
            throw new Reply(400, error("phone_and_password_required", "请输入手机号和密码"));
        }
        if (byPhone(phone) != null) throw new Reply(409, error("phone_registered", "该手机号已注册"));
        return session(newUser(phone, password, str(req, "nickname").trim()));
    }

    private Map<String, Object> login(Map<String, Object> req) {
        User user = byPhone(str(req, "phone").trim());
        if (user == null || !Objects.equals(user.password, str(req, "password"))) {
            throw new Reply(401, error("invalid_credentials", "手机号或密码错误"));
        }
        return session(user);
    }

    private Map<String, Object> registerDevice(User user, Map<String, Object> req) {
        String deviceUuid = str(req, "device_uuid").trim();
        if (deviceUuid.isEmpty()) throw new Reply(400, error("device_uuid_required", "缺少设备标识"));
        user.devices.put(deviceUuid, new LinkedHashMap<>(req));
        return map("ok", true);
    }

    private String wechatStart() {
        // The stand-in WeChat user has authorised the app; the browser goes back with a code.
        if (wechatUser == null) {
            wechatUser = newUser("", null, "微信用户");
            wechatUser.wechat = "微信用户";
        }
        String code = randomCode(24);
        handoffCodes.put(code, wechatUser);
        return "tigexing://auth/wechat?handoff_code=" + code;
    }

    private Map<String, Object> wechatAppToken(Map<String, Object> req) {
        User user = handoffCodes.remove(str(req, "handoff_code").trim());
        if (user == null) throw new Reply(400, error("invalid_handoff_code", "登录凭证无效或已使用"));
        return session(user);
    }

    private Map<String, Object> profile(User user) {
        return map("id", user.id, "phone", user.phone, "nickname", user.nickname, "wechat", user.wechat,
            "email", user.email, "gender", user.gender, "age", user.age, "invite_code", user.inviteCode);
    }

    private Map<String, Object> updateProfile(User user, Map<String, Object> req) {
        String phone = str(req, "phone").trim();
        String nickname = str(req, "nickname").trim();
        Object age = req.get("age");
        if (nickname.isEmpty()) throw new Reply(400, error("nickname_required", "昵称不能为空"));
        User owner = byPhone(phone);
        if (owner != null && owner != user) throw new Reply(409, error("phone_taken", "该手机号已被其他账号使用"));
        if (age != null && !(age instanceof Long && (Long) age > 0)) throw new Reply(400, error("invalid_age", "年龄格式不正确"));
        user.phone = phone;
        user.nickname = nickname;
        user.wechat = str(req, "wechat").trim();
        user.email = str(req, "email").trim();
        user.gender = str(req, "gender").trim();
        user.age = (Long) age;
        return map("user", profile(user));
    }

    private Map<String, Object> changePassword(User user, Map<String, Object> req) {
        if (!Objects.equals(user.password, str(req, "current_password"))) {
            throw new Reply(400, error("wrong_password", "当前密码不正确"));
        }
        String next = str(req, "new_password");
        if (next.length() < 8) throw new Reply(400, error("weak_password", "新密码至少 8 位"));
        user.password = next;
        return map("ok", true);
    }

    // Families

    private Map<String, Object> listFamilies(User user) {
        List<Object> list = new ArrayList<>();
        families.stream().filter(f -> f.members.containsKey(user)).forEach(f -> list.add(familyJson(f, user)));
        return map("families", list);
    }

    private Map<String, Object> createFamily(User user, Map<String, Object> req) {
        String name = str(req, "name").trim();
        if (name.isEmpty()) throw new Reply(400, error("name_required", "请输入家庭名称"));
        String code;
        do {
            code = randomCode(6).toUpperCase(Locale.ROOT);
        } while (familyByCode(code) != null);
        Family family = new Family(families.size() + 1, name, code, OffsetDateTime.now().withNano(0).toString());
        family.members.put(user, "owner");
        families.add(family);
        return map("family", familyJson(family, user));
    }

    private Map<String, Object> joinFamily(User user, Map<String, Object> req) {
        String code = str(req, "invite_code").trim().toUpperCase(Locale.ROOT);
        if (code.isEmpty()) throw new Reply(400, error("invite_code_required", "请输入家庭邀请码"));
        Family family = familyByCode(code);
        if (family == null) throw new Reply(404, error("family_not_found", "邀请码无效"));
        family.members.putIfAbsent(user, "member");
        return map("family", familyJson(family, user));
    }

    private Family familyByCode(String code) {
        return families.stream().filter(f -> f.inviteCode.equals(code)).findFirst().orElse(null);
    }

    private Map<String, Object> familyJson(Family family, User viewer) {
        List<Object> members = new ArrayList<>();
        family.members.forEach((member, role) ->
            members.add(map("user_id", member.id, "nickname", member.nickname, "role", role)));
        return map("id", family.id, "name", family.name, "invite_code", family.inviteCode,
            "my_role", family.members.get(viewer), "created_at", family.createdAt, "members", members);
    }

    // Reminders

    @SuppressWarnings("unchecked")
    private Map<String, Object> uploadReminders(User user, Map<String, Object> req) {
        if (!(req.get("reminders") instanceof List)) throw new Reply(400, error("reminders_required", "缺少提醒列表"));
        List<Map<String, Object>> items = (List<Map<String, Object>>) req.get("reminders");
        for (Map<String, Object> item : items) {
            if (str(item, "local_uuid").isBlank() || str(item, "content").isBlank()) {
                throw new Reply(400, error("invalid_reminder", "提醒缺少标识或内容"));
            }
            try {
                OffsetDateTime.parse(str(item, "remind_time"));
            } catch (DateTimeParseException e) {
                throw new Reply(400, error("invalid_remind_time", "提醒时间格式不正确：" + str(item, "remind_time")));
            }
            if (!(item.get("level") instanceof Long) || (Long) item.get("level") < 1 || (Long) item.get("level") > 3) {
                throw new Reply(400, error("invalid_level", "提醒级别不正确"));
            }
        }
        List<Object> stored = new ArrayList<>();
        for (Map<String, Object> item : items) {
            Map<String, Object> previous = user.reminders.get(str(item, "local_uuid"));
            Map<String, Object> record = new LinkedHashMap<>(item);
            record.put("id", previous != null ? previous.get("id") : nextReminderId++);
            record.put("version", ++user.version);
            user.reminders.put(str(item, "local_uuid"), record);
            stored.add(record);
        }
        return map("reminders", stored, "latest_server_version", user.version);
    }

    private Map<String, Object> syncReminders(User user, Map<String, String> query) {
        long since = Long.parseLong(query.getOrDefault("since_version", "0"));
        List<Object> changed = new ArrayList<>();
        user.reminders.values().stream().filter(r -> (Integer) r.get("version") > since).forEach(changed::add);
        return map("reminders", changed, "latest_server_version", user.version);
    }

    // Share, feedback, version, speech model

    private Map<String, Object> createShareLink(User user, Map<String, Object> req) {
        String code = randomCode(8);
        shareLinks.put(code, map("user_id", user.id, "channel", str(req, "channel"), "scope", str(req, "scope")));
        return map("url", baseUrl + "/s/" + code, "invite_url", baseUrl + "/invite/" + user.inviteCode, "share_code", code);
    }

    private Map<String, Object> submitFeedback(User user, Map<String, Object> req) {
        String content = str(req, "content").trim();
        if (content.isEmpty()) throw new Reply(400, map("ok", false, "error", "content_required", "message", "反馈内容不能为空"));
        Map<String, Object> record = map("id", feedback.size() + 1, "user_id", user == null ? null : user.id,
            "content", content, "contact", str(req, "contact"), "type", str(req, "type"), "source", str(req, "source"),
            "voice_seconds", req.get("voice_seconds"), "asr_engine", str(req, "asr_engine"),
            "diagnostic", req.get("diagnostic"));
        feedback.add(record);
        return map("ok", true, "id", record.get("id"));
    }

    private Map<String, Object> appVersion(Map<String, String> query) {
        long current = Long.parseLong(query.getOrDefault("current_build", ""));
        return map("latest_version", LATEST_VERSION, "latest_build", LATEST_BUILD, "release_timestamp", "202607200900",
            "build_label", LATEST_VERSION + " (" + LATEST_BUILD + ")", "apk_url", baseUrl + "/downloads/" + APK_NAME,
            "sha256", sha256(apk), "size_bytes", apk.length, "changelog", "提醒更准时，修复已知问题",
            "update_available", LATEST_BUILD > current);
    }

    private Map<String, Object> speechModels() {
        Map<String, Object> node = map("url", baseUrl + "/models/" + MODEL_NAME + ".zip");
        return map("available", true, "recommended", map("name", MODEL_NAME, "version", "0.22",
            "sha256", sha256(modelZip), "size_bytes", modelZip.length, "download_nodes", List.of(node)));
    }

    private static byte[] modelZip() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(MODEL_NAME + "/am/final.mdl"));
            byte[] model = new byte[64 * 1024];
            new java.util.Random(22).nextBytes(model);
            zip.write(model);
            zip.putNextEntry(new ZipEntry(MODEL_NAME + "/conf/model.conf"));
            zip.write("--sample-frequency=16000\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    // Helpers

    private User user(HttpExchange ex) {
        User user = optionalUser(ex);
        if (user == null) throw new Reply(401, error("unauthorized", "请先登录"));
        return user;
    }

    /** No token is anonymous; a token the backend never issued is refused. */
    private User optionalUser(HttpExchange ex) {
        String header = Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "").trim();
        String token = header.startsWith("Bearer") ? header.substring("Bearer".length()).trim() : header;
        if (token.isEmpty()) return null;
        User user = tokens.get(token);
        if (user == null) throw new Reply(401, error("token_invalid", "登录已过期，请重新登录"));
        return user;
    }

    private User newUser(String phone, String password, String nickname) {
        User user = new User(users.size() + 1, randomCode(6).toUpperCase(Locale.ROOT));
        user.phone = phone;
        user.password = password;
        user.nickname = nickname;
        users.add(user);
        return user;
    }

    private Map<String, Object> session(User user) {
        String token = randomCode(32);
        tokens.put(token, user);
        return map("token", token, "user", map("id", user.id, "phone", user.phone, "nickname", user.nickname,
            "invite_code", user.inviteCode));
    }

    private User byPhone(String phone) {
        if (phone.isEmpty()) return null;
        return users.stream().filter(u -> phone.equals(u.phone)).findFirst().orElse(null);
    }

    private User byPhoneOrFail(String phone) {
        User user = byPhone(phone);
        if (user == null) throw new IllegalArgumentException("no account " + phone);
        return user;
    }

    private String randomCode(int length) {
        String alphabet = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return code.toString();
    }

    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        return Json.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
        }
        return query;
    }

    private static String decode(String value) {
        return java.net.URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String str(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static Map<String, Object> error(String code, String message) {
        return map("error", code, "message", message);
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Response json(int status, Object body) {
        return new Response(status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8), null);
    }

    private record Response(int status, String type, byte[] bytes, String location) {
    }

    /** An error answer, thrown from inside an endpoint. */
    private static final class Reply extends RuntimeException {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static final class User {
        final int id;
        final String inviteCode;
        String phone;
        String password;
        String nickname;
        String wechat = "";
        String email = "";
        String gender = "";
        Long age;
        int version;
        final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> reminders = new LinkedHashMap<>();

        User(int id, String inviteCode) {
            this.id = id;
            this.inviteCode = inviteCode;
        }
    }

    private static final class Family {
        final int id;
        final String name;
        final String inviteCode;
        final String createdAt;
        final Map<User, String> members = new LinkedHashMap<>();

        Family(int id, String name, String inviteCode, String createdAt) {
            this.id = id;
            this.name = name;
            this.inviteCode = inviteCode;
            this.createdAt = createdAt;
        }
    }
}
