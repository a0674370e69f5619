package com.sd02.dobhallv.xj.pm.net

import androidx.lifecycle.MutableLiveData
import com.sd02.dobhallv.xj.EventLiveData
import com.sd02.dobhallv.xj.HomeSportEvent
import com.sd02.dobhallv.xj.SportUserBean
import com.sd02.dobhallv.xj.pm.data.HomeMenuType
import com.sd02.dobhallv.xj.pm.data.PmMatchListResponse
import com.sd02.dobhallv.xj.pm.data.SportMenuBean
import com.sd02.dobhallv.xj.pm.data.SportUserPreferenceBean
import com.tencent.mmkv.MMKV
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Callback
import java.io.IOException

/** The PM page's requests; each reply is posted to its LiveData. */
class HomePmPresenter {
    /** The caller's address as the account service sees it (JSON), or "" when it could not be had. */
    val ipInfoState = MutableLiveData<String>()
    val sportUserData = MutableLiveData<PmResult<SportUserBean?>>()
    val sportMenuData = MutableLiveData<PmResult<List<SportMenuBean>>>()
    val sportMenuRefreshData = MutableLiveData<PmResult<List<SportMenuBean>>>()
    val matchListData = MutableLiveData<PmResult<PmMatchListResponse>>()
    val betInfoData = MutableLiveData<PmResult<PmBetInfo>>()
    val seriesInfoData = MutableLiveData<PmResult<PmBetInfo>>()
    val singleBetData = MutableLiveData<PmResult<PmBetResult>>()
    val seriesBetData = MutableLiveData<PmResult<PmBetResult>>()

    /** Asks the account service (the host of the configured resources_url) for the caller's address. */
    fun sendRequestWithOkHttp() {
        val url = MMKV.defaultMMKV().getString("resources_url", null)?.toHttpUrlOrNull()
            ?.newBuilder()?.encodedPath("/ipinfo")?.build()
        if (url == null) {
            ipInfoState.postValue("")
            return
        }
        httpClient.newCall(Request.Builder().url(url).build()).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                ipInfoState.postValue("")
            }

            override fun onResponse(call: Call, response: Response) {
                ipInfoState.postValue(response.use { if (it.isSuccessful) it.body?.string().orEmpty() else "" })
            }
        })
    }

    fun getSportUser() = api()?.getUser()?.into(sportUserData) ?: noPath(sportUserData)

    fun getSportMenuInit(userId: String?) = api()?.getMenu(userId)?.into(sportMenuData) ?: noPath(sportMenuData)

    fun getSportMenuRefresh(userId: String?) =
        api()?.getMenu(userId)?.into(sportMenuRefreshData) ?: noPath(sportMenuRefreshData)

    /** The reply is not used. */
    fun setUserDefaultPreference(bean: SportUserPreferenceBean) =
        api()?.setPreference(bean)?.into(MutableLiveData()) ?: Unit

    /** The PM wallet's amount goes to the lobby through [HomeSportEvent.pmBalanceEvent]. */
    fun getSportAmount(userId: String?) {
        api()?.getAmount(userId)?.enqueue(object : Callback<PmResponse<Double>> {
            override fun onResponse(call: retrofit2.Call<PmResponse<Double>>, response: retrofit2.Response<PmResponse<Double>>) {
                response.body()?.takeIf { it.code == "0" }?.data?.let { HomeSportEvent.pmBalanceEvent.postValue(it) }
            }

            override fun onFailure(call: retrofit2.Call<PmResponse<Double>>, t: Throwable) = Unit
        })
    }

    /** The first page of a rule's matches of one sport, in the given order. */
    fun getMatchList(rule: HomeMenuType, sportId: String?, sort: Int) =
        api()?.getMatchList(rule.menuType, sportId, sort)?.into(matchListData) ?: noPath(matchListData)

    /** A rule's matches of all sports, for the list on show to take its own from ([matchListRefreshData]). */
    fun refreshMatchList(rule: HomeMenuType) =
        api()?.getMatchList(rule.menuType, null, 1)?.into(matchListRefreshData) ?: Unit

    /** The same for the rules whose lists are collections (收藏, 冠军). */
    fun refreshCollectMatchList(rule: HomeMenuType) = refreshMatchList(rule)

    fun getBetInfo(oid: String?) = api()?.getBetInfo(oid.orEmpty())?.into(betInfoData) ?: noPath(betInfoData)

    fun getSeriesInfo(oids: Collection<String?>) =
        api()?.getBetInfo(oids.joinToString(","))?.into(seriesInfoData) ?: noPath(seriesInfoData)

    fun betSingle(request: PmSingleBetRequest) = api()?.betSingle(request)?.into(singleBetData) ?: noPath(singleBetData)

    fun betSeries(request: PmSeriesBetRequest) = api()?.betSeries(request)?.into(seriesBetData) ?: noPath(seriesBetData)

    private fun api() = SportPMRetrofitServiceManager.getInstance().getService()

    private fun <T> noPath(live: MutableLiveData<PmResult<T>>) =
        live.postValue(PmResult(null, PmApiException("PM platform not logged in")))

    private fun <T> retrofit2.Call<PmResponse<T>>.into(live: MutableLiveData<PmResult<T>>) =
        enqueue(object : Callback<PmResponse<T>> {
            override fun onResponse(call: retrofit2.Call<PmResponse<T>>, response: retrofit2.Response<PmResponse<T>>) {
                val body = response.body()
                live.postValue(
                    if (body?.code == "0") PmResult(body.data, null)
                    else PmResult(null, PmApiException(body?.msg ?: "HTTP ${response.code()}"))
                )
            }

            override fun onFailure(call: retrofit2.Call<PmResponse<T>>, t: Throwable) {
                live.postValue(PmResult(null, t))
            }
        })

    companion object {
        private val httpClient = OkHttpClient()

        /** Match lists asked for by the page's timer; the list on show takes those of its rule. */
        val matchListRefreshData: MutableLiveData<PmResult<PmMatchListResponse>> = EventLiveData()
    }
}
