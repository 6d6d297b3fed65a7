/*
 * Shows a dialog that links a user account on an e-store: the user picks a store from a
 * server-fetched list, enters an email and password, and submits them. A successful link triggers
 * a profile sync whose book list replaces the local book table. Control passes along a chain of
 * callbacks: addStore, then syncStore, then a read of local books, a delete of all books, and an
 * insert of the merged books, each step starting the next. The progress dialog stays up across
 * this chain and is hidden only when the last step closes the dialog. The listener hears false
 * when the user closes the dialog and true when the book table has been rebuilt.
 */
package com.fensatia.ui.fragment

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.fensatia.R
import com.fensatia.db.AppDatabase
import com.fensatia.extension.hideKeyboard
import com.fensatia.extension.hideProgressDialog
import com.fensatia.extension.onError
import com.fensatia.extension.showInternetError
import com.fensatia.extension.showProgressDialog
import com.fensatia.extension.showToast
import com.fensatia.listener.MyDialogCloseListener
import com.fensatia.retrofit.Model
import com.fensatia.retrofit.RemoteCallback
import com.fensatia.retrofit.WebAPIManager
import com.fensatia.retrofit.request.AddStoreRequest
import com.fensatia.retrofit.response.LoginResponse
import com.fensatia.retrofit.response.StoreResponse
import com.fensatia.singleChoiceBottomSheet.SingleChoiceBottomSheet
import com.fensatia.ui.base.BaseDialogFragment
import com.fensatia.ui.fragment.MyBooks.Book
import com.fensatia.utils.Constants
import com.fensatia.utils.PreferenceHelper

class AddEstoreFragment : BaseDialogFragment() {
    var singleChoiceBottomSheet: SingleChoiceBottomSheet<StoreResponse>? = null
    /**
     * The store chosen in the bottom sheet; it stays null until a selection, and isValid rejects
     * the form while it is null.
     */
    var selectedBottomSheetItem: StoreResponse? =
        null
var list: MutableList<Model> = ArrayList()
    /**
     * Holds the id of the chosen store, not a list index; it starts at 0, and on reopening the sheet
     * marks the store with this id.
     */
    var selectedPosition: Int = 0

    companion object {
        /**
         * The listener is the fragment that shows this dialog through its childFragmentManager, so
         * it is read from parentFragment and a recreated dialog reaches the recreated screen.
         */
        fun newInstance(): AddEstoreFragment {
            return AddEstoreFragment()
        }
    }

    /** Null once the dialog has left its screen; the outcome then goes nowhere. */
    private val listener: MyDialogCloseListener? get() = parentFragment as? MyDialogCloseListener

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_estore, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        // The transparent window background lets the layout's own drawable show as the dialog's
        // shape.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent);
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initView() {
        requireView().findViewById<View>(R.id.iv_close).setOnClickListener {
            hideKeyboard(requireActivity())
            // False tells the caller that the dialog closed without adding a store.
            listener?.handleDialogClose(false)
            dismissAllowingStateLoss()
        }
        requireView().findViewById<View>(R.id.btn_add_e_store).setOnClickListener {
            addEstore()
        }
        // Tapping the search field opens the store picker instead of taking typed input; each tap
        // fetches the list again.
        requireView().findViewById<EditText>(R.id.et_search).setOnClickListener {
            addValues()
        }

    }

    /**
     * Checks the form and connectivity, then posts the credentials for the chosen store. Only a
     * successful response goes on to syncStores.
     */
    private fun addEstore() {
        if (isValid()) {
            if (!isNetworkAvailable()) {
                this.showInternetError()
                return
            }
            hideKeyboard(requireActivity())
            this.showProgressDialog()
            val addStoreRequest = AddStoreRequest(
                requireView().findViewById<EditText>(R.id.et_user_name).text.toString().trim(),
                requireView().findViewById<EditText>(R.id.et_password).text.toString()
            )
            // isValid has already returned false when no store is chosen, so the selected item is
            // non-null here and its id names the store in the request.
            WebAPIManager.newInstance().addStore(selectedBottomSheetItem!!.id.toString(), addStoreRequest, object : RemoteCallback<LoginResponse>() {
                override fun onSuccess(response: LoginResponse?) {
                    // The dialog is hidden here, but syncStores shows it again at once for the
                    // next stage.
                    this@AddEstoreFragment.hideProgressDialog()
                    syncStores()
                    hideKeyboard(requireActivity())
                }

                override fun onUnauthorized(throwable: Throwable) {
                    this@AddEstoreFragment.hideProgressDialog()
                    hideKeyboard(requireActivity())
                    // An unauthorized reply ends the session instead of showing an error.
                    doLogout()
                }

                override fun onFailed(throwable: Throwable) {
                    this@AddEstoreFragment.hideProgressDialog()
                    hideKeyboard(requireActivity())
                    this@AddEstoreFragment.onError(throwable.message!!)
                }

                override fun onInternetFailed() {
                    this@AddEstoreFragment.hideProgressDialog()
                    hideKeyboard(requireActivity())
                    this@AddEstoreFragment.showInternetError()
                }

                override fun onEmptyResponse() {
                    this@AddEstoreFragment.hideProgressDialog()
                    hideKeyboard(requireActivity())
                    this@AddEstoreFragment.onError(R.string.empty_response_string
                    )
                }

            })

        }
    }

    /**
     * Stops at the first failing check and reports it, in this order: store chosen, email present,
     * email well formed, password present, password at least six characters. Emptiness is tested
     * on the raw text, so a username of only spaces passes that check but fails the email check,
     * which trims first.
     */
    private fun isValid(): Boolean {
        selectedBottomSheetItem?.let {
            val etUserName = requireView().findViewById<EditText>(R.id.et_user_name)
            val etPassword = requireView().findViewById<EditText>(R.id.et_password)
            if (etUserName.text.isEmpty()) {
                this.onError(getString(R.string.please_fill_email))
                return false
            }
            if (!Constants.isValidEmail(etUserName.text.toString().trim())) {
                this.onError(getString(R.string.please_fill_valid_email))
                return false
            }
            if (etPassword.text.isEmpty()) {
                this.onError(getString(R.string.please_fill_password))
                return false
            }
            // The password is counted and sent as typed.
            if (etPassword.text.toString().length < 6) {
                this.onError(getString(R.string.pass_minimum_length))
                return false
            }
        } ?: run {
            this.onError(getString(R.string.please_select_store))
            return false
        }


        return true
    }

    private fun addValues() {
        this.showProgressDialog()
        WebAPIManager.newInstance().getEStoreList(object : RemoteCallback<ArrayList<StoreResponse>>() {
            override fun onSuccess(response: ArrayList<StoreResponse>?) {
                this@AddEstoreFragment.hideProgressDialog()
                // An empty list shows nothing: the progress dialog is hidden and no sheet opens.
                if (response!!.isNotEmpty()) {

                    val bottomSheet =
                        SingleChoiceBottomSheet.Builder<StoreResponse> { pos, item ->
                            if (selectedPosition != item.id) {
                                selectedBottomSheetItem = item
                                requireView().findViewById<EditText>(R.id.et_search).setText(item.name)
                                selectedPosition = item.id
                            }
                        }
                            .addDialogTitle(getString(R.string.select_store)).addItems(response)
                            .addFieldName("name").setSelectedItemPos(response.indexOfFirst { it.id == selectedPosition }).build()
                    bottomSheet.show(
                        childFragmentManager, bottomSheet.tag
                    )
                }
            }

            override fun onUnauthorized(throwable: Throwable) {
                this@AddEstoreFragment.hideProgressDialog()
                doLogout()
            }

            override fun onFailed(throwable: Throwable) {
                this@AddEstoreFragment.hideProgressDialog()
                this@AddEstoreFragment.onError(throwable.message!!)
            }

            override fun onInternetFailed() {
                this@AddEstoreFragment.hideProgressDialog()
                this@AddEstoreFragment.showInternetError()
            }

            override fun onEmptyResponse() {
                this@AddEstoreFragment.hideProgressDialog()
                this@AddEstoreFragment.onError(R.string.empty_response_string
                )
            }

        })
    }
    /**
     * Fetches the profile after a store is linked and stores its fields in preferences, then
     * rebuilds the local book table from the returned books.
     */
    private fun syncStores() {
        this.showProgressDialog()
        WebAPIManager.newInstance().syncStore(object : RemoteCallback<LoginResponse>() {
            override fun onSuccess(response: LoginResponse?) {
                response?.let {
                    PreferenceHelper.getInstance().isLogin = true
                    PreferenceHelper.getInstance().userId = response.id.toString()
                    PreferenceHelper.getInstance().userName = response.name.toString()
                    PreferenceHelper.getInstance().userMail = response.email.toString()
                    PreferenceHelper.getInstance().rating = response.rating.toString()
                    PreferenceHelper.getInstance().profileResponse = response
                    
                    // The image is stored only when present, so a null image leaves any earlier
                    // image in place.
                    if (response.image != null)
                        PreferenceHelper.getInstance().userImage = response.image.toString()
                    // Server books go through the merge-and-replace path. With no books, the table
                    // is only cleared, and the dialog then closes with true.
                    if (!response.books.isNullOrEmpty()) {
                        getAndSaveData(response.books)
                    } else
                        deleteAllBooksFromDB(false, ArrayList())
                } ?: run {
                    // A null profile only hides the progress dialog; the dialog stays open and the
                    // listener is not called.
                    this@AddEstoreFragment.hideProgressDialog()
                }
            }

            override fun onUnauthorized(throwable: Throwable) {
                this@AddEstoreFragment.hideProgressDialog()
                this@AddEstoreFragment.showToast(throwable.message!!)
                doLogout()
            }

            override fun onFailed(throwable: Throwable) {
                this@AddEstoreFragment.hideProgressDialog()
                this@AddEstoreFragment.onError(throwable.message!!)
            }

            override fun onInternetFailed() {
                this@AddEstoreFragment.hideProgressDialog()
                this@AddEstoreFragment.showInternetError()
            }

            override fun onEmptyResponse() {
                this@AddEstoreFragment.hideProgressDialog()
                this@AddEstoreFragment.onError(R.string.empty_response_string
                )
            }

        })
    }
    // Carries the local download state of stored books over to the books received from the server
    private fun getAndSaveData(newBooks: ArrayList<Book>) {
        object : AsyncTask<Void, Void, ArrayList<Book>>() {
            val allBooks = ArrayList<Book>()

            override fun doInBackground(vararg p0: Void?): ArrayList<Book>? {
                val dao = AppDatabase.getDatabase()!!.bookDao()
                allBooks.addAll(dao.getAll())
                return null
            }

            override fun onPostExecute(result: ArrayList<Book>?) {
                super.onPostExecute(result)
                val allDownloadedBook = ArrayList<Book>()
                for (book in allBooks) {
                    if (book.isDownloaded)
                        allDownloadedBook.add(book)
                }

                for (updateBook in newBooks) {
                    for (bookLocal in allDownloadedBook) {
                        if (updateBook.id == bookLocal.id) {
                            updateBook.isDownloaded = bookLocal.isDownloaded
                            updateBook.isUpdated = bookLocal.isUpdated
                            updateBook.sync_ts = bookLocal.sync_ts
                        }
                    }
                }
                // true makes the delete step go on to insert the merged list.
                deleteAllBooksFromDB(true, newBooks)
            }
        }.execute()
    }

    /**
     * Inserts the merged books in the background. Only once the insert is done does it hide the
     * progress dialog, report true to the listener and close the dialog.
     */
    private fun saveDataToDb(response: List<Book>) {
        object : AsyncTask<Void, Void, Boolean>() {
            override fun doInBackground(vararg p0: Void?): Boolean? {
                val dao = AppDatabase.getDatabase()!!.bookDao()
                dao.insertAll(response)
                return null
            }

            override fun onPostExecute(result: Boolean?) {
                this@AddEstoreFragment.hideProgressDialog()
                listener?.handleDialogClose(true)
                dismissAllowingStateLoss()
                super.onPostExecute(result)
            }
        }.execute()
    }

    /**
     * Empties the book table first, so books missing from the server list do not survive. When
     * isAdding is true, saveDataToDb then inserts response. When it is false, response is ignored
     * and the dialog closes with true.
     */
    fun deleteAllBooksFromDB(isAdding: Boolean, response: List<Book>) {
        object : AsyncTask<Void, Void, ArrayList<Book>>() {
            override fun doInBackground(vararg p0: Void?): ArrayList<Book>? {
                val dao = AppDatabase.getDatabase()!!.bookDao()
                dao.deleteAll()
                return null
            }

            override fun onPostExecute(result: ArrayList<Book>?) {
                super.onPostExecute(result)
                if (!isAdding) {
                    this@AddEstoreFragment.hideProgressDialog()
                    listener?.handleDialogClose(true)
                    dismissAllowingStateLoss()
                } else
                    saveDataToDb(response)
            }
        }.execute()
    }

}
