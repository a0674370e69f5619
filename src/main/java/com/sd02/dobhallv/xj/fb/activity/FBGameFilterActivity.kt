/*
 * The screen is seeded with the ids chosen before, which arrive in the intent. It loads the tab's
 * leagues from the server, using the intent's tab type with sportId 0. Each row draws its checked
 * state from the chosen set, and taps change that set and then notify the list. Back closes the
 * screen without posting anything.
 */
package com.sd02.dobhallv.xj.fb.activity

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sd02.dobhallv.R
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.xj.HomeSportEvent
import com.sd02.dobhallv.xj.fb.data.FBLeagueBean
import com.sd02.dobhallv.xj.fb.net.SportFBRetrofitServiceManager
import com.sd02.dobhallv.xj.fb.net.onResult

/**
 * The league filter of an FB tab: the tab's leagues with their match counts, the chosen ones
 * checked. 确定 hands the chosen ids to the page through HomeSportEvent.fbGameSelectEvent.
 */
class FBGameFilterActivity : MyBaseActivity() {
    /**
     * Keeps insertion order, so the posted list holds ids in the order they were first chosen;
     * seeded ids with no row in the loaded list stay in it and are posted too.
     */
    private val chosen = LinkedHashSet<Int>()
    private val adapter = object : BaseQuickAdapter<FBLeagueBean, BaseViewHolder>(R.layout.item_fb_league_filter) {
        override fun convert(holder: BaseViewHolder, item: FBLeagueBean) {
            holder.setText(R.id.tvLeagueName, item.na)
                .setText(R.id.tvLeagueNum, item.num.toString())
            // Both the selected state and the check icon are read from chosen on every bind, so
            // any change to the set shows only after a notify.
            holder.itemView.isSelected = item.id in chosen
            holder.setImageResource(R.id.ivCheck, if (item.id in chosen) R.mipmap.icon_sport_check else R.mipmap.icon_sport_uncheck)
        }
    }

    override fun getLayoutId(): Int = R.layout.act_fb_game_filter

    override fun initView() {
        intent.getIntegerArrayListExtra("leagueIds")?.let { chosen.addAll(it) }
        val recycler = findViewById<RecyclerView>(R.id.recLeague)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val id = adapter.data[position].id
            // remove returns false when the id was absent, so this one line unchecks a chosen
            // league or else checks it.
            if (!chosen.remove(id)) chosen.add(id)
            adapter.notifyItemChanged(position)
        }
        findViewById<TextView>(R.id.tvSelectAll).setOnClickListener {
            // Clears when the set's size equals the row count; otherwise every row's id is added,
            // and ids already in the set stay once.
            if (chosen.size == adapter.data.size) chosen.clear() else adapter.data.forEach { chosen.add(it.id) }
            adapter.notifyDataSetChanged()
        }
        findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            // A copy is posted, so later edits to chosen do not reach observers; EventLiveData
            // delivers it only to observers that subscribed before this set.
            HomeSportEvent.fbGameSelectEvent.value = ArrayList(chosen)
            finish()
        }
        findViewById<android.view.View>(R.id.ivBack).setOnClickListener { finish() }
    }

    override fun initData() {
        showActionLoading()
        SportFBRetrofitServiceManager.getInstance().getService()
            .leagues(mapOf("type" to intent.getIntExtra("type", 3), "sportId" to 0))
            .onResult {
                hideActionLoading()
                // A reply without data shows an empty list.
                adapter.setList(it.data ?: emptyList())
            }
    }

    companion object {
        fun go(activity: Activity, ty: Int, leagueIds: ArrayList<Int>) {
            activity.startActivity(
                Intent(activity, FBGameFilterActivity::class.java)
                    .putExtra("type", ty)
                    .putIntegerArrayListExtra("leagueIds", leagueIds)
            )
        }
    }
}
