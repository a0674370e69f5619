package com.sd02.dobhallv.xj.pm.net

import com.sd02.dobhallv.xj.UserCache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/** The PM API client: its base is the bg_game_url of the platform login, its token the stored PM token. */
class SportPMRetrofitServiceManager private constructor() {
    private var path: String? = null
    private var api: PmSportApi? = null

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("token", UserCache.getPMSportToken().orEmpty()).build())
        }
        .build()

    @Synchronized
    fun setRequestPath(requestPath: String) {
        if (requestPath != path) {
            path = requestPath
            api = null
        }
    }

    /** The API on the current base; null before the platform login gave one. */
    @Synchronized
    fun getService(): PmSportApi? {
        val base = path ?: return null
        return api ?: Retrofit.Builder()
            .baseUrl(if (base.endsWith("/")) base else "$base/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PmSportApi::class.java)
            .also { api = it }
    }

    companion object {
        private val instance = SportPMRetrofitServiceManager()

        @JvmStatic
        fun getInstance(): SportPMRetrofitServiceManager = instance
    }
}
