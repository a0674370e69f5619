// Stand-in for the game server of the local 牛牛 card games: 抢庄牛牛 ("srnn"), 看牌抢庄牛牛 ("djnn") and 四人牛牛 ("niu4p"), 通比牛牛 ("tbnn"), 对战牛牛 ("niu2p") and 一起牛牛 ("bbnn") tables, one player with computer players.
package stubs.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubs.account.AccountServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * TCP on loopback, one JSON object per line: {"tag","type","body"} in, {"tag","type","result","body"}
 * out (a refusal carries its text in "result"); ping is answered with pong. A client logs in with
 * an account of the account service (login {username, password as md5}), then takes a seat
 * (enter {room_id}): the server seats it at a new table with three computer players and plays
 * rounds: gamestart, (djnn: kpqznnrun, the first four cards), askbanker, grabbankerinfo for each
 * bid (rebanker), grabbankerresult, startchip, chip for each bet (chipin), deal, ok for each shown
 * hand (tanpai), end. It computes every hand's type and the settlement, and the player's money
 * moves on the account. changedesk moves to a new table, quit leaves; enter at a table in play
 * answers with the round's state (late). All table work runs on one thread.
 */
public class GameServer {
    private static final String PONG = "{\"body\":-1,\"tag\":\"pong\",\"type\":\"socket\"}";
    /** The multiple of each card type 0..17 (没牛 .. 同花顺牛). */
    static final int[] MULTIPLES = {1, 1, 1, 1, 1, 1, 1, 2, 2, 3, 4, 5, 5, 6, 7, 8, 8, 10};
    static final List<Integer> GRABS = List.of(0, 1, 2, 3);
    static final List<Integer> CHIPS = List.of(1, 2, 3, 5);
    static final int GRAB_S = 5, CHIP_S = 5, SHOW_S = 8;
    static final int[] ANTES = {1, 5, 10};
    /** The seats of each game's table and its code (gt) in the records. */
    static final Map<String, Integer> SEATS = Map.of("srnn", 4, "djnn", 4, "niu4p", 4, "tbnn", 6, "niu2p", 2, "bbnn", 2);
    static final Map<String, String> GT = Map.of("srnn", "1042", "djnn", "1055", "niu4p", "1037", "tbnn", "1036", "niu2p", "1034", "bbnn", "1056");

    /** Games without a banker: every hand against the best one. */
    static boolean noBanker(String type) {
        return "niu4p".equals(type) || "tbnn".equals(type);
    }

    /** Two-player games: the opponent is matched after the player sits down (come). */
    static boolean duel(String type) {
        return "niu2p".equals(type) || "bbnn".equals(type);
    }
    /**
     * How long past a phase's time the server waits for the player before acting for it: the app
     * acts by itself when its countdown ends (except for the bet), so this only covers a player
     * that has gone quiet.
     */
    static final long GRACE_MS = 15000;

    enum Phase { STARTING, FIRST_DEAL, GRAB, BANKER, CHIP, SHOW, OVER }

    static class Player {
        int uid, avatar;
        String username, nickname;
        double money;
        Session session;
        int grab = -1, chip, type;
        boolean shown;
        double win;
        List<Integer> cards = new ArrayList<>();
    }

    static class Session {
        final Socket socket;
        String username, nickname;
        int uid, avatar;

        Session(Socket socket) {
            this.socket = socket;
        }
    }

    class Table {
        final String type;
        final String deskId;
        final int ante;
        final Player[] seats;
        Phase phase = Phase.STARTING;
        long phaseEnds;
        int round, banker, bankerRate;
        ScheduledFuture<?> timeout;
        List<Object> lastEnd;

        Table(String type, int ante) {
            this.type = type;
            this.ante = ante;
            this.deskId = type + String.format("%06d", nextDesk++);
            this.seats = new Player[SEATS.getOrDefault(type, 4)];
        }

        Player human() {
            for (Player p : seats) if (p.username != null) return p;
            return null;
        }

        Player byUid(int uid) {
            for (Player p : seats) if (p.uid == uid) return p;
            return null;
        }

        boolean inPlay() {
            return phase != Phase.OVER;
        }
    }

    private final AccountServer accounts;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "game-server"));
    private final ExecutorService readers = Executors.newCachedThreadPool(r -> daemon(r, "game-server-reader"));
    private ServerSocket tcp;
    private int nextDesk = 1;
    private int nextBot = 90001;
    /** The table each account sits at. */
    private final Map<String, Table> tableOf = new ConcurrentHashMap<>();
    /** Hands to deal in the next round of an account: its own first, then the other seats in order. */
    private final Map<String, List<List<Integer>>> stacked = new ConcurrentHashMap<>();

    public GameServer(AccountServer accounts) {
        this.accounts = accounts;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Binds 127.0.0.1 (0 = any free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        tcp = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        readers.execute(this::acceptLoop);
        return tcp.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (tcp != null) tcp.close();
        } catch (IOException ignored) {
        }
        readers.shutdownNow();
        clock.shutdownNow();
    }

    // ---------------------------------------------------------------- test controls

    /** Deals these hands in the next round of [username]'s table: its own, then the other seats in seat order. */
    public void nextHands(String username, List<Integer> mine, List<List<Integer>> others) {
        List<List<Integer>> hands = new ArrayList<>();
        hands.add(mine);
        hands.addAll(others);
        stacked.put(username, hands);
    }

    /** The rows [uid, cards, type, win] of the last round [username]'s table ended, or null. */
    public List<Object> lastEnd(String username) {
        Table t = tableOf.get(username);
        return t == null ? null : t.lastEnd;
    }

    // ---------------------------------------------------------------- connections

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                readers.execute(() -> serve(new Session(s)));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Session s) {
        try (Socket socket = s.socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) continue;
                String request = line;
                clock.execute(() -> handle(s, request));
            }
        } catch (IOException ignored) {
        } finally {
            clock.execute(() -> detach(s));
        }
    }

    /** The connection is gone, or serves another account now: the table plays on without it and keeps the seat for a return. */
    private void detach(Session s) {
        Table t = s.username == null ? null : tableOf.get(s.username);
        if (t != null && t.human() != null && t.human().session == s) t.human().session = null;
    }

    private void write(Session s, String line) {
        if (s == null) return;
        try {
            OutputStream out = s.socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException ignored) {
        }
    }

    private String envelope(String tag, String type, String result, Object body) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tag", tag);
        m.put("type", type);
        if (result != null) m.put("result", result);
        m.put("body", body);
        return gson.toJson(m);
    }

    /** Sends an event of the table to its player, if connected. */
    private void tell(Table t, String tag, Object body) {
        Player h = t.human();
        if (h != null) write(h.session, envelope(tag, t.type, "ok", body));
    }

    static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    private void handle(Session s, String line) {
        JsonObject msg = JsonParser.parseString(line).getAsJsonObject();
        String tag = msg.has("tag") ? msg.get("tag").getAsString() : "";
        String type = msg.has("type") && !msg.get("type").isJsonNull() ? msg.get("type").getAsString() : "";
        JsonObject body = msg.has("body") && msg.get("body").isJsonObject() ? msg.getAsJsonObject("body") : new JsonObject();
        if ("ping".equals(tag)) {
            write(s, PONG);
            return;
        }
        try {
            if ("login".equals(tag)) {
                write(s, envelope(tag, type, "ok", login(s, body)));
                return;
            }
            if (s.username == null) throw new Refusal("请先登录");
            switch (tag) {
                case "enter":
                    enter(s, type, num(body, "room_id", 1));
                    break;
                case "changedesk":
                    changeDesk(s);
                    break;
                case "quit":
                    quit(s);
                    write(s, envelope(tag, type, "ok", null));
                    break;
                case "rebanker":
                    grab(seat(s), num(body, "multiple", -1));
                    break;
                case "chipin":
                    bet(seat(s), num(body, "chip", 0));
                    break;
                case "tanpai":
                case "chipok":
                case "commit":
                    show(seat(s));
                    break;
                default:
                    throw new Refusal("不支持的请求: " + tag);
            }
        } catch (Refusal r) {
            write(s, envelope(tag, type, r.getMessage(), null));
        }
    }

    private static int num(JsonObject o, String key, int def) {
        try {
            return o.has(key) ? o.get(key).getAsInt() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    private Map<String, Object> login(Session s, JsonObject body) throws Refusal {
        String username = body.has("username") && !body.get("username").isJsonNull() ? body.get("username").getAsString() : null;
        String password = body.has("password") && !body.get("password").isJsonNull() ? body.get("password").getAsString() : null;
        Map<String, Object> account = accounts.gameLogin(username, password);
        if (account == null) throw new Refusal("账号或密码错误");
        if (s.username != null && !s.username.equals(username)) detach(s);
        s.username = username;
        s.uid = (Integer) account.get("userid");
        s.nickname = (String) account.get("nickname");
        s.avatar = (Integer) account.get("avatar_no");
        return Map.of("uid", s.uid);
    }

    /** The player's seat at a table in play. */
    private Player seat(Session s) throws Refusal {
        Table t = tableOf.get(s.username);
        if (t == null) throw new Refusal("不在牌桌上");
        return t.human();
    }

    // ---------------------------------------------------------------- seating

    private void enter(Session s, String type, int roomId) throws Refusal {
        if (!SEATS.containsKey(type)) throw new Refusal("游戏不存在");
        if (roomId < 1 || roomId > ANTES.length) throw new Refusal("房间不存在");
        Table t = tableOf.get(s.username);
        if (t != null && t.type.equals(type)) {
            t.human().session = s;
            write(s, duel(type) ? envelope("reenter", type, "ok", reEnter(t)) : envelope("late", type, "ok", late(t)));
            return;
        }
        if (t != null) leave(t);
        seatAt(s, type, ANTES[roomId - 1]);
    }

    private void changeDesk(Session s) throws Refusal {
        Table t = tableOf.get(s.username);
        if (t == null) throw new Refusal("不在牌桌上");
        if (t.inPlay()) throw new Refusal("本局游戏进行中");
        leave(t);
        seatAt(s, t.type, t.ante);
    }

    private void quit(Session s) {
        Table t = tableOf.get(s.username);
        if (t == null) return;
        if (t.inPlay()) {
            t.human().session = null;
        } else {
            leave(t);
        }
    }

    private void leave(Table t) {
        if (t.timeout != null) t.timeout.cancel(false);
        t.phase = Phase.OVER;
        tableOf.remove(t.human().username, t);
    }

    /** A new table of the room: the player at a random seat, computer players at the others. */
    private void seatAt(Session s, String type, int ante) throws Refusal {
        double money = accounts.balance(s.username);
        if (money < ante * 20) throw new Refusal("金币不足，无法进入该房间");
        Table t = new Table(type, ante);
        int n = t.seats.length;
        int mine = random.nextInt(n);
        for (int i = 0; i < n; i++) {
            Player p = new Player();
            if (i == mine) {
                p.uid = s.uid;
                p.username = s.username;
                p.nickname = s.nickname;
                p.avatar = s.avatar;
                p.money = money;
                p.session = s;
            } else {
                p.uid = nextBot++;
                p.nickname = "玩家" + p.uid;
                p.avatar = 1 + random.nextInt(20);
                p.money = 500 + random.nextInt(1500);
            }
            t.seats[i] = p;
        }
        tableOf.put(s.username, t);
        Map<String, Object> enter = table(t);
        if (duel(type)) {
            enter.put("players", List.of(member(t.seats[mine])));
            write(s, envelope("enter", type, "ok", enter));
            later(t, 1500, () -> {
                tell(t, "come", member(t.seats[1 - mine]));
                later(t, 2500, () -> startRound(t));
            });
            return;
        }
        write(s, envelope("enter", type, "ok", enter));
        later(t, 1000, () -> startRound(t));
    }

    private Map<String, Object> table(Table t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("desk_id", t.deskId);
        m.put("ante", String.valueOf(t.ante));
        m.put("multiples", MULTIPLES);
        List<Map<String, Object>> players = new ArrayList<>();
        for (Player p : t.seats) players.add(member(p));
        m.put("players", players);
        return m;
    }

    private static Map<String, Object> member(Player p) {
        Map<String, Object> pm = new LinkedHashMap<>();
        pm.put("uid", p.uid);
        pm.put("nickname", p.nickname);
        pm.put("avatar_no", p.avatar);
        pm.put("into_money", p.money);
        if (p.username != null) pm.put("bag_money", p.money);
        return pm;
    }

    /** Runs [step] on the table thread after [ms], unless the table has been left by then. */
    private ScheduledFuture<?> later(Table t, long ms, Runnable step) {
        return clock.schedule(() -> {
            if (tableOf.containsValue(t)) step.run();
        }, ms, TimeUnit.MILLISECONDS);
    }

    private void phase(Table t, Phase phase, int seconds, long graceMs, Runnable onTimeout) {
        if (t.timeout != null) t.timeout.cancel(false);
        t.phase = phase;
        t.phaseEnds = System.currentTimeMillis() + seconds * 1000L;
        t.timeout = onTimeout == null ? null : later(t, seconds * 1000L + graceMs, () -> {
            if (t.phase == phase) onTimeout.run();
        });
    }

    // ---------------------------------------------------------------- a round

    private void startRound(Table t) {
        t.round++;
        t.banker = 0;
        t.bankerRate = 1;
        List<Integer> deck = new ArrayList<>();
        for (int i = 0; i < 52; i++) deck.add(i);
        Collections.shuffle(deck, random);
        List<List<Integer>> hands = stacked.remove(t.human().username);
        int n = t.seats.length;
        for (int i = 0; i < n; i++) {
            Player p = t.seats[i];
            p.grab = -1;
            p.chip = 0;
            p.shown = false;
            p.win = 0;
            p.cards = new ArrayList<>(deck.subList(i * 5, i * 5 + 5));
        }
        if (hands != null) {
            int mine = Arrays.asList(t.seats).indexOf(t.human());
            for (int k = 0; k < n; k++) t.seats[(mine + k) % n].cards = new ArrayList<>(hands.get(k));
        }
        for (Player p : t.seats) p.type = NiuRules.type(p.cards);
        phase(t, Phase.STARTING, 0, 0, null);
        tell(t, "gamestart", Map.of());
        if ("tbnn".equals(t.type)) {
            later(t, 1500, () -> startChips(t));
        } else if (noBanker(t.type)) {
            for (Player p : t.seats) p.chip = 1;
            later(t, 1500, () -> deal(t));
        } else if ("djnn".equals(t.type)) {
            later(t, 1500, () -> firstDeal(t));
        } else {
            later(t, 1500, () -> askBanker(t));
        }
    }

    /** djnn: each player sees four cards before the bidding. */
    private void firstDeal(Table t) {
        phase(t, Phase.FIRST_DEAL, 0, 0, null);
        Player h = t.human();
        Map<String, Object> run = new LinkedHashMap<>();
        run.put("type", 0);
        run.put("cards", h.cards.subList(0, 4));
        run.put("t", GRAB_S);
        tell(t, "kpqznnrun", run);
        later(t, 2000, () -> askBanker(t));
    }

    private void askBanker(Table t) {
        phase(t, Phase.GRAB, GRAB_S, GRACE_MS, () -> {
            for (Player p : t.seats) if (p.grab < 0) grab(p, 0);
        });
        Map<String, Object> ask = new LinkedHashMap<>();
        ask.put("timeout", GRAB_S);
        ask.put("multiple", GRABS);
        tell(t, "askbanker", ask);
        for (Player p : t.seats) {
            if (p.username == null) later(t, 400 + random.nextInt(1200), () -> grab(p, GRABS.get(random.nextInt(GRABS.size()))));
        }
    }

    private Table tableOf(Player p) {
        for (Table t : tableOf.values()) for (Player q : t.seats) if (q == p) return t;
        return null;
    }

    /** A bid for the banker; the highest bidder banks, drawn at random among equal bids. */
    private void grab(Player p, int multiple) {
        Table t = tableOf(p);
        if (t == null || t.phase != Phase.GRAB || p.grab >= 0 || !GRABS.contains(multiple)) return;
        p.grab = multiple;
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("uid", p.uid);
        info.put("multiple", multiple);
        tell(t, "grabbankerinfo", info);
        for (Player q : t.seats) if (q.grab < 0) return;
        phase(t, Phase.BANKER, 0, 0, null);
        later(t, 300, () -> chooseBanker(t));
    }

    private void chooseBanker(Table t) {
        int max = 0;
        for (Player p : t.seats) max = Math.max(max, p.grab);
        List<Integer> candidates = new ArrayList<>();
        for (Player p : t.seats) if (p.grab == max) candidates.add(p.uid);
        t.banker = candidates.get(random.nextInt(candidates.size()));
        t.bankerRate = Math.max(1, max);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("bid", t.banker);
        result.put("random_uid_list", candidates.size() > 1 ? candidates : List.of(t.banker));
        tell(t, "grabbankerresult", result);
        later(t, candidates.size() > 1 ? 2000 : 1000, () -> startBets(t));
    }

    private void startBets(Table t) {
        phase(t, Phase.CHIP, CHIP_S, GRACE_MS, () -> {
            for (Player p : t.seats) if (p.uid != t.banker && p.chip == 0) bet(p, CHIPS.get(0));
        });
        Map<String, Object> start = new LinkedHashMap<>();
        start.put("bid", t.banker);
        start.put("chip", CHIPS);
        start.put("timeout", CHIP_S);
        tell(t, "startchip", start);
        for (Player p : t.seats) {
            if (p.username == null && p.uid != t.banker) {
                later(t, 400 + random.nextInt(1200), () -> bet(p, CHIPS.get(random.nextInt(CHIPS.size()))));
            }
        }
    }

    /** tbnn: every player bets (chiplist); the deal follows the last bet. */
    private void startChips(Table t) {
        phase(t, Phase.CHIP, CHIP_S, GRACE_MS, () -> {
            for (Player p : t.seats) if (p.chip == 0) bet(p, CHIPS.get(0));
        });
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("chip", CHIPS);
        list.put("timeout", CHIP_S);
        tell(t, "chiplist", list);
        for (Player p : t.seats) {
            if (p.username == null) later(t, 400 + random.nextInt(1200), () -> bet(p, CHIPS.get(random.nextInt(CHIPS.size()))));
        }
    }

    /** A bet of a player other than the banker: chip times the ante times the banker's multiple. */
    private void bet(Player p, int chip) {
        Table t = tableOf(p);
        if (t == null || t.phase != Phase.CHIP || p.uid == t.banker || p.chip != 0 || !CHIPS.contains(chip)) return;
        p.chip = chip;
        tell(t, "tbnn".equals(t.type) ? "chipresult" : "chip", List.of(p.uid, chip));
        for (Player q : t.seats) if (q.uid != t.banker && q.chip == 0) return;
        phase(t, Phase.SHOW, 0, 0, null);
        later(t, 300, () -> deal(t));
    }

    private void deal(Table t) {
        long dealing = "djnn".equals(t.type) ? 1200 : 1600;
        phase(t, Phase.SHOW, SHOW_S, dealing + GRACE_MS, () -> {
            for (Player p : t.seats) if (!p.shown) show(p);
        });
        Player h = t.human();
        if (duel(t.type)) {
            Map<String, Object> deal = new LinkedHashMap<>();
            deal.put("type", h.type);
            deal.put("chipnum", other(t, t.byUid(t.banker)).chip);
            deal.put("markcards", h.cards);
            deal.put("timeout", SHOW_S);
            if ("bbnn".equals(t.type)) tell(t, "yqnnrun", List.of(shownCard(t)));
            tell(t, "dznndeal", deal);
            for (Player p : t.seats) if (p.username == null) later(t, 3000 + random.nextInt(2000), () -> show(p));
            return;
        }
        Map<String, Object> deal = new LinkedHashMap<>();
        deal.put("type", h.type);
        deal.put("cards", h.cards);
        deal.put("t", SHOW_S);
        deal.put("markcards", NiuRules.niuCards(h.cards));
        tell(t, "deal", deal);
        for (Player p : t.seats) {
            if (p.username == null) later(t, dealing + 500 + random.nextInt(2500), () -> show(p));
        }
    }

    /** A player shows the hand; when all have, the round ends. */
    private void show(Player p) {
        Table t = tableOf(p);
        if (t == null || t.phase != Phase.SHOW || p.shown) return;
        p.shown = true;
        tell(t, "tbnn".equals(t.type) ? "chipok" : "ok", Map.of("uid", p.uid));
        for (Player q : t.seats) if (!q.shown) return;
        phase(t, Phase.OVER, 0, 0, null);
        later(t, 500, () -> end(t));
    }

    /**
     * Each player other than the banker against the banker: the higher hand wins ante × the
     * banker's multiple × the bet × the winning hand's multiple from the loser.
     */
    private void end(Table t) {
        if (noBanker(t.type)) {
            endNoBanker(t);
            return;
        }
        Player banker = t.byUid(t.banker);
        for (Player p : t.seats) {
            if (p == banker) continue;
            boolean playerWins = NiuRules.compare(p.cards, banker.cards) > 0;
            int multiple = MULTIPLES[playerWins ? p.type : banker.type];
            double amount = (double) t.ante * t.bankerRate * p.chip * multiple;
            p.win = playerWins ? amount : -amount;
            banker.win -= p.win;
        }
        List<Object> infos = new ArrayList<>();
        for (Player p : t.seats) {
            infos.add(List.of(p.uid, p.cards, p.type, p.win));
            if (p.username != null) {
                double stake = p == banker ? 0 : (double) t.ante * t.bankerRate * p.chip;
                if (p == banker) for (Player q : t.seats) if (q != banker) stake += (double) t.ante * t.bankerRate * q.chip;
                p.money = accounts.settleGame(p.username, GT.get(t.type),
                        t.deskId + "-" + t.round, stake, p.win);
            } else {
                p.money += p.win;
            }
        }
        t.lastEnd = infos;
        if (duel(t.type)) {
            List<Object> over = new ArrayList<>();
            for (Player p : t.seats) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("uid", p.uid);
                info.put("final", p.win);
                info.put("gold_nn_win_money", 0.0);
                info.put("type", p.type);
                info.put("cards", p.cards);
                over.add(info);
            }
            tell(t, "gameover", Map.of("infos", over));
        } else {
            tell(t, "end", Map.of("infos", infos));
        }
        Player h = t.human();
        if (h.session == null) leave(t);
    }

    /** bbnn: the card shown face up beside the table, one that is in no hand. */
    private int shownCard(Table t) {
        List<Integer> free = new ArrayList<>();
        for (int c = 0; c < 52; c++) free.add(c);
        for (Player p : t.seats) free.removeAll(p.cards);
        return free.get(random.nextInt(free.size()));
    }

    /** The other player of a two-player table. */
    private static Player other(Table t, Player p) {
        return t.seats[0] == p ? t.seats[1] : t.seats[0];
    }

    /** The round in play at a two-player table, as the screens rebuild it (see the app's ReEnterBean). */
    private Map<String, Object> reEnter(Table t) {
        Player h = t.human();
        int step = t.phase == Phase.STARTING ? 0 : t.phase == Phase.GRAB || t.phase == Phase.BANKER ? 1
                : t.phase == Phase.CHIP ? 2 : t.phase == Phase.SHOW ? 3 : 4;
        Map<String, Object> m = table(t);
        m.put("step", step);
        m.put("bid", t.banker);
        Player banker = t.byUid(t.banker);
        m.put("chipnum", banker == null ? 0 : other(t, banker).chip);
        m.put("timeout", (int) Math.max(0, Math.ceil((t.phaseEnds - System.currentTimeMillis()) / 1000.0)));
        m.put("chips", step == 2 ? CHIPS : GRABS);
        List<Object> infos = new ArrayList<>();
        List<Object> grabs = new ArrayList<>();
        for (Player p : t.seats) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("uid", p.uid);
            info.put("type", p == h && step == 3 ? p.type : 0);
            info.put("cards", p == h && step == 3 ? p.cards : List.of());
            info.put("is_commit", p.shown ? 1 : 0);
            infos.add(info);
            if (p.grab >= 0) grabs.add(List.of(p.uid, p.grab));
        }
        m.put("infos", infos);
        m.put("grab_multiple", grabs);
        return m;
    }

    /**
     * No banker: the best hand wins from each other player its bet × the ante × the winning hand's
     * multiple.
     */
    private void endNoBanker(Table t) {
        Player best = t.seats[0];
        for (Player p : t.seats) if (NiuRules.compare(p.cards, best.cards) > 0) best = p;
        for (Player p : t.seats) {
            if (p == best) continue;
            p.win = -(double) t.ante * p.chip * MULTIPLES[best.type];
            best.win -= p.win;
        }
        List<Object> infos = new ArrayList<>();
        for (Player p : t.seats) {
            infos.add(List.of(p.uid, p.cards, p.type, p.win));
            if (p.username != null) {
                p.money = accounts.settleGame(p.username, GT.get(t.type), t.deskId + "-" + t.round, (double) t.ante * p.chip, p.win);
            } else {
                p.money += p.win;
            }
        }
        t.lastEnd = infos;
        tell(t, "end", Map.of("infos", infos));
        if (t.human().session == null) leave(t);
    }

    // ---------------------------------------------------------------- coming back

    /** The round in play at the table, as the screens rebuild it (see the app's LateBean). */
    private Map<String, Object> late(Table t) {
        Player h = t.human();
        boolean djnn = "djnn".equals(t.type);
        int step;
        if (noBanker(t.type)) {
            int dealt = "tbnn".equals(t.type) ? 2 : 1;
            step = t.phase == Phase.STARTING ? 0 : t.phase == Phase.CHIP ? 1 : t.phase == Phase.SHOW ? dealt : 4;
        } else switch (t.phase) {
            case STARTING:
                step = djnn ? 1 : 0;
                break;
            case FIRST_DEAL:
            case GRAB:
            case BANKER:
                step = 1;
                break;
            case CHIP:
                step = 2;
                break;
            case SHOW:
                step = 3;
                break;
            default:
                step = 4;
        }
        boolean dealt = t.phase == Phase.SHOW;
        List<Integer> known = dealt ? h.cards
                : djnn && t.phase != Phase.STARTING ? h.cards.subList(0, 4) : List.of();
        Map<String, Object> m = table(t);
        m.put("step", step);
        m.put("bankid", t.banker);
        m.put("t", (int) Math.max(0, Math.ceil((t.phaseEnds - System.currentTimeMillis()) / 1000.0)));
        m.put("chip", step == 2 || "tbnn".equals(t.type) ? CHIPS : GRABS);
        m.put("cards", djnn ? known : null);
        List<Object> infos = new ArrayList<>();
        List<Object> grabs = new ArrayList<>();
        for (Player p : t.seats) {
            infos.add(List.of(p.uid, 0, p.shown ? 1 : 0, p == h ? known : List.of(), p == h && dealt ? p.type : 0, p.chip));
            if (p.grab >= 0) grabs.add(List.of(p.uid, p.grab));
        }
        m.put("infos", infos);
        m.put("grab_multiple", grabs);
        return m;
    }
}
