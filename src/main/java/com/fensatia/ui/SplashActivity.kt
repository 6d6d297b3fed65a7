/*
 * Shows the splash layout for three seconds, then opens MainActivity if the stored login flag is
 * set or SignInActivity otherwise, finishing itself either way. The delay is posted in onResume
 * and removed in onPause, so leaving the screen cancels navigation and returning restarts the full
 * wait.
 */
package com.fensatia.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.fensatia.R
import com.fensatia.ui.base.BaseActivity
import com.fensatia.utils.PreferenceHelper

class SplashActivity:BaseActivity() {

     internal   var handler:Handler =  Handler()
      internal var runnable = Runnable {   openNextActivity() }

    /**
     * Milliseconds, converted to Long for postDelayed.
     */
    private val SPLASH_TIME_OUT:Int = 3000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    override fun onResume() {
        super.onResume()

        handler.postDelayed(runnable,SPLASH_TIME_OUT.toLong())
    }

    override fun onPause() {
        handler.removeCallbacks(runnable)
        super.onPause()
    }

    private fun openNextActivity() {

        // This flag is the one SignInActivity sets to true after a successful login.
        if(PreferenceHelper.getInstance().isLogin!!) {
            finish()
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
        }else{
            finish()
            startActivity(SignInActivity.start(this@SplashActivity))
        }
    }
}
