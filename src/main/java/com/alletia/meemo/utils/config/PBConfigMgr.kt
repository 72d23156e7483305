package com.alletia.meemo.utils.config

import com.alletia.meemo.utils.iswitch.SwitchBit
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.Result
import com.alletia.meemo.utils.net.TypedNetCallback
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import common.KvStore
import config.ConfigCallback

/**
 * The key-value config fetched from the club backend, kept in the store.
 */
object PBConfigMgr {
    private const val STORE_KEY = "pb_config"

    fun get(): PBConfigMgr = this

    fun getInstance(): PBConfigMgr = this

    val manager: PBConfigMgr
        get() = this

    private fun values(): Map<String, String> =
        Gson().fromJson(KvStore.getString(STORE_KEY, "{}"), object : TypeToken<Map<String, String>>() {}.type)

    fun getString(key: String, def: String): String = values()[key] ?: def

    /**
     * "1" and "true" are true, any other value false; an absent key gives def.
     */
    fun getBoolean(key: String, def: Boolean): Boolean = values()[key]?.let { it == "1" || it == "true" } ?: def

    fun getInt(key: String, def: Int): Int = values()[key]?.toIntOrNull() ?: def

    fun getLong(key: String, def: Long): Long = values()[key]?.toLongOrNull() ?: def

    /**
     * The switch's bit in the config's switch_mask.
     */
    fun isSwitchOn(bit: SwitchBit): Boolean = (getLong("switch_mask", 0L) shr bit.ordinal) and 1L == 1L

    /**
     * Without force and with today's fetch done, answers from the stored config. Otherwise asks the
     * backend, stores a good answer and calls back with it; a failed fetch calls back its code with
     * the stored config.
     */
    fun requestConfig(req: PBConfigProtocol.ClientKVReq, callback: ConfigCallback, force: Boolean, todayReqConfig: Boolean) {
        if (!force && todayReqConfig) {
            callback.onConfig(0, storedMap())
            return
        }
        CoreNet.instance.postApi("config/get_kv", req, object : TypedNetCallback<PBConfigProtocol.ClientKVRsp> {
            override fun onResult(code: Int, msg: String, result: Result?) {
                val kv = (result as PBConfigProtocol.ClientKVRsp?)?.kv
                if (code == 0 && kv != null) {
                    KvStore.putString(STORE_KEY, Gson().toJson(kv))
                }
                callback.onConfig(code, storedMap())
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun storedMap(): Map<Any, String> = values() as Map<Any, String>
}
