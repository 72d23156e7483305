package unnamed

import com.alletia.meemo.utils.AppInfo
import common.SdkSession
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the session's region and language and the app's ABI as headers.
 */
class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val session = SdkSession.getInstance()
        return chain.proceed(
            chain.request().newBuilder()
                .header("region", session.getRegion())
                .header("lang", session.getLang())
                .header("abi", AppInfo.impl.abi())
                .build()
        )
    }
}
