/*
 * Builds one Room database holding the Book table on the first getDatabase call, using the
 * application context. Every later caller gets that same instance and reaches book rows through
 * bookDao.
 */
package com.fensatia.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.fensatia.AppClass
import com.fensatia.ui.fragment.MyBooks.Book
import com.fensatia.utils.Constants

@Database(entities = [Book::class], exportSchema = false, version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun bookDao(): BookDao
    companion object {
        @Volatile var INSTANCE: AppDatabase? = null
        fun getDatabase(): AppDatabase? {
            if (INSTANCE == null) {
                synchronized(AppDatabase::class.java) {
                    // The check is repeated under the lock so that two threads which both saw null
                    // earlier do not each build a database.
                    if (INSTANCE == null) {
                        val applicationContext: Context = AppClass.getInstance().applicationContext
                        // When the version changes and no migration is given, Room drops and
                        // recreates the tables, so stored books are lost instead of the build
                        // failing.
                        INSTANCE = Room.databaseBuilder(applicationContext, AppDatabase::class.java, Constants.DB_NAME)
                            .fallbackToDestructiveMigration()
                            .build()
                    }
                }
            }
            return INSTANCE
        }
    }
}
