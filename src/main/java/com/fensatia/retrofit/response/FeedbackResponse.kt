/*
 * The customer record that getFeedback reads and giveFeedback writes: its id and rating.
 */
package com.fensatia.retrofit.response

data class FeedbackResponse(
    var id: Int,
    var rating: String?
)
