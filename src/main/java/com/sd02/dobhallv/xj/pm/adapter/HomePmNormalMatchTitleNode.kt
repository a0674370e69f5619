package com.sd02.dobhallv.xj.pm.adapter

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.sd02.dobhallv.xj.pm.data.PmMatchTitleData

/** A league header of the match list; its children are the league's match rows. */
class HomePmNormalMatchTitleNode(val titleData: PmMatchTitleData?, children: List<BaseNode>) : BaseExpandNode() {
    override val childNode: MutableList<BaseNode> = children.toMutableList()
}
