package com.sd02.dobhallv.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A game type (category) of the lobby; stored in the table game_types. */
@Entity(tableName = "game_types")
public class GamesconctrlTypesinfoBean {
    @PrimaryKey
    public int cid;
    public String ctype;
    public int is_o;

    public GamesconctrlTypesinfoBean() {
    }
}
