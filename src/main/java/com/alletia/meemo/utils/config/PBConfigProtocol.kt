package com.alletia.meemo.utils.config

import com.alletia.meemo.utils.net.Result
import common.SdkSession

class PBConfigProtocol {
    /**
     * The config request: who asks, from the current session.
     */
    class ClientKVReq {
        val openid = SdkSession.getInstance().getOpenid()
        val region = SdkSession.getInstance().getRegion()
        val lang = SdkSession.getInstance().getLang()
    }

    class ClientKVRsp : Result() {
        var kv: Map<String, String>? = null
    }
}
