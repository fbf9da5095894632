/*
 * Reads the device's manufacturer, model, Android release, API level, CPU core count and total
 * memory in MiB, and derives a low-performance flag from the core count and memory.
 */
package com.calririx.app.device

import android.app.ActivityManager
import android.content.Context
import android.os.Build

object DeviceCapabilities {
    data class Snapshot(
        val model: String,
        val os: String,
        val cpuCores: Int,
        val totalMemMb: Long,
        val lowPerformance: Boolean
    )

    fun snapshot(context: Context): Snapshot {
        val cores = Runtime.getRuntime().availableProcessors()
        val mi = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(mi)
        val memMb = mi.totalMem / (1024 * 1024)
        /**
         * Either limit is enough: 8 cores with 1900 MiB counts as low, and 6 cores with 4096 MiB
         * does not; if no ActivityManager is returned, totalMem stays 0 and the flag is set.
         */
        val low = cores <= 4 || memMb < 2048L
        return Snapshot(
            model = "${Build.MANUFACTURER} ${Build.MODEL}",
            os = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            cpuCores = cores,
            totalMemMb = memMb,
            lowPerformance = low
        )
    }
}
