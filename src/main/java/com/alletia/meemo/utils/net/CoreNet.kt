/*
 * Posts JSON requests to a per-environment API host through one shared OkHttp client and delivers
 * parsed results to callbacks on the main thread. init must run before setEnv, and setEnv must run
 * before any post, because setEnv reads the stored context and builds the client. doPost tags each
 * request with a NetEventModel, which reportNetMetrics reads after every attempt. Failures and 5xx
 * replies may be retried with growing delays, and all other replies go through handleResponse and
 * then dispatchResult. Once Cronet is ready, setEnv's callback replaces the client with one that
 * routes calls through a Cronet interceptor.
 */
package com.alletia.meemo.utils.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.net.cronet.okhttptransport.CronetInterceptor
import com.alletia.meemo.utils.AppInfo
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.iswitch.SwitchBit
import i6.AppContextInfo
import i6.DeviceInfo
import i6.HostConfig
import i6.Session
import k6.DnsResolver
import k6.ParamInterceptor
import l6.CommonParamInterceptor
import l6.CompressInterceptor
import report.EventReporter
import okhttp3.Call
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.chromium.net.CronetEngine
import t5.LogUtil
import unnamed.HeaderInterceptor
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Used as one shared object through instance. client, mainUrl and the retry settings are replaced
 * by setEnv, and each doPost reads them at the moment it runs.
 */
class CoreNet {
    /**
     * Stays null until setEnv runs. Before that, client!! in doPost throws inside its try, so the
     * post is only logged and its callback never runs.
     */
    private var client: OkHttpClient? = null
    /**
     * False by default. setEnv loads it from the retry_net_req config key on every call.
     */
    private var retryEnabled: Boolean = false
    /**
     * The default 2 matches the release name below. It changes only in setEnv, and only when the
     * new value differs.
     */
    public var env: Int = 2
        private set

    public var envName: String = "ENV.RELEASE"
        private set

    /**
     * Computed at construction from the default env 2. setEnv recomputes it on every call.
     */
    private var mainUrl: String = buildHostUrl(env)

    /**
     * Set when Cronet reports ready. It is null if no engine could be created.
     */
    private var cronetEngine: CronetEngine? = null
    /**
     * Bound to the main looper, so callbacks and delayed retries run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        val instance: CoreNet
            get() = Holder.instance

        // Read on each createHttpClient call, so a config change takes effect only when the next
        // client is built.
        val isQuicEnabled: Boolean
            get() = PBConfigMgr.manager
                .getBoolean("proto_quic", false)

        // Set by init. Because it is lateinit, setEnv throws if init was never called.
        private lateinit var appContext: Context

        // Stays NONE until an engine is ready. reportNetMetrics and the init report send it as
        // "from".
        private var cronetType: CronetType = CronetType.NONE

        fun init(context: Context) {
            appContext = context
        }
    }


    /**
     * format and old are sent as string headers, so a null value is sent as "null".
     */
    fun postApi(api: String, payload: Any?, callback: INetCallback? = null, format: Boolean? = false, old: Boolean? = false, noRetry: Boolean? = null) {
        doPost(mainUrl, api, payload, callback, format, old, noRetry = noRetry)
    }

    /**
     * Despite its name, this sends the same POST as postApi, with both header flags false.
     */
    fun get2(api: String, payload: Any?, callback: INetCallback? = null, noRetry: Boolean? = null) {
        doPost(mainUrl, api, payload, callback, noRetry = noRetry)
    }

    /**
     * These defaults are overwritten by setEnv from config.
     */
    private var retryTimes = 3;
    private var retryDelay = 8000L;

    /**
     * retryDeep counts the retries already made. A retry calls doPost again, so it gets a fresh
     * NetEventModel and its own metrics report.
     */
    private fun doPost(url: String, api: String, payload: Any?, callback: INetCallback? = null, format: Boolean? = false, old: Boolean? = false, retryDeep: Int = 0, noRetry: Boolean? = null) {
        try {
            // A null payload gives an empty body rather than the JSON text null.
            val postData = if (payload != null) Gson().toJson(payload) else ""
            val body = postData.toRequestBody("application/json;charset=utf-8".toMediaType())
            val netModel = NetEventModel()
            // Device and app context are attached by default only when Session.current.status is
            // 0. The config key overrides that default.
            if (PBConfigMgr.manager.getBoolean("report_append_context", Session.current.status == 0)) {
                netModel.deviceContext.putAll(DeviceInfo.getInfo(appContext))
                netModel.deviceContext.putAll(AppContextInfo.getInfo(appContext))
            }

            // The tag lets reportNetMetrics get this request's NetEventModel back from the Call.
            val request = okhttp3.Request.Builder()
                .url("$url/$api")
                .addHeader("subpackageApiFormat", format.toString())
                .addHeader("separateAarSoApi", old.toString())
                .tag(NetEventModel::class.java, netModel)
                .post(body)
                .build()
            client!!.newCall(request).enqueue( 
                object : okhttp3.Callback {
                    override fun onFailure(call: Call, e: IOException) {//失败回执
                        reportNetMetrics(-1, call, null, "post", retryDeep)
                        LogUtil.logException(e)
                        // These failures go to the callback at once: an unknown host, disabled
                        // retries, or noRetry set to true.
                        if (noRetry == true || !retryEnabled || e is java.net.UnknownHostException){
                            dispatchResult(-1, e.toString(), null, callback)
                            return
                        }
                        if (retryDeep>= retryTimes) {
                            dispatchResult(-1, e.toString(), null, callback)
                            return
                        }
                        // With retryDelay 8000, the waits for retryDeep 0, 1 and 2 are 8000, 16000
                        // and 32000 ms. With retryTimes 3, the failure at retryDeep 3 reaches the
                        // callback, so there are four attempts in all.
                        mainHandler.postDelayed({ doPost(url, api, payload, callback, format, old, retryDeep + 1) }, retryDelay * Math.pow(2.0, retryDeep.toDouble()).toInt())
                    }
                    override fun onResponse(call: Call, response: okhttp3.Response) {//成功回执
                        reportNetMetrics(response.code, call, response.protocol, "post", retryDeep)
                        // Only 5xx codes are retried. Any other code, including 4xx, goes straight
                        // to handleResponse.
                        if (response.code in 500..599) {
                            if (noRetry == true || !retryEnabled) {
                                handleResponse(call, response, callback)
                                return
                            }
                            if (retryDeep>= retryTimes) {
                                handleResponse(call, response, callback)
                                return
                            }
                            // This response is dropped, so it is closed to release its body and
                            // connection before the delayed retry.
                            response.close()
                            mainHandler.postDelayed({ doPost(url, api, payload, callback, format, old, retryDeep + 1) },
                                retryDelay * Math.pow(2.0, retryDeep.toDouble()).toInt())
                            return
                        }
                        handleResponse(call, response, callback)
                    }
                })
        } catch (error: Throwable) {
            // Errors while building or enqueueing the request are only logged, and the callback is
            // not notified.
            LogUtil.logError("CoreNet", "post error", error)
        }
    }
    /**
     * Does nothing for a null callback. Otherwise the result is posted to the main thread.
     */
    private fun dispatchResult(error: Int, errMsg: String, result: Result?, callback: INetCallback?) {
        callback?.let {
            mainHandler.post {
                it.onResult(error, errMsg, result)
            }
        }
    }
    /**
     * extra receives the retry depth from doPost, so reports from repeated attempts can be told
     * apart.
     */
    private fun reportNetMetrics(code: Int, call: Call, protocol: Protocol?, scene: String, extra:Int) {
        try {
            if (PBConfigMgr.manager.isSwitchOn(SwitchBit.NET_METRICS)) {
                val id = call.request().url.host
                // Skips reporting for report/send requests, whose metrics would be reports too.
                if (call.request().url.encodedPath.contains("report/send")) return
                val netModel = call.request().tag(NetEventModel::class.java)
                // Fills protocol and fetchDuration only while protocol is still empty.
                // fetchDuration is the time since the model was created in doPost.
                if (netModel != null && netModel.protocol.isEmpty()) {
                    netModel.protocol = protocol?.name ?: ""
                    netModel.fetchDuration = System.currentTimeMillis() - netModel.start
                }
                if (PBConfigMgr.manager.getBoolean("wv_ver", false) && netModel != null )  netModel.wv_ver = AppInfo.getWebViewVersion(appContext)
                // A code of 0 strips the device context from the report.
                if (netModel != null && code == 0)  netModel.deviceContext = mutableMapOf()
                val reportStr = Gson().toJson(netModel)
                val duration = calcTotalDuration(netModel)
                EventReporter.report(
                    "customPerf", mapOf(
                        "name" to "net_metrics",
                        "id" to id,
                        "code" to code.toString(),
                        "scence" to scene,
                        "duration" to duration.toString(),
                        "desc" to reportStr,
                        "from" to cronetType.toString(),
                        "extra" to extra.toString(),
                    )
                )
            }
        } catch (ex:Throwable){
            ex.printStackTrace()
            LogUtil.logError("CoreNet", "", ex)
        }
    }
    /**
     * Sums six timings and leaves serveDuration out. For example, fetchDuration 150 with the other
     * five at 0 gives 150. A null model gives 0.
     */
    private fun calcTotalDuration(netModel: NetEventModel?) : Long{
        return if (netModel == null) 0 else (netModel.conDuration + netModel.sslDuration + netModel.dnsDuration + netModel.requestDuration + netModel.responseDuration + netModel.fetchDuration)
    }
    /**
     * Only a 200 reply is parsed. Any other code is passed on with the raw body text as the
     * message and a null result.
     */
    private fun handleResponse(call: Call, response: okhttp3.Response, callback: INetCallback?) {
                    val currentBody = response.body
                    if (response.code == 200) {
                        try {
                            val responseString = currentBody?.string() ?: ""
                            if (responseString.isNotEmpty()) {
                                // The result type comes from the callback's generic type argument
                                val baseType: Type = if (callback !== null) {
                                    // A callback class that implements a generic interface uses
                                    // that interface's first type argument. A class with no
                                    // interfaces uses its superclass's first type argument. If the
                                    // cast fails, the catch below reports code 200 with the
                                    // exception message.
                                    val types = callback::class.java.genericInterfaces

                                    if (types.isEmpty()) {

                                        (callback::class.java.genericSuperclass as ParameterizedType).actualTypeArguments[0]

                                    } else {
                                        val type = types[0] as ParameterizedType
                                        type.actualTypeArguments[0]
                                    }
                                } else {
                                    Result::class.java
                                }
                                // The result code is 0 and the message empty unless the parsed
                                // result carries an error, whose result and errmsg are used
                                // instead.
                                val result = Gson().fromJson<Result>(responseString, baseType)
                                var code: Int = 0
                                var message: String = ""
                                result.error?.let {
                                    code = it.result
                                }
                                result.error?.let {
                                    message = it.errmsg
                                }
                                dispatchResult(code, message, result, callback)
                            } else {
                                // A 200 reply with an empty body is reported as -1.
                                dispatchResult(-1, "empty response", null, callback)
                            }
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                            dispatchResult(response.code, throwable.message ?: "", null, callback)
                        }
                    } else {
                        dispatchResult(response.code, currentBody?.string() ?: "", null, callback)
                    }
    }

    /**
     * Returns the same builder whether setup succeeds or throws. On an exception the builder keeps
     * OkHttp's default TLS settings.
     */
    private fun configureSsl(httpClient: OkHttpClient.Builder): OkHttpClient.Builder {
        try {
            // Certificate checks are delegated to the platform's default trust manager
            val trustManagers = arrayOf<TrustManager>(object : X509TrustManager {
                private val defaultTrustManager: X509TrustManager = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(null as KeyStore?) }
                    .trustManagers
                    .first { it is X509TrustManager } as X509TrustManager

                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                    defaultTrustManager.checkClientTrusted(chain, authType)
                }

                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                    defaultTrustManager.checkServerTrusted(chain, authType)
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> = defaultTrustManager.acceptedIssuers
            })
            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, null, SecureRandom())
            val socketFactory = sslContext.socketFactory
            httpClient.sslSocketFactory(socketFactory, trustManagers[0] as X509TrustManager)
            httpClient.hostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.STRICT_HOSTNAME_VERIFIER)
            return httpClient
        } catch (e: Exception) {
            LogUtil.logErrorMessage("CoreNet", e.message)
            return httpClient
        }
    }


    /**
     * Interceptors run in the order they are added. The Cronet interceptor comes last, so it sees
     * the request after the header, parameter, compression and logging steps. A null engine or
     * disabled QUIC leaves plain OkHttp transport.
     */
    fun createHttpClient(cronetEngine: CronetEngine?): OkHttpClient.Builder {
        val logging = HttpLoggingInterceptor { message -> LogUtil.logInfo("HttpLogging", message) }
        logging.setLevel(HttpLoggingInterceptor.Level.BODY)
        // Silence the platform's own HTTP connection logging
        Logger.getLogger(HttpURLConnection::class.java.name).level = Level.OFF
        Logger.getLogger(HttpsURLConnection::class.java.name).level = Level.OFF

        var httpClient = OkHttpClient.Builder()
        // Each phase (connect, read, write) has its own 20-second limit.
        httpClient.connectTimeout(20, TimeUnit.SECONDS)
        httpClient.readTimeout(20, TimeUnit.SECONDS)
        httpClient.writeTimeout(20, TimeUnit.SECONDS)
        httpClient.addInterceptor(HeaderInterceptor())
        httpClient.addInterceptor(ParamInterceptor())
        httpClient.addInterceptor(CommonParamInterceptor())
        if (PBConfigMgr.manager
                .getBoolean("compress_body", true)
        ) httpClient.addInterceptor(CompressInterceptor())
        httpClient.addInterceptor(logging)
        if (isQuicEnabled) {
            cronetEngine?.let {
                httpClient.protocols(listOf(Protocol.QUIC, Protocol.HTTP_2, Protocol.HTTP_1_1))
                httpClient.addInterceptor(CronetInterceptor.newBuilder(cronetEngine).build())
            }
        }
        // DnsResolver replaces system DNS for every host. The connection specs allow modern TLS
        // and plain HTTP.
        httpClient.dns(DnsResolver())
        httpClient.connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
        configureSsl(httpClient)
        android.util.Log.e("CoreNet", "createHttpClient")
        return httpClient
    }

    /**
     * The env number is looked up as a string key, so env 2 reads "2". A missing key leaves the
     * prefix empty, which gives the bare host.
     */
    fun buildHostUrl(env: Int): String {
        val hostMap = HostConfig.getHostMap()
        val prefix = hostMap[env.toString()] ?: ""
        val url = "https://${prefix}api-club-in.globh.com"
        LogUtil.logDebug("CoreNet", "hostUrl: $url")
        return url
    }
    /**
     * Maps 0 to DEV, 1 to BETA and any other value to RELEASE. The URL and retry settings are
     * refreshed on every call, but the client is rebuilt only on the first call or when env
     * changes.
     */
    fun setEnv(newEnv: Int) {
        val envChanged = this.env != newEnv
        when (newEnv) {
            0 -> {
                this.envName = "ENV.DEV"
            }

            1 -> {
                this.envName = "ENV.BETA"
            }

            2 -> this.envName = "ENV.RELEASE"
            else -> this.envName = "ENV.RELEASE"
        }
        mainUrl = buildHostUrl(newEnv)
        retryEnabled = PBConfigMgr.manager.getBoolean("retry_net_req", false)
        retryTimes = PBConfigMgr.manager.getInt("retry_net_req_times", 3)
        retryDelay = PBConfigMgr.manager.getLong("retry_net_req_delay", 8000L)
        // With the same env and an existing client, the current client and its Cronet state are
        // kept.
        if (!envChanged && client != null)return
        android.util.Log.i("CoreNet", "env changed:changed this.env=$env evn:$newEnv $client pubg")
        env = newEnv
        // A plain client is installed first so requests can run before Cronet finishes starting.
        client = createHttpClient(null)
            .build()
        CronetProvider.initCronet(appContext, object : CronetCallback {
            override fun onCronetReady(engine: CronetEngine?, type: CronetType?, exception: Exception?) {
                cronetEngine = engine
                android.util.Log.d("CoreNet", "Cronet is ready, suc:${engine != null} , exception:${exception}")
                // With a null engine, the plain client and the previous cronetType remain in use.
                if (engine !== null) {
                    cronetType = type!!
                    client = CoreNet.instance
                        .createHttpClient(engine)
                        .build()
                }
                if (PBConfigMgr.manager.getBoolean("cronet_init_report", false)) {
                    EventReporter.report("ei", mapOf(
                        "name" to "cronet_init",
                        "from" to cronetType.toString(),
                        "extra" to exception?.message.toString()
                    ))
                }
            }
        })
    }

    /**
     * Records which path produced the Cronet engine, and is reported as "from".
     */
    enum class CronetType {
       NONE, PS, FALLBACK
    }

    /**
     * The instance is created when Holder is first loaded, which happens on the first read of
     * instance.
     */
    private object Holder {
        val instance = CoreNet()
    }
}
