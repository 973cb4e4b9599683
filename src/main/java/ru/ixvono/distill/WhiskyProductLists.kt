/*
 * Pages through a catalog section and keeps its products whose path matches whiskyProductPath, as
 * JSON tagged with group. It returns them paired with kind.
 */
package ru.ixvono.distill

import org.json.JSONObject

import ru.ixvono.data.BitrixCatalog

suspend fun loadWhiskyProducts(api: BitrixCatalog, section: String, group: String, kind: String): Pair<String, List<JSONObject>> {
    val all = mutableListOf<JSONObject>()
    var page = 1
    while (true) {
        // Paging stops when nextPage is missing or not past the current page, so a repeated page
        // cannot loop forever.
        val response = api.page(section, "", page)
        response.products.forEach { product ->
            val category = product.path
            if (category != null && whiskyProductPath.matches(category)) {
                all += JSONObject()
                    .put("id", product.id.toString())
                    .put("name", product.name)
                    .put("path", category)
                    .put("group", group)
                    .put("available", product.available ?: JSONObject.NULL)
            }
        }
        // Only follow a next page that moves forward.
        page = response.nextPage?.takeIf { it > page } ?: return kind to all
    }
}
