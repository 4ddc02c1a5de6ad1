/*
 * Stand-in for the app's own server, which can't be had: the task host of Config.getHost (the
 * Retrofit interfaces SyncServiceInner, UserServiceInner, the lighting part of
 * WpsAccountServiceInner, HttpHelper), the account and groups hosts of WpsAccountService and
 * WpsAccountUtils, and URLMap's upgrade check and feedback. Plain HTTP on 127.0.0.1, in memory,
 * answering in the JSON shapes of the app's own data types; sign-in is a plain stand-in that hands
 * out a token and a user id. The data held at start comes from seed.json beside this file.
 */
package com.velberia.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests are taken on pooled threads, but route runs under the instance lock, as do the public
 * helpers. So the in-memory maps, and the nextId counter shared by tasks, users, blobs, comments
 * and feedback, change for one caller at a time. start loads the seed before serving, and
 * setUpgrade and addFeedbackReply need that seed. Tokens from putUser, sign-in or refresh map to
 * user ids, and many endpoints answer code 80003 without one. An unknown path gives status 404,
 * and a RuntimeException gives code 40000. tick keeps timestamps strictly rising, so since-queries
 * miss no change.
 */
public class LightingServer {
    /** A seed file path that replaces stubs/com/velberia/server/seed.json. */
    public static final String SEED_PROPERTY = "lighting.server.seed";
    private static final String SEED_FILE = "stubs/com/velberia/server/seed.json";
    private static final int TOKEN_INVALID = 80003, INVALID_USER = 20003, INVALID_PHONE = 20007,
            INVALID_CODE = 20008, BAD_REQUEST = 40000, NOT_FOUND = 40004;

    /** Stored bytes: attachments, comment files, avatars and the seed's files. */
    private static final class Blob {
        String name, type;
        byte[] data;
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private JsonObject seed;

    private final Map<Long, JsonObject> tasks = new LinkedHashMap<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private final Map<String, Blob> blobs = new HashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map<Long, JsonObject>> relations = new HashMap<>();
    private final List<JsonObject> holidays = new ArrayList<>();
    private final Map<String, JsonArray> records = new HashMap<>();
    private final Map<String, String> wpsSessions = new HashMap<>();
    private final Map<String, String> wpsAccounts = new HashMap<>();
    private long nextId = 1000, relationVersion, lastTime;

    private LightingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Loads the seed and serves on this port of 127.0.0.1 (0: a free one). */
    public static LightingServer start(int port) throws IOException {
        LightingServer s = new LightingServer(port);
        s.loadSeed();
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        LightingServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Lighting server at " + s.url() + " (start the app with -Dlighting.server=" + s.url() + ")");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Copies of every task held, deleted ones with invalid 1. */
    public synchronized List<JsonObject> tasks() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : tasks.values()) {
            list.add(t.deepCopy());
        }
        return list;
    }

    /** The bodies of /notify/create received so far. */
    public synchronized JsonArray notifies() {
        return record("/notify/create").deepCopy();
    }

    /** Adds or replaces a user and returns a fresh token signed in as that user. */
    public synchronized String putUser(String userId, String phone, String nickname) {
        JsonObject u = users.containsKey(userId) ? users.get(userId) : new JsonObject();
        u.addProperty("user_id", userId);
        u.addProperty("phone", phone);
        u.addProperty("nickname", nickname);
        users.put(userId, u);
        return newToken(userId);
    }

    /** Holds a holiday for /weekends/: date is yyyy-MM-dd, state a Holiday.STATE_* value. */
    public synchronized void addHoliday(String id, String name, String date, int state) {
        holidays.add(holiday(obj("id", id, "name", name, "date", date, "state", state)));
    }

    /** Holds a newer version for the upgrade check, as the seed's "upgrade" entry would. */
    public synchronized void setUpgrade(int versionCode, String versionName, String url) {
        seed.add("upgrade", obj("versionCode", versionCode, "versionName", versionName, "size", 1024,
                "releaseNote", "", "url", url, "force", false));
    }

    /** Holds an answer of the feedback service for the next fetch. */
    public synchronized void addFeedbackReply(String content) {
        seed.getAsJsonArray("feedbackReplies").add(obj("id", "r" + nextId++, "type", "text",
                "content", content, "dateline", System.currentTimeMillis()));
    }

    private void handle(HttpExchange ex) throws IOException {
        Object out;
        try {
            Request r = new Request(ex);
            synchronized (this) {
                out = route(r);
            }
        } catch (RuntimeException e) {
            out = fail(BAD_REQUEST, String.valueOf(e));
        }
        String type = out instanceof Blob ? ((Blob) out).type : "application/json; charset=UTF-8";
        int status = out == null ? 404 : 200;
        byte[] data = out instanceof Blob ? ((Blob) out).data : gson.toJson(
                out == null ? fail(NOT_FOUND, "no such endpoint") : (JsonElement) out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    private Object route(Request r) {
        String p = r.path, uid = user(r);
        switch (p) {
            case "/tasks/sync": return uid == null ? tokenFail() : syncTasks(r, uid);
            case "/tasks/query": return uid == null ? tokenFail() : queryTasks(r, uid);
            case "/weekends": return weekends(r.getLong("sync_time", 0));
            case "/attachments/upload": return uid == null ? tokenFail() : upload(r, "file", uid);
            case "/attachments/download": return blobs.get(r.get("attachment_id"));
            case "/attachments/delete": return uid == null ? tokenFail() : deleteAttachment(r.get("attachment_id"));
            case "/tasks/comments/add": return uid == null ? tokenFail() : addComment(r, uid);
            case "/tasks/comments/query": return uid == null ? tokenFail() : queryComments(r);
            case "/users/fetch_ids": return fetchIds(r);
            case "/users/get": return ok(users.get(r.get("user_id")));
            case "/users/avatar": return uid == null ? tokenFail() : upload(r, "avatar", uid);
            case "/users/query_from_wpsid": return usersFromWpsIds(r);
            case "/users/relation/get": return uid == null ? tokenFail() : relations(r, uid);
            case "/users/relation/add": case "/users/relation/update": case "/users/relation/delete":
                return uid == null ? tokenFail() : changeRelations(r, uid);
            case "/users/neighbour": return neighbours(r, empty(r.get("user_id")) ? uid : r.get("user_id"));
            case "/notify/bind": case "/notify/create": return r.method.equals("GET") ? ok(record(p)) : keep(r, uid);
            case "/tasks/care/contents": return ok(seed.get("careContents"));
            case "/tasks/operations": return ok(absolute(seed.get("operations")));
            case "/share/display": return ok(obj("shares", absolute(seed.get("shares"))));
            case "/wps/company_tree/get": return uid == null ? tokenFail() : ok(seed.get("company"));
            case "/api/groups": return groups(r, "groups", seed.get("groups"));
            case "/login/verify_code/get":
                return empty(r.get("phone")) ? fail(INVALID_PHONE, "invalid phone") : ok(null);
            case "/login/login": return phoneLogin(r);
            case "/wps/login": return wpsLogin(r.get("wps_sid"));
            case "/login/token/refresh": return uid == null ? tokenFail() : ok(newToken(uid));
            case "/login/scan": case "/login/authorize":
                if (r.method.equals("GET")) {
                    return ok(record(p));
                } else if (uid == null || refused(r.get("rand_code"))) {
                    return uid == null ? tokenFail() : fail(INVALID_CODE, "invalid code");
                }
                record(p).add(obj("rand_code", r.get("rand_code"), "authorized", r.get("authorized"), "from_user", uid));
                return ok(null);
            case "/wps/wechat/access_token":
                String code = r.get("code");
                return refused(code) ? fail(INVALID_CODE, "invalid code")
                        : ok(obj("accessToken", "at-" + code, "unionid", "wx-" + code));
            case "/api/oauth/mobile": return thirdPartySession(body(r));
            case "/wpsmail-api/upgrade/check": case "/wpsmail-api/upgrade/exp/check":
                return seed.has("upgrade") ? seed.get("upgrade") : obj("versionCode", 0);
            case "/wpsmail-api/config/feedback": return feedback(r);
            default: break;
        }
        String[] seg = p.split("/");
        if (p.startsWith("/api/groups/") && seg.length == 5 && seg[4].equals("members")) {
            JsonElement members = seed.getAsJsonObject("groupMembers").get(seg[3]);
            return groups(r, "members", members == null ? new JsonArray() : members);
        } else if (p.startsWith("/api/session/exchange")) {
            return exchangeSession(seg.length > 4 ? seg[4] : "");
        } else if (p.startsWith("/api/user/") && seg.length == 4) {
            return wpsUser(r, seg[3]);
        }
        return null;
    }

    // ---- tasks

    private JsonElement syncTasks(Request r, String uid) {
        JsonObject req = body(r);
        long now = tick();
        JsonArray inserted = new JsonArray(), updated = new JsonArray(), updateErrors = new JsonArray();
        JsonArray deleted = new JsonArray(), deleteErrors = new JsonArray();
        for (JsonElement e : array(req, "insertTasks")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            t.addProperty("version", 1);
            if (empty(text(t, "creator"))) {
                t.addProperty("creator", uid);
            }
            inserted.add(reply(store(t, nextId++, now), e));
        }
        for (JsonElement e : array(req, "updateTasks")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            JsonObject old = tasks.get(number(t, "taskId"));
            if (old == null || number(old, "invalid") == 1) {
                updateErrors.add(t.get("taskId"));
                continue;
            }
            t.addProperty("version", number(old, "version") + 1);
            if (empty(text(t, "creator"))) {
                t.add("creator", old.get("creator"));
            }
            updated.add(reply(store(t, number(old, "taskId"), now), e));
        }
        for (JsonElement e : array(req, "deleteTasks")) {
            JsonObject old = tasks.get(e.getAsLong());
            if (old == null) {
                deleteErrors.add(e);
                continue;
            }
            for (JsonObject t : tasks.values()) {
                if (t == old || number(t, "parentId") == e.getAsLong()) {
                    t.addProperty("invalid", 1);
                    changed(t, now);
                }
            }
            touchParent(old, now);
            deleted.add(e);
        }
        return ok(obj("insertTasks", inserted, "insertErrorTimes", new JsonArray(), "updateTasks", updated,
                "updateErrorIds", updateErrors, "deleteTaskIds", deleted, "deleteErrorIds", deleteErrors));
    }

    /**
     * Keeps a sent task under its server id, with its attachments filled in and its users given
     * user ids (a contact phone no user holds gets a new user, who signs in by that phone).
     */
    private JsonObject store(JsonObject t, long id, long now) {
        t.addProperty("taskId", id);
        t.addProperty("updateTime", now);
        t.addProperty("invalid", 0);
        t.remove("localId");
        t.remove("subtasks");
        JsonArray taskUsers = new JsonArray();
        for (JsonElement e : array(t, "taskUsers")) {
            JsonObject in = e.getAsJsonObject(), u = obj("mTaskId", id);
            for (String k : new String[] {"user_id", "contact", "remind_count", "reply", "last_remind_time"}) {
                if (in.has(k)) {
                    u.add(k, in.get(k));
                }
            }
            String contact = text(in, "contact");
            if (empty(text(u, "user_id")) && !empty(contact)) {
                JsonObject known = byField("phone", contact);
                u.add("user_id", (known != null ? known : newUser("phone", contact)).get("user_id"));
            }
            taskUsers.add(u);
        }
        t.add("taskUsers", taskUsers);
        if (t.has("attachments") && t.get("attachments").isJsonArray()) {
            for (JsonElement e : array(t, "attachments")) {
                JsonObject a = e.getAsJsonObject();
                Blob b = blobs.get(text(a, "attachmentId"));
                if (b != null) {
                    a.addProperty("name", empty(text(a, "name")) ? b.name : text(a, "name"));
                    a.addProperty("size", b.data.length);
                    a.addProperty("url", downloadUrl(text(a, "attachmentId")));
                }
            }
            t.addProperty("attachmentCount", array(t, "attachments").size());
        }
        tasks.put(id, t);
        touchParent(t, now);
        return t;
    }

    private void changed(JsonObject t, long now) {
        t.addProperty("version", number(t, "version") + 1);
        t.addProperty("updateTime", now);
    }

    /** A changed subtask makes its conference go out again, carrying it. */
    private void touchParent(JsonObject t, long now) {
        JsonObject parent = tasks.get(number(t, "parentId"));
        if (parent != null) {
            parent.addProperty("updateTime", now);
        }
    }

    private JsonObject reply(JsonObject stored, JsonElement sent) {
        JsonObject t = view(stored);
        t.add("localId", sent.getAsJsonObject().get("localId"));
        return t;
    }

    /** A task as sent out: a conference carries its live subtasks. */
    private JsonObject view(JsonObject stored) {
        JsonObject t = stored.deepCopy();
        if (number(t, "type") == 2) {
            JsonArray subtasks = new JsonArray();
            for (JsonObject s : tasks.values()) {
                if (number(s, "parentId") == number(t, "taskId") && number(s, "invalid") == 0) {
                    subtasks.add(s.deepCopy());
                }
            }
            t.add("subtasks", subtasks);
        }
        return t;
    }

    /** By task_ids (a comma list) or, without them, the changes since timestamp the user can see. */
    private JsonElement queryTasks(Request r, String uid) {
        JsonArray list = new JsonArray();
        if (!empty(r.get("task_ids"))) {
            for (String id : list(r.get("task_ids"))) {
                JsonObject t = tasks.get(Long.parseLong(id));
                if (t != null) {
                    list.add(view(t));
                }
            }
            return ok(list);
        }
        long since = r.getLong("timestamp", 0);
        for (JsonObject t : tasks.values()) {
            if (number(t, "parentId") == 0 && number(t, "updateTime") > since
                    && (number(t, "invalid") == 0 || since > 0) && visible(t, uid)) {
                list.add(view(t));
            }
        }
        return ok(list);
    }

    /** Its creator and its users see a task; a conference is also seen by its subtasks' users. */
    private boolean visible(JsonObject t, String uid) {
        for (JsonObject s : tasks.values()) {
            boolean own = s == t || number(s, "parentId") == number(t, "taskId");
            for (JsonElement u : own ? array(s, "taskUsers") : new JsonArray()) {
                if (uid.equals(text(u.getAsJsonObject(), "user_id"))) {
                    return true;
                }
            }
        }
        JsonObject parent = tasks.get(number(t, "parentId"));
        return uid.equals(text(t, "creator")) || parent != null && visible(parent, uid);
    }

    // ---- attachments, avatars and comments

    /** An attachment (AttachmentInfo) or, for the avatar part, the user's new profile. */
    private JsonElement upload(Request r, String partName, String uid) {
        Request.Part file = r.parts.get(partName);
        if (file == null) {
            return fail(BAD_REQUEST, "no " + partName + " part");
        }
        String id = keepBlob(file);
        if (partName.equals("avatar")) {
            users.get(uid).addProperty("avatar", downloadUrl(id));
            return ok(users.get(uid));
        }
        return ok(obj("attachmentId", id, "name", file.filename, "url", downloadUrl(id), "type", r.get("type"),
                "tag", "", "size", file.data.length, "userId", Long.parseLong(uid)));
    }

    private JsonElement deleteAttachment(String id) {
        blobs.remove(id);
        long now = tick();
        for (JsonObject t : tasks.values()) {
            JsonArray kept = new JsonArray();
            for (JsonElement a : array(t, "attachments")) {
                if (!String.valueOf(id).equals(text(a.getAsJsonObject(), "attachmentId"))) {
                    kept.add(a);
                }
            }
            if (kept.size() < array(t, "attachments").size()) {
                t.add("attachments", kept);
                t.addProperty("attachmentCount", kept.size());
                changed(t, now);
            }
        }
        return ok(new JsonObject());
    }

    /** A text comment comes as a JSON body, a file comment as multipart; both name the task in task_id. */
    private JsonElement addComment(Request r, String uid) {
        JsonObject sent = body(r);
        long taskId = r.getLong("task_id", number(sent, "taskId")), now = tick();
        if (!tasks.containsKey(taskId)) {
            return fail(NOT_FOUND, "no such task");
        }
        JsonArray files = new JsonArray();
        for (Request.Part part : r.parts.values()) {
            if (part.filename != null) {
                String id = keepBlob(part);
                files.add(obj("id", Long.parseLong(id), "name", part.filename, "type", part.type,
                        "length", part.data.length, "url", downloadUrl(id), "thumbnailUrl", downloadUrl(id)));
            }
        }
        JsonObject c = obj("commentId", nextId++, "taskId", taskId, "authorId", Long.parseLong(uid),
                "content", r.get("content") != null ? r.get("content") : text(sent, "content"),
                "createTime", now, "type", 0, "files", files);
        comments.add(c);
        tasks.get(taskId).addProperty("updateTime", now);
        return ok(obj("commentId", c.get("commentId"), "timestamp", now));
    }

    private JsonElement queryComments(Request r) {
        long taskId = r.getLong("task_id", -1), since = r.getLong("timestamp", 0);
        JsonArray list = new JsonArray();
        for (JsonObject c : comments) {
            if (number(c, "taskId") == taskId && number(c, "createTime") > since) {
                list.add(c);
            }
        }
        return ok(obj("comments", list));
    }

    private String keepBlob(Request.Part part) {
        Blob b = new Blob();
        b.name = part.filename;
        b.type = part.type;
        b.data = part.data;
        String id = String.valueOf(nextId++);
        blobs.put(id, b);
        return id;
    }

    private String downloadUrl(String id) {
        return url() + "/attachments/download?attachment_id=" + id;
    }

    // ---- users, relations, neighbours

    private JsonElement fetchIds(Request r) {
        JsonObject map = new JsonObject();
        for (String phone : list(r.get("phones"))) {
            JsonObject u = byField("phone", phone);
            if (u != null) {
                map.add(phone, u.get("user_id"));
            }
        }
        return ok(map);
    }

    private JsonElement usersFromWpsIds(Request r) {
        JsonArray found = new JsonArray();
        for (String wpsId : list(r.get("wps_ids"))) {
            JsonObject u = byField("wps_user_id", wpsId);
            if (u != null) {
                found.add(u);
            }
        }
        return ok(obj("users", found));
    }

    private JsonElement relations(Request r, String uid) {
        long since = r.getLong("relation_version", 0);
        JsonArray list = new JsonArray();
        for (JsonObject rel : relationsOf(uid).values()) {
            if (number(rel, "version") > since) {
                JsonObject inner = rel.deepCopy();
                inner.remove("version");
                list.add(inner);
            }
        }
        return ok(obj("relation_version", relationVersion, "innerRelation", list));
    }

    /** add (ids and phones), update (id and note_name) and delete (ids) of the user's relations. */
    private JsonElement changeRelations(Request r, String uid) {
        List<String> friends = list(r.get(r.path.endsWith("update") ? "id" : "ids"));
        for (String phone : list(r.get("phones"))) {
            JsonObject u = byField("phone", phone);
            if (u != null) {
                friends.add(text(u, "user_id"));
            }
        }
        friends.remove(uid);
        for (String friend : friends) {
            long id = Long.parseLong(friend);
            if (!relationsOf(uid).containsKey(id)) {
                relationsOf(uid).put(id, obj("id", id, "group_id", 0));
            }
            JsonObject rel = relationsOf(uid).get(id);
            rel.addProperty("invalid", r.path.endsWith("delete") ? 1 : 0);
            if (r.path.endsWith("update")) {
                rel.addProperty("note_name", r.get("note_name"));
            }
            rel.addProperty("version", ++relationVersion);
        }
        return ok(new JsonObject());
    }

    private Map<Long, JsonObject> relationsOf(String uid) {
        return relations.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    /** Keeps the caller at lon/lat and answers the other users held within about 5 km. */
    private JsonElement neighbours(Request r, String me) {
        double lon = Double.parseDouble(r.get("lon")), lat = Double.parseDouble(r.get("lat"));
        if (me == null || !users.containsKey(me)) {
            return tokenFail();
        }
        users.get(me).addProperty("lon", lon);
        users.get(me).addProperty("lat", lat);
        JsonArray near = new JsonArray();
        for (JsonObject u : users.values()) {
            if (!me.equals(text(u, "user_id")) && u.has("lon") && u.has("lat")
                    && Math.hypot(u.get("lon").getAsDouble() - lon, u.get("lat").getAsDouble() - lat) < 0.05) {
                near.add(obj("avatar", u.get("avatar"), "gender", number(u, "gender"), "nickname", u.get("nickname"),
                        "user_id", Long.parseLong(text(u, "user_id"))));
            }
        }
        return ok(obj("cursor", "", "users", near));
    }

    // ---- records, holidays, groups, feedback

    private JsonElement keep(Request r, String uid) {
        JsonObject rec = body(r);
        rec.addProperty("time", tick());
        rec.addProperty("from_user", uid);
        record(r.path).add(rec);
        return ok(r.path.equals("/notify/create") ? String.valueOf(record(r.path).size()) : new JsonObject());
    }

    private JsonArray record(String path) {
        return records.computeIfAbsent(path, k -> new JsonArray());
    }

    private JsonElement weekends(long since) {
        JsonArray list = new JsonArray();
        for (JsonObject h : holidays) {
            if (Long.parseLong(text(h, "updateTime")) >= since) {
                list.add(h);
            }
        }
        return ok(list);
    }

    /** A seed-style holiday as HolidayInfo: its date made the time (ms at local midnight). */
    private JsonObject holiday(JsonObject h) {
        JsonObject out = h.deepCopy();
        try {
            long time = new SimpleDateFormat("yyyy-MM-dd").parse(text(h, "date")).getTime();
            out.addProperty("time", String.valueOf(time));
        } catch (Exception e) {
            throw new IllegalArgumentException("holiday needs a yyyy-MM-dd date: " + h);
        }
        out.remove("date");
        out.addProperty("updateTime", String.valueOf(tick()));
        out.addProperty("version", Math.max(1, number(out, "version")));
        return out;
    }

    /** The groups host answers "ok" to a wps_sid cookie, "EXCEPTION" without one. */
    private JsonElement groups(Request r, String key, JsonElement list) {
        boolean signedIn = r.cookie != null && r.cookie.matches(".*wps_sid=[^;\\s]+.*");
        return obj("result", signedIn ? "ok" : "EXCEPTION", key, signedIn ? list : new JsonArray());
    }

    /** action send and praise are kept (GET lists them); fetch answers the seed's replies. */
    private JsonElement feedback(Request r) {
        String action = String.valueOf(r.get("action"));
        if (r.method.equals("GET")) {
            return record(r.path);
        } else if (action.equals("fetch")) {
            return obj("messages", seed.get("feedbackReplies"));
        }
        JsonObject rec = gson.toJsonTree(r.params).getAsJsonObject();
        rec.addProperty("id", "f" + nextId++);
        record(r.path).add(rec);
        return action.equals("send") ? obj("id", rec.get("id")) : obj("result", "ok");
    }

    // ---- sign-in stand-in: any code but an empty one or "bad" is taken

    private JsonElement phoneLogin(Request r) {
        String phone = r.get("phone");
        if (empty(phone)) {
            return fail(INVALID_PHONE, "invalid phone");
        } else if (refused(r.get("verify_code"))) {
            return fail(INVALID_CODE, "invalid verify code");
        }
        JsonObject u = byField("phone", phone);
        return ok(loginInfo(u != null ? u : newUser("phone", phone), null));
    }

    private JsonElement wpsLogin(String sid) {
        String wpsId = sid == null ? null : wpsSessions.get(sid);
        if (wpsId == null) {
            return fail(INVALID_USER, "unknown account session");
        }
        JsonObject u = byField("wps_user_id", wpsId);
        return ok(loginInfo(u != null ? u : newUser("wps_user_id", wpsId), sid));
    }

    private JsonObject loginInfo(JsonObject u, String sid) {
        return obj("token", newToken(text(u, "user_id")), "user_id", u.get("user_id"), "wps_id", u.get("wps_user_id"),
                "wps_sid", sid);
    }

    /** The code names an account of the account host: a seed user's wps_user_id signs in as that user. */
    private JsonElement exchangeSession(String code) {
        if (refused(code)) {
            return obj("result", "InvalidCode");
        }
        if (!wpsAccounts.containsKey(code)) {
            wpsAccounts.put(code, byField("wps_user_id", code) != null ? code : String.valueOf(nextId++));
        }
        return session(wpsAccounts.get(code));
    }

    private JsonElement thirdPartySession(JsonObject sent) {
        if (sent.size() == 0 || sent.toString().contains("\"bad\"")) {
            return obj("result", "InvalidCode");
        }
        String key = sent.has("unionid") ? text(sent, "unionid") : sent.toString();
        if (!wpsAccounts.containsKey(key)) {
            wpsAccounts.put(key, String.valueOf(nextId++));
        }
        return session(wpsAccounts.get(key));
    }

    private JsonObject session(String wpsId) {
        String sid = "sid-" + UUID.randomUUID().toString().replace("-", "");
        wpsSessions.put(sid, wpsId);
        return obj("result", "ok", "wps_sid", sid, "userid", wpsId, "firstlogin", false, "token", "");
    }

    /** GET reads an account-host profile (WpsUserInfo); PUT sets its nickname and answers "ok". */
    private JsonElement wpsUser(Request r, String wpsId) {
        JsonObject u = byField("wps_user_id", wpsId), sent = body(r);
        if (u == null) {
            return obj("result", "UserNotExist");
        } else if (r.method.equals("PUT") && sent.has("nickname")) {
            u.add("nickname", sent.get("nickname"));
        }
        return obj("result", "ok", "userid", wpsId, "nickname", u.get("nickname"), "pic", u.get("avatar"));
    }

    private JsonObject newUser(String key, String value) {
        String id = String.valueOf(nextId++);
        JsonObject u = obj("user_id", id, "nickname", "User " + id, key, value);
        users.put(id, u);
        return u;
    }

    private String newToken(String uid) {
        String token = "tk-" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, uid);
        return token;
    }

    /** The user id the request's token was handed out for, or null. */
    private String user(Request r) {
        return r.get("token") == null ? null : tokens.get(r.get("token"));
    }

    // ---- seed and JSON helpers

    private void loadSeed() throws IOException {
        String path = System.getProperty(SEED_PROPERTY, SEED_FILE);
        InputStream in = new File(path).isFile() ? new FileInputStream(path)
                : LightingServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            throw new IOException("no seed at " + path + " nor on the class path");
        }
        try {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        for (JsonElement e : array(seed, "users")) {
            users.put(text(e.getAsJsonObject(), "user_id"), e.getAsJsonObject().deepCopy());
            nextId = Math.max(nextId, number(e.getAsJsonObject(), "user_id") + 1);
        }
        for (JsonElement e : array(seed, "holidays")) {
            holidays.add(holiday(e.getAsJsonObject()));
        }
        for (Map.Entry<String, JsonElement> f : seed.getAsJsonObject("files").entrySet()) {
            Blob b = new Blob();
            b.name = f.getKey();
            b.type = text(f.getValue().getAsJsonObject(), "type");
            b.data = Base64.getDecoder().decode(text(f.getValue().getAsJsonObject(), "base64"));
            blobs.put(f.getKey(), b);
        }
    }

    /** The list with every string value that starts with "/" made a URL of this server. */
    private JsonElement absolute(JsonElement list) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                if (f.getValue().isJsonPrimitive() && f.getValue().getAsString().startsWith("/")) {
                    o.addProperty(f.getKey(), url() + f.getValue().getAsString());
                }
            }
            out.add(o);
        }
        return out;
    }

    private long tick() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private JsonObject byField(String key, String value) {
        for (JsonObject u : users.values()) {
            if (!empty(value) && value.equals(text(u, key))) {
                return u;
            }
        }
        return null;
    }

    /** A JSON array (or comma list) of strings or numbers, as the app sends ids and phones. */
    private static List<String> list(String raw) {
        List<String> out = new ArrayList<>();
        for (String s : raw == null ? new String[0] : raw.split("[\\[\\]\",\\s]+")) {
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    private static JsonObject body(Request r) {
        JsonElement body = r.json();
        return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long number(JsonObject o, String key) {
        try {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean refused(String code) {
        return empty(code) || code.equals("bad");
    }

    /** A JSON object of key, value pairs; values go through Gson (JSON values as they are). */
    private JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.add((String) pairs[i], gson.toJsonTree(pairs[i + 1]));
        }
        return o;
    }

    /** model.login.Result: code 0 and the data. */
    private JsonObject ok(Object data) {
        return obj("code", 0, "data", data);
    }

    private JsonObject fail(int code, String reason) {
        return obj("code", code, "reason", reason);
    }

    private JsonObject tokenFail() {
        return fail(TOKEN_INVALID, "token invalid");
    }
}
