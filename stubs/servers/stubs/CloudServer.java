/*
 * Stand-in for the app's cloud server, used by the tests and the start: a plain JDK HTTP server on
 * 127.0.0.1 (free port), all state in memory and seeded in code. It answers every endpoint the app
 * calls under /battery/app/<name> and /battery/admin/<name> (form posts; one multipart upload) with
 * the envelope {status (1 = ok), msg (Chinese), englishMsg, data}, and serves the files its replies
 * link to: solid-colour PNGs, tiny HTML pages, a two-page PDF, an APK placeholder, uploaded images.
 * It is not a rebuild of a server that commands devices: setAppData applies the Modbus frame to the
 * device record kept here; nothing is relayed to a real device. Public fields are the state a test
 * or a run may read or change; hold the server's lock (synchronized (server)) while changing them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static stubs.CloudFiles.m;

public class CloudServer {
    public static class User {
        public int id;
        public String username, password, email, token = "", headImage = "";
    }

    public static class Group {
        public int id, userId;
        public String name;
    }

    /** A controller known to the cloud; userId 0 = in no account. regs = its registers 0..104 (index = address − 0x8000). */
    public static class Device {
        public int id, userId, groupId, chargeType = 2;
        public String mac, name = "", num, model = "ESP8266", address = "", wifiName = "", ipAddress = "";
        public String deviceType = "TD2107", versionCode = "201211";
        public long lastTime;
        public boolean reporting = true; // uploads its data every 30 s (lastTime = now) while true
        public final int[] regs = new int[105];

        Device() {
            int[] live = {0, 130, 52, 185, 35, 253, 312, 68, 1, 20000, 0, 45000}; // 0 = 12V 档, 13.0V, 5.2A, PV 18.5V ...
            System.arraycopy(live, 0, regs, 0, live.length);
            restoreSettings();
            int[] status = {1, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 3, 2, 128, 0, 95}; // 18 负载开, 19..34
            System.arraycopy(status, 0, regs, 18, status.length);
            regs[38] = 37;
            regs[101] = 0x5678;
            regs[102] = 0x1234;
            regs[103] = 1234; // 123.4 kWh
            regs[104] = 456;  // 0.456 kWh
        }

        // 12..17 出厂值: 浮充 13.8V, 提升 14.4V, 欠压恢复 12.6V, 欠压断开 11.1V (×2^档位), 负载 12h, 电池类型 1
        void restoreSettings() {
            int k = 1 << regs[0];
            int[] s = {138 * k, 144 * k, 126 * k, 111 * k, 12, 1};
            System.arraycopy(s, 0, regs, 12, s.length);
        }

        // 35 = 负载开关 (写 1 切换 status 寄存器 18), 39 = 恢复出厂设置; 命令寄存器执行后清零
        void write(int index, int value) {
            // The register keeps the value masked to 16 bits. Only the value 1 on register 35 or
            // 39 acts as a command and clears the register again; any other value on them just
            // stays stored.
            regs[index] = value & 0xFFFF;
            if (value == 1 && (index == 35 || index == 39)) {
                regs[index] = 0;
                if (index == 39) {
                    restoreSettings();
                } else {
                    regs[18] = regs[18] != 0 ? 0 : 1;
                    regs[4] = regs[18] != 0 ? 35 : 0; // 负载电流 3.5A / 关时 0
                }
            }
        }

        public boolean online() {
            // A reporting device is stamped every 30 s, so it stays inside this 180 s window. The
            // seeded Cabin starts two days back with reporting off, so it is offline.
            return lastTime > System.currentTimeMillis() - 180_000;
        }
    }

    public static class Notice {
        public int id;
        public String title, content, createTime, createAdminName = "admin", imageUrl;
        public final Set<Integer> deletedBy = new HashSet<>();
    }

    /** A shop good (in goods) or an article (in contents); group2/groupId2 = a good's section within its group. */
    public static class Item {
        public int id, groupId, groupId2, sales, commentNum, favouriteNum, reviewNum;
        public String title, keywords, description = "", group2 = "", videoUrl = "";
        public double price;
        public boolean recommend;
    }

    /** A controller model of the design tools: rated charge current (A) and PV input limit (V). */
    public static class Model {
        public String name;
        public boolean mppt;
        public int amps, maxPv, maxVoltageCode;
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, String> codes = new HashMap<>();          // email → last verification code sent
    public final List<Group> groups = new ArrayList<>();                // id 0 (built-in) of every user, then the rest
    public final Map<Integer, Device> devices = new LinkedHashMap<>();
    public final Map<String, Device> devicesByMac = new HashMap<>();
    public final Map<String, Long> otaStarted = new HashMap<>();        // mac → when its firmware update started (ms): 10 % per 1.2 s
    public final List<Notice> notices = new ArrayList<>();
    public final Map<String, byte[]> uploads = new HashMap<>();         // name → uploaded file, served at battery/upload/<name>
    public final Map<String, String> pages = new HashMap<>();           // page key → title, served at battery/page/<key>
    public int showAdvertisement = 1;                                   // AppGoodsAdvertisement: 2 = off
    public String adImage, adUrl;
    public final List<String> bannerPhotos = new ArrayList<>(), bannerDetails = new ArrayList<>();
    public String appVersion = "2.1", wifiPrefix = "LDSOLAR", blePrefix = "LD";
    public final Map<Integer, String> shopGroups = new LinkedHashMap<>(), contentGroups = new LinkedHashMap<>();
    public final List<Item> goods = new ArrayList<>(), contents = new ArrayList<>();
    public final Map<Integer, Set<Integer>> goodsCollections = new HashMap<>(), contentCollections = new HashMap<>();
    public final List<String> instructions = new ArrayList<>();        // names of the instruction pages
    public final Map<String, List<String>> helpCenter = new LinkedHashMap<>();
    public final List<Model> models = new ArrayList<>();
    public final List<String> hotWords = new ArrayList<>(List.of("控制器", "太阳能板", "蓄电池", "MPPT"));
    public final List<String> hotWordsEnglish = new ArrayList<>(List.of("Controller", "Solar panel", "Battery", "MPPT"));
    public final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>(); // api ("app/login") → its replies wait until counted down

    private final HttpServer http;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(CloudServer::daemon);
    private final Random random = new Random();
    private int nextId = 100;

    private CloudServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(CloudServer::daemon));
        seed();
    }

    public static CloudServer start() {
        try {
            CloudServer s = new CloudServer();
            s.http.start();
            s.timer.scheduleAtFixedRate(() -> {
                synchronized (s) {
                    long now = System.currentTimeMillis();
                    s.devices.values().stream().filter(d -> d.reporting).forEach(d -> d.lastTime = now);
                }
            }, 30, 30, TimeUnit.SECONDS);
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "cloud-stub");
        t.setDaemon(true);
        return t;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        timer.shutdownNow();
        http.stop(0);
    }

    /** The controller stand-in calls this after Wi-Fi provisioning: known from now on, online (lastTime = now ms). */
    public synchronized Device deviceOnline(String mac) {
        // MACs are stored and looked up lowercased, so case in the argument does not matter.
        // nextId is shared with group ids, so a new device gets the next free number; for example,
        // id 104 gives num "0104".
        Device d = devicesByMac.get(mac.toLowerCase());
        if (d == null) {
            d = new Device();
            d.id = ++nextId;
            d.mac = mac.toLowerCase();
            d.num = String.format("%04d", d.id);
            devices.put(d.id, d);
            devicesByMac.put(d.mac, d);
        }
        d.reporting = true;
        d.lastTime = System.currentTimeMillis();
        return d;
    }

    public synchronized User user(String username) {
        return users.values().stream().filter(u -> u.username.equals(username)).findFirst().orElse(null);
    }

    /** An absolute link to an HTML page of this server; it already carries a query (the app appends &cen=..&t=..). */
    public synchronized String page(String key, String title) {
        pages.put(key, title);
        return baseUrl() + "battery/page/" + key + "?from=app";
    }

    public String image(String name) {
        return baseUrl() + "battery/img/" + name + ".png";
    }

    // ---------------------------------------------------------------- seed

    private User addUser(String username, String password, String email) {
        User u = new User();
        // Ids are size + 1, which stays unique because no shown code removes a user. Every user
        // also gets the built-in group 0.
        u.id = users.size() + 1;
        u.username = username;
        u.password = password;
        u.email = email;
        users.put(u.id, u);
        addGroup(u.id, 0, "默认分组");
        return u;
    }

    private Group addGroup(int userId, int id, String name) {
        Group g = new Group();
        g.userId = userId;
        g.id = id;
        g.name = name;
        groups.add(g);
        return g;
    }

    private Device seedDevice(int userId, int groupId, String name, String mac, long lastTime) {
        Device d = deviceOnline(mac);
        d.userId = userId;
        d.groupId = groupId;
        d.name = name;
        d.wifiName = "HomeWiFi";
        d.ipAddress = "192.168.1." + d.id;
        d.address = mac;
        d.lastTime = lastTime;
        return d;
    }

    private Item item(List<Item> list, int groupId, String title, String keywords, boolean recommend) {
        Item it = new Item();
        it.id = list.size() + 1;
        it.groupId = groupId;
        it.title = title;
        it.keywords = keywords;
        it.recommend = recommend;
        it.commentNum = 3 * it.id;
        it.favouriteNum = 7 * it.id;
        it.reviewNum = 40 * it.id;
        list.add(it);
        return it;
    }

    private Item good(int groupId, int groupId2, String group2, String title, String keywords, double price, int sales, boolean recommend) {
        Item it = item(goods, groupId, title, keywords, recommend);
        it.groupId2 = groupId2;
        it.group2 = group2;
        it.price = price;
        it.sales = sales;
        return it;
    }

    private void model(String name, boolean mppt, int amps, int maxPv, int maxVoltageCode) {
        Model md = new Model();
        md.name = name;
        md.mppt = mppt;
        md.amps = amps;
        md.maxPv = maxPv;
        md.maxVoltageCode = maxVoltageCode;
        models.add(md);
    }

    private synchronized void seed() {
        User demo = addUser("demo", "123456", "demo@example.com");
        int home = addGroup(demo.id, ++nextId, "Home").id;
        addGroup(demo.id, ++nextId, "Garden");
        long now = System.currentTimeMillis();
        seedDevice(demo.id, home, "Roof", "b8:c3:85:9e:00:01", now);
        Device garage = seedDevice(demo.id, 0, "Garage", "b8:c3:85:9e:00:02", now);
        garage.regs[0] = 1; // 24V 系统
        garage.regs[1] = 262;
        garage.regs[3] = 372;
        garage.restoreSettings();
        Device cabin = seedDevice(demo.id, 0, "Cabin", "b8:c3:85:9e:00:03", now - 2 * 86_400_000L);
        cabin.reporting = false;
        cabin.regs[19] = 0; // 夜晚, 未充电
        cabin.regs[20] = 0;

        String[][] ns = {
                {"Firmware 2.1 released", "Controller firmware 2.1 improves MPPT tracking.", "2024-03-02 09:00:00"},
                {"Server maintenance", "The cloud service pauses on Sunday 02:00-03:00.", "2024-04-10 18:30:00"},
                {"New design tool", "Try the battery design tool in the Design tab.", "2024-05-20 12:00:00"}};
        for (String[] n : ns) {
            Notice no = new Notice();
            no.id = notices.size() + 1;
            no.title = n[0];
            no.content = n[1];
            no.createTime = n[2];
            no.imageUrl = image("notice-" + no.id);
            notices.add(no);
        }

        adImage = image("ad-start");
        adUrl = page("ad-start", "Spring offer");
        for (int i = 1; i <= 3; i++) {
            bannerPhotos.add(image("banner-" + i));
            bannerDetails.add(page("banner-" + i, "Offer " + i));
        }

        shopGroups.put(-1, "Recommend");
        shopGroups.put(1, "Controllers");
        shopGroups.put(2, "Solar panels");
        shopGroups.put(3, "Batteries");
        good(1, 11, "MPPT controllers", "MPPT controller 20A", "控制器 MPPT", 59.9, 320, true);
        good(1, 11, "MPPT controllers", "MPPT controller 40A", "控制器 MPPT", 99.0, 150, false);
        good(1, 12, "PWM controllers", "PWM controller 10A", "控制器 PWM", 19.9, 800, true);
        good(2, 21, "Mono panels", "Mono solar panel 100W", "太阳能板 电池板", 79.0, 210, true);
        good(2, 21, "Mono panels", "Mono solar panel 200W", "太阳能板 电池板", 139.0, 90, false);
        good(3, 31, "Lithium batteries", "LiFePO4 battery 100Ah", "蓄电池 锂电池", 299.0, 60, true);

        contentGroups.put(-1, "Recommend");
        contentGroups.put(1, "News");
        contentGroups.put(2, "Guides");
        item(contents, 1, "Controller firmware 2.1", "控制器 固件", true).description = "What the new firmware changes.";
        item(contents, 2, "How to size a solar system", "太阳能板 蓄电池 设计", true).description = "Panels, battery and controller step by step.";
        item(contents, 2, "Wiring a charge controller", "控制器 接线", false).description = "Battery first, then the panels.";
        Item video = item(contents, 2, "Battery care in winter", "蓄电池 冬季", true);
        video.description = "A short video on cold-weather charging.";
        video.videoUrl = baseUrl() + "battery/file/video.mp4";
        goodsCollections.put(demo.id, new HashSet<>(List.of(1, 4)));
        contentCollections.put(demo.id, new HashSet<>(List.of(2)));

        instructions.addAll(List.of("Quick start", "Wi-Fi setup", "Battery settings", "Firmware update"));
        helpCenter.put("Account", List.of("How to register", "Forgot password"));
        helpCenter.put("Devices", List.of("Add a device", "Device is offline"));
        helpCenter.put("Design", List.of("Battery design"));

        model("PWM-10A", false, 10, 50, 2);
        model("PWM-30A", false, 30, 50, 2);
        model("MPPT-20A", true, 20, 100, 2);
        model("MPPT-40A", true, 40, 150, 4);
        model("MPPT-60A", true, 60, 200, 8);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/") || path.equals("/battery") || path.equals("/battery/")) {
                send(ex, 200, "text/plain", "ok".getBytes(ISO_8859_1));
                return;
            }
            Matcher api = Pattern.compile("/battery/((?:app|admin)/\\w+)").matcher(path);
            if (api.matches()) {
                // The request waits on its latch before reading the body and outside the lock, so
                // other APIs keep answering while this one is held.
                CountDownLatch hold = holds.get(api.group(1));
                if (hold != null) hold.await();
                Map<String, String> f = form(ex);
                Map<String, Object> r;
                synchronized (this) {
                    r = call(api.group(1), f);
                }
                if (r != null) {
                    send(ex, 200, "application/json; charset=utf-8", CloudFiles.json(r).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            String[] file = file(path);
            byte[] body;
            synchronized (this) {
                body = file == null ? null : path.startsWith("/battery/upload/") ? uploads.get(file[1])
                        : CloudFiles.file(file[1], pages);
            }
            if (body == null) {
                send(ex, 404, "text/plain", "not found".getBytes(ISO_8859_1));
            } else {
                send(ex, 200, file[0], body);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ex.close();
        }
    }

    /** {content type, name} of a served file, or null. */
    private static String[] file(String path) {
        Matcher mt = Pattern.compile("/battery/(img|page|file|upload)/(.+)").matcher(path);
        if (!mt.matches()) {
            return null;
        }
        String name = mt.group(2), kind = mt.group(1);
        switch (kind) {
            case "img":
                return name.endsWith(".png") ? new String[]{"image/png", "img/" + name} : null;
            case "page":
                return new String[]{"text/html; charset=utf-8", "page/" + name};
            case "upload":
                return new String[]{"image/jpeg", name};
            default:
                String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".apk")
                        ? "application/vnd.android.package-archive" : "video/mp4";
                return new String[]{type, "file/" + name};
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, type.equals("application/pdf") ? 0 : body.length); // a PDF is streamed (chunked, no length)
        ex.getResponseBody().write(body);
    }

    /** Query and body fields; a multipart file part keeps its bytes as an ISO-8859-1 string. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            // The boundary is everything after "boundary=" with quotes dropped; a Content-Type
            // carrying further parameters after it would keep them.
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
                if (name.find()) {
                    // A part's value starts after its blank line and loses its trailing CRLF. A
                    // file part stays an ISO-8859-1 string, so uploadHeadImage can turn it back
                    // into the exact bytes.
                    String v = part.substring(h + 4, Math.max(h + 4, part.length() - 2)); // 去掉结尾的 \r\n
                    f.put(name.group(1), part.substring(0, h).contains("filename=") ? v
                            : new String(v.getBytes(ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            // The body is appended after the query. A body field therefore overwrites a query
            // field of the same name, because it is put into the map later.
            query = (query == null ? "" : query + "&") + new String(body, StandardCharsets.UTF_8);
        }
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                f.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    // ---------------------------------------------------------------- endpoints

    private static final Set<String> SIGNED_IN = Set.of("app/myInfo", "app/uploadHeadImage", "app/businessCard",
            "app/listAllGroup", "app/addGroup", "app/editGroup", "app/deleteGroup", "app/listDevice", "app/deleteDevice",
            "app/getDeviceListData", "app/getDeviceData", "app/changeDevice", "app/changeDeviceGroup",
            "app/appListInstructions", "app/addDevice", "app/myCollection", "app/deleteNotice",
            "admin/updateDevice", "admin/getProgress");

    private static Map<String, Object> ok(Object data) {
        return m("status", 1, "msg", "成功", "englishMsg", "Success", "data", data);
    }

    private static Map<String, Object> ok(Object data, String msg, String englishMsg) {
        return m("status", 1, "msg", msg, "englishMsg", englishMsg, "data", data);
    }

    private static Map<String, Object> fail(String msg, String englishMsg) {
        return m("status", 0, "msg", msg, "englishMsg", englishMsg);
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static <T> List<T> page(List<T> all, Map<String, String> f) {
        // Pages count from 1. For example, limit 20 and page 2 give items 20..39; a page past the
        // end gives an empty list rather than an error.
        int limit = Math.max(1, num(f.get("limit"), 20)), from = (Math.max(1, num(f.get("page"), 1)) - 1) * limit;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + limit));
    }

    private Group group(int userId, int id) {
        return groups.stream().filter(g -> g.userId == userId && g.id == id).findFirst().orElse(null);
    }

    private Device ownDevice(User u, String id) {
        Device d = devices.get(num(id, -1));
        return d != null && d.userId == u.id ? d : null;
    }

    private Device ownDeviceByMac(User u, String mac) {
        Device d = devicesByMac.get(String.valueOf(mac).toLowerCase());
        return d != null && d.userId == u.id ? d : null;
    }

    private static boolean matches(Item it, String word) {
        String w = word == null ? "" : word.trim().toLowerCase();
        return w.isEmpty() || it.title.toLowerCase().contains(w) || it.keywords.toLowerCase().contains(w);
    }

    private Map<String, Object> goodJson(Item g, User u) {
        return m("id", g.id, "group2", g.group2, "groupId2", g.groupId2, "bannerImage", List.of("img/goods-" + g.id + ".png"),
                "title", g.title, "price", g.price, "sales", g.sales, "url", page("goods-" + g.id, g.title),
                "commentNum", g.commentNum, "favouriteNum", g.favouriteNum, "reviewNum", g.reviewNum,
                "hasCollect", u != null && goodsCollections.getOrDefault(u.id, Set.of()).contains(g.id), "hasFavourite", false);
    }

    private Map<String, Object> contentJson(Item c, User u) {
        return m("id", c.id, "title", c.title, "imageUrl", image("content-" + c.id),
                "contentDetailUrl", page("content-" + c.id, c.title), "description", c.description,
                "commentNum", c.commentNum, "favouriteNum", c.favouriteNum, "reviewNum", c.reviewNum,
                "hasCollect", u != null && contentCollections.getOrDefault(u.id, Set.of()).contains(c.id),
                "hasFavourite", false, "videoUrl", c.videoUrl);
    }

    private static final String[] REGS = {"sysVoltage", "batteryVoltage/", "batteryCurrent/", "pvVoltage/", "loadCurrent/",
            "batteryTemp~", "controlTemp~", "chargePower", "chargeAhHigh16", "chargeAhLow16", "dischargeAhHigh16",
            "dischargeAhLow16", "floatingVoltage/", "boostVoltage/", "underRecoveryVoltage/", "underOffVoltage/",
            "loadWorkTime", "type", "status", "pvNormal", "pvIsCharge", "pvOverVoltage", "batteryUnderVoltage",
            "batteryOverVoltage", "loadShort", "loadOverload", "mpptStatus", "limitPowerStatus",
            "constantVoltageChargingStatus", "overTempProtectionStatus", "chargeStatus", "batteryUnderVoltageTimes",
            "controlRunDays", "loadOverTimes", "chargeFullTimes"};

    /** The 43 fields of getDeviceData, decoded from the registers as AnalysisUtils decodes a device reply. */
    private static Map<String, Object> deviceData(Device d) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < REGS.length; i++) {
            String k = REGS[i];
            int v = d.regs[i];
            r.put(k.replaceAll("[/~]", ""), k.endsWith("/") ? v / 10.0 : k.endsWith("~") ? (short) v / 10.0 : (Object) v);
        }
        r.put("inputCurrent", d.regs[38] / 10.0);
        r.put("deviceType", d.deviceType);
        r.put("versionCode", d.versionCode);
        r.put("codeHigh16", String.format("%04x", d.regs[102]));
        r.put("codeLow16", String.format("%04x", d.regs[101]));
        r.put("totalEle", d.regs[103] / 10.0);
        r.put("todayEle", d.regs[104] / 1000.0);
        r.put("lastTime", d.lastTime);
        return r;
    }

    private Map<String, Object> call(String name, Map<String, String> f) {
        User claimed = users.get(num(f.get("userId"), 0));
        // A user with an empty token has never logged in and never matches. Each login replaces
        // the token, so an older session falls into the expired-login reply below.
        User u = claimed != null && !claimed.token.isEmpty() && claimed.token.equals(f.get("token")) ? claimed : null;
        if (SIGNED_IN.contains(name) && u == null) {
            return num(f.get("userId"), 0) == 0 ? fail("请先登录", "Please log in first")
                    : fail("登录已失效，请重新登录", "Your login has expired, please log in again");
        }
        long now = System.currentTimeMillis();
        Device d;
        Group g;
        switch (name) {
            // ---- 账号
            case "app/login": {
                User found = user(f.getOrDefault("username", ""));
                if (found == null || !found.password.equals(f.get("password"))) {
                    return fail("用户名或密码错误", "Wrong username or password");
                }
                found.token = UUID.randomUUID().toString().replace("-", "");
                return ok(m("userId", found.id, "token", found.token), "登录成功", "Logged in");
            }
            case "app/register": {
                String username = f.getOrDefault("username", "").trim(), email = f.getOrDefault("email", "").trim();
                if (username.isEmpty() || f.getOrDefault("password", "").isEmpty() || email.isEmpty()) {
                    return fail("请填写用户名、密码和邮箱", "Please fill in username, password and email");
                }
                if (user(username) != null) {
                    return fail("用户名已存在", "The username is already taken");
                }
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return fail("邮箱格式不正确", "The email address is not valid");
                }
                if (users.values().stream().anyMatch(x -> x.email.equalsIgnoreCase(email))) {
                    return fail("该邮箱已注册", "The email is already registered");
                }
                addUser(username, f.get("password"), email);
                return ok(null, "注册成功", "Registered");
            }
            case "app/getCode": {
                String email = f.getOrDefault("email", "").trim();
                if (users.values().stream().noneMatch(x -> x.email.equalsIgnoreCase(email))) {
                    return fail("该邮箱未注册", "The email is not registered");
                }
                // A new request overwrites the previous code for that email. The code is six
                // digits, zero-padded; forget removes it once it has been used.
                codes.put(email.toLowerCase(), String.format("%06d", random.nextInt(1_000_000)));
                return ok(null, "验证码已发送到邮箱", "The code has been sent to your email");
            }
            case "app/forget": {
                String email = f.getOrDefault("email", "").trim().toLowerCase(), code = codes.get(email);
                User found = users.values().stream().filter(x -> x.email.equalsIgnoreCase(email)).findFirst().orElse(null);
                if (found == null) {
                    return fail("该邮箱未注册", "The email is not registered");
                }
                if (code == null || !code.equals(f.get("code"))) {
                    return fail("验证码错误", "Wrong verification code");
                }
                if (f.getOrDefault("password", "").isEmpty()) {
                    return fail("请输入新密码", "Please enter a new password");
                }
                found.password = f.get("password");
                codes.remove(email);
                return ok(null, "密码已重置", "Password reset");
            }
            case "app/myInfo":
                return ok(m("username", u.username, "email", u.email,
                        "headImage", u.headImage.isEmpty() ? image("head-default") : u.headImage));
            case "app/uploadHeadImage": {
                String file = f.get("file");
                if (file == null || file.isEmpty()) {
                    return fail("请选择图片", "Please choose an image");
                }
                // The key numbers the upload by the store's size, so each upload gets a new name
                // instead of replacing the old file.
                String key = "head-" + u.id + "-" + (uploads.size() + 1) + ".jpg";
                uploads.put(key, file.getBytes(ISO_8859_1));
                u.headImage = baseUrl() + "battery/upload/" + key;
                return ok(u.headImage, "上传成功", "Uploaded");
            }
            case "app/businessCard":
                return ok(m("imageUrl", image("card-" + u.username)));
            // ---- 分组
            case "app/listAllGroup": {
                return ok(groups.stream().filter(x -> x.userId == u.id).map(x -> m("id", x.id, "name", x.name,
                        "deviceCount", devices.values().stream().filter(v -> v.userId == u.id && v.groupId == x.id).count()))
                        .collect(Collectors.toList()));
            }
            case "app/addGroup": {
                String gName = f.getOrDefault("name", "").trim();
                if (gName.isEmpty()) {
                    return fail("分组名称不能为空", "The group name is empty");
                }
                if (groups.stream().anyMatch(x -> x.userId == u.id && x.name.equals(gName))) {
                    return fail("分组名称已存在", "A group with this name already exists");
                }
                return ok(m("id", addGroup(u.id, ++nextId, gName).id), "添加成功", "Group added");
            }
            case "app/editGroup":
            case "app/deleteGroup":
                g = group(u.id, num(f.get("ids"), -1));
                // Group 0 is each user's built-in group, so it can be neither renamed nor deleted.
                // Deleting another group moves its devices back to group 0.
                if (g == null || g.id == 0) {
                    return fail("分组不存在或不可修改", "The group does not exist or cannot be changed");
                }
                if (name.equals("app/deleteGroup")) {
                    for (Device v : devices.values()) {
                        if (v.userId == u.id && v.groupId == g.id) {
                            v.groupId = 0;
                        }
                    }
                    groups.remove(g);
                    return ok(null, "删除成功", "Group deleted");
                }
                if (f.getOrDefault("name", "").trim().isEmpty()) {
                    return fail("分组名称不能为空", "The group name is empty");
                }
                g.name = f.get("name").trim();
                return ok(null, "修改成功", "Group renamed");
            // ---- 设备
            case "app/listDevice": {
                int gid = num(f.get("groupId"), 0);
                List<Device> mine = devices.values().stream().filter(v -> v.userId == u.id && v.groupId == gid)
                        .collect(Collectors.toList());
                List<Object> out = new ArrayList<>();
                for (Device v : page(mine, f)) {
                    Group vg = group(u.id, v.groupId);
                    out.add(m("id", v.id, "name", v.name, "mac", v.mac, "status", v.online() ? 1 : 0,
                            "chargeType", v.chargeType, "pv", v.regs[3] / 10.0, "voltage", v.regs[1] / 10.0,
                            "electric", v.regs[2] / 10.0, "power", (double) v.regs[7], "num", v.num, "model", v.model,
                            "version", v.versionCode, "serialNumber", String.format("%04x%04x", v.regs[102], v.regs[101]),
                            "wifiName", v.wifiName, "ipAddress", v.ipAddress, "deviceImage", image("device-" + v.deviceType),
                            "groupName", vg == null ? "" : vg.name, "groupId", v.groupId));
                }
                return ok(out);
            }
            case "app/deleteDevice":
                if ((d = ownDevice(u, f.get("id"))) == null) {
                    return fail("设备不存在", "Device not found");
                }
                d.userId = 0;
                d.groupId = 0;
                return ok(null, "删除成功", "Device deleted");
            case "app/getDeviceListData": {
                if ((d = ownDevice(u, f.get("id"))) == null) {
                    return fail("设备不存在", "Device not found");
                }
                boolean charging = d.regs[19] == 1 && d.regs[20] == 1;
                String way = d.regs[28] != 0 ? "CV" : d.regs[27] == 1 ? "CL" : d.regs[26] == 1 ? "MPPT" : "--";
                return ok(m("status", !d.online() ? "离线" : charging ? "充电中" : "未充电",
                        "englishStatus", !d.online() ? "Offline" : charging ? "Charging" : "Not charging",
                        "chargingWay", way, "pvVoltage", d.regs[3] / 10.0, "batteryVoltage", d.regs[1] / 10.0,
                        "current", d.regs[2] / 10.0, "chargingPower", (double) d.regs[7], "lastTime", d.lastTime));
            }
            case "app/getDeviceData":
                return (d = ownDevice(u, f.get("id"))) == null ? fail("设备不存在", "Device not found") : ok(deviceData(d));
            case "app/getDeviceData2":
                d = devicesByMac.get(f.getOrDefault("mac", "").toLowerCase());
                return d == null ? fail("设备不存在", "Device not found") : ok(m("lastTime", d.lastTime));
            case "app/getDeviceImage":
                return ok(image("device-" + (f.getOrDefault("model", "").isEmpty() ? "default"
                        : f.get("model").replaceAll("[^A-Za-z0-9_-]", "_"))));
            case "app/setAppData":
                return setAppData(f, now);
            case "app/changeDevice": {
                if ((d = ownDevice(u, f.get("id"))) == null) {
                    return fail("设备不存在", "Device not found");
                }
                String dName = f.getOrDefault("name", "").trim();
                if (dName.isEmpty() || dName.length() > 10) {
                    return fail("设备名称须为1-10个字符", "The device name must have 1 to 10 characters");
                }
                d.name = dName;
                d.num = f.getOrDefault("num", d.num);
                return ok(null, "修改成功", "Device renamed");
            }
            case "app/changeDeviceGroup":
                if ((d = ownDevice(u, f.get("id"))) == null) {
                    return fail("设备不存在", "Device not found");
                }
                if ((g = group(u.id, num(f.get("groupId"), -1))) == null) {
                    return fail("分组不存在", "The group does not exist");
                }
                d.groupId = g.id;
                return ok(null, "修改成功", "Device moved");
            case "app/appListInstructions":
                if ((d = ownDevice(u, f.get("id"))) == null) {
                    return fail("设备不存在", "Device not found");
                }
                return ok(List.of(m("url", page("manual-" + d.deviceType, d.deviceType + " manual"))));
            case "app/addDevice": {
                d = devicesByMac.get(f.getOrDefault("mac", "").toLowerCase());
                String dName = f.getOrDefault("name", "").trim();
                if (d == null) {
                    return fail("设备未联网，请先完成配网", "The device has not been online yet: set up its Wi-Fi first");
                }
                if (d.userId != 0 && d.userId != u.id) {
                    return fail("该设备已被其他账号添加", "The device belongs to another account");
                }
                if (dName.isEmpty() || dName.length() > 10) {
                    return fail("设备名称须为1-10个字符", "The device name must have 1 to 10 characters");
                }
                if ((g = group(u.id, num(f.get("groupId"), 0))) == null) {
                    return fail("分组不存在", "The group does not exist");
                }
                d.userId = u.id;
                d.groupId = g.id;
                d.name = dName;
                d.model = f.getOrDefault("model", d.model);
                d.address = f.getOrDefault("address", "");
                d.wifiName = f.getOrDefault("wifiName", "");
                d.ipAddress = f.getOrDefault("ipAddress", "");
                return ok(m("id", d.id), "添加成功", "Device added");
            }
            case "admin/updateDevice":
                if ((d = ownDeviceByMac(u, f.get("mac"))) == null) {
                    return fail("设备不存在", "Device not found");
                }
                if (!d.online()) {
                    return fail("设备不在线，无法升级", "The device is offline");
                }
                otaStarted.put(d.mac, System.currentTimeMillis());
                return ok(null, "开始升级", "Update started");
            case "admin/getProgress": {
                d = ownDeviceByMac(u, f.get("mac"));
                Long started = d == null ? null : otaStarted.get(d.mac);
                if (started == null) {
                    return fail("没有进行中的升级", "No firmware update in progress");
                }
                // Integer division makes progress move in 10 % steps. For example, 3 s after the
                // start gives 3000 / 1200 = 2, so 20 %; status turns 3 at 100 %.
                long p = Math.min(100, (System.currentTimeMillis() - started) / 1200 * 10); // 每 1.2 秒前进 10%
                return ok(m("progress", p, "status", p >= 100 ? 3 : 2));
            }
            // ---- 公共信息
            case "app/recommendApp":
                return ok(m("recommendApp", page("app", "Download the app"), "problemHelpUrl", page("help-problem", "Common problems"),
                        "helpDetailUrl", page("help-detail", "How to add a device"), "wifiPrefix", wifiPrefix, "blePrefix", blePrefix));
            case "app/checkUpdate":
                return ok(m("version", appVersion, "url", baseUrl() + "battery/file/app.apk"));
            case "app/AppGoodsAdvertisement":
                return ok(m("showAdvertisement", showAdvertisement, "image", adImage, "url", adUrl));
            case "app/newGoodsAdvertisement":
                return ok(m("photos", bannerPhotos, "details", bannerDetails));
            case "app/listNotice": {
                return ok(page(notices.stream().filter(n -> u == null || !n.deletedBy.contains(u.id))
                        .sorted(Comparator.comparingInt((Notice n) -> n.id).reversed())
                        .map(n -> m("id", n.id, "title", n.title, "content", n.content, "createTime", n.createTime,
                                "createAdminName", n.createAdminName, "imageUrl", n.imageUrl))
                        .collect(Collectors.toList()), f));
            }
            case "app/deleteNotice": {
                int id = num(f.get("id"), -1);
                Notice n = notices.stream().filter(x -> x.id == id).findFirst().orElse(null);
                if (n == null || !n.deletedBy.add(u.id)) {
                    return fail("公告不存在", "Notice not found");
                }
                return ok(null, "删除成功", "Notice deleted");
            }
            case "app/instructionsList": {
                List<Object> out = new ArrayList<>();
                for (int i = 0; i < instructions.size(); i++) {
                    out.add(m("id", i + 1, "name", instructions.get(i), "url", page("intro-" + (i + 1), instructions.get(i))));
                }
                return ok(page(out, f));
            }
            case "app/helpCenter": {
                List<Object> out = new ArrayList<>();
                int[] n = {0};
                helpCenter.forEach((cat, titles) -> out.add(m("name", cat, "list", titles.stream()
                        .map(t -> m("title", t, "url", page("help-" + ++n[0], t))).collect(Collectors.toList()))));
                return ok(out);
            }
            // ---- 商城与内容
            case "app/allGroupShop":
            case "app/allContentGroup":
                return ok((name.equals("app/allGroupShop") ? shopGroups : contentGroups).entrySet().stream()
                        .map(e -> m("id", e.getKey(), "name", e.getValue())).collect(Collectors.toList()));
            case "app/listGroupGoods": {
                int gid = num(f.get("groupId"), -1);
                Comparator<Item> order = "1".equals(f.get("sort")) ? Comparator.comparingInt((Item i) -> -i.sales)
                        : Comparator.comparingInt((Item i) -> i.groupId2).thenComparingInt(i -> i.id);
                return ok(page(goods.stream().filter(i -> (gid == -1 ? i.recommend : i.groupId == gid) && matches(i, f.get("content")))
                        .sorted(order).map(i -> goodJson(i, u)).collect(Collectors.toList()), f));
            }
            case "app/listContent": {
                int gid = num(f.get("groupId"), -1);
                return ok(page(contents.stream().filter(i -> (gid == -1 ? i.recommend : i.groupId == gid) && matches(i, f.get("content")))
                        .map(i -> contentJson(i, u)).collect(Collectors.toList()), f));
            }
            case "app/hotSearch":
                return m("status", 1, "msg", "成功", "englishMsg", "Success", "data", hotWords, "englishData", hotWordsEnglish);
            case "app/myCollection": {
                if ("2".equals(f.get("type"))) {
                    Set<Integer> ids = goodsCollections.getOrDefault(u.id, Set.of());
                    return ok(m("goods", page(goods.stream().filter(i -> ids.contains(i.id)).map(i -> goodJson(i, u))
                            .collect(Collectors.toList()), f)));
                }
                if ("1".equals(f.get("type"))) {
                    Set<Integer> ids = contentCollections.getOrDefault(u.id, Set.of());
                    return ok(m("contents", page(contents.stream().filter(i -> ids.contains(i.id)).map(i -> contentJson(i, u))
                            .collect(Collectors.toList()), f)));
                }
                return fail("类型错误", "Unknown collection type");
            }
            // ---- 设计
            case "app/controllerModelList":
                return ok(models.stream().map(md -> m("controllerModel", md.name, "image", image("model-" + md.name),
                        "designBg", image("bg-" + md.name))).collect(Collectors.toList()));
            case "app/getBatteryDesign":
                return batteryDesign(f);
            case "app/getGoodsResult":
                return goodsResult(f);
            default:
                return null;
        }
    }

    /**
     * data = one Modbus-RTU frame as spaced hex text, checked (slave 1, CRC-16/MODBUS) and applied to the
     * device record: FC06 writes one register, FC16 several, FC03 reads nothing here. Every frame stamps lastTime;
     * a device that is not reporting (offline) gets none.
     */
    private Map<String, Object> setAppData(Map<String, String> f, long now) {
        Device d = devicesByMac.get(f.getOrDefault("mac", "").toLowerCase());
        if (d == null) {
            return fail("设备不存在", "Device not found");
        }
        if (!d.reporting) { // 不在线的设备收不到指令，也不会更新 lastTime
            return fail("设备不在线", "The device is offline");
        }
        String[] hex = f.getOrDefault("data", "").trim().split("\\s+");
        // Short input is padded to 8 bytes so the index reads below stay in range. parsed being
        // false still rejects such a frame.
        byte[] b = new byte[Math.max(8, hex.length)];
        boolean parsed = hex.length >= 8;
        try {
            for (int i = 0; i < hex.length; i++) {
                b[i] = (byte) Integer.parseInt(hex[i], 16);
            }
        } catch (NumberFormatException e) {
            parsed = false;
        }
        // Addresses are offset by 0x8000 to index regs. For example, "01 06 80 23 00 01" plus CRC
        // writes 1 to index 35, which toggles the load. For FC06, cnt is 1 and bytes 4..5 are the
        // value.
        int fc = b[1], start = word(b, 2) - 0x8000, cnt = fc == 6 ? 1 : word(b, 4);
        // An FC16 frame has 7 header bytes, 2 bytes per register and a 2-byte CRC, so its length
        // must be 9 + 2 × cnt. Its byte-count field must equal 2 × cnt.
        if (!parsed || b[0] != 1 || !crcOk(b) || !((fc == 3 || fc == 6) && b.length == 8
                || fc == 0x10 && b.length == 9 + 2 * cnt && (b[6] & 0xFF) == 2 * cnt)) {
            return fail("指令格式错误", "Invalid command frame");
        }
        if (start < 0 || start + cnt > d.regs.length) {
            return fail("寄存器地址错误", "Illegal register address");
        }
        if (fc == 6) {
            d.write(start, word(b, 4));
        }
        for (int i = 0; fc == 0x10 && i < cnt; i++) {
            d.write(start + i, word(b, 7 + 2 * i));
        }
        d.lastTime = now;
        return ok(null, "指令已执行", "Command done");
    }

    private static boolean crcOk(byte[] b) {
        // The CRC sits in the frame's last two bytes, low byte first.
        return CloudFiles.crc(b, b.length - 2) == ((b[b.length - 2] & 0xFF) | (b[b.length - 1] & 0xFF) << 8);
    }

    private static int word(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    /*
     * Sizing rules of the design tools (plain rules of thumb):
     *  - system voltage V = 12 × code (code 1/2/4/8);
     *  - panel array: power = single power × series × parallel; Vmp = vmp × series; its open-circuit voltage
     *    is taken as 1.25 × Vmp, so the controller's PV input must cover vpmStart = Vmp .. vpmEnd = 1.25 × Vmp;
     *  - charge current needed: MPPT = array power / V; PWM = panel current (single power / vmp) × parallel;
     *    PWM needs the array Vmp between 1.2 V and 2 V, MPPT needs it above V;
     *  - controller = the smallest model of the chosen type whose rated current ≥ the need, whose PV limit
     *    ≥ vpmEnd and that supports V;
     *  - battery capacity (Ah) = load power × 8 h a day × 2 days / V; inverter = 1.25 × load power, rounded up
     *    to 100 W.
     * getGoodsResult gives the same figures for a chosen model at its limits: panel power = V × rated current,
     * PV window = 1.2 V .. PV limit (PWM: 1.2 V .. 2 V), load power = V × rated current / 2.
     */
    private Map<String, Object> batteryDesign(Map<String, String> f) {
        double single, vmp, load;
        int series = num(f.get("series"), 0), parallel = num(f.get("parallel"), 0), code = num(f.get("systemVoltage"), 0);
        try {
            single = Double.parseDouble(f.get("singlePower").trim());
            vmp = Double.parseDouble(f.get("vmp").trim());
            load = Double.parseDouble(f.get("loadPower").trim());
        } catch (RuntimeException e) {
            return fail("参数错误", "Invalid parameters");
        }
        if (single <= 0 || vmp <= 0 || load < 0 || series < 1 || parallel < 1 || !List.of(1, 2, 4, 8).contains(code)) {
            return fail("参数错误", "Invalid parameters");
        }
        boolean mppt = "2".equals(f.get("controllerType"));
        int v = 12 * code;
        double power = single * series * parallel, arrayVmp = vmp * series, voc = round1(1.25 * arrayVmp);
        // PWM needs the array Vmp within 1.2..2 × V, and MPPT needs it strictly above V. For
        // example, at code 1 (12 V), PWM accepts 14.4..24 V, so one 18 V panel passes.
        if (mppt ? arrayVmp <= v : arrayVmp < 1.2 * v || arrayVmp > 2 * v) {
            return fail("电池板电压与系统电压不匹配", "The panel voltage does not suit the system voltage");
        }
        // For example, a 100 W panel with vmp 18, parallel 2 and PWM needs 11.1 A. PWM-10A is too
        // small, so PWM-30A is picked, since its 50 V limit covers the 22.5 V voc.
        double need = mppt ? power / v : single / vmp * parallel;
        Model md = models.stream().filter(x -> x.mppt == mppt && x.amps >= need && x.maxPv >= voc && x.maxVoltageCode >= code)
                .min(Comparator.comparingInt(x -> x.amps)).orElse(null);
        if (md == null) {
            return fail("没有合适的控制器", "No controller model fits this system");
        }
        return ok(result(md, v, round1(arrayVmp), voc, Math.round(power), Math.round(load), "battery-" + md.name + "-" + v,
                "Battery design: " + md.name + " " + v + "V"));
    }

    private Map<String, Object> goodsResult(Map<String, String> f) {
        int code = num(f.get("systemVoltage"), 0);
        Model md = models.stream().filter(x -> x.name.equals(f.get("controllerModel"))).findFirst().orElse(null);
        if (md == null) {
            return fail("控制器型号不存在", "Unknown controller model");
        }
        if (!List.of(1, 2, 4, 8).contains(code) || code > md.maxVoltageCode) {
            return fail("该控制器不支持此系统电压", "The controller does not support this system voltage");
        }
        int v = 12 * code;
        // For example, MPPT-20A at code 2 gives V 24, a window of 28.8..100 V, a 480 W board and a
        // 240 W load.
        return ok(result(md, v, round1(1.2 * v), md.mppt ? md.maxPv : 2 * v, (long) v * md.amps, (long) v * md.amps / 2,
                "controller-" + md.name + "-" + v, md.name + " " + v + "V system"));
    }

    private Map<String, Object> result(Model md, int v, double vpmStart, double vpmEnd, long board, long load, String key, String title) {
        return m("vpmStart", vpmStart, "vpmEnd", vpmEnd, "controllerModel", md.name, "batteryBoard", board,
                "loadPower", load, "inverterPower", (long) Math.ceil(load * 1.25 / 100) * 100, "systemVoltage", v,
                "batteryCapacity", (long) Math.ceil(load * 16.0 / v), "url", page("design-" + key, title),
                "imageUrl", image("model-" + md.name), "title", title);
    }

    private static double round1(double x) {
        return Math.round(x * 10) / 10.0;
    }
}
