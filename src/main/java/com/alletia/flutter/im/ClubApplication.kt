package com.alletia.flutter.im

import android.app.Application
import com.alletia.meemo.utils.net.CoreNet
import common.KvStore

/**
 * The start: the key-value store and the backend client.
 */
class ClubApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        KvStore.init(this)
        CoreNet.init(this)
        CoreNet.instance.setEnv(CoreNet.instance.env)
    }
}
