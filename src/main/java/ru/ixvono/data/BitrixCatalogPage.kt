package ru.ixvono.data

// ── Каталог (api/customer/v1/catalog.php) ─────────────────────
data class BitrixCatalogPage(val sections: List<BitrixSection>, val section: BitrixSection?, val products: List<BitrixProduct>, val nextPage: Int?)
