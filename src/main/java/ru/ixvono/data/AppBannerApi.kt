package ru.ixvono.data

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

// Публичные рекламные баннеры.
interface AppBannerApi {
    /**
     * Both query parameters are always sent because they are non-null. The relative path resolves
     * against the Retrofit base URL.
     */
    @GET("app/banners.php")
    suspend fun feed(@Query("placement") placement: String, @Query("category") category: String): List<Banner>

    // Картинка баннера по произвольному URL, читается потоком.
    @Streaming @GET
    suspend fun thumbnail(@Url path: String): ResponseBody
}
