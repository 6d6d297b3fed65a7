/*
 * Base of the main screen's fragments: hands the connectivity check, folder removal and logout on
 * to the hosting BaseActivity.
 */
package com.fensatia.ui.base

import androidx.fragment.app.Fragment
import java.io.File

open class BaseFragment : Fragment() {

    private val baseActivity get() = requireActivity() as BaseActivity

    fun isNetworkAvailable() = baseActivity.isNetworkAvailable()

    fun deleteDirectory(file: File) = baseActivity.deleteDirectory(file)

    fun doLogout() = baseActivity.doLogout()
}
