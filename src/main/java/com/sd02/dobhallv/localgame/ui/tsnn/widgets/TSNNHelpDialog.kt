package com.sd02.dobhallv.localgame.ui.tsnn.widgets

import com.sd02.dobhallv.localgame.ui.qznn.widgets.QZNNHelpDialog

/** The rules of 通比牛牛 for four, the room's level and the multiple of each card type. */
class TSNNHelpDialog(starLevel: Int, cardTypeMultiples: List<Int>) : QZNNHelpDialog(starLevel, cardTypeMultiples) {

    override val title = "四人牛牛"

    override val rules = "四人同桌，无庄家，每人发五张牌，看牌后摊牌。" +
        "任意三张牌点数之和为10的倍数即为有牛，余下两张之和的个位数即为牛几，J、Q、K按10点计。" +
        "牌型最大者通吃：每位输家付 底注 × 赢家牌型倍数；同牌型比最大的一张。"
}
