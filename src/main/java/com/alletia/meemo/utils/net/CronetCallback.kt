/*
 * Receives a built Cronet engine and its type, or null and the exception.
 */
package com.alletia.meemo.utils.net

import org.chromium.net.CronetEngine

interface CronetCallback {
    fun onCronetReady(engine: CronetEngine?, type: CoreNet.CronetType?, exception: Exception?)
}
