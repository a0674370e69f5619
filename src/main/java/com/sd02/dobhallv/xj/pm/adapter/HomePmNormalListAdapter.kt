/*
 * Builds a two-level node list. getItemType picks the provider for each node: 0 for league headers
 * and 1 for every other node, which matches the child provider's itemViewType.
 */
package com.sd02.dobhallv.xj.pm.adapter

import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode

/** The PM match list: league headers ([HomePmNormalMatchTitleNode]) over their match rows ([HomePmNormalMatchChildNode]). */
class HomePmNormalListAdapter(owner: LifecycleOwner) : BaseNodeAdapter() {
    init {
        addNodeProvider(HomePmNormalMatchTitleProvider())
        addNodeProvider(HomePmNormalMatchChildProvider(owner))
    }

    /**
     * Any node that is not a header is drawn by the match-row provider, not only match rows.
     */
    override fun getItemType(data: List<BaseNode>, position: Int): Int =
        if (data[position] is HomePmNormalMatchTitleNode) 0 else 1
}
