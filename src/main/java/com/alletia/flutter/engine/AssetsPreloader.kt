package com.alletia.flutter.engine

import android.content.Context
import com.alletia.flutter.im.BuildConfig
import com.alletia.meemo.utils.ObbFileUtil
import com.alletia.meemo.utils.config.PBConfigMgr
import java.io.File

object AssetsPreloader {
    fun isEnabled(): Boolean = PBConfigMgr.get().getBoolean("preload_assets", false)

    fun packageFile(context: Context): File = File(context.filesDir, "club_assets")

    /**
     * 0 and the package's place when it is there (and, for a slice load in slice mode, the sliced
     * library too); 1 without the package, 2 without the library.
     */
    fun load(context: Context, callback: AssetsLoadCallback, sliceLoad: Boolean?) {
        val file = packageFile(context)
        if (!file.exists()) {
            callback.onLoaded(1, "assets package missing: $file", null)
        } else if (sliceLoad == true && BuildConfig.ENABLE_SLICE_MODE &&
            !File(ObbFileUtil.getSoDir(context), "libapp.so").exists()
        ) {
            callback.onLoaded(2, "sliced library missing", null)
        } else {
            callback.onLoaded(0, null, AssetsInfo(file.path))
        }
    }
}
