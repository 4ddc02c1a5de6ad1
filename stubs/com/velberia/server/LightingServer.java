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
import com.google.gson.JsonNull;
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

public class LightingServer {
    public static final String SEED_PROPERTY = "lighting.server.seed";
    private static final String SEED_FILE = "stubs/com/velberia/server/seed.json";
    private static final int TOKEN_INVALID = 80003, INVALID_USER = 20003, INVALID_PHONE = 20007,
            INVALID_CODE = 20008, BAD_REQUEST = 40000, NOT_FOUND = 40004;

    /** Stored bytes: uploaded attachments, comment files and the seed's files. */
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

    public static LightingServer start(int port) throws IOException {
        LightingServer s = new LightingServer(port);
        s.loadSeed();
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        LightingServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Lighting server at " + s.url() + " (run the app with -Dlighting.server=" + s.url() + ")");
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

    /** The requests of /notify/create received so far. */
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
        JsonObject h = new JsonObject();
        h.addProperty("id", id);
        h.addProperty("name", name);
        h.addProperty("date", date);
        h.addProperty("state", state);
        holidays.add(holiday(h));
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
        byte[] data;
        String type = "application/json; charset=UTF-8";
        int status = 200;
        if (out instanceof Blob) {
            data = ((Blob) out).data;
            type = ((Blob) out).type;
        } else {
            if (out == null) {
                out = fail(NOT_FOUND, "no such endpoint");
                status = 404;
            }
            data = gson.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    private Object route(Request r) {
        String p = r.path;
        switch (p) {
            case "/tasks/sync": return syncTasks(r);
            case "/tasks/query": return queryTasks(r);
            case "/weekends": return weekends(r);
            case "/attachments/upload": return uploadAttachment(r);
            case "/attachments/download": return blobs.get(r.get("attachment_id"));
            case "/attachments/delete": return deleteAttachment(r);
            case "/tasks/comments/add": return addComment(r);
            case "/tasks/comments/query": return queryComments(r);
            case "/users/fetch_ids": return fetchIds(r);
            case "/users/get": return ok(users.get(r.get("user_id")));
            case "/users/avatar": return uploadAvatar(r);
            case "/users/query_from_wpsid": return usersFromWpsIds(r);
            case "/users/relation/get": return relations(r);
            case "/users/relation/add": case "/users/relation/update": case "/users/relation/delete":
                return changeRelations(r);
            case "/users/neighbour": return neighbours(r);
            case "/notify/bind": case "/notify/create": return r.method.equals("GET") ? ok(record(p)) : keep(r);
            case "/tasks/care/contents": return ok(seed.get("careContents"));
            case "/tasks/operations": return ok(absolute(seed.get("operations")));
            case "/share/display": {
                JsonObject shares = new JsonObject();
                shares.add("shares", absolute(seed.get("shares")));
                return ok(shares);
            }
            case "/wps/company_tree/get": return user(r) == null ? tokenFail() : ok(seed.get("company"));
            case "/api/groups": return groups(r, "groups", seed.get("groups"));
            case "/login/verify_code/get":
                return empty(r.get("phone")) ? fail(INVALID_PHONE, "invalid phone") : ok(null);
            case "/login/login": return phoneLogin(r);
            case "/wps/login": return wpsLogin(r);
            case "/login/token/refresh": return user(r) == null ? tokenFail() : ok(newToken(user(r)));
            case "/login/scan": case "/login/authorize":
                return user(r) == null ? tokenFail() : refused(r.get("rand_code")) ? fail(INVALID_CODE, "invalid code") : ok(null);
            case "/wps/wechat/access_token": return weChatToken(r);
            case "/api/oauth/mobile": return thirdPartySession(r);
            case "/wpsmail-api/upgrade/check": case "/wpsmail-api/upgrade/exp/check":
                return seed.has("upgrade") && seed.get("upgrade").isJsonObject() ? seed.get("upgrade") : object("versionCode", 0);
            case "/wpsmail-api/config/feedback": return feedback(r);
            default: break;
        }
        String[] seg = p.split("/");
        if (p.startsWith("/api/groups/") && seg.length == 5 && seg[4].equals("members")) {
            JsonElement m = seed.getAsJsonObject("groupMembers").get(seg[3]);
            return groups(r, "members", m == null ? new JsonArray() : m);
        }
        if (p.startsWith("/api/session/exchange")) {
            return exchangeSession(seg.length > 4 ? seg[4] : "");
        }
        if (p.startsWith("/api/user/") && seg.length == 4) {
            return wpsUser(r, seg[3]);
        }
        return null;
    }

    // ---- tasks

    private JsonElement syncTasks(Request r) {
        String uid = user(r);
        JsonElement body = r.json();
        if (uid == null) {
            return tokenFail();
        }
        JsonObject req = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        long now = tick();
        JsonArray inserted = new JsonArray(), updated = new JsonArray(), updateErrors = new JsonArray();
        JsonArray deleted = new JsonArray(), deleteErrors = new JsonArray();
        for (JsonElement e : array(req, "insertTasks")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            long id = nextId++;
            t.addProperty("version", 1);
            if (empty(text(t, "creator"))) {
                t.addProperty("creator", uid);
            }
            inserted.add(reply(store(t, id, now), e));
        }
        for (JsonElement e : array(req, "updateTasks")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            long id = number(t, "taskId");
            JsonObject old = tasks.get(id);
            if (old == null || number(old, "invalid") == 1) {
                updateErrors.add(id);
                continue;
            }
            t.addProperty("version", number(old, "version") + 1);
            if (empty(text(t, "creator"))) {
                t.add("creator", old.get("creator"));
            }
            updated.add(reply(store(t, id, now), e));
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
                    t.addProperty("version", number(t, "version") + 1);
                    t.addProperty("updateTime", now);
                }
            }
            JsonObject parent = tasks.get(number(old, "parentId"));
            if (parent != null) {
                parent.addProperty("updateTime", now);
            }
            deleted.add(e);
        }
        JsonObject resp = new JsonObject();
        resp.add("insertTasks", inserted);
        resp.add("insertErrorTimes", new JsonArray());
        resp.add("updateTasks", updated);
        resp.add("updateErrorIds", updateErrors);
        resp.add("deleteTaskIds", deleted);
        resp.add("deleteErrorIds", deleteErrors);
        return ok(resp);
    }

    /** Keeps a sent task under its server id: users resolved, attachments filled in. */
    private JsonObject store(JsonObject t, long id, long now) {
        t.addProperty("taskId", id);
        t.addProperty("updateTime", now);
        t.addProperty("invalid", 0);
        t.remove("localId");
        t.remove("subtasks");
        JsonArray taskUsers = new JsonArray();
        for (JsonElement e : array(t, "taskUsers")) {
            JsonObject in = e.getAsJsonObject(), u = new JsonObject();
            u.addProperty("mTaskId", id);
            for (String k : new String[] {"user_id", "contact", "remind_count", "reply", "last_remind_time"}) {
                if (in.has(k)) {
                    u.add(k, in.get(k));
                }
            }
            JsonObject known = byField("phone", text(in, "contact"));
            if (empty(text(u, "user_id")) && known != null) {
                u.add("user_id", known.get("user_id"));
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
        JsonObject parent = tasks.get(number(t, "parentId"));
        if (parent != null) {
            parent.addProperty("updateTime", now);
        }
        return t;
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

    private JsonElement queryTasks(Request r) {
        String uid = user(r);
        if (uid == null) {
            return tokenFail();
        }
        JsonArray list = new JsonArray();
        String ids = r.get("task_ids");
        if (!empty(ids)) {
            for (String id : ids.split("[^0-9]+")) {
                JsonObject t = id.isEmpty() ? null : tasks.get(Long.parseLong(id));
                if (t != null) {
                    list.add(view(t));
                }
            }
            return ok(list);
        }
        long since = r.getLong("timestamp", 0);
        for (JsonObject t : tasks.values()) {
            boolean live = number(t, "invalid") == 0;
            if (number(t, "parentId") == 0 && number(t, "updateTime") > since && (live || since > 0)
                    && visible(t, uid)) {
                list.add(view(t));
            }
        }
        return ok(list);
    }

    private boolean visible(JsonObject t, String uid) {
        if (uid.equals(text(t, "creator"))) {
            return true;
        }
        for (JsonElement u : array(t, "taskUsers")) {
            if (uid.equals(text(u.getAsJsonObject(), "user_id"))) {
                return true;
            }
        }
        JsonObject parent = tasks.get(number(t, "parentId"));
        return parent != null && visible(parent, uid);
    }

    // ---- attachments and comments

    private JsonElement uploadAttachment(Request r) {
        String uid = user(r);
        Request.Part file = r.parts.get("file");
        if (uid == null) {
            return tokenFail();
        } else if (file == null) {
            return fail(BAD_REQUEST, "no file");
        }
        String id = keepBlob(file);
        JsonObject a = new JsonObject();
        a.addProperty("attachmentId", id);
        a.addProperty("name", file.filename);
        a.addProperty("url", downloadUrl(id));
        a.addProperty("type", r.get("type"));
        a.addProperty("tag", "");
        a.addProperty("size", file.data.length);
        a.addProperty("userId", Long.parseLong(uid));
        return ok(a);
    }

    private JsonElement deleteAttachment(Request r) {
        String id = r.get("attachment_id");
        if (user(r) == null) {
            return tokenFail();
        }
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
                t.addProperty("version", number(t, "version") + 1);
                t.addProperty("updateTime", now);
            }
        }
        return ok(new JsonObject());
    }

    private JsonElement addComment(Request r) {
        String uid = user(r);
        JsonElement body = r.json();
        JsonObject sent = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        long taskId = r.getLong("task_id", number(sent, "taskId"));
        if (uid == null) {
            return tokenFail();
        } else if (!tasks.containsKey(taskId)) {
            return fail(NOT_FOUND, "no such task");
        }
        long now = tick();
        JsonObject c = new JsonObject();
        c.addProperty("commentId", nextId++);
        c.addProperty("taskId", taskId);
        c.addProperty("authorId", Long.parseLong(uid));
        c.addProperty("content", r.get("content") != null ? r.get("content") : text(sent, "content"));
        c.addProperty("createTime", now);
        c.addProperty("type", 0);
        JsonArray files = new JsonArray();
        for (Request.Part part : r.parts.values()) {
            if (part.filename != null) {
                String id = keepBlob(part);
                JsonObject f = new JsonObject();
                f.addProperty("id", Long.parseLong(id));
                f.addProperty("name", part.filename);
                f.addProperty("type", part.type);
                f.addProperty("length", part.data.length);
                f.addProperty("url", downloadUrl(id));
                f.addProperty("thumbnailUrl", downloadUrl(id));
                files.add(f);
            }
        }
        c.add("files", files);
        comments.add(c);
        tasks.get(taskId).addProperty("updateTime", now);
        JsonObject resp = new JsonObject();
        resp.add("commentId", c.get("commentId"));
        resp.addProperty("timestamp", now);
        return ok(resp);
    }

    private JsonElement queryComments(Request r) {
        long taskId = r.getLong("task_id", -1), since = r.getLong("timestamp", 0);
        JsonArray list = new JsonArray();
        for (JsonObject c : comments) {
            if (number(c, "taskId") == taskId && number(c, "createTime") > since) {
                list.add(c);
            }
        }
        JsonObject resp = new JsonObject();
        resp.add("comments", list);
        return user(r) == null ? tokenFail() : ok(resp);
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
        return ok(object("users", found));
    }

    private JsonElement uploadAvatar(Request r) {
        String uid = user(r);
        Request.Part file = r.parts.get("avatar");
        if (uid == null || !users.containsKey(uid)) {
            return tokenFail();
        } else if (file == null) {
            return fail(BAD_REQUEST, "no avatar");
        }
        users.get(uid).addProperty("avatar", downloadUrl(keepBlob(file)));
        return ok(users.get(uid));
    }

    private JsonElement relations(Request r) {
        String uid = user(r);
        if (uid == null) {
            return tokenFail();
        }
        long since = r.getLong("relation_version", 0);
        JsonArray list = new JsonArray();
        for (JsonObject rel : relationsOf(uid).values()) {
            if (number(rel, "version") > since) {
                JsonObject inner = rel.deepCopy();
                inner.remove("version");
                list.add(inner);
            }
        }
        JsonObject resp = new JsonObject();
        resp.addProperty("relation_version", relationVersion);
        resp.add("innerRelation", list);
        return ok(resp);
    }

    private JsonElement changeRelations(Request r) {
        String uid = user(r);
        if (uid == null) {
            return tokenFail();
        }
        List<String> friends = new ArrayList<>(list(r.get(r.path.endsWith("update") ? "id" : "ids")));
        for (String phone : list(r.get("phones"))) {
            JsonObject u = byField("phone", phone);
            if (u != null) {
                friends.add(text(u, "user_id"));
            }
        }
        friends.remove(uid);
        for (String friend : friends) {
            JsonObject rel = relationsOf(uid).get(Long.parseLong(friend));
            if (rel == null) {
                rel = new JsonObject();
                rel.addProperty("id", Long.parseLong(friend));
                rel.addProperty("group_id", 0);
                relationsOf(uid).put(Long.parseLong(friend), rel);
            }
            rel.addProperty("invalid", r.path.endsWith("delete") ? 1 : 0);
            if (r.path.endsWith("update")) {
                rel.addProperty("note_name", r.get("note_name"));
            }
            rel.addProperty("version", ++relationVersion);
        }
        return ok(new JsonObject());
    }

    private Map<Long, JsonObject> relationsOf(String uid) {
        if (!relations.containsKey(uid)) {
            relations.put(uid, new LinkedHashMap<Long, JsonObject>());
        }
        return relations.get(uid);
    }

    private JsonElement neighbours(Request r) {
        String me = empty(r.get("user_id")) ? user(r) : r.get("user_id");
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
                JsonObject n = new JsonObject();
                n.add("avatar", u.get("avatar"));
                n.addProperty("gender", number(u, "gender"));
                n.add("nickname", u.get("nickname"));
                n.addProperty("user_id", Long.parseLong(text(u, "user_id")));
                near.add(n);
            }
        }
        JsonObject resp = object("users", near);
        resp.addProperty("cursor", "");
        return ok(resp);
    }

    // ---- records, holidays, groups, feedback

    private JsonElement keep(Request r) {
        JsonElement body = r.json();
        JsonObject rec = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        rec.addProperty("time", tick());
        if (user(r) != null) {
            rec.addProperty("from_user", user(r));
        }
        record(r.path).add(rec);
        return r.path.equals("/notify/create") ? ok(String.valueOf(record(r.path).size())) : ok(new JsonObject());
    }

    private JsonArray record(String path) {
        if (!records.containsKey(path)) {
            records.put(path, new JsonArray());
        }
        return records.get(path);
    }

    private JsonElement weekends(Request r) {
        long since = r.getLong("sync_time", 0);
        JsonArray list = new JsonArray();
        for (JsonObject h : holidays) {
            if (Long.parseLong(text(h, "updateTime")) >= since) {
                list.add(h);
            }
        }
        return ok(list);
    }

    private JsonObject holiday(JsonObject h) {
        JsonObject out = h.deepCopy();
        try {
            String date = text(out, "date");
            out.remove("date");
            out.addProperty("time", String.valueOf(new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime()));
        } catch (Exception e) {
            throw new IllegalArgumentException("holiday needs a yyyy-MM-dd date: " + h);
        }
        out.addProperty("updateTime", String.valueOf(tick()));
        out.addProperty("version", number(out, "version") > 0 ? number(out, "version") : 1);
        return out;
    }

    private JsonElement groups(Request r, String key, JsonElement list) {
        boolean signedIn = r.cookie != null && r.cookie.matches(".*wps_sid=[^;\\s]+.*");
        JsonObject resp = object(key, signedIn ? list : new JsonArray());
        resp.addProperty("result", signedIn ? "ok" : "EXCEPTION");
        return resp;
    }

    private JsonElement feedback(Request r) {
        String action = String.valueOf(r.get("action"));
        if (r.method.equals("GET")) {
            return record(r.path);
        } else if (action.equals("fetch")) {
            return object("messages", seed.get("feedbackReplies"));
        }
        JsonObject rec = gson.toJsonTree(r.params).getAsJsonObject();
        rec.addProperty("id", "f" + nextId++);
        record(r.path).add(rec);
        return action.equals("send") ? object("id", rec.get("id")) : object("result", "ok");
    }

    // ---- sign-in stand-in

    private JsonElement phoneLogin(Request r) {
        String phone = r.get("phone");
        if (empty(phone)) {
            return fail(INVALID_PHONE, "invalid phone");
        } else if (refused(r.get("verify_code"))) {
            return fail(INVALID_CODE, "invalid verify code");
        }
        JsonObject u = byField("phone", phone);
        if (u == null) {
            u = newUser("phone", phone);
        }
        return ok(loginInfo(u, null));
    }

    private JsonElement wpsLogin(Request r) {
        String sid = r.get("wps_sid");
        String wpsId = sid == null ? null : wpsSessions.get(sid);
        if (wpsId == null) {
            return fail(INVALID_USER, "unknown wps session");
        }
        JsonObject u = byField("wps_user_id", wpsId);
        if (u == null) {
            u = newUser("wps_user_id", wpsId);
        }
        return ok(loginInfo(u, sid));
    }

    private JsonObject loginInfo(JsonObject u, String sid) {
        JsonObject info = new JsonObject();
        info.addProperty("token", newToken(text(u, "user_id")));
        info.add("user_id", u.get("user_id"));
        info.add("wps_id", u.get("wps_user_id"));
        info.addProperty("wps_sid", sid);
        return info;
    }

    private JsonElement weChatToken(Request r) {
        String code = r.get("code");
        if (refused(code)) {
            return fail(INVALID_CODE, "invalid code");
        }
        JsonObject res = object("accessToken", "at-" + code);
        res.addProperty("unionid", "wx-" + code);
        return ok(res);
    }

    private JsonElement exchangeSession(String code) {
        if (refused(code)) {
            return object("result", "InvalidCode");
        }
        if (!wpsAccounts.containsKey(code)) {
            wpsAccounts.put(code, byField("wps_user_id", code) != null ? code : String.valueOf(nextId++));
        }
        return session(wpsAccounts.get(code));
    }

    private JsonElement thirdPartySession(Request r) {
        JsonElement body = r.json();
        if (body == null || !body.isJsonObject() || body.getAsJsonObject().size() == 0
                || body.toString().contains("\"bad\"")) {
            return object("result", "InvalidCode");
        }
        JsonObject sent = body.getAsJsonObject();
        String key = sent.has("unionid") ? text(sent, "unionid") : sent.toString();
        if (!wpsAccounts.containsKey(key)) {
            wpsAccounts.put(key, String.valueOf(nextId++));
        }
        return session(wpsAccounts.get(key));
    }

    private JsonObject session(String wpsId) {
        String sid = "sid-" + UUID.randomUUID().toString().replace("-", "");
        wpsSessions.put(sid, wpsId);
        JsonObject res = object("result", "ok");
        res.addProperty("wps_sid", sid);
        res.addProperty("userid", wpsId);
        res.addProperty("firstlogin", false);
        res.addProperty("token", "");
        return res;
    }

    private JsonElement wpsUser(Request r, String wpsId) {
        JsonObject u = byField("wps_user_id", wpsId);
        if (u == null) {
            return object("result", "UserNotExist");
        }
        JsonElement body = r.json();
        if (r.method.equals("PUT") && body != null && body.isJsonObject() && body.getAsJsonObject().has("nickname")) {
            u.add("nickname", body.getAsJsonObject().get("nickname"));
        }
        JsonObject res = object("result", "ok");
        res.addProperty("userid", wpsId);
        res.add("nickname", u.get("nickname"));
        res.add("pic", u.get("avatar"));
        return res;
    }

    private JsonObject newUser(String key, String value) {
        JsonObject u = new JsonObject();
        String id = String.valueOf(nextId++);
        u.addProperty("user_id", id);
        u.addProperty("nickname", "User " + id);
        u.addProperty(key, value);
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
            JsonObject u = e.getAsJsonObject().deepCopy();
            users.put(text(u, "user_id"), u);
            nextId = Math.max(nextId, Long.parseLong(text(u, "user_id")) + 1);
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
            if (value != null && !value.isEmpty() && value.equals(text(u, key))) {
                return u;
            }
        }
        return null;
    }

    /** A JSON array (or comma list) of strings or numbers, as the app sends ids and phones. */
    private static List<String> list(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) {
            return out;
        }
        for (String s : raw.split("[\\[\\]\",\\s]+")) {
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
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

    private static JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, value instanceof JsonElement ? (JsonElement) value : new Gson().toJsonTree(value));
        return o;
    }

    private JsonObject ok(Object data) {
        JsonObject o = object("code", 0);
        o.add("data", data == null ? JsonNull.INSTANCE : gson.toJsonTree(data));
        return o;
    }

    private static JsonObject fail(int code, String reason) {
        JsonObject o = object("code", code);
        o.addProperty("reason", reason);
        return o;
    }

    private static JsonObject tokenFail() {
        return fail(TOKEN_INVALID, "token invalid");
    }
}
