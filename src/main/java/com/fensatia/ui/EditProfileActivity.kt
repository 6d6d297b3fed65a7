/*
 * Lets a signed-in user change their email, user name and profile picture. initView fills the
 * fields from PreferenceHelper and wires two clicks. Tapping the image opens ImagePickerFragment,
 * whose result comes back through onImageSelected into imageUri and the preview. The save button
 * runs isValid, then a network check, then callUpdateProfile. That call sends the trimmed text and
 * imageUri to WebAPIManager and, on success, writes the returned profile into PreferenceHelper
 * before closing the screen; failure paths show a message and leave the typed fields as they are.
 */
package com.fensatia.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.fensatia.R
import com.fensatia.imagePicker.ImagePickerFragment
import com.fensatia.retrofit.RemoteCallback
import com.fensatia.retrofit.WebAPIManager
import com.fensatia.retrofit.response.LoginResponse
import com.fensatia.ui.base.BaseActivity
import com.fensatia.utils.PreferenceHelper
import com.dranoto.extension.hideProgressDialog
import com.dranoto.extension.onError
import com.dranoto.extension.showInternetError
import com.dranoto.extension.showProgressDialog

class EditProfileActivity : BaseActivity(), ImagePickerFragment.ImagePickerListener {
    private lateinit var mToolbar: Toolbar
    private lateinit var mTvToolbarTitle: TextView
    /**
     * Request id handed to the picker, which passes it back as requestId in onImageSelected.
     */
    var REQ_CAPTURE = 1014
    /**
     * Starts empty and changes only in onImageSelected; callUpdateProfile sends it as it stands,
     * so saving without picking a picture sends the empty string.
     */
    var imageUri : String = ""


    companion object {
        /**
         * Only builds the Intent; the caller still has to pass it to startActivity.
         */
        fun start(context: Context): Intent  = Intent(context, EditProfileActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        initView()
    }
    /**
     * Must run after setContentView, because every view property used here calls findViewById on
     * the inflated activity_edit_profile layout.
     */
    private fun initView() {
        mToolbar = findViewById(R.id.toolbar_aaa)
        mTvToolbarTitle = mToolbar.findViewById(R.id.tb_title)
        mTvToolbarTitle.text = getString(R.string.edit_profile)
        setSupportActionBar(mToolbar)
        supportActionBar?.apply {
            // The toolbar's own tb_title view already shows the title, so the action bar's
            // built-in title is turned off.
            this.setDisplayShowTitleEnabled(false);
            this.setDisplayShowHomeEnabled(true);
            this.setDisplayHomeAsUpEnabled(true);
        }

        img_profile.setOnClickListener {
            // The picker reports back through onImageSelected because this activity implements
            // ImagePickerListener.
            ImagePickerFragment.newInstance(REQ_CAPTURE, "CRED_IMG_", 0).show(supportFragmentManager)
        }
        btn_edit_profile.setOnClickListener {
            // Validation runs before the connectivity check, so an empty name shows its own
            // message even when offline.
            if(isValid()){
                if (isNetworkAvailable())
                    callUpdateProfile()
                else
                    showInternetError()
            }
        }
        et_email.setText(PreferenceHelper.getInstance().userMail)
        et_user_name.setText(PreferenceHelper.getInstance().userName)
        val userImage = PreferenceHelper.getInstance().userImage
        // The stored value is appended to the media_base_url setting before loading; a null or empty
        // value leaves the layout's default image in place.
        if(userImage!=null && userImage.length>0){
            Glide.with(this).load(getString(R.string.media_base_url)+userImage).circleCrop().into(img_profile)
        }

    }

    private fun callUpdateProfile() {
        showProgressDialog()
        val manager: WebAPIManager = WebAPIManager.newInstance()
        manager.updateProfile(
            et_email.text.toString().trim(),
            et_user_name.text.toString().trim(),
            imageUri,
            object : RemoteCallback<LoginResponse>() {
                // Caches the server's copy of the profile rather than the typed values, so
                // PreferenceHelper matches what the server saved; finish then returns to the
                // previous screen.
                override fun onSuccess(response: LoginResponse?) {
                    hideProgressDialog()
                    PreferenceHelper.getInstance().isLogin = true
                    PreferenceHelper.getInstance().userId = response?.id.toString()
                    PreferenceHelper.getInstance().userName = response?.name.toString()
                    PreferenceHelper.getInstance().userMail = response?.email.toString()
                    // The image is replaced only when the response has one, so an update that
                    // returns none keeps the earlier stored image.
                    if (response?.image != null) {
                        PreferenceHelper.getInstance().userImage = response?.image.toString()
                    }
                    finish()
                }
                override fun onUnauthorized(throwable: Throwable) {
                    onError(throwable.message!!)
                    // Shows the message first, then hands off to BaseActivity's doLogout.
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
            })
    }

    /**
     * Only the user name is required; the email field is sent without any check here.
     */
    private fun isValid(): Boolean {
        if (et_user_name.text.toString().trim().length == 0) {
            onError(getString(R.string.please_fill_user_name));
            return false;
        }

        return true;
    }

    override fun onImageSelected(requestId: Int, uri: String?, imageName: String?) {
        // The same URI string becomes the preview source, so the picture shown is the one
        // callUpdateProfile will send.
        this.imageUri = uri!!
        Glide.with(this).load(imageUri).placeholder(R.drawable.profile_icon).circleCrop().into(img_profile)
    }
}
