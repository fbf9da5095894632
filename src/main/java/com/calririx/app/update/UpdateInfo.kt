/*
 * Holds one parsed update description that UpdateChecker passes to onUpdateAvailable.
 */
package com.calririx.app.update

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val forced: Boolean,
    val minSupportedVersionCode: Int,
    val releaseNotes: String,
    val packageUrl: String
)
