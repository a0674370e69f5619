package com.sd02.dobhallv.xj.pm.data

import com.chad.library.adapter.base.entity.MultiItemEntity

/** A row of the parlay popup: 1 a picked option ([sportMatchLastBean]), 2 a parlay kind and its stake ([sportBetMaxMinBean]). */
class SportSeriesMutiPopBean(override val itemType: Int) : MultiItemEntity {
    lateinit var sportMatchLastBean: SportMatchLastBean
    var sportBetMaxMinBean: SportBetMaxMinBean = SportBetMaxMinBean()
}
