/*
 * Decoding target for replies with no needed content; its one field defaults to null.
 */
package com.synetia.app.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmptyResponse(
    val placeholder: String? = null,
)
