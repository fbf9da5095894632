/*
 * Holds the watermark on/off switch, the per-line toggles and the custom text, rebuilt from
 * SharedPreferences so that readers get a fresh snapshot each time.
 */
package com.calririx.app.capture

import android.content.SharedPreferences

/** User-selectable watermark contents, persisted in the preferences layer. */
data class WatermarkOptions(
    val enabled: Boolean,
    val showTime: Boolean,
    val showParams: Boolean,
    val showLocation: Boolean,
    val showCustom: Boolean,
    val customText: String,
) {
    /**
     * These keys are the only link between whatever writes the preferences and this reader, so
     * renaming one silently resets that setting to its default.
     */
    companion object {
        const val PREF_ENABLED = "watermark_enabled"
        const val PREF_TIME = "wm_time"
        const val PREF_PARAMS = "wm_params"
        const val PREF_LOCATION = "wm_location"
        const val PREF_CUSTOM = "wm_custom"
        const val PREF_CUSTOM_TEXT = "wm_custom_text"

        /**
         * Missing keys fall back to defaults: watermark off, time on, other lines off, empty text.
         */
        fun from(prefs: SharedPreferences) = WatermarkOptions(
            enabled = prefs.getBoolean(PREF_ENABLED, false),
            showTime = prefs.getBoolean(PREF_TIME, true),
            showParams = prefs.getBoolean(PREF_PARAMS, false),
            showLocation = prefs.getBoolean(PREF_LOCATION, false),
            showCustom = prefs.getBoolean(PREF_CUSTOM, false),
            customText = prefs.getString(PREF_CUSTOM_TEXT, "") ?: "",
        )
    }
}
