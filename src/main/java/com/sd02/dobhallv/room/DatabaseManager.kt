package com.sd02.dobhallv.room

import androidx.room.Room
import com.sd02.common.app.App

object DatabaseManager {
    // Some readers run on the main thread (lifecycleScope), as the screens call the DAOs directly.
    val db: AppDatabase by lazy {
        Room.databaseBuilder(App.instance, AppDatabase::class.java, "ydgj.db")
            .allowMainThreadQueries().build()
    }
}
