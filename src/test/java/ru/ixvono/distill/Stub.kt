package ru.ixvono.distill

import androidx.lifecycle.ViewModelProvider
import java.net.URI
import ru.ixvono.stubs.ShopStub

/**
 * Starts the stand-in servers of stubs/ with fresh data: the demo store API at BuildConfig.API_URL
 * (set by the build's api.url) and the shop's https hosts on 443, with the key pair the tests trust.
 * Robolectric makes a new Application for each test, but AndroidViewModelFactory keeps the first
 * one in a static, so MainModel would read an earlier test's preferences: that static is cleared.
 */
fun startStub(): ShopStub {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return ShopStub.start(URI(BuildConfig.API_URL).port, 443, System.getProperty("javax.net.ssl.trustStore"), "changeit")
}
