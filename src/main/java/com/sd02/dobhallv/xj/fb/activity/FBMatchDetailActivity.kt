/*
 * The record in the intent fills the header at once. Two requests then run independently: the
 * detail request fills the play list, and the same-league request fills the horizontal strip.
 * Either reply may arrive first. A tap on a strip entry passes that entry to show, which redraws
 * the page with no new request. The intent's tab type is handed to the play adapter when it is
 * built.
 */
package com.sd02.dobhallv.xj.fb.activity

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sd02.dobhallv.R
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.xj.fb.adapter.FBSportPlayChildAdapter
import com.sd02.dobhallv.xj.fb.adapter.FBSportSameGroupMatchAdapter
import com.sd02.dobhallv.xj.fb.data.FBHomeListBean
import com.sd02.dobhallv.xj.fb.data.FBMatchDetailBean
import com.sd02.dobhallv.xj.fb.net.SportFBRetrofitServiceManager
import com.sd02.dobhallv.xj.fb.net.onResult
import com.sd02.dobhallv.xj.pm.data.MgBean

/**
 * A match of the FB page: its teams, score and all its markets, and the other matches of its league;
 * a tap on one of those shows that match instead.
 */
class FBMatchDetailActivity : MyBaseActivity() {
    /**
     * Read from the intent in initView. playAdapter is lazy so that it is built with this value
     * and not the default; it must not be touched before initView sets type.
     */
    private var type = 3
    private val playAdapter by lazy { FBSportPlayChildAdapter(R.layout.item_fb_play_child, type) }
    private val sameGroupAdapter = FBSportSameGroupMatchAdapter(R.layout.item_fb_same_group_match)

    override fun getLayoutId(): Int = R.layout.act_fb_match_detail

    override fun initView() {
        type = intent.getIntExtra("type", 3)
        // The cast throws if the intent has no record extra; go puts one.
        val record = intent.getSerializableExtra("record") as FBHomeListBean.RecordsBean
        findViewById<TextView>(R.id.tvLeague).text = record.lg?.na
        findViewById<TextView>(R.id.tvHome).text = record.ts?.getOrNull(0)?.na
        findViewById<TextView>(R.id.tvAway).text = record.ts?.getOrNull(1)?.na
        findViewById<TextView>(R.id.tvTime).text = record.displayTime ?: ""
        findViewById<RecyclerView>(R.id.recPlay).apply {
            layoutManager = LinearLayoutManager(this@FBMatchDetailActivity)
            adapter = playAdapter
        }
        findViewById<RecyclerView>(R.id.recSameGroup).apply {
            layoutManager = LinearLayoutManager(this@FBMatchDetailActivity, RecyclerView.HORIZONTAL, false)
            adapter = sameGroupAdapter
        }
        sameGroupAdapter.setOnItemClickListener { _, _, position -> show(sameGroupAdapter.data[position]) }
        findViewById<android.view.View>(R.id.ivBack).setOnClickListener { finish() }
    }

    override fun initData() {
        // Read from the intent again; both requests use its id.
        val record = intent.getSerializableExtra("record") as FBHomeListBean.RecordsBean
        val service = SportFBRetrofitServiceManager.getInstance().getService()
        showActionLoading()
        service.matchDetail(mapOf("matchId" to record.id)).onResult {
            hideActionLoading()
            it.data?.let { detail -> show(detail) }
        }
        service.sameLeague(mapOf("matchId" to record.id)).onResult {
            // Sets the selected match again here, because this reply may arrive after show has
            // already set it and notified a still empty strip.
            sameGroupAdapter.setSelectMid(record.id)
            sameGroupAdapter.setList(it.data ?: emptyList())
        }
    }

    /** Shows [detail]'s teams, score and markets, one block per market group. */
    private fun show(detail: FBMatchDetailBean) {
        val home = detail.ts?.getOrNull(0)?.na
        val away = detail.ts?.getOrNull(1)?.na
        findViewById<TextView>(R.id.tvHome).text = home
        findViewById<TextView>(R.id.tvAway).text = away
        // Takes the last entry of nsg with pe % 1000 == 1 and tyg == 5. If its sc holds at least
        // two values, they are shown as integers, so values 2 and 1 give "2 - 1"; otherwise the
        // text is "VS".
        findViewById<TextView>(R.id.tvScore).text = detail.nsg?.lastOrNull { it.pe % 1000 == 1 && it.tyg == 5 }
            ?.sc?.takeIf { it.size >= 2 }?.let { "${it[0].toInt()} - ${it[1].toInt()}" } ?: "VS"
        // Each group shows only its first market; a group with no markets is dropped.
        val blocks = detail.mg.orEmpty().mapNotNull { mg ->
            val market = mg.mks?.firstOrNull() ?: return@mapNotNull null
            // The options are tagged with their market, match and team names, so that a tap on one
            // can build a bet from the option alone.
            market.op.forEach {
                it.marketId = market.id
                it.matchId = detail.id
                it.matchName = "$home vs $away"
            }
            // Passes 3 for a market with exactly three options and 2 for any other count, e.g. 2
            // for a four-option market.
            MgBean.ViewBean(mg.nm, if (market.op.size == 3) 3 else 2, market.op)
        }
        playAdapter.setList(blocks)
        // Moves the strip's highlight to the shown match and redraws the strip, so that a strip
        // tap also updates the highlight.
        sameGroupAdapter.setSelectMid(detail.id)
        sameGroupAdapter.notifyDataSetChanged()
    }

    companion object {
        fun go(activity: Activity, gameCategoryId: Int, type: Int, record: FBHomeListBean.RecordsBean) {
            activity.startActivity(
                Intent(activity, FBMatchDetailActivity::class.java)
                    .putExtra("gameCategoryId", gameCategoryId)
                    .putExtra("type", type)
                    .putExtra("record", record)
            )
        }
    }
}
