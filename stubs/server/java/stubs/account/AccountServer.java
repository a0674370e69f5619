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
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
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
    private final AtomicInteger nextAddressId = new AtomicInteger(1);
    private final AtomicInteger nextRecordId = new AtomicInteger(1);
    private final Map<String, String> agentByDevice = new ConcurrentHashMap<>();
    private final Map<String, Object> extraConfig = new ConcurrentHashMap<>();
    /** Requests (by tag) whose next one is turned down, with the message to give. */
    private final Map<String, String> refusals = new ConcurrentHashMap<>();
    private volatile int resourceVersion = 1;
    private final List<Type> types = new ArrayList<>();
    private final List<Plat> plats = new ArrayList<>();
    private final List<Game> games = new ArrayList<>();
    private final List<Map<String, Object>> activities = new ArrayList<>();
    private final List<Map<String, Object>> serviceMails = new ArrayList<>();
    /** Each user's inbox (mail_list, mail_read), by user name; mids count up across all inboxes. */
    private final Map<String, List<Map<String, Object>>> inboxes = new LinkedHashMap<>();
    private final AtomicInteger nextMailId = new AtomicInteger(1);
    private final Map<String, SportPlatform> sportPlatforms = new ConcurrentHashMap<>();

    /** A sports platform reached through the platform login: its address, its image domain and its tokens. */
    public interface SportPlatform {
        String url();

        String imgDomain();

        /** A new token for [username], whose bets draw on the user's one balance at [account]. */
        String login(String username, AccountServer account);
    }

    static class User {
        int userid, sex = 1, avatar_no = 1;
        String username, password, nickname, birthday, phone, realName, agentId, dateJoined;
        double balance;
        String game, gameToken;
        final Set<String> favourites = new LinkedHashSet<>();
        final List<Address> addresses = new ArrayList<>();
        final List<Record> records = new ArrayList<>();
        LocalDate signedOn;
        final Set<String> claimedTasks = new LinkedHashSet<>();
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

    /** A delivery address of a user; state 1 marks the default one. */
    static class Address {
        int aid, state;
        String name, telephone, area, address_detail;
    }

    /** A settled bet of a user, on the day it was placed. */
    static class Record {
        String desk_uuid, gameCategory, plat, title, game_name, currency = "CNY";
        double deal_money, win_money;
        transient LocalDate day;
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

    /** Sets [username]'s balance, as a win or a deposit elsewhere would. */
    public void setBalance(String username, double balance) {
        users.get(username).balance = balance;
    }

    public Double balance(String username) {
        User u = users.get(username);
        return u == null ? null : u.balance;
    }

    /** Takes [stake] off [username]'s balance (a withdrawal, a sports bet); false, taking nothing, when it holds less. */
    public boolean take(String username, double stake) {
        User u = users.get(username);
        synchronized (u) {
            if (stake > u.balance) return false;
            u.balance -= stake;
            return true;
        }
    }

    /** Adds a settled bet of [username], placed [daysAgo] days before today; the record lists show it. */
    public void addGameRecord(String username, String gameCategory, String plat, String title, String gameName,
                              double deal, double win, int daysAgo) {
        User u = users.get(username);
        Record r = new Record();
        r.day = LocalDate.now().minusDays(daysAgo);
        r.desk_uuid = plat + r.day.toString().replace("-", "") + String.format("%06d", nextRecordId.getAndIncrement());
        r.gameCategory = gameCategory;
        r.plat = plat;
        r.title = title;
        r.game_name = gameName;
        r.deal_money = deal;
        r.win_money = win;
        synchronized (u) {
            u.records.add(r);
        }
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
    /** Lists a sports platform as category [cid] ([ctype]) with one entry [gt]; its platform login goes to [platform]. */
    public synchronized void addSportPlatform(int cid, String ctype, String gt, String name, SportPlatform platform) {
        if (types.stream().noneMatch(t -> t.cid == cid)) type(cid, ctype);
        if (gameByGt(gt) == null) game(cid, null, gt, name, 0, 0);
        sportPlatforms.put(gt, platform);
    }

    public void setConfig(String key, Object value) {
        extraConfig.put(key, value);
    }

    /** The next request of {@code tag} fails with {@code message}, as when the service cannot answer it. */
    public void refuseNext(String tag, String message) {
        refusals.put(tag, message);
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

    /** For the game-service stand-in: the account a game login names when the password (md5, as the app keeps it) matches, else null. */
    public Map<String, Object> gameLogin(String username, String encodedPassword) {
        User u = username == null ? null : users.get(username);
        if (u == null || !md5(u.password).equals(encodedPassword)) return null;
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("userid", u.userid);
        account.put("nickname", u.nickname);
        account.put("avatar_no", u.avatar_no);
        account.put("balance", u.balance);
        return account;
    }

    /** For the game-service stand-in: a settled round of game [gt] at [deskUuid]; the balance moves by [win]. Returns the balance. */
    public double settleGame(String username, String gt, String deskUuid, double deal, double win) {
        User u = users.get(username);
        Game g = gameByGt(gt);
        Record r = new Record();
        r.day = LocalDate.now();
        r.desk_uuid = deskUuid;
        r.gameCategory = String.valueOf(g.cid);
        r.plat = "NN";
        r.title = "牛牛";
        r.game_name = g.gtn;
        r.deal_money = deal;
        r.win_money = win;
        synchronized (u) {
            u.records.add(r);
            u.balance += win;
            return u.balance;
        }
    }

    /** The notes sent to the customer service (mail_write to 客服). */
    public List<Map<String, Object>> serviceMails() {
        synchronized (serviceMails) {
            return new ArrayList<>(serviceMails);
        }
    }

    /** Puts a mail into [username]'s inbox, unread. */
    public void sendMail(String username, String title, String content) {
        Map<String, Object> mail = new LinkedHashMap<>();
        mail.put("mid", nextMailId.getAndIncrement());
        mail.put("title", title);
        mail.put("content", content);
        mail.put("time", LocalDate.now().toString());
        mail.put("status", 0);
        synchronized (inboxes) {
            inboxes.computeIfAbsent(username, k -> new ArrayList<>()).add(mail);
        }
    }

    /** mail_list: a page of the user's inbox, newest first; status -1 lists all, 0 unread, 1 read. */
    private Object mailList(User u, JsonObject body) {
        int status = num(body, "status", -1), pageIndex = Math.max(1, num(body, "pageIndex", 1)), pageSize = num(body, "pageSize", 20);
        List<Map<String, Object>> rows = new ArrayList<>();
        synchronized (inboxes) {
            for (Map<String, Object> m : inboxes.getOrDefault(u.username, List.of()))
                if (status == -1 || status == (int) m.get("status")) rows.add(0, new LinkedHashMap<>(m));
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("list", rows.subList(Math.min(rows.size(), (pageIndex - 1) * pageSize), Math.min(rows.size(), pageIndex * pageSize)));
        page.put("total", rows.size());
        return page;
    }

    /** mail_read: marks the user's mail [mid] read. */
    private Object mailRead(User u, long mid) throws Refusal {
        synchronized (inboxes) {
            for (Map<String, Object> m : inboxes.getOrDefault(u.username, List.of()))
                if (((Integer) m.get("mid")).longValue() == mid) {
                    m.put("status", 1);
                    return null;
                }
        }
        throw new Refusal("邮件不存在");
    }

    /** logout_thirdplat_game: the user (if any) leaves the third-party game it was logged into. */
    private Object logoutThirdplatGame(User u) {
        if (u == null) return null;
        u.game = null;
        u.gameToken = null;
        return null;
    }

    /** get_real_data: the user's balance as it stands. */
    private Object realData(User u) {
        return Map.of("bag_money", u.balance);
    }

    // ---------------------------------------------------------------- catalogue

    private void buildCatalogue() {
        types.clear();
        plats.clear();
        games.clear();
        activities.clear();
        type(1201, "qipaidating");
        type(1227, "local_game");
        type(HOT_QIPAI, "qipai");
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
        game(1227, null, "1037", "四人牛牛", 0, 3);
        game(1227, null, "1036", "通比牛牛", 0, 3);
        game(1227, null, "1056", "一起牛牛", 0, 3);
        game(1227, null, "10422", "百人抢庄牛牛", 0, 3);
        // the hot chess list: third-party games of the platforms above
        game(HOT_QIPAI, "KY", "1002", "炸金花", 0, 0);
        game(HOT_QIPAI, "KY", "1001", "二八杠", 0, 0);
        game(HOT_QIPAI, "LY", "2001", "斗地主", 0, 0);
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

    /** The hot chess list's category; 炸金花 (gt 1002) runs in the app's own 炸金花 module. */
    private static final int HOT_QIPAI = 1228;
    private static final String MODULE_GAME = "1002";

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
            } else if (path.equals("/ipinfo")) {
                send(ex, 200, "application/json", gson.toJson(Map.of("ip", ex.getRemoteAddress().getAddress().getHostAddress())));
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
            } else if (path.startsWith("/pay/")) {
                payPage(ex, path.substring("/pay/".length()), query);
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

    /** The platform login of a sports category: the platform's address, image domain and a token for the user. */
    private Map<String, Object> loginSportPlatform(User u, JsonObject body) throws Refusal {
        SportPlatform p = sportPlatforms.get(String.valueOf(num(body, "gameCategory", 0)));
        if (p == null) throw new Refusal("游戏不存在");
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("token", p.login(u.username, this));
        bean.put("bg_game_url", p.url());
        bean.put("imgDomain", p.imgDomain());
        return bean;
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

    /** Pay pages: an order's (/pay/order?orderNo=) or a channel's (/pay/{paytype}?money_amount=); nothing gets paid here. */
    private void payPage(HttpExchange ex, String name, Map<String, String> query) throws IOException {
        if (!name.equals("order")) {
            send(ex, 200, "text/html; charset=utf-8", page("充值", "金额 " + esc(query.get("money_amount")) + "，未支付"));
            return;
        }
        Order o = null;
        for (Wallet w : wallets.values()) {
            for (List<Order> list : List.of(w.deposits, w.vipWithdrawals, w.withdrawals)) {
                Order found = find(list, query.get("orderNo"));
                if (found != null) o = found;
            }
        }
        if (o == null) {
            send(ex, 404, "text/plain", "no such order");
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", page("订单 " + o.orderNo,
                "金额 " + money(o.money) + "，" + (o.status == 0 ? "未支付" : esc(o.statusText))));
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

    public static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static Map<String, String> query(String raw) {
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
            String refusal = refusals.remove(tag);
            if (refusal != null) throw new Refusal(refusal);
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
                if (!blank(name)) for (Game g : gamesOf(null, null, s.user)) if (g.cid != HOT_QIPAI && g.gtn.contains(name.trim())) list.add(g);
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
            case "login_thirdplat_game_v2":
                return loginSportPlatform(need(s), body);
            case "login_thirdplat_game_app": {
                User u = need(s);
                String gt = String.valueOf(num(body, "gameCategory", 0));
                Game g = gameByGt(gt);
                if (g == null) throw new Refusal("游戏不存在");
                if (g.is_o == 2) throw new Refusal("游戏维护中");
                u.game = gt;
                u.gameToken = Long.toHexString(random.nextLong());
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("gameId", MODULE_GAME.equals(gt) ? "zjhbs" : gt);
                data.put("userName", u.username);
                data.put("token", u.gameToken);
                Map<String, Object> bean = new LinkedHashMap<>();
                if (MODULE_GAME.equals(gt)) {
                    // the module opens in the app with its routes, the session and its room images
                    data.put("apiGameId", gt);
                    data.put("applobbyroute", base + "/zjh/lobby");
                    data.put("appgameroute", base + "/zjh/game");
                    bean.put("salf", 1);
                    bean.put("roomImgConfig", Map.of("header", base + "/img/zjh_header.png", "roomImgs",
                            List.of(Map.of("tuisai", base + "/img/zjh_tuisai.png", "baoming", base + "/img/zjh_baoming.png"))));
                } else {
                    bean.put("salf", 0);
                    bean.put("bg_game_url", base + "/game/" + gt + "?token=" + u.gameToken);
                }
                bean.put("data", data);
                return bean;
            }
            case "get_activity_new_list":
                return activityList();
            case "get_task_new_list":
                return taskList(need(s));
            case "receive_task_new":
                return receiveTask(need(s), num(body, "taskId", 0), num(body, "recordId", 0));
            case "sign_activity_new":
                return signActivity(need(s), num(body, "activityId", 0), num(body, "ruleId", 0));
            case "get_wechat_web":
                return wechatWeb(need(s), num(body, "agentId", 0));
            case "change_sex":
                return changeSex(need(s), num(body, "sex", 0));
            case "modify_player_info":
                return modifyPlayerInfo(need(s), num(body, "category", 0), str(body, "data"));
            case "avatar_modify":
                return modifyAvatar(need(s), num(body, "aid", 0));
            case "goods_address_list":
                return addressList(need(s));
            case "create_goods_address":
                return createAddress(need(s), body);
            case "update_goods_address":
                return updateAddress(need(s), body);
            case "drop_goods_address":
                return dropAddress(need(s), num(body, "aid", 0));
            case "game_record_category":
                return recordCategories(need(s), str(body, "dayType"));
            case "game_record_detail":
                return recordDetail(need(s), body);
            case "my_extension_v2":
                return myExtension(need(s));
            case "get_rooms":
                return rooms();
            case "get_nnpool_infos":
                return nnPool();
            case "game_record":
                return gameRecords(need(s), body);
            case "mail_write":
                return writeMail(need(s), body);
            case "mail_list":
                return mailList(need(s), body);
            case "mail_read":
                return mailRead(need(s), body.get("mid").getAsLong());
            case "logout_thirdplat_game":
                return logoutThirdplatGame(s.user);
            case "get_real_data":
                return realData(need(s));
            case "get_user_payment_list_sort_new_icon":
                return paymentList();
            case "recharge_way_list":
                return Map.of("info", List.of(List.of("WX", "微信"), List.of("ZFB", "支付宝"), List.of("BANK", "银行卡")));
            case "recharge_bank_merchant_order_v2":
                return rechargeOrder(need(s), body, true);
            case "recharge_bank_merchant_order_new":
                return rechargeOrder(need(s), body, false);
            case "continue_bank_merchant_order":
                return continueOrder(need(s), body);
            case "cancel_deliver_bank_merchant_order":
                return cancelOrder(need(s), body);
            case "deliver_bank_merchant_pay_record":
                return payRecord(need(s));
            case "agent_charge_history_new":
                return chargeHistory(need(s), body);
            case "get_coin_rate":
                return coinRate(body);
            case "get_exchange_zfb_args":
                return withdrawArgs();
            case "get_bind_account_list":
                return bindAccountList(need(s));
            case "bind_pay_account_mult_sdv2":
                return bindAccount(need(s), body);
            case "un_bind_pay_account_mult":
                return unbindAccount(need(s), body);
            case "get_user_withdraw_limit":
                return withdrawLimit(need(s));
            case "treasure_to_zfb_fare_mult_bag":
                return withdraw(need(s), body);
            case "check_deliver_bank_merchant_order_bag":
                return vipWithdraw(need(s), body);
            case "deliver_bank_merchant_withdrawal_record":
                return vipWithdrawRecord(need(s));
            case "get_zfg_charge_record":
                return withdrawHistory(need(s), body);
            default:
                throw new Refusal("不支持的请求: " + tag);
        }
    }

    // ---------------------------------------------------------------- activities and tasks

    /** taskId, group, type, name, remark, target, reward; the daily ones (group 每日任务) start again each day. */
    private static final String[][] TASKS = {
            {"101", "每日任务", "meiri", "每日签到", "每天签到一次", "1", "2"},
            {"102", "每日任务", "chongzhi", "每日充值", "当日充值满100元", "100", "5"},
            {"201", "游戏任务", "qipai", "棋牌达人", "棋牌有效投注满1000元", "1000", "10"},
            {"202", "游戏任务", "zhenren", "视讯达人", "视讯有效投注满1000元", "1000", "10"},
            {"301", "推广任务", "daili", "邀请好友", "邀请1位好友注册", "1", "8"}};

    private static String[] taskDef(int taskId) {
        for (String[] t : TASKS) if (Integer.parseInt(t[0]) == taskId) return t;
        return null;
    }

    /** The record a claim names: today's day number for a daily task, 1 for the others. */
    private static int recordId(String[] t) {
        return "每日任务".equals(t[1]) ? (int) LocalDate.now().toEpochDay() : 1;
    }

    /**
     * The user's progress: signed in today (meiri), users registered with this user's id as their
     * agent (daili); recharges here stay unpaid and bets are not kept, so those count 0.
     */
    private double taskAmount(User u, String[] t) {
        switch (t[2]) {
            case "meiri":
                return LocalDate.now().equals(u.signedOn) ? 1 : 0;
            case "daili": {
                int n = 0;
                for (User x : users.values()) if (String.valueOf(u.userid).equals(x.agentId)) n++;
                return n;
            }
            default:
                return 0;
        }
    }

    private Map<String, Object> activityList() {
        return Map.of("data", activities);
    }

    /** The tasks by group, each with the user's amount and receiveFlag (0 to do, 1 claimable, 2 claimed). */
    private Map<String, Object> taskList(User u) {
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (String[] t : TASKS) {
            double amount = taskAmount(u, t);
            double rule = Double.parseDouble(t[5]);
            int record = recordId(t);
            Map<String, Object> task = new LinkedHashMap<>();
            task.put("taskId", Integer.parseInt(t[0]));
            task.put("recordId", record);
            task.put("receiveFlag", u.claimedTasks.contains(t[0] + "@" + record) ? 2 : amount >= rule ? 1 : 0);
            task.put("type", t[2]);
            task.put("taskName", t[3]);
            task.put("remark", t[4]);
            task.put("ruleAmount", rule);
            task.put("amount", Math.min(amount, rule));
            task.put("rewardAmount", t[6]);
            groups.computeIfAbsent(t[1], k -> new ArrayList<>()).add(task);
        }
        List<Map<String, Object>> data = new ArrayList<>();
        groups.forEach((name, list) -> data.add(Map.of("taskName", name, "customInfo", list)));
        return Map.of("data", data);
    }

    /** Pays a finished task's reward into the balance once per record. */
    private Object receiveTask(User u, int taskId, int recordId) throws Refusal {
        String[] t = taskDef(taskId);
        if (t == null || recordId != recordId(t)) throw new Refusal("任务不存在");
        if (taskAmount(u, t) < Double.parseDouble(t[5])) throw new Refusal("任务未完成");
        synchronized (u) {
            if (!u.claimedTasks.add(taskId + "@" + recordId)) throw new Refusal("该任务奖励已领取");
            u.balance += Double.parseDouble(t[6]);
        }
        return null;
    }

    /** The daily sign-in: the activity is the sign task, the rule its record of today; once a day. */
    private Object signActivity(User u, int activityId, int ruleId) throws Refusal {
        String[] t = taskDef(activityId);
        if (t == null || !"meiri".equals(t[2]) || ruleId != recordId(t)) throw new Refusal("活动不存在");
        if (LocalDate.now().equals(u.signedOn)) throw new Refusal("今日已签到");
        u.signedOn = LocalDate.now();
        return "签到成功";
    }

    /** The agent's share link: the official page carrying the agent id. */
    private String wechatWeb(User u, int agentId) throws Refusal {
        if (agentId != u.userid) throw new Refusal("代理信息错误");
        return base + "/web/official?agentId=" + agentId;
    }

    // ---------------------------------------------------------------- profile, addresses, bet records, promotion

    private Object changeSex(User u, int sex) throws Refusal {
        if (sex != 1 && sex != 2) throw new Refusal("性别错误");
        u.sex = sex;
        return null;
    }

    /** Category 1 sets the birthday (y-M-d), 5 the nickname; the reply echoes category and data. */
    private Map<String, Object> modifyPlayerInfo(User u, int category, String data) throws Refusal {
        if (category == 1) {
            if (data == null || !data.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) throw new Refusal("生日格式错误");
            u.birthday = data;
        } else if (category == 5) {
            if (blank(data)) throw new Refusal("昵称不能为空");
            for (User x : users.values()) if (x != u && data.trim().equals(x.nickname)) throw new Refusal("该昵称已被使用");
            u.nickname = data.trim();
        } else {
            throw new Refusal("不支持的修改类型");
        }
        Map<String, Object> echo = new LinkedHashMap<>();
        echo.put("category", category);
        echo.put("data", category == 5 ? u.nickname : u.birthday);
        return echo;
    }

    /** The avatars are photo_sex_1..20. */
    private Object modifyAvatar(User u, int aid) throws Refusal {
        if (aid < 1 || aid > 20) throw new Refusal("头像不存在");
        u.avatar_no = aid;
        return null;
    }

    private Map<String, Object> addressList(User u) {
        synchronized (u) {
            return Map.of("data", new ArrayList<>(u.addresses));
        }
    }

    private Object createAddress(User u, JsonObject body) throws Refusal {
        Address a = new Address();
        fillAddress(a, body);
        synchronized (u) {
            a.aid = nextAddressId.getAndIncrement();
            u.addresses.add(a);
            keepOneDefault(u, a);
        }
        return null;
    }

    private Object updateAddress(User u, JsonObject body) throws Refusal {
        synchronized (u) {
            Address a = address(u, num(body, "aid", 0));
            Address changed = new Address();
            fillAddress(changed, body);
            a.name = changed.name;
            a.telephone = changed.telephone;
            a.area = changed.area;
            a.address_detail = changed.address_detail;
            a.state = changed.state;
            keepOneDefault(u, a);
        }
        return null;
    }

    private Object dropAddress(User u, int aid) throws Refusal {
        synchronized (u) {
            u.addresses.remove(address(u, aid));
        }
        return null;
    }

    private static Address address(User u, int aid) throws Refusal {
        for (Address a : u.addresses) if (a.aid == aid) return a;
        throw new Refusal("地址不存在");
    }

    private static void fillAddress(Address a, JsonObject body) throws Refusal {
        a.name = str(body, "name");
        a.telephone = str(body, "telephone");
        a.area = str(body, "area");
        a.address_detail = str(body, "address_detail");
        a.state = num(body, "state", 0) == 1 ? 1 : 0;
        if (blank(a.name) || blank(a.telephone) || blank(a.area) || blank(a.address_detail)) throw new Refusal("地址信息不完整");
    }

    /** A new default address takes the mark from the others. */
    private static void keepOneDefault(User u, Address a) {
        if (a.state == 1) for (Address x : u.addresses) if (x != a) x.state = 0;
    }

    /** The first day of a range: today, yesterday, the last 7 or 30 days; null for an unknown one. */
    private static LocalDate firstDay(String dayType) {
        LocalDate today = LocalDate.now();
        switch (String.valueOf(dayType)) {
            case "today": return today;
            case "yesterday": return today.minusDays(1);
            case "7d": return today.minusDays(6);
            case "30d": return today.minusDays(29);
            default: return null;
        }
    }

    /** The user's records of the range, newest first. */
    private static List<Record> recordsOf(User u, String dayType) throws Refusal {
        LocalDate from = firstDay(dayType);
        if (from == null) throw new Refusal("时间类型错误");
        LocalDate to = "yesterday".equals(dayType) ? from : LocalDate.now();
        List<Record> list = new ArrayList<>();
        synchronized (u) {
            for (Record r : u.records) if (!r.day.isBefore(from) && !r.day.isAfter(to)) list.add(r);
        }
        list.sort((a, b) -> b.day.compareTo(a.day));
        return list;
    }

    /** One row per game category and platform with bets in the range: count and sums. */
    private Map<String, Object> recordCategories(User u, String dayType) throws Refusal {
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (Record r : recordsOf(u, dayType)) {
            Map<String, Object> row = rows.computeIfAbsent(r.gameCategory + "@" + r.plat, k -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("gameCategory", r.gameCategory);
                m.put("plat", r.plat);
                m.put("title", r.title);
                m.put("count", 0);
                m.put("deal_money", 0.0);
                m.put("win_money", 0.0);
                return m;
            });
            row.put("count", (int) row.get("count") + 1);
            row.put("deal_money", (double) row.get("deal_money") + r.deal_money);
            row.put("win_money", (double) row.get("win_money") + r.win_money);
        }
        return Map.of("data", new ArrayList<>(rows.values()));
    }

    /** A page of the category's records; winType "" all, "win" won, else lost; totals over all pages. */
    private Map<String, Object> recordDetail(User u, JsonObject body) throws Refusal {
        String gameCategory = str(body, "gameCategory");
        String plat = str(body, "plat");
        String winType = str(body, "winType");
        int pageIndex = Math.max(1, num(body, "pageIndex", 1));
        int pageSize = Math.max(1, num(body, "pageSize", 10));
        List<Record> list = new ArrayList<>();
        double allWin = 0, allDeal = 0;
        for (Record r : recordsOf(u, str(body, "dayType"))) {
            if (!r.gameCategory.equals(gameCategory) || !r.plat.equals(plat)) continue;
            if (!blank(winType) && "win".equals(winType) != r.win_money > 0) continue;
            list.add(r);
            allWin += r.win_money;
            allDeal += r.deal_money;
        }
        int from = Math.min(list.size(), (pageIndex - 1) * pageSize);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("total", list.size());
        page.put("all_win_money", allWin);
        page.put("all_deal_money", allDeal);
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("data", new ArrayList<>(list.subList(from, Math.min(list.size(), from + pageSize))));
        bean.put("page", page);
        return bean;
    }

    // ---------------------------------------------------------------- local card games

    /** Three rooms of each local card game (cid 1227): the ante grows with the room, and so does the money to sit down. */
    private Map<String, Object> rooms() {
        String[] names = {"初级场", "中级场", "高级场"};
        int[] antes = {1, 5, 10};
        List<Map<String, Object>> list = new ArrayList<>();
        for (Game g : gamesOf(1227, null, null)) {
            for (int i = 0; i < names.length; i++) {
                Map<String, Object> room = new LinkedHashMap<>();
                room.put("gt", g.gt);
                room.put("room_id", i + 1);
                room.put("name", names[i]);
                room.put("ante", antes[i]);
                room.put("min_money", antes[i] * 20.0);
                list.add(room);
            }
        }
        return Map.of("list", list);
    }

    /** The jackpot: a base amount plus a tenth of every stake of the local card games; the draw is on the hour. */
    private Map<String, Object> nnPool() {
        double stakes = 0;
        for (User u : users.values()) {
            synchronized (u) {
                for (Record r : u.records) if ("1227".equals(r.gameCategory)) stakes += r.deal_money;
            }
        }
        Map<String, Object> pool = new LinkedHashMap<>();
        pool.put("pool", 8888 + (int) (stakes / 10));
        pool.put("time", 3600 - java.time.LocalTime.now().toSecondOfDay() % 3600);
        return pool;
    }

    /** A page of the user's rounds of the game gameType (gt) from startTime to endTime (yyyy-MM-dd), newest first. */
    private Map<String, Object> gameRecords(User u, JsonObject body) throws Refusal {
        Game g = gameByGt(String.valueOf(str(body, "gameType")));
        if (g == null) throw new Refusal("游戏不存在");
        LocalDate from, to;
        try {
            from = LocalDate.parse(str(body, "startTime"));
            to = LocalDate.parse(str(body, "endTime"));
        } catch (RuntimeException e) {
            throw new Refusal("时间格式错误");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        synchronized (u) {
            for (Record r : u.records) {
                if (!g.gtn.equals(r.game_name) || r.day.isBefore(from) || r.day.isAfter(to)) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("desk_uuid", r.desk_uuid);
                row.put("bet_time", r.day.toString());
                row.put("deal_money", r.deal_money);
                row.put("win_money", r.win_money);
                rows.add(0, row);
            }
        }
        int pageIndex = Math.max(1, num(body, "pageIndex", 1));
        int pageSize = Math.max(1, num(body, "pageSize", 10));
        int first = Math.min(rows.size(), (pageIndex - 1) * pageSize);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("data", new ArrayList<>(rows.subList(first, Math.min(rows.size(), first + pageSize))));
        page.put("total", rows.size());
        return page;
    }

    /** A mail to the customer service (客服); no other recipient takes mail here. */
    private Object writeMail(User u, JsonObject body) throws Refusal {
        if (!"客服".equals(str(body, "toNickname"))) throw new Refusal("收件人不存在");
        if (blank(str(body, "mailContent"))) throw new Refusal("内容不能为空");
        Map<String, Object> mail = new LinkedHashMap<>();
        mail.put("from", u.username);
        mail.put("title", str(body, "mailTitle"));
        mail.put("content", str(body, "mailContent"));
        synchronized (serviceMails) {
            serviceMails.add(mail);
        }
        return null;
    }

    /** The user's invitation code and the registration link that carries it. */
    private Map<String, Object> myExtension(User u) {
        String code = Integer.toString(u.userid, 36).toUpperCase();
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("invitation_code", code);
        bean.put("link", base + "/web/official?agentId=" + u.userid + "&code=" + code);
        return bean;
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

    // ---------------------------------------------------------------- money (recharge and withdraw)

    /** One user's receiving accounts, orders and withdrawals. */
    static class Wallet {
        final List<Map<String, Object>> accounts = new ArrayList<>();
        final List<Order> deposits = new ArrayList<>();
        final List<Order> vipWithdrawals = new ArrayList<>();
        final List<Order> withdrawals = new ArrayList<>();
    }

    /** A recharge order, an exclusive-withdraw order or a withdrawal; status 0 = waiting. */
    static class Order {
        int id;
        String orderNo, ways, time, statusText;
        double money;
        int status;
    }

    private static final double MIN_WITHDRAW = 100, MAX_WITHDRAW = 50000;
    private static final Map<String, String> BIND_TYPES = Map.of("1", "支付宝", "2", "银行卡", "3", "微信");
    private static final Map<String, String> CRYPTO_TYPES = Map.of("10", "USDT-TRC20", "11", "USDT-ERC20");
    private static final Map<String, String> CRYPTO_RATES = Map.of("10", "7.25", "11", "7.20", "USDT", "7.25");
    private final Map<Integer, Wallet> wallets = new ConcurrentHashMap<>();
    private final AtomicInteger nextOrderId = new AtomicInteger(1);

    private Wallet wallet(User u) {
        return wallets.computeIfAbsent(u.userid, k -> new Wallet());
    }

    /** Payment types: [key, name, icon, -, -, tips, -, -, channels, bonus]; channels: [id, -, amounts, name, paytype, pay url]. */
    private List<Object> paymentList() {
        List<Object> list = new ArrayList<>();
        list.add(Arrays.asList("ALIPAY", "支付宝", base + "/img/pay_alipay.png", null, null, "支付宝充值\\n到账快", null, null,
                List.of(channel("1", List.of(100, 500, 1000), "支付宝A", "alipay_a"), channel("2", List.of(200, 2000), "支付宝B", "alipay_b")), "5"));
        list.add(Arrays.asList("USDTPAY", "USDT", base + "/img/pay_usdt.png", null, null, "", null, null,
                List.of(channel("3", List.of(10, 100), "USDT-TRC20", "usdt")), "0"));
        list.add(Arrays.asList("AGENTPAY", "一对一充值", base + "/img/pay_agent.png", null, null, "", null, null, List.of(), "0"));
        return list;
    }

    private List<Object> channel(String id, List<Integer> amounts, String name, String payType) {
        return Arrays.asList(id, null, amounts, name, payType, base + "/pay/" + payType, null, null, null, null, null, null, null, null, "0");
    }

    /** recharge_bank_merchant_order_v2 (with the chosen ways) and _new (without). */
    private Object rechargeOrder(User u, JsonObject body, boolean withWays) throws Refusal {
        Wallet w = wallet(u);
        Order pending = pending(w.deposits);
        if (pending != null) {
            throw new Refusal("1|您有未完成的充值订单," + pending.orderNo + "," + money(pending.money) + "," + pending.time);
        }
        double amount = dbl(body, "money");
        if (amount <= 0) throw new Refusal("请输入正确的金额");
        String ways = withWays ? str(body, "types") : "";
        if (withWays && blank(ways)) throw new Refusal("请选择充值方式");
        Order o = order("CZ", amount);
        o.ways = ways;
        w.deposits.add(o);
        return Map.of("para", payUrl(o));
    }

    /** continue_bank_merchant_order: type 1 a recharge order, 2 an exclusive withdraw. */
    private Object continueOrder(User u, JsonObject body) throws Refusal {
        Wallet w = wallet(u);
        Order o = find(num(body, "type", 0) == 2 ? w.vipWithdrawals : w.deposits, str(body, "orderNum"));
        if (o == null || o.status != 0) throw new Refusal("订单不存在");
        return Map.of("para", payUrl(o));
    }

    private Object cancelOrder(User u, JsonObject body) throws Refusal {
        Order o = find(wallet(u).deposits, str(body, "orderNum"));
        if (o == null || o.status != 0) throw new Refusal("订单不存在");
        o.status = 2;
        o.statusText = "已取消";
        return null;
    }

    /** Rows: pay_order [id, orderNo, status, time, money], pay_record [id, orderNo, status text, money, time]. */
    private Object payRecord(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pay_order", orderRows(wallet(u).deposits, true));
        m.put("pay_record", orderRows(wallet(u).deposits, false));
        return m;
    }

    /** Recharge orders between startTime and endTime (yyyy-MM-dd): [orderNo, money, time, status]. */
    private Object chargeHistory(User u, JsonObject body) {
        return historyRows(wallet(u).deposits, body);
    }

    private Object coinRate(JsonObject body) throws Refusal {
        String rate = CRYPTO_RATES.get(String.valueOf(str(body, "coin")));
        if (rate == null) throw new Refusal("不支持的币种");
        return Map.of("rPrice", Double.parseDouble(rate));
    }

    private Object withdrawArgs() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("min_card_money", MIN_WITHDRAW);
        m.put("max_card_money", MAX_WITHDRAW);
        m.put("min_zfb_money", MIN_WITHDRAW);
        m.put("max_zfb_money", MAX_WITHDRAW);
        return m;
    }

    /** The bound accounts by type: noXnbList [type, accounts], xnbList [type, wallets, rate]. */
    private Object bindAccountList(User u) {
        Wallet w = wallet(u);
        List<Object> noXnb = new ArrayList<>();
        List<Object> xnb = new ArrayList<>();
        for (String type : List.of("2", "1", "3", "10", "11")) {
            List<Map<String, Object>> of = new ArrayList<>();
            for (Map<String, Object> a : w.accounts) if (type.equals(String.valueOf(a.get("bind_type")))) of.add(a);
            if (of.isEmpty()) continue;
            if (CRYPTO_TYPES.containsKey(type)) xnb.add(Arrays.asList(type, of, CRYPTO_RATES.get(type)));
            else noXnb.add(Arrays.asList(type, of));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("bind_list", pairs(BIND_TYPES));
        m.put("noXnbList", noXnb);
        m.put("xnbList", xnb);
        m.put("bind_list_crypto", pairs(CRYPTO_TYPES));
        m.put("url", base + "/img/coin_");
        return m;
    }

    /** bind_pay_account_mult_sdv2: a card needs owner and bank, Alipay and WeChat an owner. */
    private Object bindAccount(User u, JsonObject body) throws Refusal {
        String type = String.valueOf(num(body, "bind_type", 0));
        String account = str(body, "bind_account");
        if (!BIND_TYPES.containsKey(type) && !CRYPTO_TYPES.containsKey(type)) throw new Refusal("不支持的账号类型");
        if (blank(account)) throw new Refusal("请输入账号");
        if (!CRYPTO_TYPES.containsKey(type) && blank(str(body, "owner_name"))) throw new Refusal("请输入姓名");
        if ("2".equals(type) && blank(str(body, "bank_name"))) throw new Refusal("请输入开户银行");
        Wallet w = wallet(u);
        if (account(w, account) != null) throw new Refusal("该账号已绑定");
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("bind_account", account.trim());
        a.put("bank_name", str(body, "bank_name"));
        a.put("owner_name", str(body, "owner_name"));
        a.put("remark", str(body, "remark"));
        a.put("bind_type", Integer.parseInt(type));
        w.accounts.add(a);
        return null;
    }

    private Object unbindAccount(User u, JsonObject body) throws Refusal {
        Wallet w = wallet(u);
        Map<String, Object> a = account(w, str(body, "bindAccount"));
        if (a == null) throw new Refusal("账号不存在");
        w.accounts.remove(a);
        return null;
    }

    /** Today's withdrawals: how many and how much. */
    private Object withdrawLimit(User u) {
        String today = LocalDate.now().toString();
        int count = 0;
        double sum = 0;
        for (Order o : wallet(u).withdrawals) {
            if (o.time.startsWith(today)) {
                count++;
                sum += o.money;
            }
        }
        return Map.of("today_count", count, "today_money", sum);
    }

    /** treasure_to_zfb_fare_mult_bag: money is CNY for card (2), Alipay (1), WeChat (3), coins for a crypto type. */
    private Object withdraw(User u, JsonObject body) throws Refusal {
        Wallet w = wallet(u);
        String type = String.valueOf(num(body, "exchangeType", 0));
        Map<String, Object> a = account(w, str(body, "account"));
        if (a == null || !type.equals(String.valueOf(a.get("bind_type")))) throw new Refusal("收款账号不存在");
        double amount = dbl(body, "money");
        if (amount <= 0) throw new Refusal("请输入正确的金额");
        double cost = amount;
        if (CRYPTO_TYPES.containsKey(type)) {
            cost = amount * Double.parseDouble(CRYPTO_RATES.get(type));
        } else {
            if (amount < MIN_WITHDRAW) throw new Refusal("提现金额不能小于" + MIN_WITHDRAW);
            if (amount > MAX_WITHDRAW) throw new Refusal("提现金额不能大于" + MAX_WITHDRAW);
        }
        if (!take(u.username, cost)) throw new Refusal("余额不足");
        Order o = order("TX", cost);
        o.statusText = "审核中";
        o.status = 1;
        w.withdrawals.add(o);
        return Map.of();
    }

    /** check_deliver_bank_merchant_order_bag: the amount is held from the balance while the order waits. */
    private Object vipWithdraw(User u, JsonObject body) throws Refusal {
        double amount = dbl(body, "money");
        if (amount <= 0) throw new Refusal("请输入正确的金额");
        if (!take(u.username, amount)) throw new Refusal("余额不足");
        Order o = order("ZX", amount);
        wallet(u).vipWithdrawals.add(o);
        return Map.of("para", payUrl(o));
    }

    private Object vipWithdrawRecord(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("withdrawal_order", orderRows(wallet(u).vipWithdrawals, true));
        m.put("withdrawal_record", orderRows(wallet(u).vipWithdrawals, false));
        return m;
    }

    /** Withdrawals between startTime and endTime (yyyy-MM-dd): [orderNo, money, time, status]. */
    private Object withdrawHistory(User u, JsonObject body) {
        return historyRows(wallet(u).withdrawals, body);
    }

    private Order order(String prefix, double money) {
        Order o = new Order();
        o.id = nextOrderId.getAndIncrement();
        o.orderNo = prefix + System.currentTimeMillis() + o.id;
        o.money = money;
        o.time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return o;
    }

    private String payUrl(Order o) {
        return base + "/pay/order?orderNo=" + o.orderNo;
    }

    private static Order pending(List<Order> orders) {
        for (Order o : orders) if (o.status == 0) return o;
        return null;
    }

    private static Order find(List<Order> orders, String orderNo) {
        for (Order o : orders) if (o.orderNo.equals(orderNo)) return o;
        return null;
    }

    private static List<Object> orderRows(List<Order> orders, boolean waiting) {
        List<Object> rows = new ArrayList<>();
        for (Order o : orders) {
            if ((o.status == 0) != waiting) continue;
            rows.add(waiting
                    ? List.of(String.valueOf(o.id), o.orderNo, "匹配中", o.time, money(o.money))
                    : List.of(String.valueOf(o.id), o.orderNo, o.statusText, money(o.money), o.time));
        }
        return rows;
    }

    private static List<Object> historyRows(List<Order> orders, JsonObject body) {
        String start = String.valueOf(str(body, "startTime"));
        String end = String.valueOf(str(body, "endTime"));
        List<Object> rows = new ArrayList<>();
        for (Order o : orders) {
            String day = o.time.substring(0, 10);
            if (day.compareTo(start) < 0 || day.compareTo(end) > 0) continue;
            rows.add(List.of(o.orderNo, money(o.money), o.time, o.status == 0 ? "待支付" : o.statusText));
        }
        return rows;
    }

    private static Map<String, Object> account(Wallet w, String bindAccount) {
        for (Map<String, Object> a : w.accounts) if (a.get("bind_account").equals(bindAccount)) return a;
        return null;
    }

    private static List<Object> pairs(Map<String, String> map) {
        List<Object> list = new ArrayList<>();
        new java.util.TreeMap<>(map).forEach((k, v) -> list.add(List.of(k, v)));
        return list;
    }

    private static double dbl(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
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
