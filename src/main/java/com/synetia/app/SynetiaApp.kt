package com.synetia.app

import android.app.Application
import java.net.CookieManager
import java.net.CookiePolicy
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient

/**
 * Application singleton holding the shared OkHttp client. Its cookie jar
 * routes Set-Cookie / Cookie headers through an in-memory CookieManager that
 * accepts all cookies.
 */
class SynetiaApp : Application() {

    /**
     * Cookies live only in memory and are lost when the process ends.
     */
    val cookieManager: CookieManager = CookieManager().apply {
        setCookiePolicy(CookiePolicy.ACCEPT_ALL)
    }

    /**
     * Built once on first use, so every caller shares one client and its cookies.
     */
    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cookieJar(JavaNetCookieJar(cookieManager))
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        // Reading instance before this line throws.
        instance = this
    }

    companion object {
        lateinit var instance: SynetiaApp
            private set
    }
}
