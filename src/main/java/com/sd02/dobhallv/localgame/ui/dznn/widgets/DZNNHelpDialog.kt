package com.sd02.dobhallv.localgame.ui.dznn.widgets

import com.sd02.dobhallv.localgame.ui.qznn.widgets.QZNNHelpDialog

/** The rules of 对战牛牛, the room's level and the multiple of each card type. */
class DZNNHelpDialog(starLevel: Int, cardTypeMultiples: List<Int>) : QZNNHelpDialog(starLevel, cardTypeMultiples) {

    override val title = "对战牛牛"

    override val rules = "两人对战：匹配对手后先抢庄，倍数高者坐庄（同倍随机选出）；闲家选下注倍数，每人发五张牌。" +
        "任意三张牌点数之和为10的倍数即为有牛，余下两张之和的个位数即为牛几，J、Q、K按10点计。" +
        "牌型大者赢，同牌型比最大的一张。输赢 = 底注 × 抢庄倍数 × 下注倍数 × 赢家牌型倍数。"
}
