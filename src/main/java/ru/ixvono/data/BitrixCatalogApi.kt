/*
 * Both calls hit the same script, distinguished by query: section, q and page list items, product
 * asks for one.
 */
package ru.ixvono.data

import retrofit2.http.GET
import retrofit2.http.Query

// Удалённый каталог сайта: два эндпоинта на один файл.
interface BitrixCatalogApi {
    @GET("api/customer/v1/catalog.php")
    suspend fun catalog(
        @Query("section") section: String?,
        @Query("q") query: String?,
        @Query("page") page: Int,
    ): BitrixCatalogPage

    /**
     * Retrofit omits a null code from the query string.
     */
    @GET("api/customer/v1/catalog.php")
    suspend fun product(@Query("product") code: String?): ProductResponse
}
