/*
 * Stores each category's platforms in game_plats, replacing a row with the same key. getByCid
 * returns those of one category, or an empty list when it has none.
 */
package com.sd02.dobhallv.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.sd02.dobhallv.models.GamesconctrlPlatsinfoBean;

import java.util.List;

@Dao
public interface GamesconctrlPlatsinfoBeanDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<GamesconctrlPlatsinfoBean> list);

    @Query("SELECT * FROM game_plats WHERE cid = :cid")
    List<GamesconctrlPlatsinfoBean> getByCid(int cid);
}
