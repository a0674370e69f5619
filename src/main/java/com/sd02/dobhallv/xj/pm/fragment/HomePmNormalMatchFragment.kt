/*
 * The page drives this fragment through setData and the HomePmListOperate calls. load() asks the
 * presenter for the rule's list with the sport id and the sort, and the replies come back through
 * the LiveData observers set in initData. showList and refreshList keep matches. From it,
 * showMatches builds the league groups, registers an odds observer for each option id, and the
 * socket is asked to subscribe. Pushes (odds by oid, line states through handleBetUpdate) change
 * the beans in matches and redraw one row. A bet goes from the presenter to PmSportBetDialog and
 * back to the presenter; the parlay picks are held in the shared Constants.MSERIESLIST map.
 */
package com.sd02.dobhallv.xj.pm.fragment

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.node.BaseNode
import com.sd02.dobhallv.R
import com.sd02.dobhallv.base.MyBaseFragment
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.xj.HomeSportEvent
import com.sd02.dobhallv.xj.LiveDataBus
import com.sd02.dobhallv.xj.UserCache
import com.sd02.dobhallv.xj.pm.adapter.HomePmNormalListAdapter
import com.sd02.dobhallv.xj.pm.adapter.HomePmNormalMatchChildNode
import com.sd02.dobhallv.xj.pm.adapter.HomePmNormalMatchTitleNode
import com.sd02.dobhallv.xj.pm.adapter.SportHomeChampionMatchParentAdapter
import com.sd02.dobhallv.xj.pm.data.C103Bean
import com.sd02.dobhallv.xj.pm.data.HomeMenuType
import com.sd02.dobhallv.xj.pm.data.HomePmListOperate
import com.sd02.dobhallv.xj.pm.data.PmMatchListResponse
import com.sd02.dobhallv.xj.pm.data.PmMatchTitleData
import com.sd02.dobhallv.xj.pm.data.SportBetMaxMinBean
import com.sd02.dobhallv.xj.pm.data.SportMatchLastBean
import com.sd02.dobhallv.xj.pm.data.SportMatchListBean
import com.sd02.dobhallv.xj.pm.data.SportMenuBean
import com.sd02.dobhallv.xj.pm.data.SportOlBean
import com.sd02.dobhallv.xj.pm.data.SportSeriesMutiPopBean
import com.sd02.dobhallv.xj.pm.net.HomePmPresenter
import com.sd02.dobhallv.xj.pm.net.PmBetInfo
import com.sd02.dobhallv.xj.pm.net.PmBetResult
import com.sd02.dobhallv.xj.pm.net.PmResult
import com.sd02.dobhallv.xj.pm.net.PmSeriesBetRequest
import com.sd02.dobhallv.xj.pm.net.PmSingleBetRequest
import com.sd02.dobhallv.xj.pm.view.PmSportBetDialog
import com.sd02.dobhallv.xj.webSocket.JWebSocketClientService

/**
 * The matches of one rule and sport of the PM page, grouped by league (冠军: the outrights), with the
 * page's list jobs: expand all, sort, league filter, refreshes, live odds and line states, single bets
 * and the parlay (串关) slip.
 */
class HomePmNormalMatchFragment : MyBaseFragment(), HomePmListOperate {

    /**
     * Set by setData; load() does nothing until rule is set.
     */
    private var rule: HomeMenuType? = null
    private var sport: SportMenuBean.SubListBean? = null
    /**
     * Called with true to hide the parlay button and false to show it.
     */
    private var seriesCb: ((Boolean) -> Unit)? = null
    private var onScrollChange: ((Float) -> Unit)? = null

    /**
     * Sent with each load: 1 by league, 2 by time.
     */
    private var sort = 1
    /**
     * Used for headers built later too, so a rebuild keeps the page's expand choice.
     */
    private var allExpand = true

    /** Ids of the leagues chosen in the filter; null shows all. */
    private var leagueFilter: Set<String?>? = null

    /**
     * Every match of the reply for this rule and sport, before the league filter; the filter
     * applies only when the list is shown.
     */
    private var matches: List<SportMatchListBean> = emptyList()
    override val totalMatchList: List<SportMatchListBean>
        get() = matches

    private val presenter = HomePmPresenter()
    private lateinit var listAdapter: HomePmNormalListAdapter
    /**
     * Shown instead of listAdapter under 冠军; the one RecyclerView swaps between the two.
     */
    private val championAdapter = SportHomeChampionMatchParentAdapter()
    /**
     * Observers on LiveDataBus keyed by oid, kept so that observeOdds can remove them before it
     * registers new ones.
     */
    private val oddsObservers = HashMap<String, Observer<SportOlBean>>()
    /**
     * At most one bet dialog at a time; opening one dismisses the last.
     */
    private var betDialog: PmSportBetDialog? = null

    override fun getLayoutId(): Int = R.layout.fragment_home_pm_normal_match

    override fun onUserVisibilityChanged(userVisible: Boolean) = Unit

    /**
     * Shows the matches of [rule] and [sport]; [reuse] is true when this list was on show already and
     * loads them at once. [seriesCb] true hides the parlay button, false shows it for the picks made.
     */
    fun setData(
        rule: HomeMenuType,
        sport: SportMenuBean.SubListBean,
        reuse: Boolean,
        seriesCb: (Boolean) -> Unit
    ) {
        this.rule = rule
        this.sport = sport
        this.seriesCb = seriesCb
        // A new rule or sport clears the league filter.
        leagueFilter = null
        // Only 串关 shows the parlay button; any other rule passes true.
        seriesCb(rule.menuType != HomeMenuType.KUSHIKATSU.menuType)
        // Without reuse, or before the view exists, the load waits for initData.
        if (reuse && view != null) load()
    }

    override fun initView() {
        // Built with the view's lifecycle, which it hands on to the match-row provider.
        listAdapter = HomePmNormalListAdapter(viewLifecycleOwner)
        championAdapter.setViewPool(RecyclerView.RecycledViewPool())
        requireView().findViewById<RecyclerView>(R.id.rvMatch).apply {
            layoutManager = LinearLayoutManager(requireContext())
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Reports the list's vertical scroll offset to the page on each scroll.
                    onScrollChange?.invoke(recyclerView.computeVerticalScrollOffset().toFloat())
                }
            })
        }
    }

    override fun initData() {
        // A reply without data only ends the loading state.
        observe(presenter.matchListData) { result -> result.data?.let { showList(it) } ?: hideActionLoading() }
        // The refresh feed is read through the presenter class, not this presenter, so every list
        // gets each refresh; refreshList filters by rule and sport.
        observe(HomePmPresenter.matchListRefreshData) { result -> result.data?.let { refreshList(it) } }
        observe(presenter.betInfoData) { showSingleBet(it) }
        observe(presenter.seriesInfoData) { showSeriesBet(it) }
        observe(presenter.singleBetData) { betPlaced(it, false) }
        observe(presenter.seriesBetData) { betPlaced(it, true) }
        observe(HomeSportEvent.onNormalBetEvent) {
            // Only the visible list handles a single bet, and never under 串关, where a pick goes to
            // pickSeries.
            if (isVisible && rule?.menuType != HomeMenuType.KUSHIKATSU.menuType) presenter.getBetInfo(it.oid)
        }
        observe(HomeSportEvent.onSeriesAddMatchEvent) { pickSeries(it) }
        // The first load runs here, after the observers that take its reply are in place.
        load()
    }

    private fun load() {
        // Nothing is loaded before setData has given a rule.
        val rule = rule ?: return
        presenter.getMatchList(
            rule,
            sport?.field1,
            sort
        )
    }

    // ---------------------------------------------------------------- the list

    private fun showList(response: PmMatchListResponse) {
        // Loading ends even for a reply this list then drops.
        hideActionLoading()
        val rv = view?.findViewById<RecyclerView>(R.id.rvMatch) ?: return
        // A reply for another rule, e.g. one asked for before the last setData, is dropped.
        if (response.menuType != rule?.menuType) return
        if (rule?.menuType == HomeMenuType.CHAMPION.menuType) {
            // matches is emptied, so the filter and the odds observers see no matches under 冠军.
            matches = emptyList()
            rv.adapter = championAdapter
            championAdapter.setList(response.champion.orEmpty())
            showEmpty(response.champion.isNullOrEmpty())
            return
        }
        matches = response.data.orEmpty()
        showMatches()
        subscribeSocket()
    }

    /**
     * A timer's refresh brings the rule's matches of all sports: the matches of this list take their new
     * state, in the order shown; those gone are dropped, new ones come last.
     */
    private fun refreshList(response: PmMatchListResponse) {
        val rule = rule ?: return
        if (response.menuType != rule.menuType || rule.menuType == HomeMenuType.CHAMPION.menuType || view == null) return
        // Only matches of this list's sport are kept. E.g. shown [A, B, C] and fresh [C, A, D]
        // give [A, C, D]: B is dropped, A and C keep their order, and D is added last.
        val fresh = response.data.orEmpty().filter { it.csid == sport?.field1 }
        val byMid = fresh.associateBy { it.mid }
        val known = matches.map { it.mid }.toSet()
        matches = matches.mapNotNull { byMid[it.mid] } + fresh.filter { it.mid !in known }
        showMatches()
        // The socket is asked again only when a match is new.
        if (fresh.any { it.mid !in known }) subscribeSocket()
    }

    /** Groups the matches that pass the league filter under their leagues, in the order given. */
    private fun showMatches() {
        val rv = view?.findViewById<RecyclerView>(R.id.rvMatch) ?: return
        val menuType = rule?.menuType ?: return
        // With no filter every match is shown; with one, only matches whose tid was chosen.
        val shown = matches.filter { leagueFilter?.contains(it.tid) ?: true }
        val nodes = ArrayList<BaseNode>()
        var group: HomePmNormalMatchTitleNode? = null
        for (match in shown) {
            // A new header starts whenever tid differs from the last match's. So a league split by
            // other matches, e.g. when sorted by time, gets two headers.
            if (group == null || match.tid != (group.childNode.first() as HomePmNormalMatchChildNode).match.tid) {
                // Each header starts empty and gets the match at once, so the next match has a
                // first child to compare with.
                group = HomePmNormalMatchTitleNode(PmMatchTitleData(match.tn, match.lurl), emptyList())
                group.isExpanded = allExpand
                nodes.add(group)
            }
            group.childNode.add(HomePmNormalMatchChildNode(match, menuType))
        }
        // Swaps back from the champion adapter, and does not set again an adapter already in
        // place.
        if (rv.adapter !== listAdapter) rv.adapter = listAdapter
        listAdapter.setList(nodes)
        // The observers follow all of matches, including the matches the filter hides.
        observeOdds()
        showEmpty(nodes.isEmpty())
    }

    private fun showEmpty(empty: Boolean) {
        view?.findViewById<TextView>(R.id.tvEmpty)?.visibility = if (empty) View.VISIBLE else View.GONE
    }

    /** Asks the page to subscribe the live-odds socket to the matches now loaded. */
    private fun subscribeSocket() {
        val context = context ?: return
        // Tells the socket service to send its subscribe message; setPackage limits the broadcast
        // to this app.
        context.sendBroadcast(
            Intent(JWebSocketClientService.ACTION).setPackage(context.packageName).putExtra("type", "sendMsg")
        )
    }

    /** Listens for the new odds of each option shown (pushed by the page under the option's oid). */
    private fun observeOdds() {
        // Old observers are removed first, so a rebuild does not leave two on one oid.
        oddsObservers.forEach { (oid, observer) -> LiveDataBus.get().with(oid, SportOlBean::class.java).removeObserver(observer) }
        oddsObservers.clear()
        for (match in matches) {
            match.hps?.forEach { hps ->
                hps.hl?.forEach { hl ->
                    hl.ol?.forEach { ol ->
                        val oid = ol.oid
                        // An oid that appears twice gets only one observer.
                        if (oid != null && !oddsObservers.containsKey(oid)) {
                            val observer = Observer<SportOlBean> { pushed -> oddsChanged(pushed) }
                            oddsObservers[oid] = observer
                            // Tied to the view's lifecycle, so they stop when the view goes.
                            LiveDataBus.get().with(oid, SportOlBean::class.java).observe(viewLifecycleOwner, observer)
                        }
                    }
                }
            }
        }
    }

    /**
     * New odds for an option: its line gets a new option bean with the pushed odds and state (the row
     * compares it with the one it showed last), and the row is drawn again.
     */
    private fun oddsChanged(pushed: SportOlBean) {
        for (match in matches) {
            match.hps?.forEach { hps ->
                hps.hl?.forEach { hl ->
                    val old = hl.ol?.firstOrNull { it.oid == pushed.oid } ?: return@forEach
                    val changed = SportOlBean().apply {
                        oid = old.oid
                        on = old.on
                        ot = old.ot
                        ots = old.ots
                        // A push without ov or os keeps the old value.
                        ov = pushed.ov ?: old.ov
                        os = pushed.os ?: old.os
                    }
                    // Only the matching option gets a new bean; the others keep theirs.
                    hl.ol = hl.ol?.map { if (it === old) changed else it }
                    notifyMatch(match.mid)
                    // Ends the whole search, so an oid is updated in the first line found only.
                    return
                }
            }
        }
    }

    private fun notifyMatch(mid: String?) {
        // Positions are in the adapter's flat data, so a row under a collapsed header is not found
        // and not redrawn here.
        val position = listAdapter.data.indexOfFirst { it is HomePmNormalMatchChildNode && it.match.mid == mid }
        if (position >= 0) listAdapter.notifyItemChanged(position)
    }

    override fun handleBetUpdate(bean: C103Bean) {
        // Pushes for matches this list does not hold are ignored.
        val match = matches.firstOrNull { it.mid == bean.cd.mid } ?: return
        // Each line with the pushed hid takes the new hs, in every market of the match.
        bean.cd.hls?.forEach { update ->
            match.hps?.forEach { hps -> hps.hl?.filter { it.hid == update.hid }?.forEach { it.hs = update.hs } }
        }
        notifyMatch(match.mid)
    }

    override fun setListAllExpand(expand: Boolean) {
        allExpand = expand
        if (view == null) return
        // Walks from the end, because expanding or collapsing adds or removes children after the
        // header and would shift the positions still to visit.
        for (position in listAdapter.data.indices.reversed()) {
            val node = listAdapter.data[position] as? HomePmNormalMatchTitleNode ?: continue
            // Without animation; the adapter is notified of the change.
            if (expand && !node.isExpanded) listAdapter.expand(position, false, true)
            if (!expand && node.isExpanded) listAdapter.collapse(position, false, true)
        }
    }

    override fun changeMatchSort(sort: Int) {
        this.sort = sort
        // The new sort applies only through a new load.
        load()
    }

    override fun setOnScrollChange(onScrollChange: ((Float) -> Unit)?) {
        this.onScrollChange = onScrollChange
    }

    /** The page's refresh of the menu: the list loads again. */
    fun refreshMatchListInterval() {
        if (view != null) load()
    }

    /** Lets the user keep the matches of some leagues only (none chosen: all). */
    fun filterClick() {
        // One entry per league in the order matches holds, taken from all matches and not only
        // those shown.
        val leagues = matches.distinctBy { it.tid }
        if (leagues.isEmpty()) return
        // With no filter every league starts checked.
        val checked = BooleanArray(leagues.size) { leagueFilter?.contains(leagues[it].tid) ?: true }
        AlertDialog.Builder(requireContext())
            .setTitle("联赛筛选")
            .setMultiChoiceItems(leagues.map { it.tn }.toTypedArray(), checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton("确定") { _, _ ->
                val chosen = leagues.filterIndexed { i, _ -> checked[i] }.map { it.tid }.toSet()
                // Choosing none or all means no filter, e.g. 3 of 3 leagues gives null.
                leagueFilter = if (chosen.isEmpty() || chosen.size == leagues.size) null else chosen
                showMatches()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ---------------------------------------------------------------- bets

    /** A pick under 串关: taken, or dropped when it was taken already. */
    private fun pickSeries(ol: SportOlBean) {
        if (rule?.menuType != HomeMenuType.KUSHIKATSU.menuType) return
        // The map lives in Constants, not in this fragment, so the picks outlive this list.
        if (Constants.MSERIESLIST.containsKey(ol.oid)) Constants.MSERIESLIST.remove(ol.oid)
        else Constants.MSERIESLIST[ol.oid] = ol
        // false shows the parlay button for the picks now held.
        seriesCb?.invoke(false)
    }

    override fun showSeriesPopup() {
        if (Constants.MSERIESLIST.isEmpty()) return
        // Asks for the picks' current odds and stake kinds; the reply opens the slip in
        // showSeriesBet.
        presenter.getSeriesInfo(Constants.MSERIESLIST.keys.toList())
    }

    private fun showSingleBet(result: PmResult<PmBetInfo>) {
        // A failed reply shows its error message, if there is one, and opens nothing.
        val info = result.data ?: return toast(result.error?.message)
        val match = info.matches?.firstOrNull() ?: return
        val stake = info.series?.firstOrNull() ?: return
        // The bet uses the odds of the confirm reply (the first entry of marketOddsList), not the
        // odds shown in the row.
        val oid = match.currentMarket.marketOddsList[0].id
        val odds = match.currentMarket.marketOddsList[0].oddsValue
        // One leg row and the first stake kind only; the bet takes the amount typed into it.
        openBetDialog("单关投注", slipRows(info.matches.orEmpty(), listOf(stake)), false) { stakes ->
            presenter.betSingle(PmSingleBetRequest(oid, odds, stakes[0].amount))
        }
    }

    private fun showSeriesBet(result: PmResult<PmBetInfo>) {
        val info = result.data ?: return toast(result.error?.message)
        val legs = info.matches.orEmpty()
        // Leg rows come first, so a row position is a leg index; a position past the legs removes
        // nothing. The slip is then closed, the rows are redrawn and a new slip is asked for with
        // the picks left.
        openBetDialog("串关投注", slipRows(legs, info.series.orEmpty()), true, { position ->
            Constants.MSERIESLIST.remove(legs.getOrNull(position)?.currentMarket?.marketOddsList?.get(0)?.id)
            betDialog?.dismiss()
            seriesCb?.invoke(false)
            notifyAllMatches()
            // With no picks left, showSeriesPopup returns and no slip opens again.
            showSeriesPopup()
        }) { stakes ->
            presenter.betSeries(
                PmSeriesBetRequest(
                    legs.map { it.currentMarket.marketOddsList[0].id },
                    stakes.map { PmSeriesBetRequest.Bet(it.countJoinNumberBean?.type, it.amount) })
            )
        }
    }

    /**
     * Legs come first as type 1 rows, then stake kinds as type 2; e.g. 3 legs and 4 kinds give 7
     * rows.
     */
    private fun slipRows(legs: List<SportMatchLastBean>, stakes: List<SportBetMaxMinBean>) =
        legs.map { leg -> SportSeriesMutiPopBean(1).apply { sportMatchLastBean = leg } } +
            stakes.map { stake -> SportSeriesMutiPopBean(2).apply { sportBetMaxMinBean = stake } }

    private fun openBetDialog(
        title: String,
        rows: List<SportSeriesMutiPopBean>,
        showDelete: Boolean,
        onDelete: (Int) -> Unit = {},
        onBet: (List<SportBetMaxMinBean>) -> Unit
    ) {
        betDialog?.dismiss()
        // onBet gets the stake beans whose amounts were typed in the dialog.
        betDialog = PmSportBetDialog(requireContext(), viewLifecycleOwner, title, rows, showDelete, onBet, onDelete)
            .apply { show() }
    }

    private fun betPlaced(result: PmResult<PmBetResult>, series: Boolean) {
        // An error only shows a toast; the dialog stays open.
        if (result.error != null) {
            toast(result.error.message)
            return
        }
        toast("投注成功")
        betDialog?.dismiss()
        if (series) {
            // After a parlay the picks are cleared and the rows redrawn.
            Constants.MSERIESLIST.clear()
            seriesCb?.invoke(false)
            notifyAllMatches()
        }
        // Asks again for the sport amount of the cached user after each bet.
        presenter.getSportAmount(UserCache.getSportUserBean()?.userId)
    }

    /** Redraws the rows, e.g. after picks were dropped. */
    private fun notifyAllMatches() {
        // Redraws every row in the adapter's data.
        if (view != null && listAdapter.data.isNotEmpty()) listAdapter.notifyItemRangeChanged(0, listAdapter.data.size)
    }

    private fun toast(msg: String?) {
        val context = context ?: return
        // A null or empty message shows nothing.
        if (!msg.isNullOrEmpty()) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        // The dialog is dismissed with the view, so it is not left open without it.
        betDialog?.dismiss()
        betDialog = null
        // The observers were tied to viewLifecycleOwner, so clearing the map here is enough.
        oddsObservers.clear()
        super.onDestroyView()
    }
}
