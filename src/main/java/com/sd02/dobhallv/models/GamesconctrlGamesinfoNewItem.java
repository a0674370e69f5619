/*
 * Room maps each public field to a column; the composite key of cid and gt lets the same gt be
 * stored once per type id.
 */
package com.sd02.dobhallv.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;

import com.sd02.common.adapter.HolderData;

/** One game of a game type or platform; stored in the table games. */
@Entity(tableName = "games", primaryKeys = {"cid", "gt"})
public class GamesconctrlGamesinfoNewItem implements HolderData {
    public int cid;
    // Key column, so it must be non-null; it starts empty until filled.
    @NonNull
    public String gt = "";
    public String gtn;
    public String gc;
    public String p_code;
    public String p_icon;
    public String a_icon;
    public String w_icon;
    public int is_o;
    public int is_d;
    public int screen;
    public int is_collect;
    public int star_level;

    public GamesconctrlGamesinfoNewItem() {
    }

    public int is_o() {
        return is_o;
    }

    public int is_d() {
        return is_d;
    }
}
