/*
 * Shows a static help screen about adding e-stores, with two actions: writing an email to a fixed
 * address and moving on to the PDF instructions. onCreate inflates the layout and only then calls
 * initView, because every widget lookup below needs the inflated view tree. The widget properties
 * at the end of the file call findViewById on every access and never cache the view.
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

class AddEStoresActivity : AppCompatActivity(){
    private lateinit var mToolbar: Toolbar
    private lateinit var mTvToolbarTitle:TextView
    companion object{
        /**
         * Only builds the Intent; the caller still has to pass it to startActivity.
         */
        fun start(context: Context):Intent{
            return Intent(context,AddEStoresActivity::class.java)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_e_stories)
        initView()
    }

    private fun initView() {
        mToolbar=findViewById(R.id.toolbar_aaa)
        // The title view is searched inside the toolbar rather than the whole window.
        mTvToolbarTitle=mToolbar.findViewById(R.id.tb_title)
        mTvToolbarTitle.setText(getString(R.string.how_to_add_estories))
        // The toolbar must be installed before supportActionBar is read. Turning off its own title
        // and home icon leaves tb_title as the only visible heading.
        setSupportActionBar(mToolbar)
        if (supportActionBar!=null){
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayShowHomeEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)

        }

        showUrl.setOnClickListener {
            // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The
            // recipient comes from a string resource, and the subject is left empty.
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.type = "text/plain"
            emailIntent.data = Uri.parse("mailto:")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.info_fensatia_co_za)))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
            // When no app can handle the intent, the tap does nothing, and startActivity is never
            // reached without a handler.
            if (emailIntent.resolveActivity(packageManager) != null) {
                startActivity(Intent.createChooser(emailIntent, "Send Email"))
            }
        }

        btn_dismiss1.setOnClickListener {
            startActivity(Intent(this, PdfInstructionsActivity::class.java))
            // Finishing here removes this screen from the back stack, so pressing Back in
            // PdfInstructionsActivity does not return to it.
            finish()
        }
    }
}

// View lookups for the widgets of this screen's layout
private val Activity.btn_dismiss1: AppCompatButton
    get() = findViewById(R.id.btn_dismiss1)

/**
 * requireView throws IllegalStateException if the fragment has no view yet, so these getters need
 * a created fragment view.
 */
private val Fragment.btn_dismiss1: AppCompatButton
    get() = requireView().findViewById(R.id.btn_dismiss1)

private val Activity.showUrl: AppCompatTextView
    get() = findViewById(R.id.showUrl)

private val Fragment.showUrl: AppCompatTextView
    get() = requireView().findViewById(R.id.showUrl)

private val Activity.tb_title: TextView
    get() = findViewById(R.id.tb_title)

private val Fragment.tb_title: TextView
    get() = requireView().findViewById(R.id.tb_title)

private val Activity.toolbar_aaa: Toolbar
    get() = findViewById(R.id.toolbar_aaa)

private val Fragment.toolbar_aaa: Toolbar
    get() = requireView().findViewById(R.id.toolbar_aaa)
