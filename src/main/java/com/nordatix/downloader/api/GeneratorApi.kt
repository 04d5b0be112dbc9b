/*
 * Declares the image-generation endpoints: model and style listings plus one generate call per
 * provider, all GET requests whose arguments travel as query parameters. The functions return the
 * parsed body directly rather than a Response, so Retrofit throws an HttpException on a non-2xx
 * status and the failure surfaces as an exception in the calling coroutine.
 */
package com.nordatix.downloader.api

import com.nordatix.downloader.fragments.KusaGenerationResponse
import com.nordatix.downloader.fragments.KusaStylesResponse
import com.nordatix.downloader.fragments.PiclumenGenerationResponse
import com.nordatix.downloader.fragments.PiclumenModel
import com.nordatix.downloader.fragments.PixAIGenerationResponse
import com.nordatix.downloader.fragments.PixAIModelsResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface GeneratorApi {
    @GET("ai/piclumen/models")
    suspend fun getPiclumenModels(): List<PiclumenModel>

    /**
     * steps, cfg and seed go out as text exactly as they were typed in the form; no number check
     * is made on this side.
     */
    @GET("ai/piclumen")
    suspend fun generatePiclumen(
        @Query("prompt") prompt: String,
        @Query("model_id") modelId: String,
        @Query("ratio") ratio: String,
        @Query("steps") steps: String,
        @Query("cfg") cfg: String,
        @Query("seed") seed: String
    ): PiclumenGenerationResponse

    /**
     * A null cursor is left out of the query entirely, which asks for the first page.
     */
    @GET("ai/pixai/models")
    suspend fun getPixAIModels(
        @Query("sort") sort: String,
        @Query("cursor") cursor: String?,
        @Query("page_size") pageSize: Int
    ): PixAIModelsResponse

    @GET("ai/pixai")
    suspend fun generatePixAI(
        @Query("prompt") prompt: String,
        @Query("model_id") modelId: String,
        @Query("negative_prompt") negativePrompt: String,
        @Query("seed") seed: String,
        @Query("nsfw") nsfw: Boolean,
        @Query("scale") scale: Float,
        @Query("ratio") ratio: String
    ): PixAIGenerationResponse

    @GET("ai/kusa/styles")
    suspend fun getKusaStyles(@Query("page") page: Int): KusaStylesResponse

    @GET("ai/kusa")
    suspend fun generateKusa(
        @Query("prompt") prompt: String,
        @Query("ratio") ratio: String,
        @Query("amount") amount: Int,
        @Query("style_id") styleId: String
    ): KusaGenerationResponse
}
