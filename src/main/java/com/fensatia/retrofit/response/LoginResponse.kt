/*
 * Login reply holding the user's profile fields and token, plus lists of Store and Book entries.
 */
package com.fensatia.retrofit.response

import com.fensatia.ui.fragment.MyBooks.Book

import java.util.ArrayList

data class LoginResponse(
    var id: Int,
    var email: String,
    var name: String,
    var image: String,
    var rating: String,
    var token: String,
    var stores: ArrayList<Store>,
    var books: ArrayList<Book>
)
