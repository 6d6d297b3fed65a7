/*
 * Shows the signed-in user's profile and links to other screens. onCreate turns on the options
 * menu, whose edit item opens the profile editor. onViewCreated wires the buttons once, and
 * onResume refreshes the name, mail and avatar from PreferenceHelper each time the fragment comes
 * back to the foreground. Button handlers cast the host to MainActivity to swap fragments, set the
 * toolbar title and move the drawer selection. The sync button runs the library sync through
 * AppClass with a progress dialog shown until a callback arrives.
 */
package com.fensatia.ui.fragment.profile

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.fensatia.AppClass
import com.fensatia.R
import com.fensatia.extension.hideProgressDialog
import com.fensatia.extension.onError
import com.fensatia.extension.showProgressDialog
import com.fensatia.imagePicker.ImagePickerFragment
import com.fensatia.listener.SyncLibraryListener
import com.fensatia.ui.ChangePasswordActivity
import com.fensatia.ui.EditProfileActivity
import com.fensatia.ui.MainActivity
import com.fensatia.ui.fragment.MyBooks.Book
import com.fensatia.ui.fragment.MyBooks.MyBooksFragment
import com.fensatia.ui.fragment.MyEstoresFragment
import com.fensatia.utils.PreferenceHelper

class ProfileFragment: Fragment(), ImagePickerFragment.ImagePickerListener {
    var REQ_CAPTURE = 1012
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view returned by onCreateView is already attached to the fragment here, so the
        // requireView-based lookups in initView can run before the super call.
        initView()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_edit_profile, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.menu_edit_profile -> {
                requireActivity().startActivity(EditProfileActivity.start(requireActivity()))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initView() {
        // Sets the default icon first; setUserData in onResume replaces it only when a stored
        // image path exists.
        img_profile.setImageResource(R.drawable.profile_icon)
        // Each handler makes three calls so the shown fragment, toolbar title and highlighted
        // drawer item stay in step; the cast fails if the host is not a MainActivity.
        btn_my_books.setOnClickListener {
            (activity as MainActivity).changeFragment(MyBooksFragment.newInstance())
            (activity as MainActivity).setToolbarTitle("MY BOOKS")
            (activity as MainActivity).selectFromDrawer(R.id.nav_home)
        }
        btn_my_estore.setOnClickListener {
            (activity as MainActivity).changeFragment(MyEstoresFragment.newInstance())
            (activity as MainActivity).setToolbarTitle("MY eSTORES")
            (activity as MainActivity).selectFromDrawer(R.id.nav_estore)
        }
        btn_change_password.setOnClickListener {
            requireActivity().startActivity(ChangePasswordActivity.start(requireActivity()))
        }
        btn_sync_library.setOnClickListener {
            // The dialog is shown before the sync starts, and both callbacks hide it before
            // showing any message, so it is dismissed whichever way the sync ends.
            this@ProfileFragment.showProgressDialog()
            AppClass.getInstance().syncLibrary(object : SyncLibraryListener {
                override fun onSyncError(message: String) {
                    this@ProfileFragment.hideProgressDialog()
                    this@ProfileFragment.onError(message)
                }

                override fun onSuccess(books: ArrayList<Book>) {
                    this@ProfileFragment.hideProgressDialog()
                    this@ProfileFragment.onError(getString(R.string.successful_sync))
                }
            })
        }
    }

    override fun onImageSelected(requestId: Int, uri: String?, imageName: String?) {

    }

    override fun onResume() {
        // Runs on every resume, including the return from EditProfileActivity, so edited values
        // appear without rebuilding the view.
        setUserData()
        super.onResume()
    }

    private fun setUserData() {
        tv_user_name.text = PreferenceHelper.getInstance().userName
        tv_user_mail.text = PreferenceHelper.getInstance().userMail
       val imageURL =  PreferenceHelper.getInstance().userImage
        // A null or empty path skips Glide and leaves the icon from initView. Otherwise the stored
        // path is appended to the media_base_url setting, so a stored "/a.png" loads the server
        // root plus "/a.png", cropped to a circle with the icon shown while it loads.
        if (imageURL != null && imageURL.isNotEmpty()) {
            Glide.with(this)
                .load(getString(R.string.media_base_url) + imageURL)
                .circleCrop()
                .placeholder(R.drawable.profile_icon)
                .into(img_profile)
        }

    }

    companion object {
        fun newInstance(): ProfileFragment {
            return ProfileFragment()
        }
    }
}

// View lookups for the profile layout
private val Activity.btn_my_books: AppCompatButton
    get() = findViewById(R.id.btn_my_books)

/**
 * Each access calls findViewById again, with no caching. requireView throws if the property is
 * read before onCreateView or after the view is destroyed.
 */
private val Fragment.btn_my_books: AppCompatButton
    get() = requireView().findViewById(R.id.btn_my_books)

private val Activity.btn_my_estore: AppCompatButton
    get() = findViewById(R.id.btn_my_estore)

private val Fragment.btn_my_estore: AppCompatButton
    get() = requireView().findViewById(R.id.btn_my_estore)

private val Activity.btn_sync_library: AppCompatButton
    get() = findViewById(R.id.btn_sync_library)

private val Fragment.btn_sync_library: AppCompatButton
    get() = requireView().findViewById(R.id.btn_sync_library)

/**
 * Unlike the other lookups, this one is internal, so it can be used anywhere in the module.
 */
internal val Fragment.btn_change_password: AppCompatButton
    get() = requireView().findViewById(R.id.btn_change_password)

private val Activity.img_profile: AppCompatImageView
    get() = findViewById(R.id.img_profile)

private val Fragment.img_profile: AppCompatImageView
    get() = requireView().findViewById(R.id.img_profile)

private val Activity.tv_user_mail: AppCompatTextView
    get() = findViewById(R.id.tv_user_mail)

private val Fragment.tv_user_mail: AppCompatTextView
    get() = requireView().findViewById(R.id.tv_user_mail)

private val Activity.tv_user_name: AppCompatTextView
    get() = findViewById(R.id.tv_user_name)

private val Fragment.tv_user_name: AppCompatTextView
    get() = requireView().findViewById(R.id.tv_user_name)
