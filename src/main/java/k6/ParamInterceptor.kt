package k6

import common.SdkSession
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the session's openid and game scene to the URL's query.
 */
class ParamInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val session = SdkSession.getInstance()
        val url = chain.request().url.newBuilder()
            .addQueryParameter("openid", session.getOpenid())
            .addQueryParameter("game_scene", session.getGameScene())
            .build()
        return chain.proceed(chain.request().newBuilder().url(url).build())
    }
}
