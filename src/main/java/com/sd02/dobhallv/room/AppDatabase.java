/*
 * Room database with three tables for categories, their platforms and their games (game_types,
 * game_plats, games). Each table is reached through a DAO returned by an abstract getter that Room
 * implements. Version 1, no exported schema; DatabaseManager builds the single instance.
 */
package com.sd02.dobhallv.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewItem;
import com.sd02.dobhallv.models.GamesconctrlPlatsinfoBean;
import com.sd02.dobhallv.models.GamesconctrlTypesinfoBean;

@Database(entities = {GamesconctrlTypesinfoBean.class, GamesconctrlPlatsinfoBean.class, GamesconctrlGamesinfoNewItem.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract GameTypeDao gameTypeDao();

    public abstract GamesconctrlPlatsinfoBeanDao gamesconctrlPlatsinfoBeanDao();

    public abstract GamesconctrlGamesinfoNewDao gamesconctrlGamesinfoNewDao();
}
