/*
 * Retrofit interface for the store backend's HTTP calls: the guest session, the profile, banners
 * and banner events, a paged catalog, thumbnails, delivery options, push tokens, orders and ad
 * inquiries. Each call is a suspend function. Calls that take an Authorization header get the
 * credential string from the caller, already formatted.
 */
package ru.ixvono.data

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface StoreApi {
    @POST("v1/session") suspend fun guest(): Guest
    @PUT("v1/me") suspend fun saveProfile(
        @Header("Authorization") auth: String,
        @Body profile: Profile,
    ): Profile
    @GET("v1/me") suspend fun profile(@Header("Authorization") auth: String): Profile
    /**
     * Retrofit leaves a query parameter out of the URL when its value is null, so the two optional
     * filters are only sent when given.
     */
    @GET("v1/banners") suspend fun banners(
        @Query("category") category: String,
        @Query("placement") placement: String? = null,
        @Query("calculator_slug") calculatorSlug: String? = null,
    ): List<Banner>
    /**
     * Returns Unit, so the response body is ignored and only failure surfaces, as an exception.
     */
    @POST("v1/banners/{id}/events") suspend fun track(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body event: Track,
    )
    /**
     * Only the offset is sent; the server decides how many products a page holds.
     */
    @GET("v1/products") suspend fun catalog(@Query("offset") offset: Int): List<Product>
    @GET("v1/products/{id}/thumbnail") @Streaming
    suspend fun thumbnail(@Path("id") id: String): ResponseBody
    @GET("v1/delivery") suspend fun delivery(): List<Delivery>
    @PUT("v1/me/push-token")
    suspend fun registerPush(
        @Header("Authorization") auth: String,
        @Body token: PushToken,
    )
    @POST("v1/orders") suspend fun order(
        @Header("Authorization") auth: String,
        @Body request: Checkout,
    ): Order
    @GET("v1/orders") suspend fun orders(@Header("Authorization") auth: String): List<Order>
    @POST("v1/ad-inquiries") suspend fun sendInquiry(
        @Header("Authorization") auth: String,
        @Body inquiry: AdInquiry,
    )
}
