package ru.ixvono.distill

import java.net.URI
import ru.ixvono.stubs.ShopStub

/**
 * Starts the stand-in servers of stubs/ with fresh data: the demo store API at BuildConfig.API_URL
 * (set by the build's api.url) and the shop's https hosts on 443, with the key pair the tests trust.
 */
fun startStub(): ShopStub =
    ShopStub.start(URI(BuildConfig.API_URL).port, 443, System.getProperty("javax.net.ssl.trustStore"), "changeit")
