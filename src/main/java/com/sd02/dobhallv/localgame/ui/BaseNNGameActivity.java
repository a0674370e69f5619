package com.sd02.dobhallv.localgame.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.sd02.common.data.ArgName;
import com.sd02.common.event.BusEvent;
import com.sd02.dobhallv.base.MyBaseActivity;
import com.sd02.dobhallv.localgame.models.ComeEvent;
import com.sd02.dobhallv.localgame.models.EnterBean;
import com.sd02.dobhallv.localgame.models.ReEnterBean;
import com.sd02.dobhallv.localgame.models.ReEnterEvent;
import com.sd02.dobhallv.localgame.models.EnterEvent;
import com.sd02.dobhallv.localgame.models.GameStartEvent;
import com.sd02.dobhallv.localgame.models.LateBean;
import com.sd02.dobhallv.localgame.models.LateEvent;
import com.sd02.dobhallv.localgame.models.Memberinfo;
import com.sd02.dobhallv.localgame.models.NNGameEvents;
import com.sd02.dobhallv.localgame.net.GameApi;
import com.sd02.dobhallv.localgame.net.GameSocketHelper;
import com.sd02.dobhallv.localgame.widgets.NNPoolView;
import com.sd02.dobhallv.models.ErrorEvent;
import com.sd02.dobhallv.models.NNPoolEvent;
import com.sd02.dobhallv.net.Api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * A local card game's table. initData takes a seat in the room (the intent extra "roomId") through
 * the game server, or, when the player already sits at a table, asks for its state; the subclasses
 * call it again to resynchronise. The seats (playerList, the player first, then the others in
 * seat order), the ante, the desk id and the card types' multiples come from the enter reply, or
 * from a late snapshot, which also marks a re-entry until the subclass has rebuilt the round.
 * In the two-player games the opponent comes later (come) and a return gets a reenter snapshot.
 * inGame is set when a round starts; the subclass clears it at the settlement.
 */
public abstract class BaseNNGameActivity extends MyBaseActivity {

    /** The tags of the requests to the game server, whose refusals are shown here. */
    private static final List<String> GAME_TAGS = Arrays.asList(
            "login", "enter", "rebanker", "chipin", "tanpai", "chipok", "commit", "changedesk", "quit");

    static {
        GameSocketHelper.INSTANCE.setEventParser(NNGameEvents.INSTANCE::parse);
    }

    @ArgName
    private int roomId;

    private String gameType = "";
    private final ArrayList<Memberinfo> players = new ArrayList<>();
    private int myId;
    protected boolean reEntry;
    private boolean playing;
    private NNPoolView pool;
    private final List<Integer> multiples = new ArrayList<>();

    /** Calls setGameType(type) with the game's type. */
    public abstract void setGameType();

    public abstract void setAnte(String ante);

    public abstract void setDeskId(String deskId);

    /** Removes the round's views. */
    public abstract void clearUI();

    public void setGameType(String type) {
        gameType = type;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setGameType();
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    @Override
    public void initData() {
        GameApi.INSTANCE.enter(gameType, roomId);
        Api.Companion.getNNPool();
    }

    public ArrayList<Memberinfo> getPlayerList() {
        return players;
    }

    public int getMyId() {
        return myId;
    }

    public boolean isReEntry() {
        return reEntry;
    }

    public void setReEntry(boolean reEntry) {
        this.reEntry = reEntry;
    }

    public boolean getInGame() {
        return playing;
    }

    public void setInGame(boolean inGame) {
        playing = inGame;
    }

    public NNPoolView getVPool() {
        return pool;
    }

    public void setVPool(NNPoolView vPool) {
        pool = vPool;
    }

    /** The multiple of each card type 0..17. */
    public List<Integer> getCardTypeMultiples() {
        return multiples;
    }

    @Override
    public void processMessageEvent(BusEvent event) {
        if (event instanceof EnterEvent) {
            EnterBean body = ((EnterEvent) event).getBean().getBody();
            if (body == null) return;
            seat(body.getPlayers(), body.getMultiples());
            setAnte(body.getAnte());
            setDeskId(body.getDesk_id());
            hideActionLoading();
        } else if (event instanceof ComeEvent) {
            Memberinfo body = ((ComeEvent) event).getBean().getBody();
            if (body != null && body.getUid() != myId) players.add(body);
        } else if (event instanceof ReEnterEvent) {
            ReEnterBean body = ((ReEnterEvent) event).getBean().getBody();
            if (body == null) return;
            reEntry = true;
            playing = body.getStep() >= 1 && body.getStep() <= 3;
            seat(body.getPlayers(), body.getMultiples());
            setAnte(body.getAnte());
            setDeskId(body.getDesk_id());
            hideActionLoading();
        } else if (event instanceof LateEvent) {
            LateBean body = ((LateEvent) event).getBean().getBody();
            if (body == null) return;
            reEntry = true;
            playing = body.getStep() >= 1 && body.getStep() <= 3;
            seat(body.getPlayers(), body.getMultiples());
            setAnte(body.getAnte());
            setDeskId(body.getDesk_id());
        } else if (event instanceof GameStartEvent) {
            playing = true;
        } else if (event instanceof NNPoolEvent) {
            Object body = ((NNPoolEvent) event).getBean().getBody();
            if (pool != null && body instanceof Map) {
                Object money = ((Map<?, ?>) body).get("pool");
                Object time = ((Map<?, ?>) body).get("time");
                if (money instanceof Number) pool.setPool(((Number) money).intValue());
                if (time instanceof Number) {
                    pool.startCountdown(((Number) time).longValue(), () -> {
                        Api.Companion.getNNPool();
                        return Unit.INSTANCE;
                    });
                }
            }
        } else if (event instanceof ErrorEvent) {
            ErrorEvent error = (ErrorEvent) event;
            if (GAME_TAGS.contains(error.getTag()) && error.getError() != null) {
                showTips(error.getError(), com.sd02.dobhallv.R.mipmap.ic_tips);
            }
        }
    }

    /** Fills playerList from the seats in order, starting at the player's own. */
    private void seat(List<Memberinfo> seats, List<Integer> typeMultiples) {
        myId = GameSocketHelper.INSTANCE.getUid();
        int mine = 0;
        for (int i = 0; i < seats.size(); i++) {
            if (seats.get(i).getUid() == myId) mine = i;
        }
        players.clear();
        for (int i = 0; i < seats.size(); i++) {
            players.add(seats.get((mine + i) % seats.size()));
        }
        multiples.clear();
        multiples.addAll(typeMultiples);
    }
}
