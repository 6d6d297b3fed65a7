/*
 * Body for the sync-update check; Gson writes the list under the key data.
 */
package com.fensatia.retrofit.request

data class CheckSyncUpdateRequest(
    var data:MutableList<UpdatedBook>
)
