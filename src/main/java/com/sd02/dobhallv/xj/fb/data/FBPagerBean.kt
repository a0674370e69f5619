package com.sd02.dobhallv.xj.fb.data

/** One page of a match row's markets. */
class FBPagerBean(val recordId: Int, val mgBeanList: List<FBHomeListBean.RecordsBean.MgBean>)
