/*
 * Gives a WebView page read and write access to SharedPreferences through JavascriptInterface
 * methods, limited to a fixed set of keys.
 */
package ru.ixvono.distill

import android.content.SharedPreferences
import android.webkit.JavascriptInterface

class CalculationStorage(
    private val preferences: SharedPreferences,
) {
    /**
     * Reads of any other key return an empty string, and writes to it return false.
     */
    private val keys = setOf(
        "mangal-calculation-journal-v1",
        "mangal-sugar-mash-draft-v1",
    )

    @JavascriptInterface
    fun read(key: String): String = if (key in keys) {
        // A missing entry also reads as an empty string.
        preferences.getString(key, "").orEmpty()
    } else {
        ""
    }

    // An empty value removes the stored entry.
    @JavascriptInterface
    fun write(key: String, json: String): Boolean =
        key in keys &&
            json.length <= 2000000 &&
            preferences
                .edit()
                .also { editor ->
                    if (json.isEmpty()) {
                        editor.remove(key)
                    } else {
                        editor.putString(key, json)
                    }
                }
                .commit()
}
