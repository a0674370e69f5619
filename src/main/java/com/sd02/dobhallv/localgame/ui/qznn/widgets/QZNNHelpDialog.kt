/*
 * Help dialog of the card tables. Subclasses override title and rules, and the view shows them
 * with the room's stars and the list of card-type multiples.
 */
package com.sd02.dobhallv.localgame.ui.qznn.widgets

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.NN_TYPE_NAMES
import com.sd02.dobhallv.localgame.clickWithSound
import com.sd02.dobhallv.localgame.ui.NNDialog

/** The rules of 抢庄牛牛, the room's level and the multiple of each card type. */
open class QZNNHelpDialog(private val starLevel: Int, private val cardTypeMultiples: List<Int>) :
    NNDialog(R.layout.dialog_nn_help) {

    open val title = "抢庄牛牛"

    open val rules = "每人发五张牌，先抢庄，倍数最高者坐庄（同倍随机选出）；闲家再选下注倍数。" +
        "任意三张牌点数之和为10的倍数即为有牛，余下两张之和的个位数即为牛几，J、Q、K按10点计。" +
        "闲家与庄家比牌，牌型大者赢，同牌型比最大的一张。输赢 = 底注 × 抢庄倍数 × 下注倍数 × 赢家牌型倍数。"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // One star per level; a negative level shows no stars instead of making repeat throw.
        view.findViewById<TextView>(R.id.tvTitle).text = "$title  ${"★".repeat(starLevel.coerceAtLeast(0))}"
        view.findViewById<TextView>(R.id.tvRules).text = rules
        // Entry i belongs to NN_TYPE_NAMES[i] and extra entries are cut off. The lines are
        // reversed so the highest index comes first, e.g. [1,2,3] lists index 2 at the top.
        view.findViewById<TextView>(R.id.tvMultiples).text = cardTypeMultiples.take(NN_TYPE_NAMES.size)
            .mapIndexed { type, multiple -> "${NN_TYPE_NAMES[type]} ×$multiple" }
            .reversed()
            .joinToString("\n")
        view.findViewById<View>(R.id.ivClose).clickWithSound { dismissAllowingStateLoss() }
    }
}
