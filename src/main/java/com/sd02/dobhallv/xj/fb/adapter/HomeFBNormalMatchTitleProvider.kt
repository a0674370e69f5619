/*
 * Draws the header row of a league group in a node-based match list and opens or closes the group
 * on tap. onCreateViewHolder returns a SportHomeMatchTitleHolder, which looks up its views once.
 * convert binds only when both the node and the holder have the expected types. The arrow sits at
 * 0° when the group is expanded and 180° when collapsed, and the logo comes from the first match's
 * league.
 */
package com.sd02.dobhallv.xj.fb.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.sd02.dobhallv.R

/**
 * 足球赛事展示标题
 */
class HomeFBNormalMatchTitleProvider : BaseNodeProvider() {
    override val itemViewType: Int = 0

    override val layoutId: Int = R.layout.item_home_pm_lsit_title

    override fun convert(holder: BaseViewHolder, item: BaseNode) {
        if (item !is HomeFBNormalMatchTitleNode || holder !is SportHomeMatchTitleHolder) {
            return
        }
        holder.tvTitle.setText(item.titleData?.title)
        if (item.isExpanded) {
            holder.ivSportParentArrow.setRotation(0f)
        } else {
            holder.ivSportParentArrow.setRotation(180f)
        }

        // Loads the league logo of the group's first match into the Fresco view by its URL.
        holder.logoImg.setImageURI(item.titleData?.matchListBeans?.get(0)?.lg?.lurl)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view: View = LayoutInflater.from(context).inflate(layoutId, parent, false)
        return SportHomeMatchTitleHolder(view)
    }

    override fun onClick(
        helper: BaseViewHolder,
        view: View,
        data: BaseNode,
        position: Int
    ) {
        super.onClick(helper, view, data, position)
        val adapter = getAdapter()
        // Toggles the group with animation and a change notification, and the rebind through
        // convert turns the arrow to the new state.
        adapter?.expandOrCollapse(position, true, true)
    }

    /**
     * Holds the header's views found once at creation, so convert does not have to look them up on
     * every bind.
     */
    class SportHomeMatchTitleHolder(view: View) : BaseViewHolder(view) {

        val tvTitle: TextView
        val clItem: ConstraintLayout
        val ivSportParentArrow: ImageView
        val logoImg: SimpleDraweeView

        init {
            tvTitle = view.findViewById(com.sd02.ydgjv.R.id.tvTitle)
            clItem = view.findViewById(R.id.clItem)
            ivSportParentArrow = view.findViewById(R.id.ivSportParentArrow)
            logoImg = view.findViewById(R.id.img_group)
        }
    }

    companion object {
        val FLAG_EXPAND_DATA = 1
    }
}
