/*
 * Shows the user's books as a paged grid of six covers, with sorting, title search, and per-book
 * open, download and delete actions. bookList holds every book in the current sort order and is
 * filled from the local database on each resume or replaced by a remote store sync. viewList is
 * the list the grid pages through; it is rebuilt from bookList by sortById or narrowed by a
 * search. syncPage draws the current page and picks the download or delete icon by checking
 * whether a file named after the book id exists in the storage directory. Downloads run in a
 * background service that reports back through a local broadcast, which starts the JSON download
 * after the PDF finishes and then marks the book as downloaded in the database.
 */
package com.fensatia.ui.fragment.MyBooks

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.fensatia.R
import com.fensatia.custom.singleChoiceBottomSheet.CustomSpinner
import com.fensatia.db.AppDatabase
import com.fensatia.extension.hideProgressDialog
import com.fensatia.extension.onError
import com.fensatia.extension.showInternetError
import com.fensatia.extension.showProgressDialog
import com.fensatia.extension.showToast
import com.fensatia.imagePicker.MediaHelper
import com.fensatia.listener.MyDialogCloseListener
import com.fensatia.retrofit.RemoteCallback
import com.fensatia.retrofit.WebAPIManager
import com.fensatia.retrofit.response.LoginResponse
import com.fensatia.ui.MainActivity
import com.fensatia.ui.WebContentActivity
import com.fensatia.ui.base.BaseFragment
import com.fensatia.ui.fragment.IosAlertFragment
import com.fensatia.utils.BackgroundNotificationService
import com.fensatia.utils.Constants
import com.fensatia.utils.PreferenceHelper

import java.io.File
import java.util.Collections
import java.util.Locale

class MyBooksFragment : BaseFragment(), AdapterView.OnItemSelectedListener {
    /**
     * Filled by getMetrics in setUpImageViewHeight and read only there to get the screen size in
     * pixels.
     */
    val displayMetrics = DisplayMetrics()

    /**
     * Full list in the active sort order; viewList is always rebuilt from it, never the other way
     * round.
     */
    val bookList = ArrayList<Book>()
    /**
     * What the grid shows and what the click handlers index into. After sortById it holds the same
     * books as bookList; after a search it holds only the matching subset.
     */
    val viewList = ArrayList<Book>()
    /**
     * Written by requestStoragePermissions when a download is started, along with mDownloadName.
     */
    var mDownloadUrl = ""
    var mDownloadName = ""

    /**
     * Last position passed to sortById. It is reapplied when the database reload finishes and when
     * the search is cleared, so the chosen order survives both. The start value 4 matches the
     * spinner's default selection, "Sort by name: A to Z".
     */
    var lastSortId = 4

    /**
     * Slot size in pixels, computed once in setUpImageViewHeight. It sizes the frames and images
     * and is passed to Glide as the decode size.
     */
    var imageHeight = 0
    var imageWidth = 0
    var screenHeight = 0
    var screenWidth = 0
    /**
     * Labels of the sort spinner. Their index order must match the branches of sortById: 0 author,
     * 1 publisher, 2 ISBN, 3 latest (the table order, by Id), anything else title.
     */
    var sortLabels = arrayOf(
        "Sort by Author",
        "Sort by Publisher",
        "Sort by ISBN",
        "Sort by latest",
        "Sort by name: A to Z"
    )

    /**
     * One-based page index. Page p covers viewList indices (p-1)*6 to (p-1)*6+5, so page 2 covers
     * 6 to 11.
     */
    var pageNo = 1

    companion object {
        private const val TAG = "MyBooksFragment"
        /**
         * Takes no arguments; all state is built after the view exists.
         */
        fun newInstance(): MyBooksFragment {
            return MyBooksFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This fragment adds no items to the options menu.
        setHasOptionsMenu(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout holds the six cover slots, the arrows, the search bar and the sort spinner
        // that initView and syncPage look up by id.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The receiver is registered before the listeners are wired, so download progress reaches
        // the fragment as soon as a download can be started.
        registerReceiver()
        initView()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Releases what onViewCreated registered, so a replaced screen no longer acts on reports.
     */
    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mBroadcastReceiver)
        super.onDestroyView()
    }

    /**
     * Uses the in-process LocalBroadcastManager, so only broadcasts sent inside the app with the
     * PROGRESS_UPDATE action reach mBroadcastReceiver.
     */
    private fun registerReceiver() {
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            mBroadcastReceiver,
            IntentFilter().apply {
                addAction(Constants.PROGRESS_UPDATE)
            })
    }

    private fun initView() {
        // Slot sizes are set before any listener or syncPage call, so Glide's override size is
        // already known when covers load.
        setUpImageViewHeight()
        // Sync is delegated to MainActivity. Any exception, including a failed cast when the host
        // is another activity, is swallowed and the tap does nothing.
        requireView().findViewById<View>(R.id.btn_refresh_books).setOnClickListener {
            try {
                (activity as MainActivity).doSync()
            } catch (e: Exception) {
            }
        }
        requireView().findViewById<View>(R.id.img_left).setOnClickListener {
            // syncPage hides the left arrow on page 1, so a visible arrow cannot take pageNo below
            // 1.
            pageNo--
            syncPage()
        }
        requireView().findViewById<View>(R.id.img_right).setOnClickListener {
            // The right arrow is only visible while more books lie past the current page, so this
            // cannot step onto an empty page from a visible arrow.
            pageNo++
            syncPage()
        }
        // The search runs on the keyboard's search action. It matches titles by case-insensitive
        // substring over the full bookList, not viewList, so each search starts from all books.
        // Locale.ROOT keeps the lower-casing independent of the device language. An empty query
        // matches every title, because every string contains "".
        requireView().findViewById<EditText>(R.id.et_search).setOnEditorActionListener(TextView.OnEditorActionListener { textView, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Both icon sets are hidden first; syncPage then sets them again for each slot
                // that holds a book.
                hideDownloadImage()
                hideDeleteImage()
                val s = requireView().findViewById<EditText>(R.id.et_search).text.toString()
                val list = ArrayList<Book>()
                for (book in bookList) {
                    if (book.title?.toLowerCase(Locale.ROOT)
                            ?.contains(s.toLowerCase(Locale.ROOT), false)!!
                    ) {
                        list.add(book)
                    }
                }
                viewList.clear()
                viewList.addAll(list)
                // The filtered list may be shorter than the current page start, so the view goes
                // back to page 1.
                pageNo = 1
                syncPage()
                // Returning true consumes the search action, so the keyboard's default handling
                // for it does not run.
                return@OnEditorActionListener true
            }
            // Other editor actions are not consumed.
            false
        })
        // Toggles the search bar. INVISIBLE keeps its layout space, so the grid does not shift
        // when it opens or closes.
        requireView().findViewById<View>(R.id.img_search).setOnClickListener {
            if (requireView().findViewById<View>(R.id.fm_search).visibility == View.VISIBLE) {
                requireView().findViewById<View>(R.id.fm_search).visibility = View.INVISIBLE
            } else {
                requireView().findViewById<View>(R.id.fm_search).visibility = View.VISIBLE
            }
        }
        // Clearing hides the bar and calls sortById with the last sort. sortById refills viewList
        // from the full bookList, which drops the filter. The text is emptied after that.
        requireView().findViewById<View>(R.id.img_clear_search).setOnClickListener {
            hideDownloadImage()
            hideDeleteImage()
            requireView().findViewById<View>(R.id.fm_search).visibility = View.INVISIBLE
            sortById(lastSortId)
            requireView().findViewById<EditText>(R.id.et_search).setText("")
        }
        // Slot 1 maps to index (pageNo-1)*6, so on page 3 it is book 12. An empty slot is
        // INVISIBLE and receives no taps, so the index is in range whenever the cover can be
        // tapped. requestStoragePermissions opens the book when its file exists and downloads it
        // otherwise.
        requireView().findViewById<View>(R.id.img1).setOnClickListener {
            val item = viewList[(pageNo - 1) * 6 + 0]
            Log.e(
                TAG,
                "initView: " + viewList[(pageNo - 1) * 6 + 0].title + "  ||||  " + viewList[(pageNo - 1) * 6 + 0].pdf
            )
            requestStoragePermissions(
                viewList[(pageNo - 1) * 6 + 0].pdf,
                viewList[(pageNo - 1) * 6 + 0].title,
                item
            )
        }
        // Same as slot 1 with offset 1; on page 1 this is book index 1.
        requireView().findViewById<View>(R.id.img2).setOnClickListener {
            val item = viewList[(pageNo - 1) * 6 + 1]
            Log.e(
                TAG,
                "initView: " + viewList[(pageNo - 1) * 6 + 1].title + "  ||||  " + viewList[(pageNo - 1) * 6 + 1].pdf
            )
            requestStoragePermissions(
                viewList[(pageNo - 1) * 6 + 1].pdf,
                viewList[(pageNo - 1) * 6 + 1].title,
                item
            )
        }
        // Same pattern with offset 2.
        requireView().findViewById<View>(R.id.img3).setOnClickListener {
            val item = viewList[(pageNo - 1) * 6 + 2]
            Log.e(
                TAG,
                "initView: " + viewList[(pageNo - 1) * 6 + 2].title + "  ||||  " + viewList[(pageNo - 1) * 6 + 2].pdf
            )
            requestStoragePermissions(
                viewList[(pageNo - 1) * 6 + 2].pdf,
                viewList[(pageNo - 1) * 6 + 2].title,
                item
            )
        }
        // Same pattern with offset 3.
        requireView().findViewById<View>(R.id.img4).setOnClickListener {
            val item = viewList[(pageNo - 1) * 6 + 3]
            Log.e(
                TAG,
                "initView: " + viewList[(pageNo - 1) * 6 + 3].title + "  ||||  " + viewList[(pageNo - 1) * 6 + 3].pdf
            )
            requestStoragePermissions(
                viewList[(pageNo - 1) * 6 + 3].pdf,
                viewList[(pageNo - 1) * 6 + 3].title,
                item
            )
        }
        // Same pattern with offset 4.
        requireView().findViewById<View>(R.id.img5).setOnClickListener {
            val item = viewList[(pageNo - 1) * 6 + 4]
            Log.e(
                TAG,
                "initView: " + viewList[(pageNo - 1) * 6 + 4].title + "  ||||  " + viewList[(pageNo - 1) * 6 + 4].pdf
            )
            requestStoragePermissions(
                viewList[(pageNo - 1) * 6 + 4].pdf,
                viewList[(pageNo - 1) * 6 + 4].title,
                item
            )
        }
        // Offset 5, the last of the six slots on a page; on page 2 this is book index 11.
        requireView().findViewById<View>(R.id.img6).setOnClickListener {
            val item = viewList[(pageNo - 1) * 6 + 5]
            Log.e(
                TAG,
                "initView: " + viewList[(pageNo - 1) * 6 + 5].title + "  ||||  " + viewList[(pageNo - 1) * 6 + 5].pdf
            )
            requestStoragePermissions(
                viewList[(pageNo - 1) * 6 + 5].pdf,
                viewList[(pageNo - 1) * 6 + 5].title,
                item
            )
        }
        // The download icon takes the same path as tapping the cover. requestStoragePermissions
        // decides again by file existence, so tapping it for a book already on disk opens the
        // book.
        requireView().findViewById<View>(R.id.iv_download_1).setOnClickListener {
            val item = viewList[(pageNo - 1) * 6 + 0]
            requestStoragePermissions(
                viewList[(pageNo - 1) * 6 + 0].pdf,
                viewList[(pageNo - 1) * 6 + 0].title, item
            )
        }
        requireView().findViewById<View>(R.id.iv_download_2).setOnClickListener {
            val item = viewList[(pageNo - 1) * 6 + 1]
            requestStoragePermissions(
                viewList[(pageNo - 1) * 6 + 1].pdf,
                viewList[(pageNo - 1) * 6 + 1].title, item
            )
        }
        requireView().findViewById<View>(R.id.iv_download_3).setOnClickListener {
            val item = viewList[(pageNo - 1) * 6 + 2]
            requestStoragePermissions(
                viewList[(pageNo - 1) * 6 + 2].pdf,
                viewList[(pageNo - 1) * 6 + 2].title, item
            )
        }
        requireView().findViewById<View>(R.id.iv_download_4).setOnClickListener {
            val item = viewList[(pageNo - 1) * 6 + 3]
            requestStoragePermissions(
                viewList[(pageNo - 1) * 6 + 3].pdf,
                viewList[(pageNo - 1) * 6 + 3].title, item
            )
        }
        requireView().findViewById<View>(R.id.iv_download_5).setOnClickListener {
            val item = viewList[(pageNo - 1) * 6 + 4]
            requestStoragePermissions(
                viewList[(pageNo - 1) * 6 + 4].pdf,
                viewList[(pageNo - 1) * 6 + 4].title, item
            )
        }
        requireView().findViewById<View>(R.id.iv_download_6).setOnClickListener {
            val item = viewList[(pageNo - 1) * 6 + 5]
            requestStoragePermissions(
                viewList[(pageNo - 1) * 6 + 5].pdf,
                viewList[(pageNo - 1) * 6 + 5].title, item
            )
        }

        // The delete icons pass the book id as a string, which is also the file name on disk, and
        // the title for the dialog text.
        requireView().findViewById<View>(R.id.iv_delete_1).setOnClickListener {
            showDeleteDialog(
                viewList[(pageNo - 1) * 6 + 0].id.toString(),
                viewList[(pageNo - 1) * 6 + 0].title
            )
        }
        requireView().findViewById<View>(R.id.iv_delete_2).setOnClickListener {
            showDeleteDialog(
                viewList[(pageNo - 1) * 6 + 1].id.toString(),
                viewList[(pageNo - 1) * 6 + 1].title
            )
        }
        requireView().findViewById<View>(R.id.iv_delete_3).setOnClickListener {
            showDeleteDialog(
                viewList[(pageNo - 1) * 6 + 2].id.toString(),
                viewList[(pageNo - 1) * 6 + 2].title
            )
        }
        requireView().findViewById<View>(R.id.iv_delete_4).setOnClickListener {
            showDeleteDialog(
                viewList[(pageNo - 1) * 6 + 3].id.toString(),
                viewList[(pageNo - 1) * 6 + 3].title
            )
        }
        requireView().findViewById<View>(R.id.iv_delete_5).setOnClickListener {
            showDeleteDialog(
                viewList[(pageNo - 1) * 6 + 4].id.toString(),
                viewList[(pageNo - 1) * 6 + 4].title
            )
        }
        requireView().findViewById<View>(R.id.iv_delete_6).setOnClickListener {
            showDeleteDialog(
                viewList[(pageNo - 1) * 6 + 5].id.toString(),
                viewList[(pageNo - 1) * 6 + 5].title
            )
        }
        // The spinner is set up last. Its default selection goes through onItemSelected to
        // sortById and syncPage, which need the views, listeners and sizes set up above.
        setUpSpinners()
    }

    override fun onResume() {
        // The database is reloaded on every resume, for example after returning from the reader,
        // so the lists and icons match the database and the files on disk.
        getDataToDb()
        super.onResume()
    }

    /**
     * Deletes the single file named by the id under the storage root, shows a toast only if a file
     * was deleted, and redraws the page either way.
     */
    private fun deleteFile(id: String) {
        val iRoot = File(Constants.STORAGE_DIRECTORY_PATH)
        if (!iRoot.exists()) {
            // If mkdirs fails, MediaHelper.createMediaDirectory is called.
            if (!iRoot.mkdirs()) {
                MediaHelper.createMediaDirectory()
            }
        }
        // Book files sit directly under the storage root, named by book id. syncPage,
        // requestStoragePermissions, the delete dialog and the receiver all build the same path,
        // so changing this layout means changing all of them.
        val path = iRoot.path + File.separator + id
        val aFile = File(path)
        if (aFile.exists()) {
            aFile.delete()
            Toast.makeText(requireActivity(), "$id deleted!", Toast.LENGTH_SHORT).show()
        }
        syncPage()
    }

    /**
     * Asks for confirmation before removing a downloaded book. On YES, isAdded is true: the path
     * is removed with deleteDirectory, the database flag is cleared, and the page is redrawn so
     * the slot shows the download icon again. NO does nothing.
     */
    private fun showDeleteDialog(id: String, title: String) {
        val fragment: IosAlertFragment
        val myDialogCloseListener = object : MyDialogCloseListener {
            override fun handleDialogClose(isAdded: Boolean) {
                if (isAdded) {
                    val file = File(Constants.STORAGE_DIRECTORY_PATH + File.separator + id)
                    deleteDirectory(file)
                    changeDownloadStatusIntoDb(id, false)
                    syncPage()

                }
            }
        }
        // The dialog goes on the child fragment manager, so it is tied to this fragment's
        // lifecycle.
        fragment = IosAlertFragment.newInstance(
            myDialogCloseListener, title, getString(R.string.confirm_delete_pdf) + " " + title + " ?", "YES", "NO"
        )
        val ft = childFragmentManager.beginTransaction()
        fragment.show(ft, "ConfirmDeleteBook")
    }

    /**
     * Fetches the user's profile and book list from the store. It saves the profile fields to
     * preferences, carries local download state over to the new books, replaces the database rows
     * and the in-memory lists, and redraws.
     */
    private fun syncStores() {
        showProgressDialog()
        WebAPIManager.newInstance().syncStore(object : RemoteCallback<LoginResponse>() {
            override fun onSuccess(response: LoginResponse?) {
                if (response != null) {
                    PreferenceHelper.getInstance().userId = response.id.toString()
                    PreferenceHelper.getInstance().userName = response.name.toString()
                    PreferenceHelper.getInstance().userMail = response.email.toString()
                    PreferenceHelper.getInstance().rating = response.rating.toString()
                    PreferenceHelper.getInstance().profileResponse = response
                    // The image is only saved when present; the other fields are saved through
                    // toString, so a null value is stored as "null".
                    if (response.image != null)
                        PreferenceHelper.getInstance().userImage = response.image.toString()
                    // This must run before bookList.clear(), because it reads the old list to copy
                    // the downloaded flags onto matching new books.
                    deleteAllBooksFromDB(response.books, bookList)
                    bookList.clear()
                    viewList.clear()
                    // With an empty book list from the server, both lists stay empty and every
                    // slot is hidden.
                    if (response.books.isNotEmpty()) {
                        bookList.addAll(response.books)
                        viewList.addAll(response.books)
                    }
                    // pageNo is not reset here. If the new list ends before the current page
                    // starts, all six slots are hidden.
                    syncPage()
                }
                // The dialog is hidden here, but deleteAllBooksFromDB calls hideProgressDialog
                // again and shows the success message when its database work finishes.
                this@MyBooksFragment.hideProgressDialog()
            }

            // An unauthorized reply shows the server message and logs the user out.
            override fun onUnauthorized(throwable: Throwable) {
                this@MyBooksFragment.hideProgressDialog()
                this@MyBooksFragment.showToast(throwable.message!!)
                doLogout()
            }

            // Other failures hide the dialog and report the error message.
            override fun onFailed(throwable: Throwable) {
                this@MyBooksFragment.hideProgressDialog()
                this@MyBooksFragment.onError(throwable.message!!)
            }

            // A connectivity failure shows the shared internet error.
            override fun onInternetFailed() {
                this@MyBooksFragment.hideProgressDialog()
                this@MyBooksFragment.showInternetError()
            }

            // A reply with no body is reported with a fixed message.
            override fun onEmptyResponse() {
                this@MyBooksFragment.hideProgressDialog()
                this@MyBooksFragment.onError(R.string.empty_response_string)
            }

        })
    }

    /**
     * Slot width is a quarter of the screen width, or a fifth on tablets; slot height is a sixth
     * of the screen height, with integer division. A 1080x1920 phone gives 270x320; a 1600x2560
     * tablet gives 320x426.
     */
    private fun setUpImageViewHeight() {
        val tablet = isTablet(requireActivity())
        Log.e(TAG, "syncPage: $tablet")
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenHeight = displayMetrics.heightPixels
        screenWidth = displayMetrics.widthPixels

        if (tablet) imageWidth = screenWidth / 5 else imageWidth = screenWidth / 4
        imageHeight = screenHeight / 6

        // Each frame and its image get the same size, so the centre-cropped cover fills the frame
        // exactly.
        requireView().findViewById<View>(R.id.fm_1).layoutParams.width = imageWidth
        requireView().findViewById<View>(R.id.fm_1).layoutParams.height = imageHeight
        requireView().findViewById<View>(R.id.fm_2).layoutParams.width = imageWidth
        requireView().findViewById<View>(R.id.fm_2).layoutParams.height = imageHeight
        requireView().findViewById<View>(R.id.fm_3).layoutParams.width = imageWidth
        requireView().findViewById<View>(R.id.fm_3).layoutParams.height = imageHeight
        requireView().findViewById<View>(R.id.fm_4).layoutParams.width = imageWidth
        requireView().findViewById<View>(R.id.fm_4).layoutParams.height = imageHeight
        requireView().findViewById<View>(R.id.fm_5).layoutParams.width = imageWidth
        requireView().findViewById<View>(R.id.fm_5).layoutParams.height = imageHeight
        requireView().findViewById<View>(R.id.fm_6).layoutParams.width = imageWidth
        requireView().findViewById<View>(R.id.fm_6).layoutParams.height = imageHeight

        requireView().findViewById<View>(R.id.img1).layoutParams.width = imageWidth
        requireView().findViewById<View>(R.id.img2).layoutParams.width = imageWidth
        requireView().findViewById<View>(R.id.img3).layoutParams.width = imageWidth
        requireView().findViewById<View>(R.id.img4).layoutParams.width = imageWidth
        requireView().findViewById<View>(R.id.img5).layoutParams.width = imageWidth
        requireView().findViewById<View>(R.id.img6).layoutParams.width = imageWidth
        requireView().findViewById<View>(R.id.img1).layoutParams.height = imageHeight
        requireView().findViewById<View>(R.id.img2).layoutParams.height = imageHeight
        requireView().findViewById<View>(R.id.img3).layoutParams.height = imageHeight
        requireView().findViewById<View>(R.id.img4).layoutParams.height = imageHeight
        requireView().findViewById<View>(R.id.img5).layoutParams.height = imageHeight
        requireView().findViewById<View>(R.id.img6).layoutParams.height = imageHeight
    }

    /**
     * Counts LARGE and XLARGE screen size classes as tablets; smaller classes count as phones.
     */
    fun isTablet(ctx: Context): Boolean {
        // large or bigger screen size class
        val size = ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /**
     * Draws the page given by pageNo from viewList: the arrows, six covers, and one download or
     * delete icon per filled slot. Every list change, page change, delete and finished download
     * ends here.
     */
    internal fun syncPage() {
        // The root is created if missing, so the existence checks below test against a real
        // directory.
        val iRoot = File(Constants.STORAGE_DIRECTORY_PATH)
        if (!iRoot.exists()) {
            if (!iRoot.mkdirs()) {
                MediaHelper.createMediaDirectory()
            }
        }

        // Hides the left arrow on the first page.
        if (pageNo == 1) {
            requireView().findViewById<View>(R.id.img_left).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<View>(R.id.img_left).visibility = View.VISIBLE
        }
        // The right arrow shows only when more than pageNo*6 books exist. With 13 books it shows
        // on page 1 (13 > 6) and page 2 (13 > 12), but not on page 3 (13 > 18 is false), which
        // shows only book 12.
        if (viewList.size > pageNo * 6) {
            Log.e("Robin", "Max : " + (pageNo + 1) * 6)
            requireView().findViewById<View>(R.id.img_right).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.img_right).visibility = View.INVISIBLE
        }
        // All covers are made visible first; each slot past the end of the list is hidden again
        // below.
        requireView().findViewById<View>(R.id.img1).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.img2).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.img3).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.img4).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.img5).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.img6).visibility = View.VISIBLE
        // Slot 1 is filled only when its index is inside viewList.
        if ((pageNo - 1) * 6 + 0 < viewList.size) {
            val b = viewList[(pageNo - 1) * 6 + 0]
            Log.e("Robin", " $b")
            b.let {
                // The cover path from the book is appended to the media_base_url setting. A
                // placeholder shows until the image loads, and the image is decoded at slot size
                // and centre-cropped.
                Glide.with(this)
                    .load(getString(R.string.media_base_url) + it.cover)
                    .placeholder(R.drawable.book)
                    .override(imageWidth, imageHeight)
                    .centerCrop()
                    .into(requireView().findViewById<ImageView>(R.id.img1))
            }
            // A file on disk means the book was downloaded, so the delete icon shows and the
            // download icon hides; no file gives the opposite.
            var s = iRoot.path + File.separator + b.id
            val aFile = File(s)
            Log.e("ROBIN FILE TO BE CHECK", aFile.path)
            if (aFile.exists()) {
                Log.e("ROBIN", "EXIST")
                requireView().findViewById<View>(R.id.iv_delete_1).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.iv_download_1).visibility = View.GONE
            } else {
                Log.e("ROBIN", "NO EXIST")
                requireView().findViewById<View>(R.id.iv_delete_1).visibility = View.GONE
                requireView().findViewById<View>(R.id.iv_download_1).visibility = View.VISIBLE
            }
        } else {
            // Empty slot: INVISIBLE keeps the grid positions fixed and stops taps, and both icons
            // are removed from the layout.
            requireView().findViewById<View>(R.id.img1).visibility = View.INVISIBLE
            requireView().findViewById<View>(R.id.iv_delete_1).visibility = View.GONE
            requireView().findViewById<View>(R.id.iv_download_1).visibility = View.GONE
        }
        // Slots 2 to 6 repeat the slot 1 logic with offsets 1 to 5 and their own view ids.
        if ((pageNo - 1) * 6 + 1 < viewList.size) {
            val b = viewList[(pageNo - 1) * 6 + 1]
            Log.e("Robin", " $b")
            b.let {
                Glide.with(this)
                    .load(getString(R.string.media_base_url) + it.cover)
                    .placeholder(R.drawable.book)
                    .override(imageWidth, imageHeight)
                    .centerCrop()
                    .into(requireView().findViewById<ImageView>(R.id.img2))
            }
            val s = iRoot.path + File.separator + b.id
            val aFile = File(s)
            if (aFile.exists()) {
                Log.e("ROBIN", "EXIST")
                requireView().findViewById<View>(R.id.iv_delete_2).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.iv_download_2).visibility = View.GONE
            } else {
                Log.e("ROBIN", "NO EXIST")
                requireView().findViewById<View>(R.id.iv_delete_2).visibility = View.GONE
                requireView().findViewById<View>(R.id.iv_download_2).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<View>(R.id.img2).visibility = View.INVISIBLE
            requireView().findViewById<View>(R.id.iv_delete_2).visibility = View.GONE
            requireView().findViewById<View>(R.id.iv_download_2).visibility = View.GONE
        }
        // Slot 3, offset 2.
        if ((pageNo - 1) * 6 + 2 < viewList.size) {
            val b = viewList[(pageNo - 1) * 6 + 2]
            Log.e("Robin", " $b")
            b.let {
                Glide.with(this)
                    .load(getString(R.string.media_base_url) + it.cover)
                    .placeholder(R.drawable.book)
                    .override(imageWidth, imageHeight)
                    .centerCrop()
                    .into(requireView().findViewById<ImageView>(R.id.img3))
            }
            val s = iRoot.path + File.separator + b.id
            val aFile = File(s)
            if (aFile.exists()) {
                Log.e("ROBIN", "EXIST")
                requireView().findViewById<View>(R.id.iv_delete_3).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.iv_download_3).visibility = View.GONE
            } else {
                Log.e("ROBIN", "NO EXIST")
                requireView().findViewById<View>(R.id.iv_delete_3).visibility = View.GONE
                requireView().findViewById<View>(R.id.iv_download_3).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<View>(R.id.img3).visibility = View.INVISIBLE
            requireView().findViewById<View>(R.id.iv_delete_3).visibility = View.GONE
            requireView().findViewById<View>(R.id.iv_download_3).visibility = View.GONE
        }
        // Slot 4, offset 3.
        if ((pageNo - 1) * 6 + 3 < viewList.size) {
            val b = viewList[(pageNo - 1) * 6 + 3]
            Log.e("Robin", " $b")
            b.let {
                Glide.with(this)
                    .load(getString(R.string.media_base_url) + it.cover)
                    .placeholder(R.drawable.book)
                    .override(imageWidth, imageHeight)
                    .centerCrop()
                    .into(requireView().findViewById<ImageView>(R.id.img4))
            }
            val s = iRoot.path + File.separator + b.id
            val aFile = File(s)
            if (aFile.exists()) {
                Log.e("ROBIN", "EXIST")
                requireView().findViewById<View>(R.id.iv_delete_4).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.iv_download_4).visibility = View.GONE
            } else {
                Log.e("ROBIN", "NO EXIST")
                requireView().findViewById<View>(R.id.iv_delete_4).visibility = View.GONE
                requireView().findViewById<View>(R.id.iv_download_4).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<View>(R.id.img4).visibility = View.INVISIBLE
            requireView().findViewById<View>(R.id.iv_delete_4).visibility = View.GONE
            requireView().findViewById<View>(R.id.iv_download_4).visibility = View.GONE
        }
        // Slot 5, offset 4.
        if ((pageNo - 1) * 6 + 4 < viewList.size) {
            val b = viewList[(pageNo - 1) * 6 + 4]
            Log.e("Robin", " $b")
            b.let {
                Glide.with(this)
                    .load(getString(R.string.media_base_url) + it.cover)
                    .placeholder(R.drawable.book)
                    .override(imageWidth, imageHeight)
                    .centerCrop()
                    .into(requireView().findViewById<ImageView>(R.id.img5))
            }
            val s = iRoot.path + File.separator + b.id
            val aFile = File(s)
            if (aFile.exists()) {
                Log.e("ROBIN", "EXIST")
                requireView().findViewById<View>(R.id.iv_delete_5).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.iv_download_5).visibility = View.GONE
            } else {
                Log.e("ROBIN", "NO EXIST")
                requireView().findViewById<View>(R.id.iv_delete_5).visibility = View.GONE
                requireView().findViewById<View>(R.id.iv_download_5).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<View>(R.id.img5).visibility = View.INVISIBLE
            requireView().findViewById<View>(R.id.iv_delete_5).visibility = View.GONE
            requireView().findViewById<View>(R.id.iv_download_5).visibility = View.GONE
        }
        // Slot 6, offset 5, the last index on the page.
        if ((pageNo - 1) * 6 + 5 < viewList.size) {
            val b = viewList[(pageNo - 1) * 6 + 5]
            Log.e("Robin", " $b")
            b.let {
                Glide.with(this)
                    .load(getString(R.string.media_base_url) + it.cover)
                    .placeholder(R.drawable.book)
                    .override(imageWidth, imageHeight)
                    .centerCrop()
                    .into(requireView().findViewById<ImageView>(R.id.img6))
            }
            val s = iRoot.path + File.separator + b.id
            val aFile = File(s)
            if (aFile.exists()) {
                Log.e("ROBIN", "EXIST")
                requireView().findViewById<View>(R.id.iv_delete_6).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.iv_download_6).visibility = View.GONE
            } else {
                Log.e("ROBIN", "NO EXIST")
                requireView().findViewById<View>(R.id.iv_delete_6).visibility = View.GONE
                requireView().findViewById<View>(R.id.iv_download_6).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<View>(R.id.img6).visibility = View.INVISIBLE
            requireView().findViewById<View>(R.id.iv_delete_6).visibility = View.GONE
            requireView().findViewById<View>(R.id.iv_download_6).visibility = View.GONE
        }
    }

    /**
     * Paints the selected label white so it stays readable on the bar, then applies the sort for
     * the chosen position.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        (view as TextView).setTextColor(
            ContextCompat.getColor(
                requireActivity(),
                R.color.colorWhite
            )
        )
        sortById(position)
    }

    /**
     * Sorts bookList for the given spinner position, copies it into viewList, and shows page 1.
     * Collections.sort is stable, so books with equal keys keep their previous relative order.
     * String.compareTo is case-sensitive, so "Zebra" sorts before "apple".
     */
    private fun sortById(position: Int) {
        when (position) {
            0 -> {
                Collections.sort(bookList, object : Comparator<Book> {
                    override fun compare(o1: Book, o2: Book): Int {
                        return o1.author!!.compareTo(o2.author!!)
                    }

                })
            }
            1 -> {
                Collections.sort(bookList, object : Comparator<Book> {
                    override fun compare(o1: Book, o2: Book): Int {
                        return o1.publisher!!.compareTo(o2.publisher!!)
                    }

                })
            }
            2 -> {
                Collections.sort(bookList, object : Comparator<Book> {
                    override fun compare(o1: Book, o2: Book): Int {
                        return o1.eisbn!!.compareTo(o2.eisbn!!)
                    }

                })
            }
            // Position 3 restores the order the database returns, which is by Id, the table's key.
            3 -> {
                Collections.sort(bookList, object : Comparator<Book> {
                    override fun compare(o1: Book, o2: Book): Int {
                        return o1.id.compareTo(o2.id)
                    }

                })
            }
            else -> {
                Collections.sort(bookList, object : Comparator<Book> {
                    override fun compare(o1: Book, o2: Book): Int {
                        return o1.title!!.compareTo(o2.title!!)
                    }

                })
            }
        }
        // viewList is rebuilt from bookList for every position, so any active search filter is
        // dropped.
        viewList.clear()
        viewList.addAll(bookList)
        // Saved so that the resume reload and clearing the search reapply the same order.
        lastSortId = position

        // A new order starts again from the first page.
        pageNo = 1
        syncPage()
    }

    /**
     * No action is needed when the selection is cleared.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * Fills the sort spinner, selects the default order, and swaps the spinner's background when
     * it opens and closes.
     */
    private fun setUpSpinners() {
        val spinner = requireView().findViewById<CustomSpinner>(R.id.spinner)
        // The listener is set before setSelection, so the default selection reaches onItemSelected
        // and sorts the list.
        spinner.onItemSelectedListener = this
        spinner?.let {

            // The adapter highlights the currently selected row in the open dropdown with the
            // primary colour.
            val adapter: ArrayAdapter<String> = object : ArrayAdapter<String>(
                requireActivity(),
                R.layout.spinner_row, sortLabels
            ) {
                override fun getDropDownView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
                ): View {
                    val view = super.getDropDownView(
                        position,
                        convertView,
                        parent
                    )
                    if (position == spinner.selectedItemPosition) {
                        view.setBackgroundColor(
                            ContextCompat.getColor(
                                requireActivity(),
                                R.color.colorPrimary
                            )
                        )
                    }
                    return view
                }
            }
            spinner.adapter = adapter


            // Index 4 is "Sort by name: A to Z", matching the start value of lastSortId.
            spinner.setSelection(4, true)
            // The selected label is painted white here as well, as in onItemSelected.
            val selectedTextView = spinner.selectedView as TextView
            selectedTextView.setTextColor(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.colorWhite
                )
            )
        }

        // CustomSpinner reports open and close events, and the background drawable is switched
        // between its up and down arrow versions.
        spinner.setSpinnerEventsListener(object : CustomSpinner.OnSpinnerEventsListener {
            override fun onSpinnerOpened(spin: Spinner) {
                spin.background = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.spinner_icon_up
                )
            }

            override fun onSpinnerClosed(spin: Spinner) {
                spin.background = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.spinner_icon
                )
            }
        })
    }

    /**
     * Handles progress broadcasts from the download service. An error removes the partial file and
     * resets the book. A finished PDF starts the JSON download for the same book. A finished
     * JSON file marks the book downloaded and redraws.
     */
    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.action == Constants.PROGRESS_UPDATE) {
                val type = intent.getStringExtra(Constants.TYPE)
                val id = intent.getStringExtra(Constants.ID)
                val pdfUrl = intent.getStringExtra(Constants.PDF_URL)
                val jsonUrl = intent.getStringExtra(Constants.JSON_URL)
                val downloadName = intent.getStringExtra(Constants.DOWNLOAD_NAME)
                val isFromMainPage = intent.getBooleanExtra(Constants.IS_FROM_MAIN_PAGE, false)
                // These two keys are plain strings rather than constants, and both default to
                // false when the extra is missing.
                val isDownloadComplete = intent.getBooleanExtra("downloadComplete", false)
                val downloadError = intent.getBooleanExtra("downloadError", false)

                try {
                    // On error the file or directory for the id is removed, the database flag is
                    // cleared, the progress dialog is hidden, and the internet error is shown.
                    if (downloadError) {
                        // error handle
                        val deleteFile =
                            File(Constants.STORAGE_DIRECTORY_PATH + File.separator + id)
                        deleteDirectory(deleteFile)
                        changeDownloadStatusIntoDb(id, false)
                        this@MyBooksFragment.hideProgressDialog()
                        this@MyBooksFragment.showInternetError()
                    } else {
                        // Broadcasts flagged as coming from the main page are ignored here.
                        // Downloads started by this fragment send false, so they fall through to
                        // the branch below.
                        if (isFromMainPage) {
                        } else {
                            if (type.equals(Constants.TYPE_PDF)) {
                                // PDF finished, fetch the matching JSON file next
                                if (isDownloadComplete) {
                                    PreferenceHelper.getInstance().isDownloading = false
                                    // The JSON stage reuses the same id and both URLs, and
                                    // downloadPdf shows the dialog again. A missing extra makes !!
                                    // throw, and the catch below only logs it.
                                    downloadPdf(id!!, pdfUrl!!, downloadName!!, jsonUrl!!, Constants.TYPE_JSON)

                                }
                            } else {
                                // Only a finished JSON stage marks the book downloaded, shows
                                // the completion toast, and redraws.
                                if (isDownloadComplete && type == Constants.TYPE_JSON) {
                                    PreferenceHelper.getInstance().isDownloading = false
                                    changeDownloadStatusIntoDb(id, true)
                                    this@MyBooksFragment.hideProgressDialog()
                                    Toast.makeText(
                                        requireActivity(),
                                        getString(R.string.fire_download_completed),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    syncPage()
                                }
                            }
                        }
                    }

                } catch (e: Exception) {
                    // Failures are logged, the progress dialog closes and the error is shown;
                    // the fragment keeps running.
                    this@MyBooksFragment.hideProgressDialog()
                    this@MyBooksFragment.onError(e.message ?: e.toString())
                    e.printStackTrace()
                    Log.e("ROBIN DOWNLOAD CATCH", Unit.toString())
                }
            }
        }
    }

    /**
     * Opens the book when its file exists; otherwise starts the two-stage download, PDF first. The
     * reader receives the local path, the id, the bare file names of the PDF and JSON URLs, and
     * the book's encryption key.
     */
    private fun requestStoragePermissions(url: String?, title: String?, item: Book) {
        val path = Constants.STORAGE_DIRECTORY_PATH + File.separator + item.id
        val downloadFile = File(path)
        if (downloadFile.exists()) {
            val intent = Intent(activity, WebContentActivity::class.java).apply {
                putExtra(Constants.FILE_PATH, path)
                putExtra(Constants.ID, item.id)
                // substringAfterLast("/") keeps only the file name, so ".../files/a.pdf" becomes
                // "a.pdf". A string with no slash is returned whole.
                putExtra(Constants.PDF_URL, item.pdf.substringAfterLast("/"))
                putExtra(Constants.JSON_URL, item.json_file.substringAfterLast("/"))
                putExtra(Constants.ENCRYPT_KEY, item.enc_key)
            }
            startActivity(intent)
        } else {
            mDownloadName = title!!
            mDownloadUrl = url!!
            // The url and title parameters are only stored in the fields; the download itself
            // reads the URLs and title from the Book item.
            downloadPdf(item.id.toString(), item.pdf, item.title, item.json_file, Constants.TYPE_PDF)
        }
    }

    /**
     * Hides all six download icons, then shows only the one for the given 1-based slot. Numbers
     * outside 1 to 6 leave all of them hidden.
     */
    private fun showDownloadImage(imageNo: Int) {
        requireView().findViewById<View>(R.id.iv_download_1).visibility = View.GONE
        requireView().findViewById<View>(R.id.iv_download_2).visibility = View.GONE
        requireView().findViewById<View>(R.id.iv_download_3).visibility = View.GONE
        requireView().findViewById<View>(R.id.iv_download_4).visibility = View.GONE
        requireView().findViewById<View>(R.id.iv_download_5).visibility = View.GONE
        requireView().findViewById<View>(R.id.iv_download_6).visibility = View.GONE
        when (imageNo) {
            1 -> requireView().findViewById<View>(R.id.iv_download_1).visibility = View.VISIBLE
            2 -> requireView().findViewById<View>(R.id.iv_download_2).visibility = View.VISIBLE
            3 -> requireView().findViewById<View>(R.id.iv_download_3).visibility = View.VISIBLE
            4 -> requireView().findViewById<View>(R.id.iv_download_4).visibility = View.VISIBLE
            5 -> requireView().findViewById<View>(R.id.iv_download_5).visibility = View.VISIBLE
            6 -> requireView().findViewById<View>(R.id.iv_download_6).visibility = View.VISIBLE
        }
    }

    /**
     * Hides every download icon. syncPage sets them again per slot.
     */
    private fun hideDownloadImage() {
        requireView().findViewById<View>(R.id.iv_download_1).visibility = View.GONE
        requireView().findViewById<View>(R.id.iv_download_2).visibility = View.GONE
        requireView().findViewById<View>(R.id.iv_download_3).visibility = View.GONE
        requireView().findViewById<View>(R.id.iv_download_4).visibility = View.GONE
        requireView().findViewById<View>(R.id.iv_download_5).visibility = View.GONE
        requireView().findViewById<View>(R.id.iv_download_6).visibility = View.GONE
    }

    /**
     * Hides every delete icon; syncPage restores them for books on disk.
     */
    private fun hideDeleteImage() {
        requireView().findViewById<View>(R.id.iv_delete_1).visibility = View.GONE
        requireView().findViewById<View>(R.id.iv_delete_2).visibility = View.GONE
        requireView().findViewById<View>(R.id.iv_delete_3).visibility = View.GONE
        requireView().findViewById<View>(R.id.iv_delete_4).visibility = View.GONE
        requireView().findViewById<View>(R.id.iv_delete_5).visibility = View.GONE
        requireView().findViewById<View>(R.id.iv_delete_6).visibility = View.GONE
    }

    /**
     * Starts one download stage in the background service. type selects the stage, and
     * DOWNLOAD_NAME is the file name of the URL being fetched. Both URLs and the id travel with
     * every stage, so the receiver can start the JSON stage after the PDF.
     */
    private fun downloadPdf(
        id: String,
        url: String,
        name: String?,
        jsonFile: String,
        type: String
    ) {
        // The file structure is created before the network check, so it also runs when the device
        // is offline.
        Constants.getInstance()!!.CreateFileStructure()
        if (isNetworkAvailable()) {
            showProgressDialog()
            val intent = Intent(
                requireActivity(),
                BackgroundNotificationService::class.java
            )
            intent.putExtra(Constants.ID, id)
            intent.putExtra(Constants.PDF_URL, url)
            intent.putExtra(Constants.JSON_URL, jsonFile)
            // False marks the download as started here, so mBroadcastReceiver acts on its reports.
            intent.putExtra(Constants.IS_FROM_MAIN_PAGE, false)

            Log.e("ROBIN url", url.substringAfterLast("/"))
            Log.e("ROBIN jsonFile", jsonFile.substringAfterLast("/"))
            if (type == Constants.TYPE_PDF) {
                intent.putExtra(Constants.DOWNLOAD_NAME, url.substringAfterLast("/"))
            } else {
                intent.putExtra(Constants.DOWNLOAD_NAME, jsonFile.substringAfterLast("/"))
            }
            intent.putExtra(Constants.TYPE, type)
            requireActivity().startService(intent)
            // The downloading flag and id are recorded only after the service has been started;
            // when offline neither is set.
            PreferenceHelper.getInstance().isDownloading = true
            PreferenceHelper.getInstance().downloadId = id
        } else {
            showInternetError()

        }

    }

    /**
     * Inserts the new books on a background thread, then hides the progress dialog and shows the
     * sync-success message on the main thread. This is the last step of the chain that syncStores
     * starts.
     */
    internal fun saveDataToDb(response: List<Book>) {
        @SuppressLint("StaticFieldLeak")
        val saveTask = object : AsyncTask<Void?, Void?, Boolean?>() {
            override fun doInBackground(vararg params: Void?): Boolean? {
                AppDatabase.getDatabase()!!.bookDao()
                    .insertAll(response)
                // The result is unused; onPostExecute does not read it.
                return null
            }

            override fun onPostExecute(success: Boolean?) {
                super.onPostExecute(success)
                this@MyBooksFragment.hideProgressDialog()
                this@MyBooksFragment.onError(getString(R.string.successful_sync))
            }
        }
        saveTask.execute()
    }

    /**
     * Reads the books from the database in the background, then refills both lists, reapplies the
     * last sort and redraws on the main thread. It returns the bookList reference at once, before the load
     * finishes, so a caller sees the contents only after onPostExecute.
     */
    fun getDataToDb(): List<Book> {
        @SuppressLint("StaticFieldLeak")
        val getDataFromDb = object : AsyncTask<Void?, Void?, ArrayList<Book>?>() {
            override fun doInBackground(vararg params: Void?): ArrayList<Book>? {
                // Only the query runs off the main thread; the lists the views read change on it.
                return ArrayList(
                    AppDatabase.getDatabase()!!.bookDao()
                        .getAll()
                )
            }

            override fun onPostExecute(success: ArrayList<Book>?) {
                super.onPostExecute(success)
                bookList.clear()
                viewList.clear()
                bookList.addAll(success!!)
                // sortById rebuilds viewList from bookList afterwards anyway.
                viewList.addAll(success)
                // Runs on the main thread, so it can touch views; it applies the saved order and
                // resets to page 1.
                sortById(lastSortId)
            }
        }
        getDataFromDb.execute()
        return bookList
    }

    /**
     * Copies isDownloaded, isUpdated and sync_ts from each old book marked downloaded onto the new
     * book with the same id, then deletes every database row in the background. For example, if
     * old book 7 is downloaded and the server sends book 7 again, the new copy stays downloaded; a
     * book that was not downloaded keeps the server's values.
     */
    fun deleteAllBooksFromDB(books: ArrayList<Book>, oldBooks: ArrayList<Book>) {
        val downloadedBooks = ArrayList<Book>()
        for (book in oldBooks) {
            if (book.isDownloaded) {
                downloadedBooks.add(book)
            }
        }
        for (book in books) {
            for (oldBook in downloadedBooks) {
                if (book.id == oldBook.id) {
                    book.isDownloaded = oldBook.isDownloaded
                    book.isUpdated = oldBook.isUpdated
                    book.sync_ts = oldBook.sync_ts
                }
            }
        }
        @SuppressLint("StaticFieldLeak")
        val deleteTask = object : AsyncTask<Void?, Void?, ArrayList<Book>?>() {
            override fun doInBackground(vararg params: Void?): ArrayList<Book>? {
                AppDatabase.getDatabase()!!.bookDao()
                    .deleteAll()
                return null
            }

            override fun onPostExecute(success: ArrayList<Book>?) {
                super.onPostExecute(success)
                // A non-empty list is written back through saveDataToDb, which shows the success
                // message. With an empty list the table stays empty and the message is shown
                // directly.
                if (books.isNotEmpty()) {
                    saveDataToDb(books)
                } else {
                    this@MyBooksFragment.hideProgressDialog()
                    this@MyBooksFragment.onError(getString(R.string.successful_sync))
                }
            }
        }
        deleteTask.execute()
    }

    /**
     * Sets the downloaded flag for one book row in the background. The id string is parsed with
     * toInt, so a non-numeric id throws on the background thread.
     */
    internal fun changeDownloadStatusIntoDb(downloadID: String?, isDownloaded: Boolean) {
        @SuppressLint("StaticFieldLeak")
        val updateTask = object : AsyncTask<Void?, Void?, ArrayList<Book>?>() {
            override fun doInBackground(vararg params: Void?): ArrayList<Book>? {
                AppDatabase.getDatabase()!!.bookDao()
                    .updateDownloadFlag(downloadID!!.toInt(), isDownloaded)
                return null
            }

            // Nothing is redrawn here; every caller calls syncPage itself.
            override fun onPostExecute(success: ArrayList<Book>?) {
                super.onPostExecute(success)
            }
        }
        updateTask.execute()
    }

}
