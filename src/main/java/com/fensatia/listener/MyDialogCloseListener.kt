/*
 * Lets a closing dialog tell its host, passing one boolean flag.
 */
package com.fensatia.listener

interface MyDialogCloseListener {
    fun handleDialogClose(isAdded: Boolean)
}
