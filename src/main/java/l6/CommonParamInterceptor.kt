package l6

import com.alletia.meemo.utils.AppInfo
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the parameters every request carries: the platform and the device's ABI.
 */
class CommonParamInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url.newBuilder()
            .addQueryParameter("platform", "android")
            .addQueryParameter("abi", AppInfo.impl.abi())
            .build()
        return chain.proceed(chain.request().newBuilder().url(url).build())
    }
}
