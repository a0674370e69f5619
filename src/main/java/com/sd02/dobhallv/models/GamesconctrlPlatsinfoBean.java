/*
 * Room maps each public field to a column, keyed by cid and p_code together, so one p_code can be
 * stored under several type ids.
 */
package com.sd02.dobhallv.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;

import com.sd02.common.adapter.HolderData;

/** A platform inside a game type; stored in the table game_plats. */
@Entity(tableName = "game_plats", primaryKeys = {"cid", "p_code"})
public class GamesconctrlPlatsinfoBean implements HolderData {
    public int cid;
    // Key column: non-null, and empty until filled.
    @NonNull
    public String p_code = "";
    public String p_name;
    public String a_icon;
    public String w_icon;
    public String wl_icon;
    public int is_o;
    public int is_d;

    public GamesconctrlPlatsinfoBean() {
    }

    public int is_o() {
        return is_o;
    }

    public int is_d() {
        return is_d;
    }
}
