/*
 * One Retrofit interface per media site, each a single GET that passes the post link as the url
 * query parameter on its own path. They return Response wrappers, so a non-2xx status does not
 * throw: the caller must check isSuccessful and read body(), which is null on failure.
 */
package com.nordatix.downloader.api

import com.nordatix.downloader.data.FacebookResponse
import com.nordatix.downloader.data.InstagramResponse
import com.nordatix.downloader.data.PinterestResponse
import com.nordatix.downloader.data.ThreadsResponse
import com.nordatix.downloader.data.TikTokResponse
import com.nordatix.downloader.data.XResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface InstagramApi {
    @GET("instagram")
    suspend fun getInstagramMedia(@Query("url") url: String): Response<InstagramResponse>
}

interface TikTokApi {
    @GET("tiktok")
    suspend fun getTikTokMedia(@Query("url") url: String): Response<TikTokResponse>
}

interface FacebookApi {
    @GET("facebook")
    suspend fun getFacebookMedia(@Query("url") url: String): Response<FacebookResponse>
}

interface XApi {
    @GET("x")
    suspend fun getXMedia(@Query("url") url: String): Response<XResponse>
}

interface PinterestApi {
    @GET("pinterest")
    suspend fun getPinterestMedia(@Query("url") url: String): Response<PinterestResponse>
}

interface ThreadsApi {
    @GET("threads")
    suspend fun getThreadsMedia(@Query("url") url: String): Response<ThreadsResponse>
}
