/*
 * Wraps the site catalog API in two suspend calls: page returns a listing or search page, product
 * unwraps the single-item response, giving null when it holds no product.
 */
package ru.ixvono.data

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// Retrofit-клиент каталога сайта (Bitrix).
class BitrixCatalog(origin: String) {

    /**
     * Base URL ends in exactly one slash; redirects are not followed, each call is capped at 10
     * seconds, and snake_case JSON keys map to fields, e.g. next_page to nextPage.
     */
    private val api: BitrixCatalogApi = Retrofit.Builder()
        .baseUrl(origin.trimEnd('/') + "/")
        .client(OkHttpClient.Builder().followRedirects(false).callTimeout(10, TimeUnit.SECONDS).build())
        .addConverterFactory(
            GsonConverterFactory.create(
                GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
            )
        )
        .build()
        .create(BitrixCatalogApi::class.java)

    suspend fun page(section: String?, query: String?, page: Int): BitrixCatalogPage = api.catalog(section, query, page)

    suspend fun product(code: String?): BitrixProduct? = api.product(code).product
}
