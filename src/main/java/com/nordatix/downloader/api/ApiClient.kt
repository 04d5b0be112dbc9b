/*
 * Builds one Retrofit instance with a Gson converter for the configured base address and hands out
 * the typed service interfaces from it. The instance is cached and rebuilt only when the address
 * it was built with differs from the current one. Every read of an API property creates a fresh
 * proxy from that cached instance.
 */
package com.nordatix.downloader.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * The one setting for the service's address: the system property "downloader.api.url" when
     * set (tests and the README's start point it at the stand-in on loopback), else the host the
     * code names.
     */
    val baseUrl: String
        get() = System.getProperty("downloader.api.url") ?: "https://api.raiden.ovh/"

    private var retrofit: Retrofit? = null

    /**
     * Synchronized on ApiClient, so two threads asking at once cannot both build an instance and
     * overwrite each other's cache.
     */
    @Synchronized
    private fun retrofit(): Retrofit {
        val current = retrofit
        if (current != null && current.baseUrl().toString() == baseUrl) return current
        // Retrofit rejects a base URL that does not end in a slash, so a configured value without
        // one makes this throw.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .also { retrofit = it }
    }

    val instagramApi: InstagramApi get() = retrofit().create(InstagramApi::class.java)
    val tiktokApi: TikTokApi get() = retrofit().create(TikTokApi::class.java)
    val facebookApi: FacebookApi get() = retrofit().create(FacebookApi::class.java)
    val xApi: XApi get() = retrofit().create(XApi::class.java)
    val pinterestApi: PinterestApi get() = retrofit().create(PinterestApi::class.java)
    val threadsApi: ThreadsApi get() = retrofit().create(ThreadsApi::class.java)
    val generatorApi: GeneratorApi get() = retrofit().create(GeneratorApi::class.java)
}
