package com.sd02.dobhallv.xj.pm.net

import com.sd02.dobhallv.xj.SportUserBean
import com.sd02.dobhallv.xj.pm.data.PmMatchListResponse
import com.sd02.dobhallv.xj.pm.data.SportBetMaxMinBean
import com.sd02.dobhallv.xj.pm.data.SportMatchLastBean
import com.sd02.dobhallv.xj.pm.data.SportMenuBean
import com.sd02.dobhallv.xj.pm.data.SportUserPreferenceBean
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The PM sports API under the platform's bg_game_url; the token goes in a header. */
interface PmSportApi {
    @GET("user/info")
    fun getUser(): Call<PmResponse<SportUserBean?>>

    @POST("user/preference")
    fun setPreference(@Body bean: SportUserPreferenceBean): Call<PmResponse<Any>>

    @GET("user/amount")
    fun getAmount(@Query("userId") userId: String?): Call<PmResponse<Double>>

    @GET("menu/list")
    fun getMenu(@Query("userId") userId: String?): Call<PmResponse<List<SportMenuBean>>>

    /** The matches of a rule (all sports when [sportId] is null), sorted by league (1) or time (2). */
    @GET("match/list")
    fun getMatchList(
        @Query("menuType") menuType: Int,
        @Query("sportId") sportId: String?,
        @Query("sort") sort: Int
    ): Call<PmResponse<PmMatchListResponse>>

    /** The picked options as they stand now, and the stakes allowed for them. */
    @GET("bet/info")
    fun getBetInfo(@Query("oids") oids: String): Call<PmResponse<PmBetInfo>>

    @POST("bet/single")
    fun betSingle(@Body request: PmSingleBetRequest): Call<PmResponse<PmBetResult>>

    @POST("bet/series")
    fun betSeries(@Body request: PmSeriesBetRequest): Call<PmResponse<PmBetResult>>

    /** The address of the live-odds socket. */
    @GET("socket/url")
    fun getSocketUrl(): Call<PmResponse<String>>
}

/** [matches]: one entry per picked option, in the order asked; [series]: the stakes (one entry for a single bet, one per parlay kind). */
class PmBetInfo {
    var matches: List<SportMatchLastBean>? = null
    var series: List<SportBetMaxMinBean>? = null
}

class PmSingleBetRequest(val oid: String?, val odds: Int?, val amount: Int)

/** [bets]: the stake of each parlay kind, by its type (e.g. "2串1"). */
class PmSeriesBetRequest(val oids: List<String?>, val bets: List<Bet>) {
    class Bet(val type: String?, val amount: Int)
}

/** A placed bet: its order number and the amount left. */
class PmBetResult {
    var orderNo: String? = null
    var amount: Double? = null
}
