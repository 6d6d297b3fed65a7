/*
 * Hosts the signed-in user's drawer navigation, swapping the profile, books, eStores and feedback
 * fragments into one container and sending other menu actions to dialogs or activities. It also
 * runs a book sync chain: getDataToDb reads every stored book on a background task,
 * checkForUpdates keeps downloaded books with a convertible timestamp, callCheckSyncUpdate asks
 * the server about them, and syncApi walks checkingList one index at a time, with
 * updateEditedFlagToDB moving to the next index after each database write. Downloads run in
 * BackgroundNotificationService, whose PROGRESS_UPDATE broadcasts reach mBroadcastReceiver, which
 * either continues the chain or cleans up. selectedMenuItemID is the shared state that keeps the
 * checked drawer item and the shown fragment in step.
 */
package com.fensatia.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fensatia.AppClass
import com.fensatia.R
import com.fensatia.db.AppDatabase
import com.fensatia.listener.MyDialogCloseListener
import com.fensatia.listener.SyncLibraryListener
import com.fensatia.retrofit.RemoteCallback
import com.fensatia.retrofit.WebAPIManager
import com.fensatia.retrofit.request.CheckSyncUpdateRequest
import com.fensatia.retrofit.request.UpdateBookNew
import com.fensatia.retrofit.request.UpdatedBook
import com.fensatia.retrofit.response.CheckSyncUpdateResponse
import com.fensatia.retrofit.response.SyncBookResponse
import com.fensatia.ui.base.BaseActivity
import com.fensatia.ui.fragment.IosAlertFragment
import com.fensatia.ui.fragment.MyBooks.Book
import com.fensatia.ui.fragment.MyBooks.MyBooksFragment
import com.fensatia.ui.fragment.MyEstoresFragment
import com.fensatia.ui.fragment.SyncFragment
import com.fensatia.ui.fragment.feedback.FeedBackFragment
import com.fensatia.ui.fragment.logout.LogoutFragment
import com.fensatia.ui.fragment.profile.ProfileFragment
import com.fensatia.utils.BackgroundNotificationService
import com.fensatia.utils.Constants
import com.fensatia.utils.DateTimeUtil
import com.fensatia.utils.PreferenceHelper
import com.dranoto.extension.hideProgressDialog
import com.dranoto.extension.onError
import com.dranoto.extension.showInternetError
import com.dranoto.extension.showProgressDialog
import com.dranoto.extension.showToast
import com.google.android.material.navigation.NavigationView
import java.io.File

/**
 * Main Screen, and navigates to all the other screens from side menu
 */
class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, MyDialogCloseListener {

  /**
   * Id of the drawer item whose screen is showing. Navigation branches compare against it so that
   * re-tapping the current item does not rebuild its fragment, and dialog callbacks use it to
   * restore the check mark.
   */
  var selectedMenuItemID: Int = 0

  /**
   * Assigned in onCreate before onResume or any callback reads it.
   */
  lateinit var navigationView: NavigationView

  /**
   * Server entries walked by downloadFile and the progress receiver through downloadingIndex. It
   * is cleared on every successful update check.
   */
  var checkSyncResponse = arrayListOf<CheckSyncUpdateResponse>()
  /**
   * Books to upload, rebuilt by checkForUpdates. Every caller starts syncApi at index 0 of this
   * list.
   */
  var checkingList = arrayListOf<UpdateBookNew>()
  /**
   * Position in checkSyncResponse of the current download. It advances only in
   * updateTimeStampToDB's onPostExecute, after that entry's database write.
   */
  var downloadingIndex = 0
  var jsonDownloadingIndex = 0

  var jsonFileDownloadList = arrayListOf<UpdateBookNew>()

  /**
   * Both flags come from the launch intent. onCreate and initView branch on them in the same
   * order, so the checked item and the first fragment always agree.
   */
  var isBooksPage = false
  var eStorePage = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main_new)
    askForNotificationsOnce()

    val toolbar: Toolbar = findViewById(R.id.toolbar)
    setSupportActionBar(toolbar)
    // The title is drawn in the custom toolbar_title view, so the built-in title is hidden.
    // setToolbarTitle works only after setContentView has run.
    supportActionBar!!.setDisplayShowTitleEnabled(false)
    setToolbarTitle("MY PROFILE")
    val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
    val toggle = ActionBarDrawerToggle(
      this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
    )
    drawer.addDrawerListener(toggle)
    // With the drawer indicator off and a custom icon set, the toggle no longer opens the drawer
    // on its own. The navigation click listener set further down handles that instead.
    toggle.isDrawerIndicatorEnabled = false
    toggle.setHomeAsUpIndicator(R.drawable.navigation_haburgur)
    toggle.syncState()
    navigationView = findViewById(R.id.nav_view)
    navigationView.setNavigationItemSelectedListener(this)

    // If both extras are true, the books page wins because the when below tests isBooksPage first.
    // A missing extra reads as false, which leads to the profile default.
    if (intent.extras != null) isBooksPage = intent.extras!!.getBoolean(Constants.MY_BOOKS)
    if (intent.extras != null) eStorePage = intent.extras!!.getBoolean(Constants.MY_ESTORE)

    when {
      isBooksPage -> {
        selectedMenuItemID = R.id.nav_home
        navigationView.menu.findItem(R.id.nav_home).isChecked = true
      }
      eStorePage -> {
        selectedMenuItemID = R.id.nav_estore
        navigationView.menu.findItem(R.id.nav_estore).isChecked = true
      }
      else -> {
        selectedMenuItemID = R.id.nav_gallery
        navigationView.menu.findItem(R.id.nav_gallery).isChecked = true
      }
    }

    // Tapping the icon toggles the drawer: it closes the drawer if it is visible and opens it
    // otherwise.
    toggle.setToolbarNavigationClickListener {
      if (drawer.isDrawerVisible(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START)
      else drawer.openDrawer(GravityCompat.START)
    }

    // This must follow the extras reads, since initView branches on the same flags.
    initView()
    // The receiver is registered before any sync can start, so progress broadcasts from the first
    // download are not missed.
    registerReceiver()

    // A silent update check runs on every launch except the very first. A null flag also skips it,
    // because null == false is false. Example: on first launch the flag is true, so the check is
    // skipped and the flag set to false; on the next launch getDataToDb(false) runs without a
    // progress dialog or "Nothing to sync!" message.
    if (PreferenceHelper.getInstance().isFirstTime == false) {
      getDataToDb(false)
    }
    PreferenceHelper.getInstance().isFirstTime = false

    Log.e("TIME", "onCreate: " + DateTimeUtil.getInstance().currentTimeInAppFormat)
  }

  private fun registerReceiver() {
    val bManager = LocalBroadcastManager.getInstance(this)
    val intentFilter = IntentFilter()
    intentFilter.addAction(Constants.PROGRESS_UPDATE)
    bManager.registerReceiver(mBroadcastReceiver, intentFilter)
  }

  private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Only PROGRESS_UPDATE is registered, so this check simply guards against other actions.
      if (intent.action == Constants.PROGRESS_UPDATE) {
        val isFromMainPage = intent.getBooleanExtra(Constants.IS_FROM_MAIN_PAGE, false)
        val downloadComplete = intent.getBooleanExtra("downloadComplete", false)
        val downloadError = intent.getBooleanExtra("downloadError", false)
        val downloadID = intent.getStringExtra(Constants.ID)
        val isUpdatingBooks = intent.getBooleanExtra(Constants.IS_UPDATING_BOOKS, false)
        try {
          // On a failed download, the folder named by the book id is deleted, the book is marked
          // not downloaded, and the user sees the internet error.
          if (downloadError) {
            val myNewFolder =
              File(Constants.STORAGE_DIRECTORY_PATH + File.separator + downloadID)
            deleteDirectory(myNewFolder)
            changeDownloadStatusIntoDb(downloadID, false)
            this@MainActivity.hideProgressDialog()
            this@MainActivity.showInternetError()
          } else {
            // The chain continues only for completed downloads started from this screen that are
            // not update downloads. Update downloads from downloadUpdatedBooks carry
            // IS_UPDATING_BOOKS true, so they stop here.
            if (isFromMainPage) {
              if (downloadComplete && !isUpdatingBooks) {
                // Example: with three server entries and downloadingIndex at 2, the last entry is
                // done and the upload pass over checkingList starts. At index 0 or 1, the current
                // entry's timestamp is saved and downloadFile is called with downloadingIndex.
                if (checkSyncResponse.size == (downloadingIndex + 1)) {
                  syncApi(checkingList, 0)
                } else {
                  updateTimeStampToDB()
                  downloadFile(checkSyncResponse, downloadingIndex)
                }
              }
            }
          }
        } catch (e: Exception) {
          e.printStackTrace()
          Log.e("BHAVY DOWNLOAD CATCH", Unit.toString())
        }
      }
    }
  }

  /**
   * Stores the current entry's server sync_ts and clears its edited flag on a background thread.
   * The index is incremented later, on the main thread in onPostExecute, so the background write
   * reads the index before it changes.
   */
  private fun updateTimeStampToDB() {
    @SuppressLint("StaticFieldLeak") val updateflag = object :
      AsyncTask<Void?, Void?, Boolean?>() {
      override fun doInBackground(vararg params: Void?): Boolean? {
        AppDatabase.getDatabase()!!.bookDao().updateFlagByBookId(
          checkSyncResponse[downloadingIndex].id,
          false,
          checkSyncResponse[downloadingIndex].sync_ts
        )
        return null
      }

      override fun onPostExecute(result: Boolean?) {
        downloadingIndex += 1
        super.onPostExecute(result)
      }
    }
    updateflag.execute()
  }

  /**
   * Picks the same screen that onCreate checked in the drawer. The profile default keeps the "MY
   * PROFILE" title already set in onCreate.
   */
  private fun initView() {
    when {
      isBooksPage -> {
        setToolbarTitle("MY BOOKS")
        changeFragment(MyBooksFragment.newInstance())
      }
      eStorePage -> {
        setToolbarTitle("MY eSTORES")
        changeFragment(MyEstoresFragment.newInstance())
      }
      else -> changeFragment(ProfileFragment.newInstance())
    }
  }

  override fun onResume() {
    super.onResume()
    // The !! throws if the preference holds null. If the login flag is false, sign-in opens in a
    // fresh task and this activity finishes.
    val isLogin = PreferenceHelper.getInstance().isLogin!!
    if (!isLogin) {
      val intent = Intent(this, SignInActivity::class.java)
      intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      startActivity(intent)
      finish()
    }
    // Re-checks the recorded item, because dialogs and other screens can leave a different item
    // highlighted.
    navigationView.menu.findItem(selectedMenuItemID).isChecked = true
  }

  /**
   * Logout, guide, sync and library sync leave selectedMenuItemID unchanged. The previous screen's
   * item therefore stays recorded, and their callbacks re-check it.
   */
  override fun onNavigationItemSelected(item: MenuItem): Boolean {
    val id = item.itemId
    when {
      id == R.id.nav_gallery && (selectedMenuItemID != R.id.nav_gallery) -> {
        selectedMenuItemID = R.id.nav_gallery
        setToolbarTitle("MY PROFILE")
        changeFragment(ProfileFragment.newInstance())
      }
      id == R.id.nav_home && (selectedMenuItemID != R.id.nav_home) -> {
        selectedMenuItemID = R.id.nav_home
        setToolbarTitle("MY BOOKS")
        changeFragment(MyBooksFragment.newInstance())
      }
      id == R.id.nav_slideshow && (selectedMenuItemID != R.id.nav_slideshow) -> {
        selectedMenuItemID = R.id.nav_slideshow
        setToolbarTitle("GIVE FEEDBACK")
        changeFragment(FeedBackFragment.newInstance())
      }
      id == R.id.nav_logout && (selectedMenuItemID != R.id.nav_logout) -> {
        // The dialog receives this activity as its MyDialogCloseListener, so handleDialogClose
        // below restores the check mark when isAdded is true.
        LogoutFragment.newInstance(this).show(supportFragmentManager.beginTransaction(), "Logout")
      }
      id == R.id.nav_guide && (selectedMenuItemID != R.id.nav_guide) -> {
        // Opens IntroActivity and finishes this activity.
        val intent = IntroActivity.start(this, true)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
      }
      id == R.id.nav_estore && (selectedMenuItemID != R.id.nav_estore) -> {
        selectedMenuItemID = R.id.nav_estore
        setToolbarTitle("MY eSTORES")
        changeFragment(MyEstoresFragment.newInstance())
      }
      id == R.id.nav_sync && (selectedMenuItemID != R.id.nav_sync) -> {
        doSync()
      }
      id == R.id.nav_sync_library && (selectedMenuItemID != R.id.nav_sync_library) -> {
        // The progress dialog stays up until the listener answers. On success, the visible
        // fragment reloads its data only if it is the books or eStores screen; a lookup failure is
        // only printed.
        this.showProgressDialog()
        AppClass.getInstance().syncLibrary(object : SyncLibraryListener {
          override fun onSuccess(books: ArrayList<Book>) {
            this@MainActivity.hideProgressDialog()
            navigationView.menu.findItem(selectedMenuItemID).isChecked = true
            this@MainActivity.onError(getString(R.string.successful_sync))
            try {
              val currentFragment = this@MainActivity.supportFragmentManager.findFragmentById(R.id.container)
              if (currentFragment is MyBooksFragment) currentFragment.getDataToDb()
              if (currentFragment is MyEstoresFragment)currentFragment.addValues()
            } catch (e: Exception) {
              e.printStackTrace()
            }
          }

          override fun onSyncError(message: String) {
            this@MainActivity.hideProgressDialog()
            navigationView.menu.findItem(selectedMenuItemID).isChecked = true
            this@MainActivity.onError(message)
          }
        })
      }
    }
    // The drawer closes after every selection, including ignored reselections. Returning true
    // marks the tapped item as selected.
    val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
    drawer.closeDrawer(GravityCompat.START)
    return true
  }

  /**
   * Shows the sync dialog. When it closes with isAdded true, the forced path runs, which shows a
   * progress dialog and reports "Nothing to sync!" when nothing qualifies.
   */
  fun doSync() {
    val frag = SyncFragment.newInstance(object : MyDialogCloseListener {
      override fun handleDialogClose(isAdded: Boolean) {
        navigationView.menu.findItem(selectedMenuItemID).isChecked = true
        if (isAdded) getDataToDb(true)
      }
    })
    frag.show(supportFragmentManager.beginTransaction(), "Sync")
  }

  fun setToolbarTitle(title: String) {
    findViewById<TextView>(R.id.toolbar_title).text = title
  }

  /**
   * Replaces the container without a back stack entry. commitAllowingStateLoss lets async
   * callbacks call this after state is saved, but the change can be lost if the activity is
   * recreated.
   */
  fun changeFragment(frag: Fragment) {
    supportFragmentManager
        .beginTransaction()
        .replace(R.id.container, frag)
        .commitAllowingStateLoss()
  }

  /**
   * Called by dialogs that take this activity as listener, such as the logout dialog.
   */
  override fun handleDialogClose(isAdded: Boolean) {
    if (isAdded) navigationView.menu.findItem(selectedMenuItemID).isChecked = true

  }

  /**
   * isForceUpdate separates a user-started sync from the launch check. Only forced runs report an
   * empty database.
   */
  private fun getDataToDb(isForceUpdate: Boolean) {
    val list = arrayListOf<Book>()
    @SuppressLint("StaticFieldLeak") val retrieveData = object :
      AsyncTask<Void, Void, ArrayList<Book>>() {
      override fun doInBackground(vararg params: Void?): ArrayList<Book>? {
        // Rows go into the captured list, not the task result, which is null. onPostExecute
        // therefore reads that list.
        list.clear()
        list.addAll(AppDatabase.getDatabase()!!.bookDao().getAll())
        return null
      }

      override fun onPostExecute(result: ArrayList<Book>?) {
        if (list.isNotEmpty()) checkForUpdates(list, isForceUpdate)
        else if (isForceUpdate) this@MainActivity.onError("Nothing to sync!")
        super.onPostExecute(result)
      }
    }
    retrieveData.execute()
  }

  fun checkForUpdates(bookList: ArrayList<Book>, forceUpdate: Boolean) {
    // Cleared first because this field is reused across runs, and syncApi later reads it by index.
    checkingList.clear()
    if (bookList.isNotEmpty()) {
      // Keeps only downloaded books whose sync_ts converts to a non-empty server date; sync_ts
      // must be non-null for them. Example: of three books, one not downloaded and one with an
      // unconvertible date, one entry is added.
      for (book in bookList) if (book.isDownloaded) {
        val format = DateTimeUtil.getAppDateFormatToServerDateFormat(book.sync_ts!!)
        if (format.isNotEmpty()) {
          Log.e("SERVER FORMATTED DATE :", "checkForUpdates: " + format)
          checkingList.add(UpdateBookNew(book.id, format, book.json_file, book.isUpdated))
        }
      }
      // If no book qualifies, only forced runs report it. With books but no network, the internet
      // error shows in both modes.
      if (checkingList.isNotEmpty()) {
        if (isNetworkAvailable()) {
          callCheckSyncUpdate(checkingList, forceUpdate)
        } else this.showInternetError()
      } else if (forceUpdate) this.onError("Nothing to sync!")
    }
  }

  /**
   * Call API to Check which books needs to update
   */
  private fun callCheckSyncUpdate(checkingList: ArrayList<UpdateBookNew>, forceUpdate: Boolean) {
    // Only forced runs show progress, so the launch check stays silent.
    if (forceUpdate) this.showProgressDialog()
    val updatedBooks = ArrayList<UpdatedBook>()
    // The request carries only each book's id and server-format timestamp.
    for (i in checkingList) updatedBooks.add(UpdatedBook(i.id, i.sync_ts))

    WebAPIManager.newInstance().checkSyncUpdate(CheckSyncUpdateRequest(updatedBooks),
      object :
        RemoteCallback<List<CheckSyncUpdateResponse>>() {
        // Only whether the response is empty matters here. A non-empty response asks the user
        // first on a silent run and uploads straight away on a forced run. An empty one still
        // uploads on a forced run and does nothing on a silent one.
        override fun onSuccess(response: List<CheckSyncUpdateResponse>?) {
          this@MainActivity.hideProgressDialog()
          checkSyncResponse.clear()
          if (response != null && response.isNotEmpty()) {
            if (!forceUpdate) showUpdateDialog(checkingList, 0)
            else syncApi(checkingList, 0)
          } else if (forceUpdate) syncApi(checkingList, 0)
        }

        override fun onUnauthorized(throwable: Throwable) {
          this@MainActivity.hideProgressDialog()
          this@MainActivity.showToast(throwable.message!!)
          // An unauthorized answer logs the user out.
          doLogout()
        }

        override fun onFailed(throwable: Throwable) {
          this@MainActivity.hideProgressDialog()
          this@MainActivity.onError(throwable.message!!)
        }

        override fun onInternetFailed() {
          this@MainActivity.hideProgressDialog()
          this@MainActivity.showInternetError()
        }

        override fun onEmptyResponse() {
          this@MainActivity.hideProgressDialog()
          this@MainActivity.onError(R.string.empty_response_string)
        }
      })
  }

  /**
   * Download new updates for the books and download when update is been listed in CheckSyncUpdate API
   */
  private fun downloadFile(response: List<CheckSyncUpdateResponse>, index: Int) {
    Constants.getInstance()!!.CreateFileStructure()
    Log.e("BHAVY jsonFile", response[index].json_file.substringAfterLast("/"))

    val intent = Intent(this, BackgroundNotificationService::class.java)
    intent.putExtra(Constants.ID, response[index].id.toString())
    intent.putExtra(Constants.JSON_URL, response[index].json_file)
    intent.putExtra(Constants.IS_FROM_MAIN_PAGE, true)
    intent.putExtra(Constants.TYPE, Constants.TYPE_JSON)
    intent.putExtra(Constants.DOWNLOAD_NAME, response[index].json_file.substringAfterLast("/"))
    intent.putExtra(Constants.IS_UPDATING_BOOKS, false)
    startService(intent)
    if (index == 0) Toast.makeText(
            this,
            getString(R.string.starting_download),
            Toast.LENGTH_SHORT
        ).show()
  }

  /**
   * index must be within updatedBookList. Callers start at 0, and updateEditedFlagToDB advances
   * only while index + 1 < size. Example: id 12 with json_file ending "/b.json" uploads
   * STORAGE_DIRECTORY_PATH/12/b.json.
   */
  fun syncApi(
    updatedBookList: ArrayList<UpdateBookNew>,
    index: Int
  ) {
    this.showProgressDialog()
    val file = Constants.STORAGE_DIRECTORY_PATH + File.separator +
                updatedBookList[index].id.toString() + File.separator +
                updatedBookList[index].json_file.substringAfterLast("/")

    WebAPIManager.newInstance().syncBook(
        updatedBookList[index].id.toString(),
        updatedBookList[index].sync_ts.toString(), file,
        object : RemoteCallback<SyncBookResponse>() {
          // Saves the timestamp the server returns and clears the edited flag. A null response
          // throws here.
          override fun onSuccess(response: SyncBookResponse?) {
            updateEditedFlagToDB(updatedBookList[index].id, false,
                    response!!.sync_ts, updatedBookList, index, response.file)
          }

          override fun onUnauthorized(throwable: Throwable) {
            this@MainActivity.hideProgressDialog()
            this@MainActivity.showToast(throwable.message!!)
            doLogout()
          }

          override fun onInternetFailed() {
            this@MainActivity.hideProgressDialog()
            this@MainActivity.showInternetError()
          }

          override fun onFailed(throwable: Throwable) {
            this@MainActivity.hideProgressDialog()
            this@MainActivity.onError(throwable.message!!)
          }

          override fun onEmptyResponse() {
            this@MainActivity.hideProgressDialog()
            this@MainActivity.onError(R.string.empty_response_string)
          }

        })
  }

  /**
   * Writes the flag, then on the main thread either finishes or uploads the next book. Example:
   * with size 3, index 0 calls syncApi at 1, index 1 calls it at 2, and index 2 shows the final
   * toast. updateTime must be non-null.
   */
  fun updateEditedFlagToDB(
      id: Int,
    isUpdated: Boolean,
    updateTime: String?,
    updatedBookList: ArrayList<UpdateBookNew>,
    index: Int,
    file: String
  ) {
    @SuppressLint("StaticFieldLeak") val updateTask = object : AsyncTask<Void?, Void?, Boolean?>() {
      override fun onPostExecute(result: Boolean?) {
        if (updatedBookList.size == (index + 1)) {
          this@MainActivity.hideProgressDialog()
          // A non-empty file from the server starts an update download. It is flagged as updating,
          // so its completion does not restart the chain.
          if (file.isNotEmpty()) downloadUpdatedBooks(updatedBookList[index].id.toString(), file)
          Toast.makeText(applicationContext, "Files synced to the server!", Toast.LENGTH_LONG).show()
        } else {
          this@MainActivity.hideProgressDialog()
          if (file.isNotEmpty()) downloadUpdatedBooks(updatedBookList[index].id.toString(), file)
          syncApi(updatedBookList, index + 1)
        }
        super.onPostExecute(result)
      }

      override fun doInBackground(vararg p0: Void?): Boolean? {
        AppDatabase.getDatabase()!!.bookDao()
                .updateFlagByBookId(id, isUpdated, updateTime!!)
        return null
      }

    }
    updateTask.execute()
  }

  /**
   * Same service request as downloadFile, but for one book id and file url given directly, with
   * IS_UPDATING_BOOKS true.
   */
  fun downloadUpdatedBooks(id: String, jsonFile: String) {
    Constants.getInstance()!!.CreateFileStructure()
    Log.e("BHAVY jsonFile", jsonFile.substringAfterLast("/"))
    val intent = Intent(this, BackgroundNotificationService::class.java)
    intent.putExtra(Constants.ID, id)
    intent.putExtra(Constants.JSON_URL, jsonFile)
    intent.putExtra(Constants.IS_FROM_MAIN_PAGE, true)
    intent.putExtra(Constants.TYPE, Constants.TYPE_JSON)
    intent.putExtra(Constants.DOWNLOAD_NAME, jsonFile.substringAfterLast("/"))
    intent.putExtra(Constants.IS_UPDATING_BOOKS, true)
    startService(intent)
  }

  /**
   * Confirmation shown after a silent check finds updates. A positive close (isAdded true) uploads
   * checkingList from index 0; declining does nothing.
   */
  private fun showUpdateDialog(checkingList: ArrayList<UpdateBookNew>, i: Int) {
    val frag =
      IosAlertFragment.newInstance(
          object :
          MyDialogCloseListener {
          override fun handleDialogClose(isAdded: Boolean) {
            if (isAdded) syncApi(checkingList, 0)
          }
        }, "", "Constraints are updated you want to sync now ?", "YES", "NO")
    frag.show(supportFragmentManager.beginTransaction(), "ConfirmDeleteBook")
  }

  /**
   * Like changeFragment but adds a back stack entry named "my_fragment". Back presses still go
   * first to onBackPressed below, which checks selectedMenuItemID before calling super.
   */
  fun addFragment(frag: Fragment) {
    supportFragmentManager
        .beginTransaction()
        .replace(R.id.container, frag)
        .addToBackStack("my_fragment")
        .commitAllowingStateLoss()
  }

  /**
   * Lets fragments move the drawer highlight and recorded selection without swapping the fragment.
   */
  fun selectFromDrawer(id: Int) {
    selectedMenuItemID = id
    navigationView.menu.findItem(id).isChecked = true
  }

  /**
   * From any screen other than profile, back returns to profile. Only on profile does the default
   * behaviour run.
   */
  override fun onBackPressed() {
    if (selectedMenuItemID != R.id.nav_gallery) {
      changeFragment(ProfileFragment.newInstance())
      selectFromDrawer(R.id.nav_gallery)
      setToolbarTitle("MY PROFILE")
    } else super.onBackPressed()
  }

  /**
   * downloadID must be a decimal book id string for Integer.parseInt. The book's downloaded flag
   * is set on a background thread, and nothing follows in onPostExecute.
   */
  private fun changeDownloadStatusIntoDb(downloadID: String?, isDownloaded: Boolean) {
    @SuppressLint("StaticFieldLeak") val updateTask = object :
        AsyncTask<Void?, Void?, ArrayList<Book>?>() {
      override fun doInBackground(vararg params: Void?): ArrayList<Book>? {
        AppDatabase.getDatabase()!!.bookDao().updateDownloadFlag(Integer.parseInt(downloadID!!), isDownloaded)
        return null
      }

      override fun onPostExecute(result: ArrayList<Book>?) {
        super.onPostExecute(result)
      }
    }
    updateTask.execute()
  }

  override fun onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver)
    try {
      // The !! throws on a null preference, which the outer catch absorbs. When a download is
      // flagged as running and the screen is not only being recreated (a rotation), notification 0
      // is cancelled and the folder named by the stored download id is removed.
      val isDownloading = PreferenceHelper.getInstance().isDownloading!!
      if (isDownloading && !isChangingConfigurations) {
        Log.e("BHAVY", "onDestroy: ")
        val downloadID = PreferenceHelper.getInstance().downloadId
        val myNewFolder =
          File(Constants.STORAGE_DIRECTORY_PATH + File.separator + downloadID)
        // This has its own try so that a failed cancel still lets the folder be deleted.
        // super.onDestroy always runs after both blocks.
        try {
          BackgroundNotificationService.getNotificationManager()!!.cancel(0)
        } catch (e: Exception) {
          e.printStackTrace()
        }
        deleteDirectory(myNewFolder)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    super.onDestroy()
  }

  private fun askForNotificationsOnce() {
    try {
      // Runtime permission for posting notifications exists only from Android 13 (TIRAMISU) on, so
      // older versions return early.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

      val granted = ContextCompat.checkSelfPermission(
        this, android.Manifest.permission.POST_NOTIFICATIONS
      ) == PackageManager.PERMISSION_GRANTED
      if (granted) return

      val prefs = getSharedPreferences("credo_permissions", Context.MODE_PRIVATE)
      // The preference is written before the request, so the prompt appears at most once even if
      // the user dismisses it. Any exception is only printed.
      if (!prefs.getBoolean("asked_notifications", false)) {
        prefs.edit().putBoolean("asked_notifications", true).apply()
        ActivityCompat.requestPermissions(
          this,
          arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
          3301
        )
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
