package com.synetia.app.network

import com.squareup.moshi.JsonClass

/**
 * The envelope's `error`: a message a user can read.
 */
@JsonClass(generateAdapter = true)
data class ApiErrorBody(
    val message: String?,
)
