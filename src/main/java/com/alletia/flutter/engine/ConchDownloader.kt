package com.alletia.flutter.engine

import android.content.Context
import com.alletia.meemo.utils.config.PBConfigMgr

/**
 * Fetches the club's asset package from the URL the config gives, when it is not in place yet.
 */
object ConchDownloader {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun startDownload() {
        val url = PBConfigMgr.get().getString("club_assets_url", "")
        val file = AssetsPreloader.packageFile(context)
        if (url.isEmpty() || file.exists()) return
        AssetsLoader.getInstance().download(url, file)
    }
}
