/*
 * Declares the FB platform's calls for Retrofit: each is a POST whose JSON answer is wrapped in an
 * FBResponse and delivered as an RxJava Observable. The paths have no leading slash, so Retrofit
 * resolves them under the base address's path rather than at its root. Lookups take a free-form
 * map as body, and the bet calls take typed requests.
 */
package com.sd02.dobhallv.xj.fb.net

import com.sd02.dobhallv.xj.fb.data.FBBalanceBean
import com.sd02.dobhallv.xj.fb.data.FBBetMatchBean
import com.sd02.dobhallv.xj.fb.data.FBBetMatchRequest
import com.sd02.dobhallv.xj.fb.data.FBHomeListBean
import com.sd02.dobhallv.xj.fb.data.FBLeagueBean
import com.sd02.dobhallv.xj.fb.data.FBMatchDetailBean
import com.sd02.dobhallv.xj.fb.data.FBStatisticalBean
import com.sd02.dobhallv.xj.fb.data.SeriesPassRequest
import com.sd02.dobhallv.xj.fb.data.SinglePassBean
import com.sd02.dobhallv.xj.fb.data.SinglePassRequest
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

/** The FB platform's API, relative to the platform address from the platform login. */
interface FBSportService {
    @POST("statistical")
    fun statistical(@Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<FBResponse<FBStatisticalBean>>

    @POST("matchList")
    fun matchList(@Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<FBResponse<FBHomeListBean>>

    @POST("leagues")
    fun leagues(@Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<FBResponse<List<FBLeagueBean>>>

    /**
     * Answers with the picks' current odds and, for a parlay, its kinds and stake limits.
     */
    @POST("betCheck")
    fun betCheck(@Body body: FBBetMatchRequest): Observable<FBResponse<FBBetMatchBean>>

    @POST("singlePass")
    fun singlePass(@Body body: SinglePassRequest): Observable<FBResponse<List<SinglePassBean>>>

    @POST("seriesPass")
    fun seriesPass(@Body body: SeriesPassRequest): Observable<FBResponse<List<SinglePassBean>>>

    @POST("balance")
    fun balance(@Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<FBResponse<FBBalanceBean>>

    @POST("matchDetail")
    fun matchDetail(@Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<FBResponse<FBMatchDetailBean>>

    @POST("sameLeague")
    fun sameLeague(@Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<FBResponse<List<FBMatchDetailBean>>>
}
