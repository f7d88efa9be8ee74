@file:JvmName("IdentityApiKt")

package com.synetia.app.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

// Moshi with Kotlin support, used for request bodies and envelope parsing.
val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
