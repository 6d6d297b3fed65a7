/*
 * Shows an instructions screen with a toolbar, an email link and a dismiss button that returns to
 * the main screen. start() builds the launch Intent, and onCreate inflates the layout before
 * initView looks up and wires the views. File-private extension properties find those views by id
 * on an Activity or a Fragment.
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

class PdfInstructionsActivity : AppCompatActivity() {

    companion object{
        /**
         * Needs no extras, unlike IntroActivity.start, so any caller can launch this screen with
         * just a Context.
         */
        fun start(context: Context): Intent = Intent(context, PdfInstructionsActivity::class.java)
    }

    private lateinit var mToolbar: Toolbar
    private lateinit var mTvToolbarTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_instructions)
        initView()
    }

    private fun initView() {
        mToolbar = findViewById(R.id.toolbar_aaa)
        mTvToolbarTitle = mToolbar.findViewById(R.id.tb_title)
        // The toolbar title reuses the get_started string, so the toolbar shows the same text as
        // the intro screen.
        mTvToolbarTitle.text = getString(R.string.get_started)
        setSupportActionBar(mToolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayShowHomeEnabled(false) //show or hide the default home button
            supportActionBar!!.setDisplayHomeAsUpEnabled(false) //show back button
        }
        // Sends the user to a mail app addressed to the info string resource; if resolveActivity
        // finds no handler, the tap is ignored.
        showUrl.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.type = "text/plain"
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.info_fensatia_co_za)))
            intent.putExtra(Intent.EXTRA_SUBJECT, "")
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(Intent.createChooser(intent, "Send Email"))
            }
        }
        // Dismissing clears the whole task and starts MainActivity as its new root, so Back from
        // the main screen cannot return here or to any screen before it.
        btn_dismiss1.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }
    }
}

/**
 * Each getter repeats findViewById on every access; the Fragment versions below throw via
 * requireView when the fragment has no view.
 */
private val Activity.toolbar_aaa: Toolbar
    get() = findViewById(R.id.toolbar_aaa)

private val Activity.tb_title: TextView
    get() = findViewById(R.id.tb_title)

private val Activity.btn_dismiss1: AppCompatButton
    get() = findViewById(R.id.btn_dismiss1)

private val Activity.showUrl: AppCompatTextView
    get() = findViewById(R.id.showUrl)

private val Fragment.toolbar_aaa: Toolbar
    get() = requireView().findViewById(R.id.toolbar_aaa)

private val Fragment.tb_title: TextView
    get() = requireView().findViewById(R.id.tb_title)

private val Fragment.btn_dismiss1: AppCompatButton
    get() = requireView().findViewById(R.id.btn_dismiss1)

private val Fragment.showUrl: AppCompatTextView
    get() = requireView().findViewById(R.id.showUrl)
