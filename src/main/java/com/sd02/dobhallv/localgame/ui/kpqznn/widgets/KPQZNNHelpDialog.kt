package com.sd02.dobhallv.localgame.ui.kpqznn.widgets

import com.sd02.dobhallv.localgame.ui.qznn.widgets.QZNNHelpDialog

/** The rules of 看牌抢庄牛牛, the room's level and the multiple of each card type. */
class KPQZNNHelpDialog(starLevel: Int, cardTypeMultiples: List<Int>) : QZNNHelpDialog(starLevel, cardTypeMultiples) {

    override val title = "看牌抢庄牛牛"

    override val rules = "先发四张牌，看牌后抢庄，倍数最高者坐庄（同倍随机选出）；闲家下注后再发第五张。" +
        "任意三张牌点数之和为10的倍数即为有牛，余下两张之和的个位数即为牛几，J、Q、K按10点计。" +
        "闲家与庄家比牌，牌型大者赢，同牌型比最大的一张。输赢 = 底注 × 抢庄倍数 × 下注倍数 × 赢家牌型倍数。"
}
