/*
 * Reports a banner view by calling the model's track with "view".
 */
package ru.ixvono.distill

import ru.ixvono.data.Banner

suspend fun trackBannerView(model: MainModel, item: Banner) {
    model.track(item, "view")
}
