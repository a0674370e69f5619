package com.sd02.dobhallv.xj.fb.adapter

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.sd02.dobhallv.xj.fb.data.FBHomeListBean
import com.sd02.dobhallv.xj.fb.data.FBSportMatchParentBean

/** A league header of the FB list; its children are the league's matches. */
class HomeFBNormalMatchTitleNode(val titleData: FBSportMatchParentBean?) : BaseExpandNode() {
    override val childNode: MutableList<BaseNode> =
        titleData?.matchListBeans?.map { HomeFBNormalMatchChildNode(it) }?.toMutableList() ?: ArrayList()
}

/** A match row of the FB list. */
class HomeFBNormalMatchChildNode(val childData: FBHomeListBean.RecordsBean?) : BaseNode() {
    override val childNode: MutableList<BaseNode>? = null
}
