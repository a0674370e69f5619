/*
 * Holds one game for the lists in public fields, each copied unchanged from the constructor
 * argument of the same name; is_o() just returns the field.
 */
package com.sd02.dobhallv.models;

import com.sd02.common.adapter.HolderData;

/** A game as the game lists show it, built from a GamesconctrlGamesinfoNewItem. */
public class GameData implements HolderData {
    public int cid;
    public String icon;
    public String gt;
    public String gameName;
    public String gc;
    public int is_o;
    public int screen;
    public int collect;
    public boolean isHot;
    public int starLevel;

    /**
     * Several arguments are adjacent ints (is_o, screen, collect), so a swapped order at a call
     * site still compiles.
     */
    public GameData(int cid, String icon, String gt, String gameName, String gc, int is_o,
                    int screen, int collect, boolean isHot, int starLevel) {
        this.cid = cid;
        this.icon = icon;
        this.gt = gt;
        this.gameName = gameName;
        this.gc = gc;
        this.is_o = is_o;
        this.screen = screen;
        this.collect = collect;
        this.isHot = isHot;
        this.starLevel = starLevel;
    }

    public int is_o() {
        return is_o;
    }
}
