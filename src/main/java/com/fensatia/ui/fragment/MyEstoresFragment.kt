/*
 * Shows the user's linked stores in a list and keeps the local book database and book files in
 * line with the server after a store is removed. The store list is read from the cached profile in
 * PreferenceHelper, and a sync or a delete replaces that profile from the server. Removing a store
 * calls the remove endpoint and then syncStores. syncStores deletes book folders that no longer
 * belong to any returned book, clears the book table, and re-inserts the returned books. The
 * progress dialog opened by syncStores stays up until the last database task in that chain
 * finishes.
 */
package com.fensatia.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fensatia.AppClass
import com.fensatia.R
import com.fensatia.db.AppDatabase
import com.fensatia.extension.hideKeyboard
import com.fensatia.extension.hideProgressDialog
import com.fensatia.extension.onError
import com.fensatia.extension.showInternetError
import com.fensatia.extension.showProgressDialog
import com.fensatia.extension.showToast
import com.fensatia.listener.MyDialogCloseListener
import com.fensatia.listener.SyncLibraryListener
import com.fensatia.retrofit.RemoteCallback
import com.fensatia.retrofit.WebAPIManager
import com.fensatia.retrofit.response.LoginResponse
import com.fensatia.retrofit.response.Store
import com.fensatia.ui.MainActivity
import com.fensatia.ui.adapter.StoreAdapter
import com.fensatia.ui.base.BaseFragment
import com.fensatia.ui.fragment.MyBooks.Book
import com.fensatia.ui.fragment.MyBooks.MyBooksFragment
import com.fensatia.utils.Constants
import com.fensatia.utils.PreferenceHelper
import com.lorneza.listener.BaseRecyclerListener
import java.io.File

/**
 * Hosts the store list and acts as its click listener. It also receives the close callback from
 * the add-store dialog.
 */
class MyEstoresFragment : BaseFragment(),
    MyDialogCloseListener,
    BaseRecyclerListener<Store> {

    /**
     * Assigned in initView, so any call to addValues or syncStores before onViewCreated would hit
     * an uninitialised property.
     */
    private lateinit var adapter: StoreAdapter

    /**
     * Snapshot of the locally stored books, filled on a background thread by getBooksFromDb.
     * saveDataToDb reads it to carry local download and update state over to the fresh server
     * records.
     */
    var bookListFromDB = arrayListOf<Book>()

    companion object {
        fun newInstance(): MyEstoresFragment {
            return MyEstoresFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_my_estores, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu is called and the sync action appears in the toolbar.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_mystores, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_sync_library -> {
                showProgressDialog()
                // On success, the store list is rebuilt from the cached profile, and the success
                // text is shown through the same onError helper used for failures.
                AppClass.getInstance().syncLibrary(object : SyncLibraryListener {
                    override fun onSuccess(books: ArrayList<Book>) {
                        hideProgressDialog()
                        addValues()
                        onError(getString(R.string.successful_sync))
                    }

                    override fun onSyncError(message: String) {
                        hideProgressDialog()
                        onError(message)
                    }
                })
            }
        }
        // Falls through to the superclass result, so the sync item is not reported as consumed
        // here.
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // initView runs first because it creates the adapter and calls addValues, which both need
        // the inflated view. Loading the local books afterwards only has to finish before a later
        // saveDataToDb, or no local state gets merged.
        initView()
        getBooksFromDb()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initView() {
        adapter = StoreAdapter(this)
        requireView().findViewById<View>(R.id.btn_add_e_store).setOnClickListener {
            // Shown through this fragment's childFragmentManager, so this fragment is the dialog's
            // listener: closing the add dialog triggers handleDialogClose, which refreshes the list.
            val fragment = AddEstoreFragment.newInstance()
            val ft = childFragmentManager.beginTransaction()
            fragment.show(ft, "ADD_ESTORE")
        }

        requireView().findViewById<View>(R.id.btn_how_to_add).setOnClickListener {
            val fragment = HowToAddEstoreFragment.newInstance()
            val ft = childFragmentManager.beginTransaction()
            fragment.show(ft, "ADD_ESTORE_INSTRUCT")
        }

        requireView().findViewById<View>(R.id.showUrl).setOnClickListener() {
            // ACTION_SENDTO with a bare mailto URI limits the chooser to mail apps. The recipient
            // comes from a string resource and the subject is left blank.
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.type = "text/plain"
            emailIntent.data = Uri.parse("mailto:") // only email apps should handle this
            emailIntent.putExtra(
                Intent.EXTRA_EMAIL,
                arrayOf(
                    getString(R.string.info_fensatia_co_za)
                )
            )
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
            // When no app can handle the intent, the click does nothing, so startActivity cannot
            // throw for an unresolved intent.
            if (emailIntent.resolveActivity(requireActivity().packageManager) != null) {
                startActivity(Intent.createChooser(emailIntent, "Send Email"))
            }
        }

        // The cast assumes the host activity is MainActivity. The drawer selection is updated so
        // it matches the fragment shown.
        requireView().findViewById<View>(R.id.btn_my_books).setOnClickListener {
            (activity as MainActivity).changeFragment(MyBooksFragment.newInstance())
            (activity as MainActivity).setToolbarTitle("MY BOOKS")
            (activity as MainActivity).selectFromDrawer(R.id.nav_home)
        }

        requireView().findViewById<RecyclerView>(R.id.rv_stores).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rv_stores).adapter = adapter
        addValues()
    }

    /**
     * Copies the stores from the cached profile, which must be non-null here or the !! throws. An
     * empty list hides the RecyclerView and shows the no-data text. Otherwise the stores are
     * handed to the adapter.
     */
    fun addValues() {
        val storeList = arrayListOf<Store>()
        storeList.addAll(PreferenceHelper.getInstance().profileResponse!!.stores)
        if (storeList.size == 0) {
            requireView().findViewById<RecyclerView>(R.id.rv_stores).visibility = View.GONE
            requireView().findViewById<View>(R.id.tv_No_Data).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(R.id.rv_stores).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.tv_No_Data).visibility = View.GONE
            adapter.addItems(storeList)
        }
    }

    /**
     * Refreshes from the cached profile whatever isAdded says. The dialog is therefore expected to
     * have updated the profile itself when it added a store.
     */
    override fun handleDialogClose(isAdded: Boolean) {
        Log.e("ESTORES", "handleDialogClose")
        hideKeyboard(requireActivity())
        addValues()
    }

    /**
     * Opens a YES/NO confirmation. Only a positive answer, reported as isAdded true, goes on to
     * remove the store. item must be non-null, since its name is read with !!.
     */
    override fun onRecyclerItemClick(view: View?, position: Int, item: Store?) {
        val listener = object : MyDialogCloseListener {
            override fun handleDialogClose(isAdded: Boolean) {
                if (isAdded) {
                    callRemoveStore(item)
                }
            }
        }
        val fragment = IosAlertFragment.newInstance(
            listener,
            item!!.store,
            getString(R.string.confirm_delete_store) + " " + item.store + " ?",
            "YES",
            "NO"
        )
        val ft = childFragmentManager.beginTransaction()
        fragment.show(ft, "ConfirmDeleteStore")
    }

    override fun showEmptyDataView(resId: Int) {

    }

    /**
     * Sends the store id as a string. On success the list is not edited locally. syncStores
     * fetches the new profile instead, so the list, database and files all follow the server.
     */
    private fun callRemoveStore(item: Store?) {
        showProgressDialog()
        WebAPIManager.newInstance().removeStore(
            item!!.id.toString(),
            object :
                RemoteCallback<LoginResponse>() {
                override fun onSuccess(response: LoginResponse?) {
                    hideProgressDialog()
                    syncStores()
                }

                override fun onUnauthorized(throwable: Throwable) {
                    hideProgressDialog()
                    // An unauthorised reply ends the session rather than showing an error.
                    doLogout()
                }

                override fun onFailed(throwable: Throwable) {
                    hideProgressDialog()
                    // The !! assumes every failure carries a message.
                    onError(throwable.message!!)
                }

                override fun onInternetFailed() {
                    hideProgressDialog()
                    showInternetError()
                }

                override fun onEmptyResponse() {
                    hideProgressDialog()
                    onError(R.string.empty_response_string)
                }
            }
        )
    }

    /**
     * Pulls the full profile again and stores user details and the whole response in preferences,
     * so later addValues calls see the new store list. A null response only hides the progress
     * dialog. Otherwise the dialog stays open until deleteAllBooksFromDB or saveDataToDb hides it.
     */
    private fun syncStores() {
        showProgressDialog()
        WebAPIManager.newInstance().syncStore(
            object :
                RemoteCallback<LoginResponse>() {
                override fun onSuccess(response: LoginResponse?) {
                    response?.let {
                        PreferenceHelper.getInstance().userId = it.id.toString()
                        PreferenceHelper.getInstance().userName = it.name.toString()
                        PreferenceHelper.getInstance().userMail = it.email.toString()
                        PreferenceHelper.getInstance().rating = it.rating.toString()
                        PreferenceHelper.getInstance().profileResponse = it
                        // The image is saved only when present, so a previously stored image is
                        // kept when the server sends none.
                        if (it.image != null) {
                            PreferenceHelper.getInstance().userImage = it.image.toString()
                        }
                        if (it.stores.size == 0) {
                            requireView().findViewById<RecyclerView>(R.id.rv_stores).visibility =
                                View.GONE
                            requireView().findViewById<View>(R.id.tv_No_Data).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<RecyclerView>(R.id.rv_stores).visibility =
                                View.VISIBLE
                            requireView().findViewById<View>(R.id.tv_No_Data).visibility = View.GONE
                            adapter.addItems(it.stores)
                        }
                        // Folders not matching a returned book id are removed from disk first, all
                        // of them when no book is returned. For example, folders 12, 15 and 31 with
                        // books 12 and 15 leave only 31 to delete.
                        deleteRemovedStoreFromLocalStorage(it.books)
                        deleteAllBooksFromDB(it.books)
                    } ?: hideProgressDialog()
                }

                override fun onUnauthorized(throwable: Throwable) {
                    hideProgressDialog()
                    showToast(throwable.message!!)
                    doLogout()
                }

                override fun onFailed(throwable: Throwable) {
                    hideProgressDialog()
                    onError(throwable.message!!)
                }

                override fun onInternetFailed() {
                    hideProgressDialog()
                    showInternetError()
                }

                override fun onEmptyResponse() {
                    hideProgressDialog()
                    onError(R.string.empty_response_string)
                }
            }
        )
    }

    /**
     * For each incoming book, copies isDownloaded, isUpdated and sync_ts from the local record
     * with the same id. This stops the clear-and-reinsert from losing download state. For example,
     * a book with id 7 that was downloaded locally keeps isDownloaded after the sync. The insert
     * then runs off the main thread and hides the progress dialog when it finishes.
     */
    fun saveDataToDb(response: List<Book>) {
        for (book in response) {
            for (currentBook in bookListFromDB) {
                if (book.id == currentBook.id) {
                    book.isDownloaded = currentBook.isDownloaded
                    book.isUpdated = currentBook.isUpdated
                    book.sync_ts = currentBook.sync_ts
                }
            }
        }
        object : AsyncTask<Void, Void, Boolean>() {
            override fun doInBackground(vararg params: Void): Boolean? {
                AppDatabase.getDatabase()!!.bookDao().insertAll(response)
                return null
            }

            override fun onPostExecute(result: Boolean?) {
                hideProgressDialog()
                super.onPostExecute(result)
            }
        }.execute()
    }

    /**
     * Builds two lists, the returned book ids as strings and the entry names in the storage
     * directory. Every name not among the ids is then deleted. A missing directory or a
     * non-directory leaves nothing to delete, and a null listing returns early.
     */
    private fun deleteRemovedStoreFromLocalStorage(books: ArrayList<Book>) {
        var currentlyAvailFiles = ArrayList<String>()
        var currentlyFilesId = ArrayList<String>()
        for (book in books) {
            currentlyFilesId.add(book.id.toString())
        }
        val dir = File(Constants.STORAGE_DIRECTORY_PATH)
        if (dir.exists()) {
            if (dir.isDirectory) {
                val list = dir.listFiles()
                if (list == null) {
                    Log.e("ESTORES FILE NAME ", "FILE NULL")
                    return
                }
                for (i in list.indices) {
                    Log.e("ESTORES FILE NAME ", list[i].name)
                    currentlyAvailFiles.add(list[i].name)
                }
            }
        }

        // removeAll compares whole strings, so a name only counts as kept when it exactly equals a
        // book id's text form.
        currentlyAvailFiles.removeAll(currentlyFilesId)

        for (id in currentlyAvailFiles) {
            val dir = File(Constants.STORAGE_DIRECTORY_PATH)
            if (dir.exists()) {
                val filePath = dir.path + File.separator + id
                val dir = File(filePath)
                deleteDirectory(dir)
            }
        }


    }

    /**
     * Deletes one book per background task and then starts the next task for the following index,
     * so the deletions run strictly in order. Each entry must parse as an Int. For ["3", "7"] from
     * index 0, it deletes 3, sees size 2 is not 1, calls itself with 1, deletes 7, then sees 2
     * equals 2 and hides the dialog.
     */
    fun deleteBooksFromDB(currentlyAvailFiles: ArrayList<String>, index: Int) {
        var indexId = index
        object : AsyncTask<Void, Void, ArrayList<Book>>() {
            override fun doInBackground(vararg params: Void): ArrayList<Book>? {
                AppDatabase.getDatabase()!!.bookDao().deleteBookById(currentlyAvailFiles[indexId].toInt())
                return null
            }

            override fun onPostExecute(result: ArrayList<Book>?) {
                if (currentlyAvailFiles.size == index + 1) {
                    hideProgressDialog()
                } else {
                    indexId++
                    deleteBooksFromDB(currentlyAvailFiles, indexId)
                }
                super.onPostExecute(result)
            }
        }.execute()
    }

    /**
     * Clears the whole book table first. Then it either re-inserts the given books through
     * saveDataToDb, which hides the dialog after inserting, or hides the dialog straight away when
     * there are none.
     */
    fun deleteAllBooksFromDB(books: ArrayList<Book>) {
        object : AsyncTask<Void, Void, ArrayList<Book>>() {
            override fun doInBackground(vararg params: Void): ArrayList<Book>? {
                AppDatabase.getDatabase()!!.bookDao().deleteAll()
                return null
            }

            override fun onPostExecute(result: ArrayList<Book>?) {
                if (!books.isEmpty()) {
                    saveDataToDb(books)
                } else {
                    hideProgressDialog()
                }
                super.onPostExecute(result)
            }
        }.execute()
    }

    /**
     * Clears the snapshot on the calling thread, reads the books in the background and refills it
     * on the main thread, so callers see the books only after the task has run.
     */
    fun getBooksFromDb() {
        bookListFromDB.clear()
        object : AsyncTask<Void, Void, ArrayList<Book>>() {
            override fun doInBackground(vararg params: Void): ArrayList<Book>? {
                return ArrayList(AppDatabase.getDatabase()!!.bookDao().getAll())
            }

            override fun onPostExecute(result: ArrayList<Book>?) {
                bookListFromDB.addAll(result!!)
                super.onPostExecute(result)
            }
        }.execute()
    }
}
