package com.sd02.dobhallv.xj.fb.adapter

import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.sd02.dobhallv.xj.fb.fragment.HomeFBFragment

/** The FB match list: league headers (type 0) over their match rows (type 1). */
class HomeFBNormalListAdapter(fragment: HomeFBFragment, owner: LifecycleOwner) : BaseNodeAdapter() {
    /** Whether the headers are shown expanded; the page rebuilds its nodes from it. */
    var isAllExpand = true
        private set

    /** The tab the rows belong to: on 串关 (2) a tap on odds picks a parlay leg, elsewhere it opens a single bet. */
    var menuType = 3
        private set

    init {
        addNodeProvider(HomeFBNormalMatchTitleProvider())
        addNodeProvider(HomeFBNormalMatchChildProvider(owner))
    }

    override fun getItemType(data: List<BaseNode>, position: Int): Int =
        if (data[position] is HomeFBNormalMatchTitleNode) 0 else 1

    fun expandOrCollapseAllNodes(expand: Boolean) {
        isAllExpand = expand
    }

    fun refreshMenuType(type: Int) {
        menuType = type
    }

    override fun getItemId(position: Int): Long = when (val node = data.getOrNull(position)) {
        is HomeFBNormalMatchTitleNode -> (node.titleData?.title ?: "").hashCode().toLong() shl 32
        is HomeFBNormalMatchChildNode -> node.childData?.id?.toLong() ?: position.toLong()
        else -> position.toLong()
    }
}
