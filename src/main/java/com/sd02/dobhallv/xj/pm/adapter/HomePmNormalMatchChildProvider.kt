/*
 * Draws a match row and keeps the state a row needs when its view is recycled. Each holder gets
 * its own horizontal paging list, once, in onCreateViewHolder. convert then tags that list with
 * the match id, fills it with the match's markets two to a page, and scrolls to the page stored in
 * Constants.pmPagerPosMap. The scroll listener writes back under the tag, so the page saved
 * belongs to the match and not to the reused view.
 */
package com.sd02.dobhallv.xj.pm.adapter

import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sd02.dobhallv.R
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.xj.DateFormatUtils
import com.sd02.dobhallv.xj.SportStrUtils
import com.sd02.dobhallv.xj.StringUtils
import com.sd02.dobhallv.xj.fb.adapter.PmSportPagerAdapter
import com.sd02.dobhallv.xj.pm.data.HomePmChildPagerBean
import com.sd02.dobhallv.xj.pm.data.SportMatchListBean
import java.util.Date

/** A match row under its league header. */
class HomePmNormalMatchChildNode(val match: SportMatchListBean, val menuType: Int) : BaseNode() {
    override val childNode: MutableList<BaseNode>? = null
}

/**
 * A match row: clock or start time, teams and score, and its markets two by two on pages that are
 * swiped sideways ([PmSportPagerAdapter]); the page shown is kept per match in Constants.pmPagerPosMap.
 */
class HomePmNormalMatchChildProvider(private val owner: LifecycleOwner) : BaseNodeProvider() {
    /**
     * Must equal the type HomePmNormalListAdapter.getItemType gives to non-header nodes.
     */
    override val itemViewType: Int = 1

    override val layoutId: Int = R.layout.item_home_pm_match

    /**
     * The pager setup runs once per holder, so convert only has to swap the list and the scroll
     * position.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        val pager = holder.getView<RecyclerView>(R.id.rvPager)
        pager.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        pager.adapter = PmSportPagerAdapter(R.layout.item_pm_sport_pager, owner, context)
        // The snap helper stops each swipe on one page.
        PagerSnapHelper().attachToRecyclerView(pager)
        pager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only the resting position is saved, not each frame of a swipe.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                // A view left half-swiped has no completely visible item and gives -1, which is
                // not stored.
                val page = (recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                // The key is the tag convert set, the match id, so the page is saved for the match
                // the view shows right now.
                if (page >= 0) Constants.pmPagerPosMap[recyclerView.tag as String?] = page
            }
        })
        return holder
    }

    override fun convert(holder: BaseViewHolder, item: BaseNode) {
        // Nodes of any other type are skipped, and the row keeps what it showed before.
        val node = item as? HomePmNormalMatchChildNode ?: return
        val match = node.match
        holder.setText(
            R.id.tvMatchTime,
            if (match.mmp == "0" || match.mmp == null) {
                DateFormatUtils.formatDateMMDDHHMM(Date(StringUtils.formatStringToLong(match.mgt)))
            } else {
                SportStrUtils.getTime(match, StringUtils.getMatchTime(match.mst))
            }
        )
        holder.setText(R.id.tvHomeName, match.mhn)
        holder.setText(R.id.tvAwayName, match.man)
        // Takes the first score tagged S1, e.g. "S1|2:1" gives ["2", "1"]; with no S1 entry both
        // scores are blank.
        val score = match.msc.firstOrNull { it.startsWith("S1|") }?.substringAfter("|")?.split(":")
        holder.setText(R.id.tvHomeScore, score?.getOrNull(0).orEmpty())
        holder.setText(R.id.tvAwayScore, score?.getOrNull(1).orEmpty())

        val pager = holder.getView<RecyclerView>(R.id.rvPager)
        // The scroll listener reads this tag to know which match it saves the page for.
        pager.tag = match.mid
        (pager.adapter as PmSportPagerAdapter).setList(pages(match, node.menuType))
        // A match with no saved page starts at page 0.
        pager.scrollToPosition(Constants.pmPagerPosMap[match.mid] ?: 0)
    }

    /** The match's markets two to a page, each page with the match fields a pick carries. */
    private fun pages(match: SportMatchListBean, menuType: Int) = match.hps.orEmpty().chunked(2).map { hps ->
        HomePmChildPagerBean().apply {
            // Five markets give pages of 2, 2 and 1; a match with no hps gives no pages.
            this.hps = hps
            this.menuType = menuType
            sportId = match.csid
            sportName = match.csna
            tournamentId = match.tid
            // Built from the team names, e.g. "A v B"; a null name prints as "null".
            matchName = "${match.mhn} v ${match.man}"
            tournamentLevel = match.tlev
            matchProcessId = match.mmp
        }
    }
}
