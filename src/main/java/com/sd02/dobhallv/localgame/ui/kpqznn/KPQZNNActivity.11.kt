package com.sd02.dobhallv.localgame.ui.kpqznn

import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.extension.getDp
import com.sd02.common.extension.setGone
import com.sd02.common.extension.setVisible
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.net.GameApi
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.ui.kpqznn.widgets.GameWaitingStartDialog
import com.sd02.dobhallv.localgame.widgets.RunNumberView

/**
 * Views added per round are tracked in these collections so clearUI can detach them all from
 * clParent before the next round.
 */
class KPQZNNActivity : BaseNNGameActivity() {
    private var zhuangID = 0
    private var gameStatus = 0
    private var isTanPai = false
    private var isSetPlayersUI = false
    private var myCardAdapter:BaseAdapter? = null
    private var qiangZhuangViews = SparseArray<LinearLayoutCompat>()
    private var bettingViews = SparseArray<LinearLayoutCompat>()
    private var settlementViews = SparseArray<RunNumberView>()
    private var winPlayerMaskViews = arrayListOf<AppCompatImageView>()
    private var cardTypeViews = arrayListOf<View>()
    private var okViews = arrayListOf<TextView>()
    private var vZhuangFlag: AppCompatImageView?= null
    private var vSelectZhuang: AppCompatImageView?= null
    private var gameWaitingStartDialog: GameWaitingStartDialog? = null
    internal var playerViews = SparseArray<ConstraintLayout>()
    companion object

    override fun getLayoutId(): Int {
        return R.layout.act_kpqznn
    }

    /**
     * Detaches every tracked per-round view from clParent, empties the tracking collections and
     * hides the round's action controls. Safe to call when everything is already empty.
     */
    override fun clearUI() {
        myCardAdapter?.setList(arrayListOf())
        for (player in getPlayerList()) {
            player.cards?.forEach {
                findViewById<ConstraintLayout>(R.id.clParent).removeView(it.cardView)
            }
            // Empty the list only after its card views are detached, or those views can no longer
            // be reached.
            player.cards?.clear()
        }
        // player views
        playerViews.clear()

        // qiangZhuangView
        for (index in 0 until qiangZhuangViews.size()) {
            qiangZhuangViews.keyAt(index)
            findViewById<ConstraintLayout>(R.id.clParent).removeView(qiangZhuangViews.valueAt(index))
        }
        qiangZhuangViews.clear()

        // bettingViews
        for (index in 0 until bettingViews.size()) {
            bettingViews.keyAt(index)
            findViewById<ConstraintLayout>(R.id.clParent).removeView(bettingViews.valueAt(index))
        }
        bettingViews.clear()

        // settlementViews
        for (index in 0 until settlementViews.size()) {
            settlementViews.keyAt(index)
            findViewById<ConstraintLayout>(R.id.clParent).removeView(settlementViews.valueAt(index))
        }
        settlementViews.clear()

        // winPlayerMaskViews
        winPlayerMaskViews.forEach {
            // Stop any running animation before detaching, so it does not keep drawing the mask
            // after removal.
            it.clearAnimation()
            findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
        }
        winPlayerMaskViews.clear()

        // cardTypeViews
        cardTypeViews.forEach {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
        }
        cardTypeViews.clear()

        // okViews
        okViews.forEach {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
        }
        okViews.clear()

        findViewById<TextView>(R.id.tvNo).text = ""
        setGone(findViewById<FrameLayout>(R.id.flGoOn), false)
        setGone(findViewById<TextView>(R.id.tvAutoStartSelect), false)
        setGone(findViewById<FrameLayout>(R.id.flCancel), false)
        setGone(findViewById<TextView>(R.id.tvAutoStart), false)
        setGone(findViewById<LinearLayoutCompat>(R.id.llQiangZhuang), false)
        setGone(findViewById<RecyclerView>(R.id.rvChips), false)
        setGone(findViewById<FrameLayout>(R.id.flTanpai), false)
        vZhuangFlag?.also {
            setGone(it, false)
        }
        vSelectZhuang?.also {
            setGone(it, false)
        }
    }

    private fun startNextGame() {
        // clearUI walks getPlayerList() to detach each card view, so it must run before the list
        // is cleared or those card views stay attached to clParent.
        clearUI()
        isSetPlayersUI = false
        getPlayerList().clear()

        gameStatus = 0
        zhuangID = 0
        setInGame(false)
        isTanPai = false
        setReEntry(false)
        setVisible(findViewById<ConstraintLayout>(R.id.clPlayer2), false)
        setVisible(findViewById<ConstraintLayout>(R.id.clPlayer3), false)
        setVisible(findViewById<ConstraintLayout>(R.id.clPlayer4), false)

        // Shown only if the dialog was already created; while it is null, nothing appears.
        gameWaitingStartDialog?.show(supportFragmentManager, "GameWaitingStartDialog")

        // Sent last, after the local round state and UI are reset.
        GameApi.changedesk(0, -1)
    }

    /**
     * id is a drawable resource id, passed straight to setImageResource.
     */
    data class MyCardData(val id: Int) : HolderData

    class MyCardHolder(viewGroup: ViewGroup) :
        BaseHolder<MyCardData>(viewGroup, R.layout.item_qznn_card) {
        override fun convert(data: MyCardData) {
            // Every card is forced to 51x69 dp whatever size the item layout sets; reassigning
            // layoutParams requests a new layout.
            itemView.findViewById<AppCompatImageView>(R.id.ivCard).layoutParams.apply {
                width = getDp(51)
                height = getDp(69)
                itemView.findViewById<AppCompatImageView>(R.id.ivCard).layoutParams = this
            }

            itemView.findViewById<AppCompatImageView>(R.id.ivCard)
                .setImageResource(data.id)
        }
    }
}
