/*
 * Binds the group title rows of a node tree adapter and lets a tap on a row expand or collapse
 * that group. onCreateViewHolder inflates the layout into SportHomeMatchTitleHolder, and convert
 * fills the title, the arrow angle and the group logo from the node's titleData. convert returns
 * early unless the node is a HomePmNormalMatchTitleNode and the holder is the one made here, so
 * other holders are never drawn. onClick hands the row position back to the owning adapter, which
 * switches the node's expanded state and rebinds the row.
 */
package com.sd02.dobhallv.xj.pm.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.sd02.dobhallv.R
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.xj.pm.data.PmMatchTitleData

class HomePmNormalMatchTitleProvider : BaseNodeProvider() {
    companion object {
        val FLAG_EXPAND_DATA = 1
    }

    /**
     * This is the key the node adapter uses to send nodes to this provider, so it must equal the
     * type the adapter gives to title nodes.
     */
    override val itemViewType: Int = 0

    override val layoutId: Int =  R.layout.item_home_pm_lsit_title

    override fun convert(holder: BaseViewHolder, item: BaseNode) {
        if (item !is HomePmNormalMatchTitleNode || holder !is SportHomeMatchTitleHolder) return
        holder.tvTitle.text = item.titleData?.title
        // The arrow turns by the node's own isExpanded flag: 0° when expanded and 180° when
        // collapsed, so a rebind after expandOrCollapse flips it.
        if (item.isExpanded) {//已展开
            holder.ivSportParentArrow.rotation = 0f
        } else {
            holder.ivSportParentArrow.rotation = 180f
        }
        // A URL is built only when a logo name exists. The name is joined to IMAGE_SPORT_URL_PM
        // with "/". Without one the image is cleared, so a reused row drops the last group's logo.
        if(!item.titleData?.groupLogo.isNullOrEmpty()) {
            holder.logoImg.setImageURI("${Constants.IMAGE_SPORT_URL_PM}/${item.titleData?.groupLogo ?: ""}")
        } else {
            holder.logoImg.setImageURI(null as String?)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
        return SportHomeMatchTitleHolder(view)
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
        super.onClick(helper, view, data, position)
        // Arguments are position, animate and notify. The adapter toggles the child nodes under
        // this position and refreshes the row, which calls convert again with the new state.
        getAdapter()?.expandOrCollapse(position, true, true)
    }


    class SportHomeMatchTitleHolder(view: View) : BaseViewHolder(view) {

        /**
         * The title id is taken from com.sd02.ydgjv.R, not this module's R. Each field is
         * non-null, so the layout must hold all four ids or building the holder fails.
         */
        val tvTitle: TextView = view.findViewById(com.sd02.ydgjv.R.id.tvTitle)
        val clItem: ConstraintLayout = view.findViewById(R.id.clItem)
        val ivSportParentArrow: ImageView = view.findViewById(R.id.ivSportParentArrow)
        val logoImg: SimpleDraweeView = view.findViewById(R.id.img_group)
    }
}
