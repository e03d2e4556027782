/*
 * A small working replacement, written for this project, for the app's API server (the host behind
 * Constants.URL), which these machines cannot reach. It answers the JSON POSTs the request classes send
 * (token header, result codes 0 ok / 1 error / 2 not logged in), takes the multipart uploads of
 * UploadService and serves the stored files by GET with a Content-Length. All state (users, tokens,
 * groups, subjects, replies, videos, questions, answers, surveys, advice, files) is kept in memory.
 * It listens on 127.0.0.1 only. Run it alone with: java standin.ApiServer [port]   (default 18090)
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {
    private static final String API = "/api/";
    private static final String FILES = "/files/";

    private final ObjectMapper mMapper = new ObjectMapper();
    private final int mPort;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    private long mNextId = 1;
    private final Map<Long, User> mUsers = new LinkedHashMap<>();
    private final Map<Long, Group> mGroups = new LinkedHashMap<>();
    private final Map<Long, Video> mVideos = new LinkedHashMap<>();
    private final Map<Long, Question> mQuestions = new HashMap<>();
    private final Map<Long, JsonNode> mSurveys = new HashMap<>();
    private final List<JsonNode> mAdvice = new ArrayList<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();

    public ApiServer(int port) {
        mPort = port;
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
        mServer.createContext(API, this::handleApi);
        mServer.createContext(FILES, this::handleFile);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 18090);
        server.start();
        System.out.println("teachrec.api.prefix=http://127.0.0.1:" + server.getPort() + "/api");
    }

    private void handleApi(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(API.length());
        byte[] body = readAll(ex.getRequestBody());
        Map<String, Object> res;
        try {
            res = answer(path, ex.getRequestHeaders().getFirst("token"),
                    ex.getRequestHeaders().getFirst("Content-Type"), body);
        } catch (Exception e) {
            res = result(1, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        send(ex, 200, "application/json; charset=utf-8", mMapper.writeValueAsBytes(res));
    }

    private void handleFile(HttpExchange ex) throws IOException {
        byte[] data;
        synchronized (this) {
            data = mFiles.get(ex.getRequestURI().getPath().substring(FILES.length()));
        }
        if (data == null) {
            send(ex, 404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/octet-stream", data);
        }
    }

    private synchronized Map<String, Object> answer(String path, String token, String type, byte[] body)
            throws IOException {
        Map<String, Object> res = result(0, "ok");
        if (path.equals("login") || path.equals("register")) {
            JsonNode req = mMapper.readTree(body);
            String email = req.path("email").textValue();
            String pwd = req.path("pwd").textValue();
            User u = userByEmail(email);
            if (path.equals("login")) {
                if (u == null || !u.pwd.equals(pwd)) return result(1, "Wrong email or password");
                if (u.token == null) u.token = UUID.randomUUID().toString();
                res.put("token", u.token);
                res.put("nickName", u.nickName);
                res.put("userId", u.id);
                res.put("headImg", u.headImg);
            } else {
                if (u != null) return result(1, "This email is already registered");
                u = new User();
                u.nickName = email.split("@")[0];
                u.id = mNextId++;
                u.email = email;
                u.pwd = pwd;
                mUsers.put(u.id, u);
            }
            return res;
        }
        User me = userByToken(token);
        if (me == null) return result(2, "Please log in first");
        if (path.startsWith("upload/")) return upload(path, me, parseForm(type, body));

        JsonNode req = mMapper.readTree(body);
        long id = req.path("id").asLong();
        switch (path) {
            case "valid/pwd":
                if (!me.pwd.equals(req.path("pwd").textValue())) return result(1, "Wrong password");
                break;
            case "user":
                User u = mUsers.get(req.path("userId").asLong());
                if (u == null) return result(1, "No such user");
                res.put("email", u.email);
                break;
            case "mod/user":
                if (req.hasNonNull("nickName")) me.nickName = req.get("nickName").asText();
                if (req.hasNonNull("headImg")) me.headImg = req.get("headImg").asText();
                break;
            case "groups":
                List<Object> groups = new ArrayList<>();
                for (Group g : mGroups.values()) {
                    if (g.members.containsKey(me.id)) {
                        groups.add(map("groupId", g.id, "name", g.name, "groupImg", g.groupImg,
                                "lastPostTime", g.lastPostTime, "lastSubject", g.lastSubject,
                                "authCode", g.authCode, "role", g.members.get(me.id)));
                    }
                }
                res.put("list", groups);
                break;
            case "new/group":
                Group g = new Group();
                g.id = mNextId++;
                g.name = req.path("name").textValue();
                g.authCode = UUID.randomUUID().toString().substring(0, 8);
                g.members.put(me.id, 0);
                mGroups.put(g.id, g);
                break;
            case "del/group":
                if (group(me, id).members.get(me.id) != 0) return result(1, "Only the group's owner can delete it");
                mGroups.remove(id);
                break;
            case "quit/group":
                group(me, id).members.remove(me.id);
                break;
            case "mod/group":
                group(me, req.path("groupId").asLong()).name = req.path("name").textValue();
                break;
            case "get/group":
                Group info = group(me, id);
                List<Object> members = new ArrayList<>();
                for (Map.Entry<Long, Integer> m : info.members.entrySet()) {
                    User member = mUsers.get(m.getKey());
                    members.add(map("nickName", member.nickName, "headImg", member.headImg, "role", m.getValue()));
                }
                res.put("name", info.name);
                res.put("groupImg", info.groupImg);
                res.put("members", members);
                break;
            case "subjects":
                List<Object> subjects = new ArrayList<>();
                for (Subject s : group(me, id).subjects) {
                    User from = mUsers.get(s.fromUserId);
                    List<Object> replies = new ArrayList<>();
                    for (Reply r : s.replies) {
                        User rFrom = mUsers.get(r.fromUserId);
                        User rTo = mUsers.get(r.toUserId);
                        replies.add(map("fromUserId", r.fromUserId, "fromUserName", rFrom.nickName,
                                "fromUserImg", rFrom.headImg, "toUserId", r.toUserId,
                                "toUserName", rTo != null ? rTo.nickName : null,
                                "content", r.content, "createTime", r.createTime));
                    }
                    subjects.add(0, map("id", s.id, "fromUserName", from.nickName, "content", s.content, "resType", s.resType,
                            "resId", s.resId, "resUrl", s.resUrl, "createTime", s.createTime, "replies", replies));
                }
                res.put("list", subjects);
                break;
            case "new/subject":
                addSubject(group(me, req.path("groupId").asLong()), me, req.path("content").textValue(),
                        req.path("resType").asInt(), req.path("resId").asLong(), null);
                break;
            case "new/reply":
                Reply r = new Reply();
                r.fromUserId = me.id;
                r.toUserId = req.path("toUserId").asLong();
                r.content = req.path("content").textValue();
                r.createTime = System.currentTimeMillis();
                subject(me, req.path("subjectId").asLong()).replies.add(r);
                break;
            case "get/answer":
                Question q = mQuestions.get(id);
                if (q == null) return result(1, "No such question");
                List<Object> answers = new ArrayList<>();
                for (Video a : q.answers) {
                    answers.add(map("url", fileUrl(a.file)));
                }
                res.put("list", answers);
                break;
            case "get/survey":
                if (!mSurveys.containsKey(id)) return result(1, "no such survey");
                res.put("survey", mSurveys.get(id));
                break;
            case "new/survey":
                long surveyId = mNextId++;
                mSurveys.put(surveyId, req);
                res.put("id", surveyId);
                break;
            case "new/advise":
                mAdvice.add(req);
                break;
            case "videos":
                List<Object> videos = new ArrayList<>();
                for (Video v : mVideos.values()) {
                    if (v.userId == me.id) {
                        videos.add(0, map("id", v.id, "title", v.title, "userName", me.nickName, "previewImg", null,
                                "createTime", v.createTime, "viewCount", v.viewCount, "duration", v.duration));
                    }
                }
                res.put("list", videos);
                break;
            case "video/get/url":
                Video v = mVideos.get(id);
                if (v == null) return result(1, "No such video");
                v.viewCount++;
                res.put("url", fileUrl(v.file));
                break;
            case "del/video":
                Video del = mVideos.get(id);
                if (del == null) return result(1, "No such video");
                if (del.userId != me.id) return result(1, "Only the uploader can delete a video");
                mVideos.remove(id);
                mFiles.remove(del.file);
                break;
            default:
                return result(1, "No such path: " + path);
        }
        return res;
    }

    /**
     * The reply is only resultCode and message (the file's URL on success): UploadService parses it
     * with a mapper that fails on unknown fields.
     */
    private Map<String, Object> upload(String path, User me, Form form) {
        String name;
        switch (path) {
            case "upload/file":
                name = store(form);
                break;
            case "upload/video":
                Video v = newVideo(me, form, name = store(form));
                v.splitPos = Integer.parseInt(form.fields.getOrDefault("splitPos", "0"));
                mVideos.put(v.id, v);
                break;
            case "upload/question":
                String answerTo = form.fields.get("answerTo");
                String groupId = form.fields.get("groupId");
                if (answerTo != null) {
                    Question q = mQuestions.get(Long.parseLong(answerTo));
                    if (q == null) return result(1, "No such question");
                    q.answers.add(newVideo(me, form, name = store(form)));
                } else if (groupId != null) {
                    Group g = group(me, Long.parseLong(groupId));
                    Question q = new Question();
                    q.id = mNextId++;
                    q.file = name = store(form);
                    mQuestions.put(q.id, q);
                    addSubject(g, me, form.fields.getOrDefault("title", form.fileName), 102, q.id, fileUrl(name));
                } else {
                    return result(1, "answerTo or groupId is needed");
                }
                break;
            default:
                return result(1, "No such path: " + path);
        }
        return result(0, fileUrl(name));
    }

    private Video newVideo(User me, Form form, String file) {
        Video v = new Video();
        v.id = mNextId++;
        v.userId = me.id;
        v.title = form.fields.get("title");
        v.duration = Long.parseLong(form.fields.getOrDefault("duration", "0"));
        v.size = form.data.length;
        v.file = file;
        v.createTime = System.currentTimeMillis();
        return v;
    }

    private void addSubject(Group g, User me, String content, int resType, long resId, String resUrl) {
        Subject s = new Subject();
        s.id = mNextId++;
        s.fromUserId = me.id;
        s.content = content;
        s.resType = resType;
        s.resId = resId;
        s.resUrl = resUrl;
        s.createTime = System.currentTimeMillis();
        g.subjects.add(s);
        g.lastSubject = content;
        g.lastPostTime = s.createTime;
    }

    private String store(Form form) {
        String ext = form.fileName.contains(".")
                ? form.fileName.substring(form.fileName.lastIndexOf('.')).replaceAll("[^A-Za-z0-9.]", "") : "";
        String name = (mNextId++) + ext;
        mFiles.put(name, form.data);
        return name;
    }

    private String fileUrl(String name) {
        return "http://127.0.0.1:" + getPort() + FILES + name;
    }

    /** The caller's group with that id. */
    private Group group(User me, long id) {
        Group g = mGroups.get(id);
        if (g == null || !g.members.containsKey(me.id)) throw new IllegalStateException("No such group");
        return g;
    }

    /** A subject in one of the caller's groups. */
    private Subject subject(User me, long id) {
        for (Group g : mGroups.values()) {
            if (g.members.containsKey(me.id)) {
                for (Subject s : g.subjects) {
                    if (s.id == id) return s;
                }
            }
        }
        throw new IllegalStateException("No such subject");
    }

    private User userByEmail(String email) {
        for (User u : mUsers.values()) {
            if (u.email.equals(email)) return u;
        }
        return null;
    }

    private User userByToken(String token) {
        for (User u : mUsers.values()) {
            if (u.token != null && u.token.equals(token)) return u;
        }
        return null;
    }

    private static Map<String, Object> result(int code, String message) {
        return map("resultCode", code, "message", message);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Parses multipart/form-data as UploadService writes it: a `files` part with the file, then one
     * part per form field. The body is read as ISO-8859-1 so that string positions are byte positions.
     */
    private static Form parseForm(String type, byte[] body) {
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String s = new String(body, StandardCharsets.ISO_8859_1);
        Form form = new Form();
        int pos = s.indexOf(delimiter);
        while (pos >= 0 && !s.startsWith("--", pos + delimiter.length())) {
            int start = pos + delimiter.length() + 2;
            int end = s.indexOf("\r\n" + delimiter, start);
            int split = s.indexOf("\r\n\r\n", start);
            String head = s.substring(start, split);
            byte[] content = s.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            String fileName = attribute(head, "filename");
            if (fileName != null) {
                form.fileName = fileName;
                form.data = content;
            } else {
                form.fields.put(attribute(head, "name"), new String(content, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
        if (form.data == null) throw new IllegalStateException("No file in the upload");
        return form;
    }

    private static String attribute(String head, String name) {
        int i = head.indexOf("; " + name + "=\"");
        if (i < 0) return null;
        i += name.length() + 4;
        return head.substring(i, head.indexOf('"', i));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static class User {
        long id;
        String email, pwd, nickName, headImg, token;
    }

    private static class Group {
        long id;
        String name, groupImg, authCode, lastSubject;
        Long lastPostTime;
        /** user id -> role: 0 owner, 1 member */
        final Map<Long, Integer> members = new LinkedHashMap<>();
        final List<Subject> subjects = new ArrayList<>();
    }

    private static class Subject {
        long id, fromUserId, resId, createTime;
        int resType;
        String content, resUrl;
        final List<Reply> replies = new ArrayList<>();
    }

    private static class Reply {
        long fromUserId, toUserId, createTime;
        String content;
    }

    /** An uploaded video, or an answer to a question. */
    private static class Video {
        long id, userId, duration, size, createTime;
        int viewCount, splitPos;
        String title, file;
    }

    private static class Question {
        long id;
        String file;
        final List<Video> answers = new ArrayList<>();
    }

    private static class Form {
        final Map<String, String> fields = new HashMap<>();
        String fileName;
        byte[] data;
    }
}
