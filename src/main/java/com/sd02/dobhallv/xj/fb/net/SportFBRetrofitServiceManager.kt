package com.sd02.dobhallv.xj.fb.net

import com.sd02.dobhallv.xj.UserCache
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Retrofit on the FB platform's address (requestPath, the bg_game_url of the platform login). Each
 * request carries the FB token of UserCache.
 */
class SportFBRetrofitServiceManager private constructor() {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", UserCache.getFBSportToken() ?: "").build())
        }
        .build()

    private var service: FBSportService? = null

    var requestPath: String = ""
        set(value) {
            if (value != field) service = null
            field = value
        }

    fun getService(): FBSportService = service ?: Retrofit.Builder()
        .baseUrl(if (requestPath.endsWith("/")) requestPath else "$requestPath/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(FBSportService::class.java)
        .also { service = it }

    companion object {
        private val instance = SportFBRetrofitServiceManager()

        @JvmStatic
        fun getInstance(): SportFBRetrofitServiceManager = instance
    }
}

/** Runs the request off the main thread and hands back its data, or an error with the platform's message. */
fun <T> Observable<FBResponse<T>>.onResult(block: (FBResult<T>) -> Unit) {
    subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            block(if (it.code == 0) FBResult(it.data, null) else FBResult<T>(null, Exception(it.message)))
        }, {
            block(FBResult(null, it))
        })
}
