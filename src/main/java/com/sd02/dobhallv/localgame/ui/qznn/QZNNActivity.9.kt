package com.sd02.dobhallv.localgame.ui.qznn

import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.util.forEach
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.app.App
import com.sd02.common.extension.dp
import com.sd02.common.extension.setGone
import com.sd02.common.extension.setVisible
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.net.GameApi
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameWaitingStartDialog
import com.sd02.dobhallv.localgame.widgets.RunNumberView

class QZNNActivity : BaseNNGameActivity() {

    private var gameStatus = 0
    private var gameWaitingStartDialog: GameWaitingStartDialog? = null
    private var isTanPai = false
    private var myCardAdapter: BaseAdapter? = null
    private var vSelectZhuang: AppCompatImageView? = null
    private var vZhuangFlag: AppCompatImageView? = null
    private var zhuangID = 0
    private var qiangZhuangViews = SparseArray<LinearLayoutCompat>()
    private var bettingViews = SparseArray<LinearLayoutCompat>()
    private var settlementViews = SparseArray<RunNumberView>()
    private var winPlayerMaskViews = ArrayList<AppCompatImageView>()
    private var cardTypeViews = ArrayList<View>()
    private var okViews = ArrayList<TextView>()
    var playerViews = SparseArray<ConstraintLayout>()

    override fun clearUI() {
        myCardAdapter?.setList(mutableListOf())

        // Card views are added to clParent at runtime, so each one has to be removed from the
        // parent before its list is emptied.
        playerList.forEach {
            it.cards?.forEach { data ->
                findViewById<ConstraintLayout>(R.id.clParent).removeView(data.cardView)
            }
            it.cards?.clear()
        }
        playerViews.clear()

        qiangZhuangViews.forEach { _, value ->
            findViewById<ConstraintLayout>(R.id.clParent).removeView(value)
        }
        qiangZhuangViews.clear()

        bettingViews.forEach { _, value ->
            findViewById<ConstraintLayout>(R.id.clParent).removeView(value)
        }
        bettingViews.clear()

        settlementViews.forEach { _, value ->
            findViewById<ConstraintLayout>(R.id.clParent).removeView(value)
        }
        settlementViews.clear()

        // Animations are stopped before the mask views are detached.
        winPlayerMaskViews.forEach {
            it.clearAnimation()
            findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
        }
        winPlayerMaskViews.clear()

        cardTypeViews.forEach {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
        }
        cardTypeViews.clear()

        okViews.forEach {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
        }
        okViews.clear()

        vZhuangFlag?.setGone(false)
        vSelectZhuang?.setGone(false)

        findViewById<FrameLayout>(R.id.flTanpai).setGone(false)
        findViewById<FrameLayout>(R.id.flCancel).setGone(false)
        findViewById<TextView>(R.id.tvAutoStart).setGone(false)
        findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).setGone(false)
        findViewById<RecyclerView>(R.id.rvChips).setGone(false)
        findViewById<AppCompatImageView>(R.id.ivGoOn).setGone(false)
        findViewById<TextView>(R.id.tvAutoStartSelect).setGone(false)
    }



    var autoStart = true
    var autoStartTime = 3

    // Counts down once per second and starts the next game when it reaches zero
    fun setAutoStartTime() {
        // When the count reaches zero, the next game starts right away. Starting from 3, the label
        // shows 3, 2 and 1, one second apart, and the game starts on the fourth call.
        if (autoStartTime == 0) {
            startNextGame()
            return
        }
        // A hidden label ends the countdown.
        if (findViewById<TextView>(R.id.tvAutoStart).isGone) {
            return
        }
        findViewById<TextView>(R.id.tvAutoStart).text = "即将开始自动匹配(${autoStartTime})"
        App.post(1000) {
            // The delayed step checks again that the activity is still alive and the label still
            // shown. A tick posted earlier therefore neither counts down nor reschedules once
            // either condition fails.
            if (!isFinishing && findViewById<TextView>(R.id.tvAutoStart).isVisible) {
                autoStartTime--
                setAutoStartTime()
            }
        }
    }

    fun showGoOnGame() {
        findViewById<AppCompatImageView>(R.id.ivGoOn).setGone(true)
        findViewById<TextView>(R.id.tvAutoStartSelect).setGone(true)
        // The left-hand icon reflects the current autoStart value each time this is shown.
        findViewById<TextView>(R.id.tvAutoStartSelect).setCompoundDrawablesWithIntrinsicBounds(
            if (autoStart) R.mipmap.ic_auto_game_select else R.mipmap.ic_auto_game_unselect,
            0,
            0,
            0
        )
    }



    private fun startNextGame() {
        // clearUI must run before playerList is cleared, because it walks each player's cards to
        // detach their views from clParent. Clearing the list first would leave those card views
        // attached with nothing referencing them.
        clearUI()

        playerList.clear()
        gameStatus = 0
        zhuangID = 0
        inGame = false
        isTanPai = false
        reEntry = false

        // Only the slots for players 2 to 4 are hidden here.
        findViewById<ConstraintLayout>(R.id.clPlayer2).setVisible(false)
        findViewById<ConstraintLayout>(R.id.clPlayer3).setVisible(false)
        findViewById<ConstraintLayout>(R.id.clPlayer4).setVisible(false)

        findViewById<TextView>(R.id.tvNo).text = ""

        gameWaitingStartDialog?.show(supportFragmentManager, "GameWaitingStartDialog")
        GameApi.changedesk(0, -1)
    }

    override fun getLayoutId(): Int = R.layout.act_qznn




    class MyCardHolder(viewGroup: ViewGroup) : BaseHolder<MyCardData>(viewGroup, R.layout.item_qznn_card) {
        override fun convert(data: MyCardData) {
            val ivCard = itemView.findViewById<AppCompatImageView>(R.id.ivCard)
            // Every bind forces each card image to 48 by 65 dp, whatever the item layout sets.
            val layoutParam = ivCard.layoutParams
            layoutParam.width = 48.dp
            layoutParam.height = 65.dp
            ivCard.layoutParams = layoutParam
            ivCard.setImageResource(data.id)
        }
    }

    /**
     * id is a drawable resource id, passed straight to setImageResource.
     */
    data class MyCardData(val id: Int) : HolderData

    companion object
}
