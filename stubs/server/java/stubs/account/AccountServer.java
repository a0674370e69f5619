// Stand-in for the account service of the game platform: its HTTP side (address config, static catalogue files, agent sign, web pages, icons) and its TCP side (JSON lines).
package stubs.account;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP: /unity/*.xml (config), /res/Versions.txt and /res/_ydgj/... (catalogue files),
 * /agentsign/... (agent id), /web/{kf,service,charge,payment,withdraw} and /game/{gt} (pages),
 * /img/{name}.png (icons). TCP: one JSON object per line, token handshake, ping/pong, requests
 * answered as {"tag","type","result","body"}; errors carry the text in "result".
 */
public class AccountServer {
    /** AES/CBC/PKCS5Padding, Base64 text: the scheme of the app's AesUtil.decrypt. */
    private static final String AES_KEY = "sd02ydgjHostKey1";
    private static final String AES_IV = "sd02ydgjHostIv01";
    private static final String PONG = "{\"body\":-1,\"tag\":\"pong\",\"type\":\"socket\"}";
    private static final int E = 17, N = 3233;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "account-server");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;
    private ServerSocket tcp;
    private String base;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    // state
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final AtomicInteger nextUserId = new AtomicInteger(10001);
    private final Map<String, String> agentByDevice = new ConcurrentHashMap<>();
    private final Map<String, Object> extraConfig = new ConcurrentHashMap<>();
    private volatile int resourceVersion = 1;
    private final List<Type> types = new ArrayList<>();
    private final List<Plat> plats = new ArrayList<>();
    private final List<Game> games = new ArrayList<>();
    private final List<Map<String, Object>> activities = new ArrayList<>();

    static class User {
        int userid, sex = 1, avatar_no = 1;
        String username, password, nickname, birthday = "", phone, realName, agentId, dateJoined;
        double balance;
        String game, gameToken;
        final Set<String> favourites = new LinkedHashSet<>();
    }

    static class Type {
        int cid, is_o;
        String ctype;
    }

    static class Plat {
        int cid, is_d, is_o;
        String p_code, p_name, w_icon, wl_icon, a_icon;
    }

    static class Game implements Cloneable {
        int cid, is_o, is_d, screen, is_collect, star_level;
        String p_code, gt, gtn, gc, p_icon, a_icon, w_icon;

        Game seenBy(User u) {
            try {
                Game g = (Game) clone();
                g.is_collect = u != null && u.favourites.contains(gt) ? 1 : 0;
                return g;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static class Session {
        final Socket socket;
        final int sample;
        User user;

        Session(Socket socket, int sample) {
            this.socket = socket;
            this.sample = sample;
        }
    }

    /** A request the service turns down; the message goes out as the reply's result. */
    static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    // ---------------------------------------------------------------- life cycle

    /** Binds both ports on 127.0.0.1 (0 = any free one) and returns {httpPort, tcpPort}. */
    public synchronized int[] start(int httpPort, int tcpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(tcpPort, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        buildCatalogue();
        http.createContext("/", this::handleHttp);
        http.setExecutor(pool);
        http.start();
        pool.execute(this::acceptLoop);
        return new int[]{httpPort(), tcpPort()};
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        try {
            if (tcp != null) tcp.close();
        } catch (IOException ignored) {
        }
        dropClients();
        pool.shutdownNow();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    /** The value for the app's MMKV key test_mode_xml. */
    public String xmlUrl() {
        return base + "/unity/ydgjandroid.xml";
    }

    // ---------------------------------------------------------------- test controls

    public void addUser(String username, String password, double balance) {
        User u = newUser(username, password);
        u.balance = balance;
        users.put(username, u);
    }

    public Double balance(String username) {
        User u = users.get(username);
        return u == null ? null : u.balance;
    }

    /** Version served in Versions.txt under "_ydgj" (the app starts from 1). */
    public void setResourceVersion(int version) {
        resourceVersion = version;
    }

    /** The agent id the sign service reports for a device name. */
    public void bindAgent(String deviceName, String agentId) {
        agentByDevice.put(deviceName, agentId);
    }

    /** Adds or replaces a key of the config body (e.g. game_localhosts = encrypt("127.0.0.1:p")). */
    public void setConfig(String key, Object value) {
        extraConfig.put(key, value);
    }

    /** Closes every client connection (the app sees a lost peer). */
    public void dropClients() {
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        clients.clear();
    }

    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(AES_IV.getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- catalogue

    private void buildCatalogue() {
        types.clear();
        plats.clear();
        games.clear();
        activities.clear();
        type(1201, "qipaidating");
        type(1227, "qipai");
        type(1203, "buyupingtai");
        plat(1201, "KY", "开元棋牌");
        plat(1201, "LY", "乐游棋牌");
        game(1201, "KY", "1001", "二八杠", 0, 0);
        game(1201, "KY", "1002", "炸金花", 0, 0);
        game(1201, "LY", "2001", "斗地主", 0, 0);
        game(1201, "LY", "2002", "德州扑克", 2, 0);
        game(1227, null, "1042", "抢庄牛牛", 0, 3);
        game(1227, null, "1055", "看牌抢庄牛牛", 0, 4);
        game(1227, null, "1034", "对战牛牛", 0, 2);
        game(1227, null, "1031", "百人牛牛", 0, 5);
        game(1203, null, "3001", "捕鱼达人", 0, 0);
        game(1203, null, "3002", "金蟾捕鱼", 0, 0);
        Map<String, Object> activity = new LinkedHashMap<>();
        activity.put("activityName", "首充豪礼");
        activity.put("category", "recharge");
        activity.put("detail", gson.toJson(List.of(Map.of(
                "bannerImg", base + "/img/banner_recharge.png",
                "detailImg", base + "/img/detail_recharge.png"))));
        activities.add(activity);
    }

    private void type(int cid, String ctype) {
        Type t = new Type();
        t.cid = cid;
        t.ctype = ctype;
        types.add(t);
    }

    private void plat(int cid, String code, String name) {
        Plat p = new Plat();
        p.cid = cid;
        p.p_code = code;
        p.p_name = name;
        p.w_icon = base + "/img/plat_" + code + ".png";
        p.wl_icon = base + "/img/plat_" + code + "_l.png";
        p.a_icon = p.w_icon;
        plats.add(p);
    }

    private void game(int cid, String pCode, String gt, String name, int isO, int starLevel) {
        Game g = new Game();
        g.cid = cid;
        g.p_code = pCode;
        g.gc = pCode;
        g.gt = gt;
        g.gtn = name;
        g.is_o = isO;
        g.star_level = starLevel;
        g.p_icon = base + "/img/game_" + gt + ".png";
        g.a_icon = g.p_icon;
        g.w_icon = g.p_icon;
        games.add(g);
    }

    private List<Game> gamesOf(Integer cid, String pCode, User u) {
        List<Game> list = new ArrayList<>();
        for (Game g : games) {
            if ((cid == null || g.cid == cid) && (blank(pCode) || pCode.equals(g.p_code))) list.add(g.seenBy(u));
        }
        return list;
    }

    private Game gameByGt(String gt) {
        for (Game g : games) if (g.gt.equals(gt)) return g;
        return null;
    }

    private List<Plat> platsOf(int cid) {
        List<Plat> list = new ArrayList<>();
        for (Plat p : plats) if (p.cid == cid) list.add(p);
        return list;
    }

    // ---------------------------------------------------------------- HTTP

    private void handleHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/unity/") && path.endsWith(".xml")) {
                send(ex, 200, "application/json", gson.toJson(Map.of("body", config())));
            } else if (path.equals("/res/Versions.txt")) {
                send(ex, 200, "text/plain", gson.toJson(Map.of("_ydgj", resourceVersion)));
            } else if (path.startsWith("/res/_ydgj/")) {
                String file = staticFile(path.substring("/res/_ydgj/".length()));
                if (file == null) send(ex, 404, "application/json", "{\"code\":\"NoSuchKey\"}");
                else send(ex, 200, "application/json", file);
            } else if (path.startsWith("/agentsign/")) {
                String device = ex.getRequestHeaders().getFirst("DeviceName");
                String agent = "ydgj".equals(query.get("pid")) && device != null
                        ? agentByDevice.getOrDefault(device, "") : "";
                send(ex, 200, "application/json", gson.toJson(Map.of("agent_id", agent)));
            } else if (path.startsWith("/web/")) {
                webPage(ex, path.substring("/web/".length()), query.get("thirdUserId"));
            } else if (path.startsWith("/game/")) {
                gamePage(ex, path.substring("/game/".length()), query.get("token"));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", icon(path));
            } else {
                send(ex, 404, "text/plain", "not found: " + path);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private Map<String, Object> config() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("web_localhosts", encrypt("127.0.0.1:" + tcpPort()));
        body.put("platformName", "ydgj");
        body.put("resources_url", base + "/res/");
        body.put("gamelogourl", List.of(base));
        body.put("fingerprint", base + "/agentsign/get_agent_sign_v2/");
        body.putAll(serviceUrls());
        body.putAll(extraConfig);
        return body;
    }

    private Map<String, Object> serviceUrls() {
        Map<String, Object> urls = new LinkedHashMap<>();
        urls.put("kf_agent", base + "/web/kf");
        urls.put("cms_service_url", base + "/web/service");
        urls.put("cms_charge_url", base + "/web/charge");
        urls.put("payment_service_url", base + "/web/payment");
        urls.put("withdraw_service_url", base + "/web/withdraw");
        urls.put("cms_official_url", base + "/web/official");
        return urls;
    }

    /** The catalogue files under {resources_url}_ydgj/; null when there is no such file. */
    private String staticFile(String name) {
        switch (name) {
            case "games_data/get_gamesconctrl_typesinfo.json":
                return gson.toJson(types);
            case "activities_data/ydgj_get_activity_new_list.json":
                return gson.toJson(Map.of("data", activities));
            case "activities_data/ydgj_get_notice_new_list.json":
            case "activities_data/ydgj_get_task_new_list.json":
                return gson.toJson(Map.of("data", List.of()));
        }
        String plat = "games_data/get_gamesconctrl_platsinfo@cid~";
        String list = "games_data/get_gamesconctrl_gamesinfo_new@cid~";
        if (name.startsWith(plat) && name.endsWith(".json")) {
            List<Plat> found = platsOf(Integer.parseInt(name.substring(plat.length(), name.length() - 5)));
            return found.isEmpty() ? null : gson.toJson(found);
        }
        if (name.startsWith(list) && name.endsWith(".json")) {
            String[] parts = name.substring(list.length(), name.length() - 5).split("@p_code~");
            int cid = Integer.parseInt(parts[0]);
            String pCode = parts.length > 1 ? parts[1] : null;
            List<Game> found = gamesOf(cid, pCode, null);
            return found.isEmpty() ? null : gson.toJson(gamesBean(cid, pCode, found));
        }
        return null;
    }

    private void webPage(HttpExchange ex, String name, String thirdUserId) throws IOException {
        Map<String, String> titles = Map.of("kf", "在线客服", "service", "客服中心", "charge", "充值",
                "payment", "充值记录", "withdraw", "提现", "official", "官方网站");
        String title = titles.get(name);
        if (title == null) {
            send(ex, 404, "text/plain", "not found: " + name);
            return;
        }
        User u = null;
        for (User x : users.values()) if (String.valueOf(x.userid).equals(thirdUserId)) u = x;
        String who = u == null ? "游客" : esc(u.nickname) + " (" + u.userid + ")，余额 " + money(u.balance);
        send(ex, 200, "text/html; charset=utf-8", page(title, who));
    }

    private void gamePage(HttpExchange ex, String gt, String token) throws IOException {
        Game g = gameByGt(gt);
        User u = null;
        for (User x : users.values()) if (token != null && token.equals(x.gameToken) && gt.equals(x.game)) u = x;
        if (g == null || u == null) {
            send(ex, 403, "text/plain", "invalid game session");
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", page(g.gtn, esc(u.nickname) + "，余额 " + money(u.balance)));
    }

    private static String page(String title, String line) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>"
                + "<body><h1>" + esc(title) + "</h1><p>" + line + "</p></body></html>";
    }

    /** A square in a colour taken from the file name. */
    private static byte[] icon(String path) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.85f)));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---------------------------------------------------------------- TCP

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                clients.add(s);
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Session s = new Session(socket, 1 + random.nextInt(30000));
        try (socket) {
            Map<String, Object> key = new LinkedHashMap<>();
            key.put("sample", s.sample);
            key.put("pubkey", List.of(E, N));
            write(s, envelope("token", "socket", null, key));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isBlank() && !handle(s, line)) return;
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(socket);
        }
    }

    /** Answers one line; false ends the connection. */
    private boolean handle(Session s, String line) throws IOException {
        JsonObject msg = JsonParser.parseString(line).getAsJsonObject();
        String tag = str(msg, "tag");
        JsonObject body = msg.has("body") && msg.get("body").isJsonObject() ? msg.getAsJsonObject("body") : new JsonObject();
        if ("ping".equals(tag)) {
            write(s, PONG);
            return true;
        }
        if ("token".equals(tag)) {
            int token = num(body, "crypt_sample", 0) ^ s.sample;
            boolean valid = token >= 1 && token <= 254 && BigInteger.valueOf(token)
                    .modPow(BigInteger.valueOf(E), BigInteger.valueOf(N)).intValue() == num(body, "crypt_token", -1);
            return valid;
        }
        String replyTag = "account_register".equals(tag) ? "account_loginkey" : tag;
        try {
            write(s, envelope(replyTag, "AccountService", "ok", answer(s, tag, body)));
        } catch (Refusal r) {
            write(s, envelope(tag, "AccountService", r.getMessage(), null));
        }
        return true;
    }

    private Object answer(Session s, String tag, JsonObject body) throws Refusal {
        switch (tag) {
            case "account_register": {
                String username = str(body, "username");
                String password = str(body, "password");
                if (blank(username) || blank(password)) throw new Refusal("用户名和密码不能为空");
                User u = newUser(username, password);
                u.nickname = blank(str(body, "nickname")) ? username : str(body, "nickname");
                u.agentId = str(body, "agentId");
                u.phone = str(body, "phone");
                u.realName = str(body, "realName");
                if (users.putIfAbsent(username, u) != null) throw new Refusal("该用户名已被注册");
                s.user = u;
                return userBean(u);
            }
            case "account_login": {
                User u = users.get(String.valueOf(str(body, "username")));
                String password = str(body, "password");
                boolean ok = u != null && (num(body, "isEncoded", 0) == 1
                        ? md5(u.password).equals(password) : u.password.equals(password));
                if (!ok) throw new Refusal("账号或密码错误");
                s.user = u;
                return userBean(u);
            }
            case "get_account": {
                User u = need(s);
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("userid", u.userid);
                info.put("username", u.username);
                info.put("nickname", u.nickname);
                info.put("sex", u.sex);
                info.put("birthday", u.birthday);
                info.put("avatar_no", u.avatar_no);
                info.put("bag_money", u.balance);
                info.put("date_joined", u.dateJoined);
                return info;
            }
            case "get_gamesconctrl_typesinfo_v2":
                return types;
            case "get_gamesconctrl_platsinfo_v2":
                return platsOf(num(body, "cid", 0));
            case "get_gamesconctrl_gamesinfo_new_v2": {
                int cid = num(body, "cid", 0);
                String pCode = pCode(body);
                return gamesBean(cid, pCode, gamesOf(cid, pCode, s.user));
            }
            case "update_games_collect": {
                User u = need(s);
                String gt = str(body, "gt");
                if (gameByGt(String.valueOf(gt)) == null) throw new Refusal("游戏不存在");
                if (num(body, "type", 0) == 1) u.favourites.add(gt);
                else u.favourites.remove(gt);
                return null;
            }
            case "get_games_collect_v2": {
                User u = need(s);
                Integer cid = body.has("cid") && !body.get("cid").isJsonNull() ? num(body, "cid", 0) : null;
                String pCode = pCode(body);
                List<Game> list = new ArrayList<>();
                for (Game g : gamesOf(cid, pCode, u)) if (g.is_collect == 1) list.add(g);
                return gamesBean(cid, pCode, list);
            }
            case "get_gamesinfo_global_search": {
                String name = str(body, "name");
                List<Game> list = new ArrayList<>();
                if (!blank(name)) for (Game g : gamesOf(null, null, s.user)) if (g.gtn.contains(name.trim())) list.add(g);
                return Map.of("list", list);
            }
            case "cms_info_for_web":
                return serviceUrls();
            case "logout_thirdplat_hand": {
                User u = need(s);
                u.game = null;
                u.gameToken = null;
                return Map.of("money", u.balance);
            }
            case "login_thirdplat_game_app": {
                User u = need(s);
                String gt = String.valueOf(num(body, "gameCategory", 0));
                Game g = gameByGt(gt);
                if (g == null) throw new Refusal("游戏不存在");
                if (g.is_o == 2) throw new Refusal("游戏维护中");
                u.game = gt;
                u.gameToken = Long.toHexString(random.nextLong());
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("gameId", gt);
                data.put("userName", u.username);
                data.put("token", u.gameToken);
                Map<String, Object> bean = new LinkedHashMap<>();
                bean.put("salf", 0);
                bean.put("bg_game_url", base + "/game/" + gt + "?token=" + u.gameToken);
                bean.put("data", data);
                return bean;
            }
            default:
                throw new Refusal("不支持的请求: " + tag);
        }
    }

    private User need(Session s) throws Refusal {
        if (s.user == null) throw new Refusal("请先登录");
        return s.user;
    }

    private User newUser(String username, String password) {
        User u = new User();
        u.userid = nextUserId.getAndIncrement();
        u.username = username;
        u.password = password;
        u.nickname = username;
        u.dateJoined = LocalDate.now().toString();
        return u;
    }

    /** The login reply; the password goes back encoded, as the client's auto login sends it (isEncoded = 1). */
    private static Map<String, Object> userBean(User u) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("userid", u.userid);
        bean.put("username", u.username);
        bean.put("password", md5(u.password));
        bean.put("nickname", u.nickname);
        bean.put("birthday", u.birthday);
        return bean;
    }

    private static Map<String, Object> gamesBean(Integer cid, String pCode, List<Game> list) {
        Map<String, Object> bean = new LinkedHashMap<>();
        if (cid != null) bean.put("cid", cid);
        if (!blank(pCode)) bean.put("p_code", pCode);
        bean.put("list", list);
        return bean;
    }

    private String envelope(String tag, String type, String result, Object body) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tag", tag);
        m.put("type", type);
        if (result != null) m.put("result", result);
        if (body != null) m.put("body", body);
        return gson.toJson(m);
    }

    private void write(Session s, String line) throws IOException {
        synchronized (s) {
            OutputStream out = s.socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    // ---------------------------------------------------------------- small helpers

    /** The request's platform code. */
    private static String pCode(JsonObject body) {
        return str(body, "pCode");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String money(double v) {
        return String.format("%.2f", v);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Args: [httpPort [tcpPort]] (default 0 = any free port). Prints the ports and the xml URL, then serves. */
    public static void main(String[] args) throws Exception {
        AccountServer server = new AccountServer();
        int[] ports = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("http=" + ports[0] + " tcp=" + ports[1] + " xml=" + server.xmlUrl());
        Thread.currentThread().join();
    }
}
