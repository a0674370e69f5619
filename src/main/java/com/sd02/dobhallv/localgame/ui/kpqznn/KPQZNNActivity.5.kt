package com.sd02.dobhallv.localgame.ui.kpqznn

import android.util.SparseArray
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.HolderData
import com.sd02.common.extension.safeGet
import com.sd02.common.extension.setGone
import com.sd02.common.extension.setVisible
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.models.LateBean
import com.sd02.dobhallv.localgame.net.GameApi
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.ui.kpqznn.widgets.GameWaitingStartDialog

class KPQZNNActivity : BaseNNGameActivity() {

    private var isSetPlayersUI = false

    var playerViews = SparseArray<ConstraintLayout>() // 玩家ID：布局

    private var myCardAdapter: BaseAdapter? = null

    private var gameStatus = 0 // 游戏状态

    private var zhuangID = 0

    private var multiples =
        arrayListOf<Int>() // 抢庄倍数列表


    private var isTanPai: Boolean = false // 是否已摊牌

    private var gameWaitingStartDialog: GameWaitingStartDialog? =
        null // 等待开始游戏下一局的弹窗
    /**
     * 重新登陆游戏初始化创建游戏场景
     */

    private fun reEntry(data: LateBean) {
        clearUI()
        gameWaitingStartDialog?.dismissAllowingStateLoss()
        findViewById<View>(R.id.vMask).setGone(false)
        gameStatus = data.step
        zhuangID = data.bankid
        // Needs exactly four players; returning here leaves the UI cleared, seats unset and
        // isReEntry still true.
        if (getPlayerList().size != 4)return
        setPlayersUI()
        isSetPlayersUI = true

        // Defaults before applying server data: rate -1 means no grab yet and chip 0 means no bet,
        // so players missing from infos or grab_multiple keep these.
        getPlayerList().forEach {
            it.zhuangRate = -1
            it.chip = 0
        }
        data.infos?.forEach {
            // An infos row holds the uid as a Long at 0, the show flag at 2, the ops list at 3,
            // the card type at 4 and the chip at 5.
            val gainID = (it.safeGet(0) as? Long)?.toInt()

            val member = getPlayerList().find { player -> player.uid == gainID }
            if (member != null) {
                member.cardType = (it.safeGet(4) as? Long)?.toInt() ?: 0
            }

            if (member != null) {
                member.chip = (it.safeGet(5) as? Long)?.toInt() ?: 0
            }
        }
        data.grab_multiple?.forEach {
            // A grab_multiple row is [uid, rate]; a missing rate falls back to -1, so that player
            // counts as not having grabbed.
            val i1 = it.safeGet(0) ?: 0
            val i2 = it.safeGet(1) ?: -1
            val member = getPlayerList().find { player -> player.uid == i1 }
            member?.zhuangRate = i2
        }

        val member = getPlayerList().find { it.uid == getMyId() }
        when (gameStatus) {
            // 抢庄阶段
            1->{
                initCards(data)
                getPlayerList().find { it.uid == getMyId() }?.cards?.forEach {
                    myCardAdapter?.addData(MyCardData(id = it.imgId))
                }
                if (data.bankid != 0) {
                    val bankerPlayer =
                        getPlayerList().find { player -> player.uid == data.bankid }
                    bankerPlayer?.let {
                        playerViews[it.uid]?.let { view ->
                            setZhuangUI(view)
                            addQiangzhuangUI(it.zhuangRate, it.uid)
                        }
                    }
                } else {
                    // 等待抢庄
                    if (member != null) {
                        // Offer the grab choice only if this player has not grabbed yet and time
                        // remains.
                        if (member.zhuangRate == -1 && data.t > 0) {
                            data.chip?.let {
                                showAskBanker(it)
                            }
                        }
                    }
                    getPlayerList().forEach {
                        if (it.zhuangRate != -1) {
                            addQiangzhuangUI(it.zhuangRate, it.uid)
                        }
                    }
                }
            }

            // 下注阶段
            2->{
                initCards(data)
                getPlayerList().find { it.uid == getMyId() }?.cards?.forEach {
                    myCardAdapter?.addData(MyCardData(id = it.imgId))
                }
                val bankerPlayer =
                    getPlayerList().find { it.uid == data.bankid }
                bankerPlayer?.let {
                    playerViews[it.uid]?.let { view ->
                        setZhuangUI(view)
                        addQiangzhuangUI(it.zhuangRate, it.uid)
                    }
                }
                // 自己还没有下注
                if (member != null && member.chip == 0) {
                    data.chip?.let {
                        showChip(it)
                    }
                }
                getPlayerList().forEach {
                    // The banker is skipped because it places no bet.
                    if (it.chip > 0 && it.uid != zhuangID) {
                        chipIn(it.chip, it.uid)
                    }
                }
            }

            // 摊牌阶段
            3->{
                initCards(data)
                val bankerPlayer =
                    getPlayerList().find { it.uid == data.bankid }
                bankerPlayer?.let {
                    playerViews[it.uid]?.let { view ->
                        setZhuangUI(view)
                        addQiangzhuangUI(it.zhuangRate, it.uid)
                    }
                }
                getPlayerList().forEach {
                    if (it.chip > 0 && it.uid != zhuangID) {
                        chipIn(it.chip, it.uid)
                    }
                }
                val ops = arrayListOf<Any>()
                data.infos?.forEach {
                    val gainID = (it.safeGet(0) as? Long)?.toInt()
                    if (getMyId() == gainID) {
                        (it.safeGet(3) as? List<Any>)?.let {
                            ops.addAll(it)
                        }
                        // Reads as (flag ?: 0) == 1, so a missing flag counts as not shown.
                        isTanPai = (it.safeGet(2) as? Long)?.toInt() ?: 0 == 1
                    }
                }
                val flTanpai: FrameLayout = findViewById(R.id.flTanpai)
                flTanpai.setGone(!isTanPai)
                // Once shown, the hand list is emptied and this player's own card views are
                // hidden.
                if (isTanPai) {
                    myCardAdapter?.setList(arrayListOf())
                    getPlayerList().find { it.uid == getMyId() }?.cards?.forEach {
                        it.cardView.setGone(true)
                    }
                }else{
                    getPlayerList().find { it.uid == getMyId() }?.cards?.forEach {
                        myCardAdapter?.addData(MyCardData(id = it.imgId))
                    }
                }
                // Each player whose flag at index 2 is 1 gets marked as done.
                data.infos?.forEach {
                    val gainID = (it.safeGet(0) as? Long)?.toInt()
                    val op = (it.safeGet(2) as? Long)?.toInt()
                    if (op == 1&&gainID!=null){
                        setOK(gainID)
                    }
                }
            }

            else->{
                // Any other step hides seats 2 to 4, shows the waiting dialog and calls
                // changedesk.
                findViewById<ConstraintLayout>(R.id.clPlayer2).setVisible(false)
                findViewById<ConstraintLayout>(R.id.clPlayer3).setVisible(false)
                findViewById<ConstraintLayout>(R.id.clPlayer4).setVisible(false)
                gameWaitingStartDialog?.show(supportFragmentManager, "GameWaitingStartDialog")
                GameApi.changedesk(0, -1)
            }
        }

        // The countdown starts only for a positive remaining time.
        if (data.t > 0) {
            startCountdown(data.t)
        }
        isReEntry = false
    }





    private fun showAskBanker(chip: List<Int>) {
        val llQiangZhuang: LinearLayoutCompat = findViewById(R.id.llQiangZhuang)
        llQiangZhuang.setGone(true)
        multiples.clear()
        multiples.addAll(chip)
        // Index 0 of the list is never shown; for example, [0, 1, 2, 4] loads ic_text_rate_1_1,
        // ic_text_rate_1_2 and ic_text_rate_1_4. Missing entries fall back to 1, 2 and 3.
        val multiple1 = multiples.safeGet(1) ?: 1
        val multiple2 = multiples.safeGet(2) ?: 2
        val multiple3 = multiples.safeGet(3) ?: 3
        // A failed lookup is only logged, and images already set stay in place.
        try {
            val res1 = resources.getIdentifier(
                "ic_text_rate_1_$multiple1",
                "mipmap",
                packageName
            )
            findViewById<AppCompatImageView>(R.id.ivQ1).setImageResource(res1)

            val res2 = resources.getIdentifier(
                "ic_text_rate_1_$multiple2",
                "mipmap",
                packageName
            )
            findViewById<AppCompatImageView>(R.id.ivQ2).setImageResource(res2)

            val res3 = resources.getIdentifier(
                "ic_text_rate_1_$multiple3",
                "mipmap",
                packageName
            )
            findViewById<AppCompatImageView>(R.id.ivQ3).setImageResource(res3)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Holds a card image resource id for the hand adapter.
     */
    data class MyCardData(val id: Int) : HolderData
}
