/*
 * Shows an introductory "get started" screen with a toolbar, an email link and a Next button, and
 * decides where Back leads. Callers build the launch Intent with start(), which stores a flag in
 * the extras. onCreate reads that flag before initView wires the views, and onBackPressed uses it
 * later. File-private extension properties look up the same views by id on an Activity or a
 * Fragment.
 */
package com.fensatia.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.fensatia.R
import com.fensatia.utils.Constants

class IntroActivity : AppCompatActivity() {

    companion object {
        /**
         * Only builds the Intent and does not launch it, so the caller must pass the result to
         * startActivity; launching this screen any other way leaves out the extra that onCreate
         * requires.
         */
        fun start(context: Context, fromMainScreen: Boolean): Intent {
            val starter = Intent(context, IntroActivity::class.java)
            starter.putExtra(Constants.IS_FROM_MAIN_SCREEN, fromMainScreen)
            return starter
        }
    }

    private lateinit var mToolbar : Toolbar
    private lateinit var mTvToolbarTitle: TextView
    private var fromMainScreen : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        // The !! throws if the activity was started with no extras at all, for example from a
        // plain Intent rather than start(); if extras exist but the key is missing, getBoolean
        // gives false.
        fromMainScreen = intent.extras!!.getBoolean(Constants.IS_FROM_MAIN_SCREEN)
        initView()
    }

    private fun initView() {
        mToolbar = findViewById(R.id.toolbar_aaa)
        mTvToolbarTitle = mToolbar.findViewById(R.id.tb_title)
        mTvToolbarTitle.text = getString(R.string.get_started)
        setSupportActionBar(mToolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayShowHomeEnabled(false) //show or hide the default home button
            supportActionBar!!.setDisplayHomeAsUpEnabled(false) //show back button
        }
        // ACTION_SENDTO with a mailto: URI asks for mail apps only, and the recipient is taken
        // from a string resource as a one-element array, as EXTRA_EMAIL expects.
        showUrl.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.type = "text/plain"
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.info_fensatia_co_za)))
            intent.putExtra(Intent.EXTRA_SUBJECT, "")
            // If no installed app can handle the Intent, the tap does nothing at all.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(Intent.createChooser(intent, "Send Email"))
            }
        }
        btn_next.setOnClickListener {
            startActivity(Intent(this, AddEStoresActivity::class.java))
            // Finishing here removes the intro from the back stack, so Back from
            // AddEStoresActivity does not return to it.
            finish()
        }
    }

    override fun onBackPressed() {
        // When opened from the main screen, Back starts MainActivity in a fresh task that replaces
        // the current one, rather than popping back to the previous activity.
        if (fromMainScreen){
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }else{
            super.onBackPressed()
        }
    }

}

/**
 * Each access calls findViewById again, with no caching, so it returns null-backed failures only
 * if the layout lacks the id.
 */
private val Activity.toolbar_aaa: Toolbar
    get() = findViewById(R.id.toolbar_aaa)

private val Activity.tb_title: TextView
    get() = findViewById(R.id.tb_title)

private val Activity.showUrl: AppCompatTextView
    get() = findViewById(R.id.showUrl)

private val Activity.btn_next: AppCompatButton
    get() = findViewById(R.id.btn_next)

/**
 * The Fragment versions call requireView, which throws if the fragment's view is not created yet
 * or has been destroyed.
 */
private val Fragment.toolbar_aaa: Toolbar
    get() = requireView().findViewById(R.id.toolbar_aaa)

private val Fragment.tb_title: TextView
    get() = requireView().findViewById(R.id.tb_title)

private val Fragment.showUrl: AppCompatTextView
    get() = requireView().findViewById(R.id.showUrl)

private val Fragment.btn_next: AppCompatButton
    get() = requireView().findViewById(R.id.btn_next)
