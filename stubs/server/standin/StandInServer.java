/*
 * Stand-in for the school's servers (uploads, courseware, speech evaluation) and the teacher's
 * classroom side, which can't be had here; a plain stand-in, listening on 127.0.0.1:8080.
 *
 * The app reaches it under several host names that a hosts file maps to 127.0.0.1, so requests
 * are answered by path only (repeated slashes collapsed, query string dropped); URLs handed back
 * are built from the request's Host header.
 *
 * By hand:  java standin.StandInServer <folder>     (data kept under <folder>)
 * In tests: StandInServer.shared()                  (started once, fresh temp folder, stays up)
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.alibaba.fastjson.JSON;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public final class StandInServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8080;

    /** One answer upload received (uploadImage, uploadVoice or fileUpload_uploadMedia). */
    public static final class Upload {
        public final int id;            // the id / mediaId answered
        public final String path;       // e.g. /api/student/answer/uploadImage
        public final String type;       // the "type" form field, null when not sent
        public final File file;         // stored copy under <folder>/uploads
        public final String filename;   // filename the client sent
        public final long size;         // bytes

        Upload(int id, String path, String type, File file, String filename, long size) {
            this.id = id;
            this.path = path;
            this.type = type;
            this.file = file;
            this.filename = filename;
            this.size = size;
        }
    }

    /** One speech-evaluation request (as received, valid or not) and the answer sent. */
    public static final class Evaluation {
        public final String text;
        public final String user;
        public final String token;
        public final long audioSize;
        public final String answer;

        Evaluation(String text, String user, String token, long audioSize, String answer) {
            this.text = text;
            this.user = user;
            this.token = token;
            this.audioSize = audioSize;
            this.answer = answer;
        }
    }

    /** One request handled: collapsed path and form fields (url-encoded bodies only). */
    public static final class Hit {
        public final String path;
        public final Map<String, String> form;

        Hit(String path, Map<String, String> form) {
            this.path = path;
            this.form = form;
        }
    }

    /** An open student WebSocket with the class / studentId of its query string, and the texts it sent. */
    public static final class Student {
        public final String classId;
        public final String studentId;
        public final List<String> received = new CopyOnWriteArrayList<>();
        volatile WebSocket socket;

        Student(String classId, String studentId) {
            this.classId = classId;
            this.studentId = studentId;
        }
    }

    /** MockWebServer logs every request at INFO; kept quiet (a strong reference, so the level sticks). */
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());

    private static StandInServer shared;

    private final MockWebServer server = new MockWebServer();
    private final File folder;
    private final File uploadsDir;
    private final File coursewareDir;
    private final AtomicInteger counter = new AtomicInteger();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final List<Hit> hits = new CopyOnWriteArrayList<>();
    private final List<Student> students = new ArrayList<>(); // guarded by itself
    private volatile Evaluation lastEvaluation;

    private StandInServer(File folder) {
        this.folder = folder;
        this.uploadsDir = new File(folder, "uploads");
        this.coursewareDir = new File(folder, "courseware");
    }

    /** Starts a server on 127.0.0.1:8080 keeping its data under folder (created if needed). */
    public static StandInServer start(File folder) throws IOException {
        MOCK_LOG.setLevel(Level.WARNING);
        StandInServer s = new StandInServer(folder.getAbsoluteFile());
        s.uploadsDir.mkdirs();
        new File(s.coursewareDir, "html").mkdirs();
        new File(s.coursewareDir, "exercise").mkdirs();
        s.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() { // answer "Expect: 100-continue" (curl sends it for larger uploads)
                return new MockResponse().setSocketPolicy(SocketPolicy.EXPECT_CONTINUE);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    s.server.takeRequest(0, TimeUnit.SECONDS); // keep MockWebServer's own request log from growing
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                try {
                    return s.handle(request);
                } catch (Exception e) {
                    return json(500, "{\"code\":500,\"msg\":" + JSON.toJSONString(String.valueOf(e)) + "}");
                }
            }
        });
        s.server.start(InetAddress.getByName(HOST), PORT);
        return s;
    }

    /** The instance shared by tests in this JVM: started on first use with a fresh temp folder, then left running. */
    public static synchronized StandInServer shared() {
        if (shared == null) {
            try {
                File tmp = new File(System.getProperty("java.io.tmpdir"));
                tmp.mkdirs();
                shared = start(Files.createTempDirectory(tmp.toPath(), "standin").toFile());
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server could not start on " + HOST + ":" + PORT, e);
            }
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java standin.StandInServer <folder>");
            System.exit(2);
        }
        StandInServer s = start(new File(args[0]));
        System.out.println("StandInServer listening on http://" + HOST + ":" + PORT + " (data in " + s.folder + ")");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- API for tests

    /** Holds html/ and exercise/; drop .zip files there. */
    public File coursewareDir() { return coursewareDir; }

    public List<Upload> uploads() { return new ArrayList<>(uploads); }

    /** The last speech-evaluation request, or null. */
    public Evaluation lastEvaluation() { return lastEvaluation; }

    /** Every request handled, oldest first. */
    public List<Hit> hits() { return new ArrayList<>(hits); }

    /** Student WebSockets currently open. */
    public List<Student> students() {
        synchronized (students) {
            return new ArrayList<>(students);
        }
    }

    /** Forgets recorded requests, closes student sockets and empties the courseware folders. */
    public void reset() {
        uploads.clear();
        hits.clear();
        lastEvaluation = null;
        for (Student st : students()) {
            st.socket.close(1000, "reset");
        }
        synchronized (students) {
            students.clear();
        }
        for (String kind : new String[] {"html", "exercise"}) {
            File[] files = new File(coursewareDir, kind).listFiles();
            if (files != null) for (File f : files) f.delete();
        }
    }

    /** Sends a text message to every open student socket; returns how many it was sent to. */
    public int sendInstruction(String json) {
        int n = 0;
        for (Student st : students()) {
            if (st.socket.send(json)) n++;
        }
        return n;
    }

    /**
     * The teacher connecting to a student's TCP server: writes its own address as one line, then
     * closes. Retries for about 3 seconds while the connection is refused.
     */
    public void connectToStudent(String host, int port) throws IOException {
        long deadline = System.currentTimeMillis() + 3000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), 1000);
                OutputStream out = socket.getOutputStream();
                out.write((socket.getLocalAddress().getHostAddress() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                return;
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    // ---------------------------------------------------------------- request handling

    private MockResponse handle(RecordedRequest request) throws Exception {
        String target = request.getPath() == null ? "/" : request.getPath();
        int q = target.indexOf('?');
        String query = q < 0 ? "" : target.substring(q + 1);
        String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
        String host = request.getHeader("Host") == null ? HOST + ":" + PORT : request.getHeader("Host");
        String contentType = request.getHeader("Content-Type");
        byte[] body = request.getBody().readByteArray();
        Map<String, String> form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                ? parseForm(new String(body, StandardCharsets.UTF_8)) : Collections.emptyMap();
        hits.add(new Hit(path, form));

        switch (path) {
            case "/api/student/answer/uploadImage":
            case "/api/student/answer/uploadVoice":
                return upload(path, host, contentType, body, "id");
            case "/eims/resource/fileUpload_uploadMedia.action":
                return upload(path, host, contentType, body, "mediaId");
            case "/talsatec/evaluate":
                return evaluate(request.getHeader("token"), contentType, body);
            case "/api/common/interaction/checkNewVersion":
                return checkNewVersion(host);
            case "/api/common/interaction/downloadHtml":
                return json(200, "{\"code\":" + (listed("html", form.get("downloadUrl")) ? 0 : 1) + "}");
            case "/api/common/interaction/downloadExercises":
                return json(200, "{\"code\":" + (listed("exercise", form.get("downloadUrl")) ? 0 : 1) + "}");
            case "/eims/websocket/classroomInteraction/student":
                return studentSocket(request, parseForm(query));
            case "/eims/classroom/post": {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                return JSON.isValid(text) && !text.isEmpty()
                        ? json(200, "{\"code\":0,\"received\":" + text + "}")
                        : json(200, "{\"code\":2,\"msg\":\"bad json\"}");
            }
            case "/teacher/connect": {
                String port = parseForm(query).get("port");
                try {
                    connectToStudent(HOST, port == null ? 5307 : Integer.parseInt(port));
                    return json(200, "{\"code\":0}");
                } catch (IOException | NumberFormatException e) {
                    return json(200, "{\"code\":1,\"msg\":" + JSON.toJSONString(String.valueOf(e)) + "}");
                }
            }
            case "/teacher/send":
                return json(200, "{\"code\":0,\"sent\":" + sendInstruction(new String(body, StandardCharsets.UTF_8)) + "}");
            default:
                break;
        }
        if (path.startsWith("/files/")) {
            return serveFile(uploadsDir, path.substring("/files/".length()));
        }
        if (path.startsWith("/courseware/html/") || path.startsWith("/courseware/exercise/")) {
            String rest = path.substring("/courseware/".length());
            int slash = rest.indexOf('/');
            return serveFile(new File(coursewareDir, rest.substring(0, slash)), rest.substring(slash + 1));
        }
        return json(404, "{\"code\":404}");
    }

    private MockResponse upload(String path, String host, String contentType, byte[] body, String idKey) throws IOException {
        Multipart.Part file = null;
        String type = null;
        String boundary = Multipart.boundary(contentType);
        if (boundary != null) {
            for (Multipart.Part p : Multipart.parse(body, boundary)) {
                if (p.name.equals("file") && p.filename != null) file = p;
                if (p.name.equals("type") && p.filename == null) type = p.text();
            }
        }
        if (file == null || file.data.length == 0) {
            return json(200, "{\"code\":1,\"msg\":\"no file\"}");
        }
        int id = counter.incrementAndGet();
        String original = file.filename.isEmpty() ? "upload" : new File(file.filename.replace('\\', '/')).getName();
        File stored = new File(uploadsDir, id + "-" + original.replaceAll("[^A-Za-z0-9._-]", "_"));
        Files.write(stored.toPath(), file.data);
        uploads.add(new Upload(id, path, type, stored, file.filename, file.data.length));
        return json(200, "{\"code\":0,\"" + idKey + "\":" + id + ",\"url\":"
                + JSON.toJSONString("http://" + host + "/files/" + stored.getName()) + "}");
    }

    private MockResponse evaluate(String token, String contentType, byte[] body) {
        String text = null;
        String user = null;
        long audio = -1;
        String boundary = Multipart.boundary(contentType);
        if (boundary != null) {
            for (Multipart.Part p : Multipart.parse(body, boundary)) {
                if (p.name.equals("text")) text = p.text();
                if (p.name.equals("user")) user = p.text();
                if (p.name.equals("voice") && p.filename != null) audio = p.data.length;
            }
        }
        String error = token == null || token.trim().isEmpty() ? "missing token"
                : audio <= 0 ? "missing or empty voice file"
                : text == null || text.trim().isEmpty() ? "empty text" : null;
        String answer;
        if (error != null) {
            answer = "{\"err_code\":1,\"err_info\":" + JSON.toJSONString(error) + "}";
        } else {
            // No speech is analysed here. The answer is built only from the text, the user and the
            // byte count of the voice part, so any recording of enough length gets full marks,
            // whatever it contains.
            int words = text.trim().split("\\s+").length;
            // Score: how much audio arrived for the words, 8000 bytes per word counting as full marks.
            long score = Math.min(100, Math.round(audio * 100.0 / (words * 8000.0)));
            answer = "{\"err_code\":0,\"text\":" + JSON.toJSONString(text) + ",\"user\":" + JSON.toJSONString(user)
                    + ",\"audio_size\":" + audio + ",\"words\":" + words + ",\"score\":" + score + "}";
        }
        lastEvaluation = new Evaluation(text, user, token, Math.max(audio, 0), answer);
        return json(200, answer);
    }

    private MockResponse checkNewVersion(String host) throws Exception {
        return json(200, "{\"code\":0,\"htmlVersion\":" + JSON.toJSONString(version("html"))
                + ",\"exerciseVersion\":" + JSON.toJSONString(version("exercise"))
                + ",\"exerciseUpdateTime\":\"60000\""
                + ",\"htmlUrlList\":" + urlList(host, "html")
                + ",\"exerciseUrlList\":" + urlList(host, "exercise") + "}");
    }

    /** The .zip files of courseware/<kind>, sorted by name. */
    private File[] zips(String kind) {
        File[] files = new File(coursewareDir, kind).listFiles(
                f -> f.isFile() && f.getName().toLowerCase().endsWith(".zip"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** "" when there is no zip, else a short hash of the zips' names, sizes and modification times. */
    private String version(String kind) throws Exception {
        File[] zips = zips(kind);
        if (zips.length == 0) return "";
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        for (File f : zips) {
            sha.update((f.getName() + ":" + f.length() + ":" + f.lastModified() + ";").getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : sha.digest()) hex.append(String.format("%02x", b));
        return hex.substring(0, 10);
    }

    private String urlList(String host, String kind) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder("[");
        for (File f : zips(kind)) {
            if (sb.length() > 1) sb.append(',');
            String url = "http://" + host + "/courseware/" + kind + "/"
                    + URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20");
            sb.append("{\"downloadPath\":").append(JSON.toJSONString(url)).append(",\"name\":").append(JSON.toJSONString(f.getName())).append('}');
        }
        return sb.append(']').toString();
    }

    /** Whether downloadUrl (compared by path, host ignored) is one of the URLs the check lists for kind. */
    private boolean listed(String kind, String downloadUrl) throws UnsupportedEncodingException {
        if (downloadUrl == null) return false;
        String path = downloadUrl.replaceFirst("^[a-zA-Z]+://[^/]*", "");
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        path = URLDecoder.decode(path.replaceAll("/{2,}", "/").replace("+", "%2B"), "UTF-8");
        for (File f : zips(kind)) {
            if (path.equals("/courseware/" + kind + "/" + f.getName())) return true;
        }
        return false;
    }

    private MockResponse studentSocket(RecordedRequest request, Map<String, String> query) {
        if (!"websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return json(400, "{\"code\":400,\"msg\":\"websocket upgrade expected\"}");
        }
        Student student = new Student(query.get("class"), query.get("studentId"));
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                student.socket = webSocket;
                synchronized (students) {
                    students.add(student);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                student.received.add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                remove();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                remove();
            }

            private void remove() {
                synchronized (students) {
                    students.remove(student);
                }
            }
        });
    }

    private static MockResponse serveFile(File dir, String encodedName) throws IOException {
        String name = URLDecoder.decode(encodedName.replace("+", "%2B"), "UTF-8");
        File f = new File(dir, name);
        if (!f.isFile()) {
            return json(404, "{\"code\":404}");
        }
        String type = name.toLowerCase().endsWith(".zip") ? "application/zip" : URLConnection.guessContentTypeFromName(name);
        return new MockResponse()
                .setHeader("Content-Type", type == null ? "application/octet-stream" : type)
                .setBody(new Buffer().write(Files.readAllBytes(f.toPath())));
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                map.put(pair, "");
            }
        }
        return map;
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse()
                .setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body);
    }
}
