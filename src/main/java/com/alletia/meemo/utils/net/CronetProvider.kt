package com.alletia.meemo.utils.net

import android.content.Context
import org.chromium.net.CronetProvider as ChromiumCronetProvider

object CronetProvider {
    /**
     * Builds a Cronet engine from the first enabled provider Cronet finds: its Java fallback is
     * FALLBACK, a native one PS. Without one the callback gets null and the exception.
     */
    fun initCronet(context: Context, callback: CronetCallback) {
        try {
            val provider = ChromiumCronetProvider.getAllProviders(context).firstOrNull { it.isEnabled }
                ?: throw IllegalStateException("Unable to find any Cronet provider")
            val type = if (provider.name == ChromiumCronetProvider.PROVIDER_NAME_FALLBACK) {
                CoreNet.CronetType.FALLBACK
            } else {
                CoreNet.CronetType.PS
            }
            callback.onCronetReady(provider.createBuilder().build(), type, null)
        } catch (e: Exception) {
            callback.onCronetReady(null, null, e)
        }
    }
}
