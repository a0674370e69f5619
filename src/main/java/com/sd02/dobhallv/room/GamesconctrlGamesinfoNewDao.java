/*
 * Stores the downloaded games in games. Rows with the same key are replaced. Reads return the
 * games of one category, optionally narrowed to one platform code; is_collect holds the favourite
 * flag.
 */
package com.sd02.dobhallv.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewItem;

import java.util.List;

@Dao
public interface GamesconctrlGamesinfoNewDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<GamesconctrlGamesinfoNewItem> list);

    @Query("SELECT * FROM games WHERE cid = :cid")
    List<GamesconctrlGamesinfoNewItem> getByCid(int cid);

    @Query("SELECT * FROM games WHERE cid = :cid AND p_code = :pCode")
    List<GamesconctrlGamesinfoNewItem> getByCidAndPCode(int cid, String pCode);

    /** Marks the favourite games: those whose gt is in the list, and clears the others. */
    @Query("UPDATE games SET is_collect = CASE WHEN gt IN (:gts) THEN 1 ELSE 0 END")
    void updateCollect(List<String> gts);
}
