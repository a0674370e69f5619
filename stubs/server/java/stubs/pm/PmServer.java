// Stand-in for the PM sports platform (the "PM体育" page): its HTTP API and its live-odds websocket.
package stubs.pm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import stubs.account.AccountServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static stubs.account.AccountServer.query;

/**
 * Keeps a board of matches (live, later today, on later days) in four sports, their markets and odds,
 * outrights, orders and favourites per user, and the live-odds subscriptions of the sockets. Every
 * answer is computed from the request and this state: the user, the rule menu with its counts, the match
 * lists by rule, sport and order, the outrights, bet checks, single and parlay bets (the stake comes off
 * the user's balance on the account service), the amount. Odds moved or lines locked by {@link #changeOdds} / {@link #lockLine} are
 * pushed ("C105" / "C103") to the sockets subscribed to their match. Tokens come from the platform login
 * on the account service ({@link #login}).
 */
public class PmServer implements AccountServer.SportPlatform {
    /** Rules (menuType): 滚球 live, 串关 parlays (not live), 今日 today (live or later today), 早盘 later days, 收藏, 冠军. */
    static final int LIVE = 1, PARLAY = 2, TODAY = 3, EARLY = 4, COLLECT = 50, CHAMPION = 100;
    static final int MIN_STAKE = 10, MAX_STAKE = 5000;
    static final Map<Integer, String> RULES = new LinkedHashMap<>();
    static final Map<String, String> SPORTS = new LinkedHashMap<>();

    static {
        RULES.put(TODAY, "今日");
        RULES.put(LIVE, "滚球");
        RULES.put(EARLY, "早盘");
        RULES.put(PARLAY, "串关");
        RULES.put(CHAMPION, "冠军");
        RULES.put(COLLECT, "收藏");
        SPORTS.put("1", "足球");
        SPORTS.put("2", "篮球");
        SPORTS.put("5", "网球");
        SPORTS.put("40", "电子竞技");
    }

    private final Gson gson = new Gson();
    private HttpServer http;
    private Socket socket;
    private String base;

    private final Map<String, Account> byToken = new ConcurrentHashMap<>();
    private final Map<String, Account> byUser = new ConcurrentHashMap<>();
    private final List<Match> matches = new ArrayList<>();
    private final List<Outright> outrights = new ArrayList<>();
    private final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private int nextUserId = 880001;
    private int nextOrderId = 1;

    static class Account {
        String userId, username, prefer = "EU";
        /** The account service that holds the user's one balance; bets draw on it. */
        AccountServer bank;

        double amount() {
            return bank.balance(username);
        }
        final Set<String> favourites = new LinkedHashSet<>();
        final List<Map<String, Object>> orders = new ArrayList<>();
    }

    static class Tournament {
        String tid, tn, csid, lurl;
        int tlev;
    }

    static class Match {
        String mid, home, away, mmp = "0";
        Tournament t;
        boolean live, today;
        long mgt;
        int mst, homeScore, awayScore;
        final List<Market> markets = new ArrayList<>();
    }

    /** A market with its one line: hpid, name, play type, line id and state (hs 0 open), options. */
    static class Market {
        String hpid, hpn, hid;
        int hpt, hs;
        final List<Option> options = new ArrayList<>();
    }

    static class Option {
        String oid, on, ot, ots;
        int ov, os = 1;
        Match match;
        Market market;
    }

    static class Outright {
        String csid, onTn, hps;
        long hmgt;
        final List<Option> options = new ArrayList<>();
    }

    // ---------------------------------------------------------------- life cycle

    public synchronized PmServer start() throws IOException, InterruptedException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "pm-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        socket = new Socket(new InetSocketAddress(loopback, 0));
        socket.setReuseAddr(true);
        socket.start();
        if (!socket.started.await(10, TimeUnit.SECONDS)) throw new IOException("socket did not start");
        buildBoard(System.currentTimeMillis());
        return this;
    }

    public synchronized void stop() throws InterruptedException {
        if (http != null) http.stop(0);
        if (socket != null) socket.stop(1000);
    }

    // ---------------------------------------------------------------- the platform login (account service)

    @Override
    public String url() {
        return base + "/pm";
    }

    @Override
    public String imgDomain() {
        return base + "/img";
    }

    /** A new token for [username], whose amount is the balance kept at [account]. */
    @Override
    public synchronized String login(String username, AccountServer account) {
        Account a = byUser.computeIfAbsent(username, k -> {
            Account n = new Account();
            n.userId = String.valueOf(nextUserId++);
            n.username = username;
            return n;
        });
        a.bank = account;
        String token = Long.toHexString(Double.doubleToLongBits(Math.random()));
        byToken.put(token, a);
        return token;
    }

    // ---------------------------------------------------------------- test controls

    public synchronized Double amount(String username) {
        Account a = byUser.get(username);
        return a == null ? null : a.amount();
    }

    public synchronized List<Map<String, Object>> orders(String username) {
        Account a = byUser.get(username);
        return a == null ? List.of() : new ArrayList<>(a.orders);
    }

    /** Ids of the matches of [rule] and sport [csid], in league order. */
    public synchronized List<String> matchIds(int rule, String csid) {
        List<String> ids = new ArrayList<>();
        for (Match m : select(rule, csid, 1, null)) ids.add(m.mid);
        return ids;
    }

    /** The option id of side [side] (0 home, 1 away) of market [market] (0 独赢, 1 让球, 2 大小) of match [mid]. */
    public synchronized String optionOf(String mid, int market, int side) {
        return match(mid).markets.get(market).options.get(side).oid;
    }

    public synchronized int odds(String oid) {
        return option(oid).ov;
    }

    /** A new score of live match [mid]; the apps see it with their next list. */
    public synchronized void score(String mid, int home, int away) {
        Match m = match(mid);
        m.homeScore = home;
        m.awayScore = away;
    }

    /** Marks match [mid] as a favourite of [username] (收藏). */
    public synchronized void collect(String username, String mid) {
        byUser.get(username).favourites.add(mid);
    }

    /** True when a socket is subscribed to match [mid]. */
    public boolean subscribed(String mid) {
        for (Set<String> mids : subscriptions.values()) if (mids.contains(mid)) return true;
        return false;
    }

    /** New odds for an option, pushed as C105 to the sockets subscribed to its match. */
    public void changeOdds(String oid, int ov) {
        Map<String, Object> push;
        String mid;
        synchronized (this) {
            Option o = option(oid);
            o.ov = ov;
            mid = o.match.mid;
            push = push("C105", o.match, o.market, List.of(optionMap(o)));
        }
        send(mid, gson.toJson(push));
    }

    /** Locks (hs 1) or opens (hs 0) the line of a market, pushed as C103 to the sockets subscribed to its match. */
    public void lockLine(String mid, int market, int hs) {
        Map<String, Object> push;
        synchronized (this) {
            Match m = match(mid);
            Market k = m.markets.get(market);
            k.hs = hs;
            push = push("C103", m, k, null);
        }
        send(mid, gson.toJson(push));
    }

    /** Sends [text] as it is to every socket (e.g. text that is not JSON). */
    public void pushText(String text) {
        for (WebSocket ws : subscriptions.keySet()) ws.send(text);
    }

    // ---------------------------------------------------------------- the board

    private void buildBoard(long now) {
        Tournament epl = tournament("101", "英格兰超级联赛", "1", 1);
        Tournament liga = tournament("102", "西班牙甲级联赛", "1", 1);
        Tournament nba = tournament("201", "NBA", "2", 1);
        Tournament atp = tournament("501", "ATP 巡回赛", "5", 2);
        Tournament lpl = tournament("4001", "LPL", "40", 2);
        long hour = 3_600_000L;
        long laterToday = Math.min(now + 2 * hour, startOfTomorrow(now) - 60_000L);
        match("1001", epl, "曼联", "切尔西", now - hour / 2, true, true, new int[]{85000, 95000, 90000, 92000, 88000, 96000});
        match("1002", nba, "湖人", "勇士", now - hour / 4, true, true, new int[]{70000, 110000, 91000, 91000, 90000, 90000});
        match("1003", lpl, "JDG", "BLG", now - hour / 6, true, true, new int[]{60000, 120000, 85000, 95000, 90000, 90000});
        match("1004", epl, "阿森纳", "利物浦", laterToday, false, true, new int[]{110000, 65000, 93000, 89000, 87000, 97000});
        match("1005", liga, "皇家马德里", "巴塞罗那", laterToday - 120_000L, false, true, new int[]{95000, 85000, 90000, 92000, 91000, 91000});
        match("1006", nba, "凯尔特人", "热火", laterToday - 60_000L, false, true, new int[]{55000, 150000, 90000, 92000, 88000, 94000});
        match("1007", atp, "德约科维奇", "阿尔卡拉斯", laterToday, false, true, new int[]{80000, 100000, 92000, 90000, 86000, 98000});
        match("1008", liga, "马德里竞技", "塞维利亚", startOfTomorrow(now) + 20 * hour, false, false, new int[]{75000, 120000, 94000, 88000, 90000, 92000});
        match("1009", epl, "热刺", "曼城", startOfTomorrow(now) + 44 * hour, false, false, new int[]{200000, 40000, 89000, 93000, 85000, 99000});
        Match live = match("1001");
        live.mmp = "6";
        live.mst = 1800;
        live.homeScore = 1;
        Match nbaLive = match("1002");
        nbaLive.mmp = "14";
        nbaLive.mst = 900;
        nbaLive.homeScore = 55;
        nbaLive.awayScore = 50;
        match("1003").mmp = "100";
        outright(epl, "英超 冠军", now + 60 * 24 * hour, new String[]{"曼城", "阿森纳", "利物浦"}, new int[]{150000, 250000, 300000});
        outright(nba, "NBA 总冠军", now + 90 * 24 * hour, new String[]{"凯尔特人", "掘金"}, new int[]{200000, 450000});
    }

    private Tournament tournament(String tid, String tn, String csid, int tlev) {
        Tournament t = new Tournament();
        t.tid = tid;
        t.tn = tn;
        t.csid = csid;
        t.tlev = tlev;
        t.lurl = "league_" + tid + ".png";
        return t;
    }

    /** [odds]: home/away of 独赢, 让球 and 大小. */
    private void match(String mid, Tournament t, String home, String away, long mgt, boolean live, boolean today, int[] odds) {
        Match m = new Match();
        m.mid = mid;
        m.t = t;
        m.home = home;
        m.away = away;
        m.mgt = mgt;
        m.live = live;
        m.today = today;
        market(m, "1", "独赢", 1, new String[]{home, away}, new int[]{odds[0], odds[1]});
        market(m, "4", "让球", 2, new String[]{home + " -0.5", away + " +0.5"}, new int[]{odds[2], odds[3]});
        market(m, "2", "大小", 3, new String[]{"大 2.5", "小 2.5"}, new int[]{odds[4], odds[5]});
        matches.add(m);
    }

    private void market(Match m, String hpid, String hpn, int hpt, String[] names, int[] odds) {
        Market k = new Market();
        k.hpid = hpid;
        k.hpn = hpn;
        k.hpt = hpt;
        k.hid = m.mid + "-" + hpid;
        for (int i = 0; i < 2; i++) {
            Option o = new Option();
            o.oid = k.hid + "-" + (i + 1);
            o.on = names[i];
            o.ot = String.valueOf(i + 1);
            o.ots = "T" + (i + 1);
            o.ov = odds[i];
            o.match = m;
            o.market = k;
            k.options.add(o);
        }
        m.markets.add(k);
    }

    private void outright(Tournament t, String name, long closes, String[] teams, int[] odds) {
        Outright r = new Outright();
        r.csid = t.csid;
        r.onTn = t.tn;
        r.hps = name;
        r.hmgt = closes;
        for (int i = 0; i < teams.length; i++) {
            Option o = new Option();
            o.oid = "C" + t.tid + "-" + (i + 1);
            o.on = teams[i];
            o.ov = odds[i];
            r.options.add(o);
        }
        outrights.add(r);
    }

    private boolean inRule(Match m, int rule, Account a) {
        switch (rule) {
            case LIVE:
                return m.live;
            case TODAY:
                return m.today;
            case EARLY:
                return !m.today;
            case PARLAY:
                return !m.live;
            case COLLECT:
                return a != null && a.favourites.contains(m.mid);
            default:
                return false;
        }
    }

    /** The matches of a rule ([csid] null: all sports); sort 1 by league then start, 2 by start. */
    private List<Match> select(int rule, String csid, int sort, Account a) {
        List<Match> list = new ArrayList<>();
        for (Match m : matches) if (inRule(m, rule, a) && (csid == null || csid.equals(m.t.csid))) list.add(m);
        Comparator<Match> byStart = Comparator.comparingLong(m -> m.mgt);
        list.sort(sort == 2 ? byStart : Comparator.<Match, String>comparing(m -> m.t.tid).thenComparing(byStart));
        return list;
    }

    private List<Outright> outrightsOf(String csid) {
        List<Outright> list = new ArrayList<>();
        for (Outright r : outrights) if (csid == null || csid.equals(r.csid)) list.add(r);
        return list;
    }

    private Match match(String mid) {
        for (Match m : matches) if (m.mid.equals(mid)) return m;
        throw new IllegalArgumentException("no match " + mid);
    }

    private Option option(String oid) {
        for (Match m : matches) for (Market k : m.markets) for (Option o : k.options) if (o.oid.equals(oid)) return o;
        return null;
    }

    // ---------------------------------------------------------------- HTTP

    static class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/img/") && path.endsWith(".png")) {
                AccountServer.send(ex, 200, "image/png", icon(path));
                return;
            }
            if (!path.startsWith("/pm/")) {
                AccountServer.send(ex, 404, "text/plain", "not found: " + path);
                return;
            }
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            JsonObject body = new JsonObject();
            if ("POST".equals(ex.getRequestMethod())) {
                JsonElement e = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (e.isJsonObject()) body = e.getAsJsonObject();
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            try {
                Object data;
                synchronized (this) {
                    data = answer(path.substring("/pm/".length()), ex.getRequestHeaders().getFirst("token"), query, body);
                }
                reply.put("code", "0");
                reply.put("data", data);
            } catch (Refusal r) {
                reply.put("code", r.code);
                reply.put("msg", r.getMessage());
            }
            AccountServer.send(ex, 200, "application/json", gson.toJson(reply));
        } catch (RuntimeException e) {
            AccountServer.send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private Object answer(String call, String token, Map<String, String> query, JsonObject body) throws Refusal {
        Account a = token == null ? null : byToken.get(token);
        if (a == null) throw new Refusal("401", "登录已失效");
        switch (call) {
            case "user/info":
                return Map.of("userId", a.userId, "userMarketPrefer", a.prefer);
            case "user/preference":
                a.prefer = str(body, "userMarketPrefer");
                return null;
            case "user/amount":
                return a.amount();
            case "menu/list":
                return menu(a);
            case "match/list":
                return matchList(a, intOf(query.get("menuType")), query.get("sportId"), intOf(query.get("sort")));
            case "bet/info":
                return betInfo(a, legs(List.of(String.valueOf(query.get("oids")).split(","))));
            case "bet/single":
                return betSingle(a, body);
            case "bet/series":
                return betSeries(a, body);
            case "socket/url":
                return "ws://127.0.0.1:" + socket.getPort() + "/";
            default:
                throw new Refusal("404", "不支持的请求: " + call);
        }
    }

    /** Each rule with its number of matches, and its sports with theirs. */
    private List<Object> menu(Account a) {
        List<Object> menu = new ArrayList<>();
        RULES.forEach((rule, name) -> {
            List<Object> sports = new ArrayList<>();
            int total = 0;
            for (String csid : SPORTS.keySet()) {
                int count = rule == CHAMPION ? outrightsOf(csid).size() : select(rule, csid, 1, a).size();
                total += count;
                Map<String, Object> sub = new LinkedHashMap<>();
                sub.put("menuId", rule + "-" + csid);
                sub.put("menuName", SPORTS.get(csid));
                sub.put("count", count);
                sub.put("field1", csid);
                sports.add(sub);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("menuType", rule);
            m.put("menuName", name);
            m.put("count", total);
            m.put("subList", sports);
            menu.add(m);
        });
        return menu;
    }

    private Map<String, Object> matchList(Account a, int rule, String csid, int sort) {
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("menuType", rule);
        if (rule == CHAMPION) {
            List<Object> champion = new ArrayList<>();
            for (Outright r : outrightsOf(csid)) {
                List<Object> ol = new ArrayList<>();
                for (Option o : r.options) ol.add(optionMap(o));
                Map<String, Object> hps = new LinkedHashMap<>();
                hps.put("hps", r.hps);
                hps.put("hmgt", String.valueOf(r.hmgt));
                hps.put("ol", ol);
                champion.add(Map.of("onTn", r.onTn, "hps", List.of(hps)));
            }
            list.put("champion", champion);
            return list;
        }
        List<Object> data = new ArrayList<>();
        for (Match m : select(rule, csid, sort, a)) data.add(matchMap(m));
        list.put("data", data);
        return list;
    }

    private Map<String, Object> matchMap(Match m) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("mid", m.mid);
        map.put("tid", m.t.tid);
        map.put("tn", m.t.tn);
        map.put("tlev", m.t.tlev);
        map.put("lurl", m.t.lurl);
        map.put("mhn", m.home);
        map.put("man", m.away);
        map.put("mhlu", List.of("team_" + m.mid + "_1.png"));
        map.put("malu", List.of("team_" + m.mid + "_2.png"));
        map.put("msc", m.live ? List.of("S1|" + m.homeScore + ":" + m.awayScore) : List.of());
        map.put("mmp", m.mmp);
        map.put("csid", m.t.csid);
        map.put("csna", SPORTS.get(m.t.csid));
        map.put("mst", String.valueOf(m.mst));
        map.put("mgt", String.valueOf(m.mgt));
        List<Object> hps = new ArrayList<>();
        for (Market k : m.markets) {
            List<Object> ol = new ArrayList<>();
            for (Option o : k.options) ol.add(optionMap(o));
            Map<String, Object> hl = new LinkedHashMap<>();
            hl.put("hid", k.hid);
            hl.put("hs", k.hs);
            hl.put("hn", 1);
            hl.put("ol", ol);
            Map<String, Object> market = new LinkedHashMap<>();
            market.put("mid", m.mid);
            market.put("hpid", k.hpid);
            market.put("hpn", k.hpn);
            market.put("hpt", k.hpt);
            market.put("hl", List.of(hl));
            hps.add(market);
        }
        map.put("hps", hps);
        return map;
    }

    private static Map<String, Object> optionMap(Option o) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("oid", o.oid);
        map.put("on", o.on);
        map.put("ov", o.ov);
        map.put("os", o.os);
        if (o.ot != null) map.put("ot", o.ot);
        if (o.ots != null) map.put("ots", o.ots);
        return map;
    }

    /** The open options named by [oids]; a closed or unknown one is refused. */
    private List<Option> legs(List<?> oids) throws Refusal {
        List<Option> legs = new ArrayList<>();
        for (Object id : oids) {
            Option o = option(String.valueOf(id).trim());
            if (o == null) throw new Refusal("4001", "投注项不存在");
            if (o.os != 1 || o.market.hs != 0) throw new Refusal("4002", "投注项已关闭");
            legs.add(o);
        }
        if (legs.isEmpty()) throw new Refusal("4001", "投注项不存在");
        return legs;
    }

    /**
     * The legs as they stand, and the bets they allow: one leg a single bet; n legs (of n matches, none
     * live) every k串1 for k = 2..n, k串1 holding C(n,k) bets. The top stake is also held to the amount.
     */
    private Map<String, Object> betInfo(Account a, List<Option> legs) throws Refusal {
        List<Object> last = new ArrayList<>();
        for (Option o : legs) {
            Match m = o.match;
            Map<String, Object> market = new LinkedHashMap<>();
            market.put("marketOddsList", List.of(Map.of("id", o.oid, "oddsValue", o.ov)));
            market.put("score", m.live ? "S1|" + m.homeScore + ":" + m.awayScore : "");
            market.put("marketValue", o.on);
            Map<String, Object> bean = new LinkedHashMap<>();
            bean.put("mid", m.mid);
            bean.put("home", m.home);
            bean.put("away", m.away);
            bean.put("playName", o.market.hpn + " ");
            bean.put("currentMarket", market);
            last.add(bean);
        }
        List<Object> series = new ArrayList<>();
        int maxPay = (int) Math.min(MAX_STAKE, Math.floor(a.amount()));
        if (legs.size() == 1) {
            series.add(stake("1", "单关", 1, maxPay));
        } else {
            checkParlay(legs);
            for (int k = 2; k <= legs.size(); k++) series.add(stake(String.valueOf(k), k + "串1", combinations(k, legs.size()), maxPay));
        }
        return Map.of("matches", last, "series", series);
    }

    private static Map<String, Object> stake(String type, String name, int count, int maxPay) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("countJoinNumberBean", Map.of("type", type, "name", name, "count", count));
        bean.put("minBet", MIN_STAKE);
        bean.put("orderMaxPay", maxPay);
        return bean;
    }

    private static void checkParlay(List<Option> legs) throws Refusal {
        Set<String> mids = new LinkedHashSet<>();
        for (Option o : legs) {
            if (o.match.live) throw new Refusal("4003", "滚球赛事不能串关");
            if (!mids.add(o.match.mid)) throw new Refusal("4004", "同一场比赛不能串关");
        }
    }

    /** A single bet at the odds the user saw: refused when they moved, when the stake is out of limits or above the amount. */
    private Map<String, Object> betSingle(Account a, JsonObject body) throws Refusal {
        Option o = legs(List.of(String.valueOf(str(body, "oid")))).get(0);
        if (!body.has("odds") || body.get("odds").getAsInt() != o.ov) throw new Refusal("4005", "赔率已变化，请重新投注");
        int stake = body.has("amount") ? body.get("amount").getAsInt() : 0;
        take(a, stake, stake);
        return order(a, "单关", stake, List.of(o));
    }

    /** Parlay bets: for each kind k a stake per bet, times its C(n,k) bets, all off the amount at once. */
    private Map<String, Object> betSeries(Account a, JsonObject body) throws Refusal {
        List<Object> oids = new ArrayList<>();
        for (JsonElement e : array(body, "oids")) oids.add(e.getAsString());
        List<Option> legs = legs(oids);
        if (legs.size() < 2) throw new Refusal("4006", "串关至少选择2场比赛");
        checkParlay(legs);
        int total = 0;
        List<Integer> stakes = new ArrayList<>();
        for (JsonElement e : array(body, "bets")) {
            JsonObject bet = e.getAsJsonObject();
            int k = Integer.parseInt(str(bet, "type"));
            if (k < 2 || k > legs.size()) throw new Refusal("4007", "串关类型错误");
            int stake = bet.get("amount").getAsInt();
            if (stake < MIN_STAKE || stake > MAX_STAKE) throw new Refusal("4008", "投注金额须在" + MIN_STAKE + "-" + MAX_STAKE + "之间");
            stakes.add(stake);
            total += stake * combinations(k, legs.size());
        }
        if (stakes.isEmpty()) throw new Refusal("4007", "串关类型错误");
        take(a, stakes.get(0), total);
        return order(a, legs.size() + "串关", total, legs);
    }

    /** Takes [total] off the amount; [stake] (one bet) must be within the limits. */
    private static void take(Account a, int stake, int total) throws Refusal {
        if (stake < MIN_STAKE || stake > MAX_STAKE) throw new Refusal("4008", "投注金额须在" + MIN_STAKE + "-" + MAX_STAKE + "之间");
        if (!a.bank.take(a.username, total)) throw new Refusal("4009", "余额不足");
    }

    private Map<String, Object> order(Account a, String kind, int total, List<Option> legs) {
        List<String> oids = new ArrayList<>();
        for (Option o : legs) oids.add(o.oid);
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("orderNo", "PM" + String.format("%08d", nextOrderId++));
        order.put("kind", kind);
        order.put("stake", total);
        order.put("oids", oids);
        a.orders.add(order);
        return Map.of("orderNo", order.get("orderNo"), "amount", a.amount());
    }

    private static int combinations(int k, int n) {
        int c = 1;
        for (int i = 0; i < k; i++) c = c * (n - i) / (i + 1);
        return c;
    }

    private static long startOfTomorrow(long now) {
        return java.time.LocalDate.now().plusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    // ---------------------------------------------------------------- socket

    /** The live-odds socket: a client with a valid ?token= subscribes with {"cmd":"C8","mids":[...]}. */
    private class Socket extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Socket(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String token = query(handshake.getResourceDescriptor().replaceFirst("^[^?]*\\??", "")).get("token");
            if (token == null || !byToken.containsKey(token)) {
                conn.close(4001, "invalid token");
                return;
            }
            subscriptions.put(conn, ConcurrentHashMap.newKeySet());
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            JsonElement e = JsonParser.parseString(message);
            Set<String> mids = subscriptions.get(conn);
            if (mids == null || !e.isJsonObject() || !"C8".equals(str(e.getAsJsonObject(), "cmd"))) return;
            Set<String> next = new LinkedHashSet<>();
            for (JsonElement mid : array(e.getAsJsonObject(), "mids")) next.add(mid.getAsString());
            mids.retainAll(next);
            mids.addAll(next);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            subscriptions.remove(conn);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    private Map<String, Object> push(String cmd, Match m, Market k, List<Object> ol) {
        Map<String, Object> hl = new LinkedHashMap<>();
        hl.put("hid", k.hid);
        hl.put("hs", k.hs);
        if (ol != null) hl.put("ol", ol);
        Map<String, Object> cd = new LinkedHashMap<>();
        cd.put("mid", m.mid);
        cd.put("hls", List.of(hl));
        Map<String, Object> push = new LinkedHashMap<>();
        push.put("cmd", cmd);
        push.put("cd", cd);
        return push;
    }

    private void send(String mid, String text) {
        subscriptions.forEach((ws, mids) -> {
            if (mids.contains(mid) && ws.isOpen()) ws.send(text);
        });
    }

    // ---------------------------------------------------------------- small helpers

    /** A square in a colour taken from the file name. */
    private static byte[] icon(String path) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.85f)));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static int intOf(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
