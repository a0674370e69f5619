/*
 * Reads and writes the stored categories in game_types. Both insert methods replace a row with the
 * same key, so storing a fresh download overwrites the old rows instead of failing. getByCtype
 * filters on the ctype column, and getCount gives 0 for an empty table.
 */
package com.sd02.dobhallv.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.sd02.dobhallv.models.GamesconctrlTypesinfoBean;

import java.util.List;

@Dao
public interface GameTypeDao {
    @Query("SELECT COUNT(*) FROM game_types")
    int getCount();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<GamesconctrlTypesinfoBean> list);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<GamesconctrlTypesinfoBean> list);

    @Query("SELECT * FROM game_types")
    List<GamesconctrlTypesinfoBean> getAll();

    @Query("SELECT * FROM game_types WHERE ctype = :ctype")
    List<GamesconctrlTypesinfoBean> getByCtype(String ctype);
}
