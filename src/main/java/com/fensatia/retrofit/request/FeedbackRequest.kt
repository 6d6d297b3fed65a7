/*
 * Rating body shared by giveFeedback and updateRating; the rating travels as a string.
 */
package com.fensatia.retrofit.request

data class FeedbackRequest(
    var rating:String
)
