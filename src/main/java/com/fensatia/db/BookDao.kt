/*
 * Declares the Room queries that read, insert, update and delete rows of the book table. Room
 * generates the implementation, which callers reach through AppDatabase.bookDao.
 */
package com.fensatia.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.fensatia.ui.fragment.MyBooks.Book

@Dao
interface BookDao {

    //Book Table
    @Query("SELECT * FROM book")
    fun getAll(): List<Book>

    @Query("SELECT * FROM book WHERE Id IN (:bookIds)")
    fun loadAllByIds(bookIds: IntArray?): List<Book>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(books: List<Book>)

    /**
     * Matches the row by the primary key of the passed Book.
     */
    @Delete
    fun delete(book: Book)

    @Query("DELETE FROM book")
    fun deleteAll()

    /**
     * IS compares like = but also treats two nulls as equal. The given time is written alongside
     * the flag.
     */
    @Query("UPDATE book SET Flag = :updateFlag, DownloadUpdateDateTime=:updateTime WHERE Id IS :id")
    fun updateFlagByBookId(id: Int, updateFlag: Boolean?, updateTime: String?)

    @Query("UPDATE book SET Downloaded = :isDownloaded WHERE Id IS :id")
    fun updateDownloadFlag(id: Int, isDownloaded: Boolean?)

    /**
     * Room stores Boolean as 0 or 1, so only rows whose Flag is false are removed. An unknown id
     * deletes nothing.
     */
    @Query("DELETE FROM book WHERE Id IN (:id) and Flag=0")
    fun deleteBookById(id: Int)
}
