/*
 * Stand-in for the app's web back end and its cloud phones: pages, software info, device
 * list, uploads, video-quality reports, and per phone the connect answer and the input/AV
 * data it receives. JDK only.
 *
 * Run:  java stubs/server/CloudServer.java [port] [version] [note] [phone specs...]
 *       phone spec = id:token:name[:group[:WxH[:codecs]]], e.g. p1:t1:Phone1:grpA:720x1280:hevc,avc
 * Every request is logged to stdout as "METHOD path?query".
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import static java.nio.charset.StandardCharsets.UTF_8;

public class CloudServer {
    /** One simulated cloud phone and what it has received. */
    public static class Phone {
        public final String id, token, name, group, codecs;
        public final int width, height;
        public final List<String> inputs = Collections.synchronizedList(new ArrayList<>());
        public final List<String> uploads = Collections.synchronizedList(new ArrayList<>());
        public final AtomicInteger videoFrames = new AtomicInteger(), audioFrames = new AtomicInteger(),
                frames = new AtomicInteger();
        public volatile boolean cameraRequested;

        Phone(String id, String token, String name, String group, int width, int height, String codecs) {
            this.id = id; this.token = token; this.name = name; this.group = group == null ? "" : group;
            this.width = width; this.height = height; this.codecs = codecs;
        }
    }

    private record Update(int version, String note, byte[] file) {}

    private static final String JSON = "application/json; charset=utf-8";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Video-quality reports: Authorization header + " " + body. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Phone> phones = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Update> updates = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    public void start() { http.start(); }
    public void stop() { http.stop(0); pool.shutdown(); }
    public int port() { return http.getAddress().getPort(); }
    public String base() { return "http://127.0.0.1:" + port(); }

    /** Offers an update on a channel such as "Mobile" or "Huawei"; a null file makes its download 404. */
    public void offerUpdate(String channel, int version, String note, byte[] file) {
        updates.put(channel, new Update(version, note == null ? "" : note, file));
    }

    public Phone addPhone(String id, String token, String name, String group, int width, int height, String codecs) {
        Phone p = new Phone(id, token, name, group, width, height, codecs);
        phones.put(id, p);
        return p;
    }

    /** One-shot camera request, reported by the phone's next poll. */
    public void requestCamera(String id) {
        Phone p = phones.get(id);
        if (p != null) synchronized (p) { p.cameraRequested = true; }
    }

    private void handle(HttpExchange ex) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/download/") && path.endsWith(".apk")) {
                Update u = updates.get(path.substring(10, path.length() - 4));
                if (u == null || u.file == null) send(ex, 404, JSON, code(404).getBytes(UTF_8));
                else send(ex, 200, "application/vnd.android.package-archive", u.file);
                return;
            }
            String html = page(path);
            if (html != null) { send(ex, 200, "text/html; charset=utf-8", html.getBytes(UTF_8)); return; }
            String json = api(path, k -> q.getOrDefault(k, ""), body, ex.getRequestHeaders().getFirst("Authorization"));
            send(ex, json == null ? 404 : 200, JSON, (json == null ? code(404) : json).getBytes(UTF_8));
        } catch (RuntimeException e) { // a bug here: log it and answer 500
            e.printStackTrace();
            send(ex, 500, JSON, code(500).getBytes(UTF_8));
        } finally { ex.close(); }
    }

    /** JSON answer for an API or phone path, or null if the path is unknown. */
    private String api(String path, Function<String, String> arg, byte[] body, String auth) {
        switch (path) {
            case "/api/softwareInfo": return softwareInfo();
            case "/api/login": {
                if (new String(body, UTF_8).trim().isEmpty()) return code(400, "用户名不能为空");
                String t = UUID.randomUUID().toString();
                tokens.add(t);
                return "{\"code\":0,\"token\":" + js(t) + "}";
            }
            case "/api/devices":
                return tokens.contains(arg.apply("token")) ? devices() : code(401, "登录已失效");
            case "/api/upload": {
                Phone p = phones.get(arg.apply("deviceId"));
                if (p == null) return code(404, "设备不存在: " + arg.apply("deviceId"));
                String name = arg.apply("name");
                p.uploads.add(name + " " + body.length + " " + arg.apply("type") + " " + arg.apply("isAutoDownload"));
                return code(0, name + " 已上传到 " + p.name);
            }
            case "/api/evaData":
                if (auth == null) return code(401);
                reports.add(auth + " " + new String(body, UTF_8));
                return code(0);
            case "/phone/camera":
                if (!phones.containsKey(arg.apply("id"))) return code(131073);
                requestCamera(arg.apply("id"));
                return code(0);
            case "/phone/connect": case "/phone/poll": case "/phone/input": case "/phone/av":
                return phone(path, arg, body);
            default: return null;
        }
    }

    /** Cloud phone endpoints; id and token are checked first. */
    private String phone(String path, Function<String, String> arg, byte[] body) {
        Phone p = phones.get(arg.apply("id"));
        if (p == null) return code(131073);
        if (!p.token.equals(arg.apply("token"))) return code(131074);
        switch (path) {
            case "/phone/connect":
                return "{\"code\":0,\"width\":" + p.width + ",\"height\":" + p.height + ",\"codec\":"
                        + js("video/" + codec(p, arg.apply("decode"))) + ",\"name\":" + js(p.name) + "}";
            case "/phone/poll": {
                int n = p.frames.incrementAndGet();
                boolean camera;
                synchronized (p) { camera = p.cameraRequested; p.cameraRequested = false; }
                return "{\"code\":0,\"frame\":" + n + ",\"camera\":" + camera + "}";
            }
            case "/phone/input":
                p.inputs.add(new String(body, UTF_8));
                return code(0);
            default: // "/phone/av": type=video or audio
                (arg.apply("type").equals("video") ? p.videoFrames : p.audioFrames).incrementAndGet();
                return code(0);
        }
    }

    /** decode=10 prefers hevc, then avc; otherwise avc; else the phone's first codec. */
    private static String codec(Phone p, String decode) {
        List<String> cs = Arrays.asList(p.codecs.split("\\s*,\\s*"));
        if (decode.equals("10") && cs.contains("hevc")) return "hevc";
        return cs.contains("avc") ? "avc" : cs.get(0);
    }

    private String softwareInfo() {
        StringJoiner d = new StringJoiner(",", "{", "}");
        d.add("\"HelpURL\":" + js(base() + "/help"));
        synchronized (updates) {
            for (Map.Entry<String, Update> e : updates.entrySet()) {
                String c = e.getKey();
                boolean mobile = c.equals("Mobile");
                d.add(js("GGPhone" + c + "Version") + ":" + js(String.valueOf(e.getValue().version)));
                d.add(js(mobile ? "GGPhoneMobileUpdateURL" : "GGPhone" + c + "URL") + ":"
                        + js(base() + "/download/" + c + ".apk"));
                d.add(js(mobile ? "GGPhoneAndroidUpdateNote" : "GGPhone" + c + "Note") + ":" + js(e.getValue().note));
            }
        }
        return "{\"code\":0,\"data\":" + d + "}";
    }

    private String devices() {
        List<Phone> list;
        synchronized (phones) { list = new ArrayList<>(phones.values()); }
        Map<String, Integer> groupIds = new LinkedHashMap<>();
        for (Phone p : list) if (!p.group.isEmpty()) groupIds.putIfAbsent(p.group, groupIds.size() + 1);
        StringJoiner groups = new StringJoiner(",", "[", "]"), devices = new StringJoiner(",", "[", "]");
        groupIds.forEach((g, n) -> groups.add("{\"ID\":" + n + ",\"GroupName\":" + js(g) + "}"));
        String expires = js(LocalDateTime.now().plusDays(30).format(TIME));
        for (int i = 0; i < list.size(); i++) {
            Phone p = list.get(i);
            devices.add("{\"DevicesID\":" + js(p.id) + ",\"Name\":" + js(p.name) + ",\"ServerToken\":" + js(p.token)
                    + ",\"GroupID\":" + groupIds.getOrDefault(p.group, 0) + ",\"SortOrder\":" + i
                    + ",\"ExpirationTime\":" + expires + "}");
        }
        return "{\"code\":0,\"devices\":" + devices + ",\"groups\":" + groups + "}";
    }

    /** HTML for a page path, or null. */
    private static String page(String path) {
        switch (path) {
            case "/": return html("云手机", HOME);
            case "/login": return html("登录", LOGIN);
            case "/privacy": return html("隐私政策", "<p>测试用隐私政策。</p>");
            case "/agreement": return html("用户协议", "<p>测试用用户协议。</p>");
            case "/help": return html("帮助", "<p>测试用帮助页面。</p>");
            default: return null;
        }
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static final String HOME = """
    <div id="list"></div>
    <button id="upload">上传文件</button> <button onclick="logout()">退出</button>
    <script>
    function checkWebActive() { return true; }
    function logout() { localStorage.removeItem('token'); location = '/login'; }
    function load() {
      if (!localStorage.uuid) localStorage.uuid = Math.random().toString(36).slice(2) + Date.now().toString(36);
      fetch('/api/devices?token=' + encodeURIComponent(localStorage.token)).then(r => r.json()).then(j => {
        if (j.code != 0) { localStorage.removeItem('token'); location = '/login'; return; }
        var devices = j.devices, groups = j.groups, list = document.getElementById('list');
        devices.forEach(d => {
          var row = list.appendChild(document.createElement('div'));
          row.textContent = d.Name + ' (' + d.DevicesID + ') ';
          var b = row.appendChild(document.createElement('button'));
          b.textContent = '连接';
          b.onclick = () => { if (window.Android) Android.openControl(d.DevicesID,
              JSON.stringify(devices), JSON.stringify(groups), localStorage.uuid); };
        });
        document.getElementById('upload').onclick = () => { if (window.Android)
            Android.openUpload(devices.map(d => d.DevicesID), devices.map(d => d.Name), true); };
      });
    }
    if (!localStorage.token) location = '/login'; else load();
    </script>
    """;

    private static final String LOGIN = """
    <input id="name" type="text" placeholder="用户名"> <button onclick="login()">登录</button>
    <script>
    function checkWebActive() { return true; }
    function login() {
      fetch('/api/login', { method: 'POST', body: document.getElementById('name').value })
        .then(r => r.json()).then(j => {
          if (j.code != 0) { alert(j.msg); return; }
          var t = j.token;
          localStorage.token = t; if (window.Android) Android.saveUserToken(t); location = '/';
        });
    }
    </script>
    """;

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) ex.getResponseBody().write(data);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return m;
    }

    private static String code(int c) { return "{\"code\":" + c + "}"; }
    private static String code(int c, String msg) { return "{\"code\":" + c + ",\"msg\":" + js(msg) + "}"; }

    /** Quoted, escaped JSON string. */
    static String js(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(s).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    public static void main(String[] args) throws Exception {
        CloudServer s = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8321);
        // Placeholder update package: 256 KiB of zeros.
        if (args.length > 1) s.offerUpdate("Mobile", Integer.parseInt(args[1]), args.length > 2 ? args[2] : "", new byte[256 * 1024]);
        for (int i = 3; i < args.length; i++) {
            String[] f = args[i].split(":");
            String[] wh = (f.length > 4 ? f[4] : "720x1280").split("x");
            s.addPhone(f[0], f[1], f[2], f.length > 3 ? f[3] : "", Integer.parseInt(wh[0]), Integer.parseInt(wh[1]),
                    f.length > 5 ? f[5] : "avc");
        }
        s.start();
        System.out.println("CloudServer on " + s.base());
        Thread.currentThread().join(); // keep running
    }
}
