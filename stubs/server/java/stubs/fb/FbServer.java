// Stand-in for the FB sports platform's HTTP API (the "FB体育" page): matches, odds, bets and balances.
package stubs.fb;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import stubs.account.AccountServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Keeps a board of matches (live, later today, on later days) in three sports, the odds of their
 * markets, and the orders per user. Every answer is computed from the request and this state: the
 * tab counts, the match lists by tab, sport, sort, page and leagues, the league list, bet checks,
 * single and parlay bets (the stake comes off the user's balance on the account service; a stake
 * above it is refused) and that balance. The platform login on the account service hands out the
 * tokens (see {@link #login}).
 */
public class FbServer implements AccountServer.SportPlatform {
    /** Tab types: 1 滚球 (live), 2 串关 (parlays: not live), 3 今日 (today), 4 早盘 (later days). */
    static final int LIVE = 1, PARLAY = 2, TODAY = 3, EARLY = 4;
    static final int MIN_STAKE = 10, MAX_STAKE = 10000;

    private final Gson gson = new Gson();
    private final Random random = new Random(7);
    private HttpServer http;
    private String base;

    private final Map<String, Account> byToken = new ConcurrentHashMap<>();
    private final Map<String, Account> byUser = new ConcurrentHashMap<>();
    private final List<Match> matches = new ArrayList<>();
    private final Map<Long, Market> markets = new LinkedHashMap<>();
    private long nextMarketId = 5001;
    private int nextOrderId = 1;

    static class Account {
        String username;
        /** The account service that holds the user's one balance; bets draw on it. */
        AccountServer bank;
        final List<Map<String, Object>> orders = new ArrayList<>();
    }

    static class League {
        int id, sid;
        String na;
    }

    static class Match {
        int id, sid;
        League lg;
        String home, away;
        long bt;
        int homeScore, awayScore;
        final List<Group> groups = new ArrayList<>();

        boolean live(long now) {
            return bt <= now;
        }

        boolean today(long now) {
            return bt < startOfTomorrow(now);
        }
    }

    /** A market group (e.g. 全场独赢) with its one market. */
    static class Group {
        String nm;
        Market market;
    }

    static class Market {
        long id;
        Match match;
        final List<Option> options = new ArrayList<>();

        Option option(int ty) {
            for (Option o : options) if (o.ty == ty) return o;
            return null;
        }
    }

    static class Option {
        int ty;
        double od;
        String nm;
    }

    public FbServer() {
        buildBoard(System.currentTimeMillis());
    }

    // ---------------------------------------------------------------- life cycle

    /** Binds 127.0.0.1 (0 = any free port). */
    public synchronized FbServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "fb-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/fb/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/fb/";
        return this;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
    }

    // ---------------------------------------------------------------- the platform login

    @Override
    public String url() {
        return base;
    }

    @Override
    public String imgDomain() {
        return "";
    }

    /** Hands out a new token for [username], whose balance is kept at [account]. */
    @Override
    public synchronized String login(String username, AccountServer account) {
        Account a = byUser.computeIfAbsent(username, u -> {
            Account n = new Account();
            n.username = u;
            return n;
        });
        a.bank = account;
        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        byToken.put(token, a);
        return token;
    }

    // ---------------------------------------------------------------- for tests and the start

    public synchronized double balance(String username) {
        Account a = byUser.get(username);
        return a == null ? 0 : a.bank.balance(username);
    }

    public synchronized List<Map<String, Object>> orders(String username) {
        Account a = byUser.get(username);
        return a == null ? List.of() : new ArrayList<>(a.orders);
    }

    /** The ids of the matches the board shows for [type], [sid] and [leagueIds], in the order [orderBy] (1 league, 2 start). */
    public synchronized List<Integer> matchIds(int type, int sid, int orderBy, List<Integer> leagueIds) {
        List<Integer> ids = new ArrayList<>();
        for (Match m : select(type, sid, orderBy, leagueIds)) ids.add(m.id);
        return ids;
    }

    /** Takes option [ty] of market [marketId] off the board, as when the platform closes it. */
    public synchronized void closeOption(long marketId, int ty) {
        markets.get(marketId).options.remove(markets.get(marketId).option(ty));
    }

    public synchronized long marketOf(int matchId, int group) {
        return match(matchId).groups.get(group).market.id;
    }

    // ---------------------------------------------------------------- the board

    private void buildBoard(long now) {
        league(101, 1, "英超", new String[]{"阿森纳", "切尔西", "利物浦", "曼城", "曼联", "热刺", "纽卡斯尔", "阿斯顿维拉"}, 12, now);
        league(102, 1, "西甲", new String[]{"皇马", "巴萨", "马竞", "塞维利亚", "皇家社会", "比利亚雷亚尔"}, 12, now);
        league(103, 1, "中超", new String[]{"上海海港", "山东泰山", "北京国安", "成都蓉城", "上海申花", "浙江队"}, 12, now);
        league(201, 2, "NBA", new String[]{"湖人", "勇士", "凯尔特人", "掘金", "雄鹿", "太阳"}, 6, now);
        league(202, 2, "CBA", new String[]{"广东", "辽宁", "浙江", "新疆"}, 4, now);
        league(301, 3, "ATP", new String[]{"德约科维奇", "阿尔卡拉斯", "辛纳", "梅德韦杰夫"}, 2, now);
    }

    /** [count] matches of a league: every third live, every third later today, every third on a later day. */
    private void league(int id, int sid, String name, String[] teams, int count, long now) {
        League lg = new League();
        lg.id = id;
        lg.sid = sid;
        lg.na = name;
        for (int i = 0; i < count; i++) {
            Match m = new Match();
            m.id = id * 100 + i + 1;
            m.sid = sid;
            m.lg = lg;
            m.home = teams[(2 * i) % teams.length];
            m.away = teams[(2 * i + 1) % teams.length];
            switch (i % 3) {
                case 0: // started 10 to 70 minutes ago
                    m.bt = now - (10 + 5L * i) * 60_000L;
                    m.homeScore = i % 2;
                    m.awayScore = (i / 3) % 2;
                    break;
                case 1: // later today (or in the last minutes before midnight: just after now)
                    m.bt = Math.min(now + (30 + 10L * i) * 60_000L, startOfTomorrow(now) - 60_000L - i);
                    if (m.bt <= now) m.bt = now + 1000L + i;
                    break;
                default: // a later day
                    m.bt = startOfTomorrow(now) + (1 + i % 3) * 86_400_000L + (12 + i % 8) * 3_600_000L;
            }
            double home = round2(1.6 + (i % 5) * 0.2), away = round2(4.0 - (i % 5) * 0.35);
            if (sid == 1) {
                group(m, "全场独赢", new double[]{home, away, 3.2}, new String[]{"主胜", "客胜", "和"});
            } else {
                group(m, "全场独赢", new double[]{home, away}, new String[]{"主胜", "客胜"});
            }
            group(m, "全场让球", new double[]{1.9, 1.9}, new String[]{m.home + " -0.5", m.away + " +0.5"});
            group(m, "全场大小", new double[]{1.85, 1.95}, new String[]{"大 2.5", "小 2.5"});
            group(m, "半场独赢", new double[]{round2(home + 0.5), round2(away + 0.5)}, new String[]{"主胜", "客胜"});
            matches.add(m);
        }
    }

    private void group(Match m, String nm, double[] odds, String[] names) {
        Market k = new Market();
        k.id = nextMarketId++;
        k.match = m;
        for (int i = 0; i < odds.length; i++) {
            Option o = new Option();
            o.ty = i + 1;
            o.od = odds[i];
            o.nm = names[i];
            k.options.add(o);
        }
        Group g = new Group();
        g.nm = nm;
        g.market = k;
        m.groups.add(g);
        markets.put(k.id, k);
    }

    private boolean inTab(Match m, int type, long now) {
        switch (type) {
            case LIVE: return m.live(now);
            case TODAY: return m.today(now);
            case EARLY: return !m.today(now);
            case PARLAY: return !m.live(now);
            default: return false;
        }
    }

    /** The tab's matches of sport [sid] in [leagueIds] (all when empty), by league (orderBy 1) or by start (2). */
    private List<Match> select(int type, int sid, int orderBy, List<Integer> leagueIds) {
        long now = System.currentTimeMillis();
        List<Match> list = new ArrayList<>();
        for (Match m : matches) {
            if (m.sid == sid && inTab(m, type, now) && (leagueIds.isEmpty() || leagueIds.contains(m.lg.id))) list.add(m);
        }
        Comparator<Match> byStart = Comparator.comparingLong(m -> m.bt);
        list.sort(orderBy == 2 ? byStart.thenComparingInt(m -> m.id) : Comparator.<Match>comparingInt(m -> m.lg.id).thenComparing(byStart));
        return list;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/fb/".length());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject req = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            Object data;
            synchronized (this) {
                Account a = byToken.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
                if (a == null) throw new Refusal(401, "登录已过期，请重新登录");
                data = answer(a, path, req);
            }
            reply.put("code", 0);
            reply.put("data", data);
            reply.put("message", "ok");
        } catch (Refusal r) {
            reply.put("code", r.code);
            reply.put("message", r.getMessage());
        } catch (RuntimeException e) {
            reply.put("code", 500);
            reply.put("message", String.valueOf(e));
        }
        byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private Object answer(Account a, String path, JsonObject req) throws Refusal {
        switch (path) {
            case "statistical": return statistical();
            case "matchList": return matchList(req);
            case "leagues": return leagues(req);
            case "betCheck": return betCheck(a, req);
            case "singlePass": return singlePass(a, req);
            case "seriesPass": return seriesPass(a, req);
            case "balance": return Map.of("bl", round2(a.bank.balance(a.username)));
            case "matchDetail": return detail(match(num(req, "matchId")));
            case "sameLeague": return sameLeague(match(num(req, "matchId")));
            default: throw new Refusal(404, "no such path: " + path);
        }
    }

    /** Per tab: its label, its match count and its sports with their counts. */
    private Object statistical() {
        long now = System.currentTimeMillis();
        String[] des = {null, "滚球", "串关", "今日", "早盘"};
        String[] sports = {null, "足球", "篮球", "网球"};
        List<Map<String, Object>> sl = new ArrayList<>();
        for (int ty : new int[]{TODAY, LIVE, EARLY, PARLAY}) {
            int[] bySport = new int[4];
            int total = 0;
            for (Match m : matches) {
                if (inTab(m, ty, now)) {
                    bySport[m.sid]++;
                    total++;
                }
            }
            List<Map<String, Object>> ssl = new ArrayList<>();
            for (int sid = 1; sid <= 3; sid++) ssl.add(Map.of("sid", sid, "na", sports[sid], "c", bySport[sid]));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("ty", ty);
            entry.put("des", des[ty]);
            entry.put("tc", total);
            entry.put("ssl", ssl);
            sl.add(entry);
        }
        return Map.of("sl", sl);
    }

    /** One page of the list: page [current] of [size] rows. */
    private Object matchList(JsonObject req) {
        int current = Math.max(1, num(req, "current")), size = Math.max(1, num(req, "size"));
        List<Match> list = select(num(req, "type"), num(req, "sportId"), num(req, "orderBy"), ints(req, "leagueIds"));
        long now = System.currentTimeMillis();
        List<Object> records = new ArrayList<>();
        for (int i = (current - 1) * size; i < Math.min(list.size(), current * size); i++) records.add(record(list.get(i), now));
        return Map.of("records", records, "total", list.size());
    }

    private Map<String, Object> record(Match m, long now) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", m.id);
        r.put("sid", m.sid);
        r.put("bt", m.bt);
        r.put("lg", league(m.lg));
        r.put("ts", List.of(Map.of("na", m.home, "lurl", ""), Map.of("na", m.away, "lurl", "")));
        if (m.live(now)) {
            int s = (int) ((now - m.bt) / 1000);
            r.put("mc", Map.of("s", s, "r", true, "pe", s < 45 * 60 ? 1 : 2));
            r.put("sc", List.of(m.homeScore, m.awayScore));
        }
        List<Object> mg = new ArrayList<>();
        for (Group g : m.groups.subList(0, 3)) mg.add(group(g));
        r.put("mg", mg);
        return r;
    }

    private Map<String, Object> league(League lg) {
        return Map.of("id", lg.id, "na", lg.na, "lurl", "");
    }

    private Map<String, Object> group(Group g) {
        List<Object> op = new ArrayList<>();
        for (Option o : g.market.options) op.add(Map.of("ty", o.ty, "od", o.od, "nm", o.nm));
        return Map.of("nm", g.nm, "mks", List.of(Map.of("id", g.market.id, "op", op)));
    }

    /** The leagues of tab [type] (and sport [sportId], when given) with their match counts. */
    private Object leagues(JsonObject req) {
        long now = System.currentTimeMillis();
        int type = num(req, "type"), sid = num(req, "sportId");
        Map<Integer, Map<String, Object>> found = new LinkedHashMap<>();
        for (Match m : matches) {
            if (!inTab(m, type, now) || (sid != 0 && m.sid != sid)) continue;
            Map<String, Object> l = found.computeIfAbsent(m.lg.id, k -> {
                Map<String, Object> n = new LinkedHashMap<>(league(m.lg));
                n.put("num", 0);
                return n;
            });
            l.put("num", (Integer) l.get("num") + 1);
        }
        return new ArrayList<>(found.values());
    }

    /** Each picked option as it stands now (null when gone), and for a parlay its kinds and limits. */
    private Object betCheck(Account a, JsonObject req) {
        List<Map<String, Object>> bms = new ArrayList<>();
        List<Option> legs = new ArrayList<>();
        List<Integer> legMatches = new ArrayList<>();
        for (JsonElement e : array(req, "betMatchMarketList")) {
            JsonObject pick = e.getAsJsonObject();
            long mid = pick.get("marketId").getAsLong();
            Market k = markets.get(mid);
            Option o = k == null || k.match.id != num(pick, "matchId") ? null : k.option(num(pick, "type"));
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("mid", mid);
            if (o != null) {
                b.put("op", Map.of("ty", o.ty, "od", o.od, "nm", o.nm));
                legs.add(o);
                legMatches.add(k.match.id);
            }
            bms.add(b);
        }
        List<Map<String, Object>> sos = new ArrayList<>();
        boolean series = req.has("isSelectSeries") && req.get("isSelectSeries").getAsBoolean();
        if (series && legs.size() >= 2 && legMatches.stream().distinct().count() == legs.size()) {
            for (int n = 2; n <= legs.size(); n++) {
                Map<String, Object> so = new LinkedHashMap<>();
                so.put("sn", n);
                so.put("in", combinations(legs.size(), n));
                so.put("mi", MIN_STAKE);
                so.put("mx", MAX_STAKE);
                so.put("sodd", round2(payout(legs, n, 0, 1.0)));
                sos.add(so);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("bms", bms);
        out.put("sos", sos);
        return out;
    }

    /** Single bets: each stake on its one option; all or nothing. */
    private Object singlePass(Account a, JsonObject req) throws Refusal {
        List<Object[]> bets = new ArrayList<>();
        double total = 0;
        for (JsonElement e : array(req, "singleBetList")) {
            JsonObject bet = e.getAsJsonObject();
            int stake = num(bet, "unitStake");
            JsonObject opt = array(bet, "betOptionList").get(0).getAsJsonObject();
            Option o = option(opt);
            if (stake < MIN_STAKE || stake > MAX_STAKE) throw new Refusal(2, "投注金额须在" + MIN_STAKE + "-" + MAX_STAKE + "之间");
            bets.add(new Object[]{stake, List.of(o), opt.get("marketId").getAsLong()});
            total += stake;
        }
        if (bets.isEmpty()) throw new Refusal(2, "请选择投注项");
        if (total > a.bank.balance(a.username)) throw new Refusal(3, "余额不足");
        List<Object> orders = new ArrayList<>();
        for (Object[] b : bets) {
            @SuppressWarnings("unchecked") List<Option> legs = (List<Option>) b[1];
            orders.add(order(a, "single", (Integer) b[0], 1, legs));
        }
        return orders;
    }

    /** A parlay: for each kind n with a stake, one bet per combination of n legs. */
    private Object seriesPass(Account a, JsonObject req) throws Refusal {
        List<Option> legs = new ArrayList<>();
        List<Integer> legMatches = new ArrayList<>();
        for (JsonElement e : array(req, "betOptionList")) {
            JsonObject opt = e.getAsJsonObject();
            legs.add(option(opt));
            legMatches.add(markets.get(opt.get("marketId").getAsLong()).match.id);
        }
        if (legs.size() < 2 || legMatches.stream().distinct().count() != legs.size()) throw new Refusal(2, "串关须选择不同赛事的两项以上");
        List<int[]> kinds = new ArrayList<>();
        double total = 0;
        for (JsonElement e : array(req, "betMultipleData")) {
            JsonObject d = e.getAsJsonObject();
            int n = num(d, "seriesValue"), stake = num(d, "unitStake");
            if (n < 2 || n > legs.size()) throw new Refusal(2, "串关类型错误");
            if (stake < MIN_STAKE || stake > MAX_STAKE) throw new Refusal(2, "投注金额须在" + MIN_STAKE + "-" + MAX_STAKE + "之间");
            kinds.add(new int[]{n, stake});
            total += (double) stake * combinations(legs.size(), n);
        }
        if (kinds.isEmpty()) throw new Refusal(2, "请输入投注金额");
        if (total > a.bank.balance(a.username)) throw new Refusal(3, "余额不足");
        List<Object> orders = new ArrayList<>();
        for (int[] k : kinds) orders.add(order(a, k[0] + "串" + combinations(legs.size(), k[0]), k[1] * combinations(legs.size(), k[0]), k[0], legs));
        return orders;
    }

    private Map<String, Object> order(Account a, String kind, int stake, int n, List<Option> legs) {
        a.bank.take(a.username, stake);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", nextOrderId++);
        o.put("kind", kind);
        o.put("stake", stake);
        o.put("legs", legs.size());
        a.orders.add(o);
        return o;
    }

    /** The option a bet names, at its current odds; a gone option or market refuses the bet. */
    private Option option(JsonObject opt) throws Refusal {
        Market k = markets.get(opt.get("marketId").getAsLong());
        Option o = k == null ? null : k.option(num(opt, "optionType"));
        if (o == null) throw new Refusal(2, "投注项已关闭");
        return o;
    }

    private Object detail(Match m) {
        long now = System.currentTimeMillis();
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", m.id);
        d.put("lg", league(m.lg));
        d.put("ts", List.of(Map.of("na", m.home, "lurl", ""), Map.of("na", m.away, "lurl", "")));
        d.put("nsg", m.live(now) ? List.of(Map.of("pe", 1001, "tyg", 5, "sc", List.of(m.homeScore, m.awayScore))) : List.of());
        List<Object> mg = new ArrayList<>();
        for (Group g : m.groups) mg.add(group(g));
        d.put("mg", mg);
        return d;
    }

    private Object sameLeague(Match of) {
        List<Object> list = new ArrayList<>();
        for (Match m : matches) if (m.lg == of.lg) list.add(detail(m));
        return list;
    }

    private Match match(int id) {
        for (Match m : matches) if (m.id == id) return m;
        throw new IllegalArgumentException("no match " + id);
    }

    // ---------------------------------------------------------------- helpers

    /** Sum over all combinations of n legs (from index [from]) of the product of their odds. */
    private static double payout(List<Option> legs, int n, int from, double product) {
        if (n == 0) return product;
        double sum = 0;
        for (int i = from; i <= legs.size() - n; i++) sum += payout(legs, n - 1, i + 1, product * legs.get(i).od);
        return sum;
    }

    private static int combinations(int k, int n) {
        long c = 1;
        for (int i = 0; i < n; i++) c = c * (k - i) / (i + 1);
        return (int) c;
    }

    private static long startOfTomorrow(long now) {
        return java.time.LocalDate.now().plusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static List<Integer> ints(JsonObject o, String key) {
        List<Integer> list = new ArrayList<>();
        for (JsonElement e : array(o, key)) list.add(e.getAsInt());
        return list;
    }
}
