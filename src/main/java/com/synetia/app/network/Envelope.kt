/*
 * Reply wrapper of ok flag, payload and error, each nullable when absent.
 */
package com.synetia.app.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Envelope<T>(
    val ok: Boolean?,
    val data: T?,
    val error: ApiErrorBody?,
)
