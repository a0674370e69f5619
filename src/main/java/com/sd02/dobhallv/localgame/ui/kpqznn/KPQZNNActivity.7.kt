package com.sd02.dobhallv.localgame.ui.kpqznn

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.util.SparseArray
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.util.forEach
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.app.App
import com.sd02.common.extension.getDp
import com.sd02.common.extension.safeGet
import com.sd02.common.extension.setGone
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.MediaPlayerHelper
import com.sd02.dobhallv.localgame.createQiangZhuangRateTextView
import com.sd02.dobhallv.localgame.models.Memberinfo
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity

class KPQZNNActivity : BaseNNGameActivity() {
    companion object
    private var selectZhuangAnimationIndex = 0
    private var zhuangID = 0 // 庄的id

    // 抢庄UI集合
    private var qiangZhuangViews = SparseArray<LinearLayoutCompat>()
    // 下注UI集合
    private var bettingViews = SparseArray<LinearLayoutCompat>()
    // 玩家UI集合 按uid存放
    var playerViews = SparseArray<ConstraintLayout>()

    // 用来停止动画
    private var stopRandomZhuangAnimation = true

    private var vZhuangMarquee: AppCompatImageView? = null
    private var marqueeId = 0
    // 动画时间 单位毫秒
    private var totalTime = 2000
    private var marqueeId1 = 0
    private var marqueeId2 = 0

    private var vZhuangFlag: AppCompatImageView? = null
    private var vSelectZhuang: AppCompatImageView? = null
    private fun addQiangzhuangUI(rate: Int, playerId: Int){
        val tvRate = createQiangZhuangRateTextView(this, rate)
        // -1 when no player has this uid. That matches no branch below, so the view is added with
        // no constraints.
        val index = playerList.indexOf(playerList.find { it.uid == playerId })
        val params = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        when(index){
            // Placement per seat: 0 under player 1, 1 right of player 2 (bottom-aligned), 2 right
            // of player 3 (top-aligned), 3 left of player 4.
            0 -> {
                params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                params.topToBottom = com.sd02.ydgjv.R.id.clPlayer1
                params.topMargin = getDp(3)

            }
            1 -> {
                params.startToEnd = com.sd02.ydgjv.R.id.clPlayer2
                params.bottomToBottom = com.sd02.ydgjv.R.id.clPlayer2
                params.leftMargin = getDp(8)
            }
            2 -> {
                params.startToEnd = com.sd02.ydgjv.R.id.clPlayer3
                params.topToTop = com.sd02.ydgjv.R.id.clPlayer3
                params.leftMargin = getDp(8)
            }
            3 -> {
                params.endToStart = com.sd02.ydgjv.R.id.clPlayer4
                params.topToTop = com.sd02.ydgjv.R.id.clPlayer4
                params.rightMargin = getDp(8)
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent).addView(tvRate, params)
        qiangZhuangViews.put(playerId, tvRate)
    }
    /**
     * 选择庄动画
     * 围绕玩家快速高亮过去 最后落到庄身上
     */
    private fun randomZhuangAnimation(playerInfoList: List<Memberinfo>){
        // Re-entered every 100 ms; the loop ends when this flag is set, the activity finishes, or
        // the index or uid has no player or view.
        if(stopRandomZhuangAnimation) return
        val playermember = playerInfoList.safeGet(selectZhuangAnimationIndex) ?: return
        val llPlayer = playerViews.get(playermember.uid) ?: return
        // Created once and shared with setZhuangUI, which moves the same highlight onto the
        // banker.
        if(vSelectZhuang == null) {
            vSelectZhuang = AppCompatImageView(this).apply {
                layoutParams = ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            findViewById<ConstraintLayout>(R.id.clParent).addView(vSelectZhuang)
        }
        // A seat wider than it is tall gets zhuang1, otherwise zhuang2. Before layout both sizes
        // are 0, so zhuang2 is used.
        if (llPlayer.width > llPlayer.height){
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang1)
        }else{
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang2)
        }

        val params = vSelectZhuang?.layoutParams as? ConstraintLayout.LayoutParams
        // Tying all four sides to the player centres the highlight over that seat.
        params?.topToTop = llPlayer.id
        params?.bottomToBottom = llPlayer.id
        params?.startToStart = llPlayer.id
        params?.endToEnd = llPlayer.id
        vSelectZhuang?.layoutParams = params
        App.post (100){
            // Checked again because the flag or the activity may change during the 100 ms delay.
            if(isFinishing || stopRandomZhuangAnimation) return@post
            // Wraps around to 0 after the last player, so the highlight keeps cycling through the
            // seats in list order.
            selectZhuangAnimationIndex++
            if (selectZhuangAnimationIndex >= playerInfoList.size) selectZhuangAnimationIndex = 0
            findViewById<TextView>(R.id.tvLoadingOther).setGone(false)
            randomZhuangAnimation(playerInfoList)
        }
    }

    fun setZhuang(clPlayer: ConstraintLayout){
        MediaPlayerHelper.getInstance().playSoundVoice("qznn_xuanzhuang_end.mp3")
        setZhuangUI(clPlayer)
        if(vZhuangMarquee == null) {
            vZhuangMarquee = AppCompatImageView(this).apply {
                layoutParams = ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            findViewById<ConstraintLayout>(R.id.clParent).addView(vZhuangMarquee)
        }
        val params = vZhuangMarquee?.layoutParams as? ConstraintLayout.LayoutParams
        params?.startToStart = clPlayer.id
        params?.endToEnd = clPlayer.id
        params?.topToTop = clPlayer.id
        params?.bottomToBottom = clPlayer.id
        vZhuangMarquee?.layoutParams = params
        vZhuangMarquee?.setGone(true)
        // Uses zhuangID rather than clPlayer, so zhuangID must already hold the banker's uid.
        // Seats 0 and 1 get the v images; any other result, including -1 for an unknown uid, gets
        // the h images.
        val index = playerList.indexOf(playerList.find { it.uid == zhuangID })

        when(index){
            0,1 -> {
                marqueeId1 = R.mipmap.bg_qznn_zhuang_v1
                marqueeId2 = R.mipmap.bg_qznn_zhuang_v2
            }
            else -> {
                marqueeId1 = R.mipmap.bg_qznn_zhuang_h1
                marqueeId2 = R.mipmap.bg_qznn_zhuang_h2
            }
        }
        marqueeId = marqueeId1
        // Restarted at 2000 on every call so each banker choice gets the full 2-second marquee.
        totalTime = 2000
        startMarquee()

        // Set before the animator starts so the flag is already at 1.2 when it first draws, then
        // shrinks to 1 over 200 ms.
        vZhuangFlag?.scaleX = 1.2f
        vZhuangFlag?.scaleY = 1.2f
        val animSet = AnimatorSet()
        animSet.duration = 200
        val animatorX = ObjectAnimator.ofFloat(vZhuangFlag, "scaleX", 1.2f, 1f)
        val animatorY = ObjectAnimator.ofFloat(vZhuangFlag, "scaleY", 1.2f, 1f)
        animSet.playTogether(animatorX, animatorY)
        animSet.start()
    }
    private fun setZhuangUI(clPlayer: ConstraintLayout){
        // 隐藏 QiangZhuang
        findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).setGone(false)
        // The banker's own rate view is skipped so it keeps its current state.
        qiangZhuangViews.forEach { key, view ->
            if (key != zhuangID)
                view.setGone(false)
        }
        if(vSelectZhuang == null) {
            vSelectZhuang = AppCompatImageView(this).apply {
                layoutParams = ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            findViewById<ConstraintLayout>(R.id.clParent).addView(vSelectZhuang)
        }
        if (clPlayer.width > clPlayer.height){
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang1)
        }else{
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang2)
        }
        val params = vSelectZhuang?.layoutParams as? ConstraintLayout.LayoutParams
        params?.topToTop = clPlayer.id
        params?.bottomToBottom = clPlayer.id
        params?.startToStart = clPlayer.id
        params?.endToEnd = clPlayer.id
        vSelectZhuang?.layoutParams = params

        if(vZhuangFlag == null) {
            vZhuangFlag = AppCompatImageView(this).apply {
                setImageResource(R.mipmap.ic_zhuang_flag)
            }
            findViewById<ConstraintLayout>(R.id.clParent).addView(vZhuangFlag)
        }
        val params2 = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params2.startToStart = clPlayer.id
        // Start and end both tied to the player's start edge, and top and bottom both to its top
        // edge, so the flag is centred on the player's top-start corner.
        params2.endToStart = clPlayer.id
        params2.topToTop = clPlayer.id
        params2.bottomToTop = clPlayer.id
        vZhuangFlag?.layoutParams = params2
        vZhuangFlag?.setGone(true)
    }
    /**
     * Stops only when totalTime reaches exactly 0, so it must be a multiple of 100. With 2000 that
     * is 20 ticks of 100 ms, about 2 seconds, alternating marqueeId1 and marqueeId2 each tick.
     */
    private fun startMarquee(){
        if (totalTime == 0) {
            vZhuangMarquee?.setGone(false)
            return
        }
        App.post(100) {
            if (isFinishing) return@post
            totalTime -= 100
            vZhuangMarquee?.setImageResource(marqueeId)
            marqueeId = if (marqueeId == marqueeId1) marqueeId2 else marqueeId1
            startMarquee()
        }
    }
    // 下注
    private fun chipIn(chip: Int, playerId: Int){
        // Only one betting view per player; repeated calls for the same uid are ignored.
        if(bettingViews.get(playerId) != null) return
        val rvChips = findViewById<RecyclerView>(R.id.rvChips)
        if (playerId == myId) rvChips.setGone(false)
        val index = playerList.indexOf(playerList.find { it.uid == playerId })
        val llBetting = LinearLayoutCompat(this)
        llBetting.orientation = LinearLayoutCompat.HORIZONTAL
        llBetting.gravity = Gravity.CENTER
        llBetting.addView(ImageView(this).apply {
            setImageResource(R.mipmap.ic_text_betting2_xia)
        })
        llBetting.addView(ImageView(this).apply {
            setImageResource(R.mipmap.ic_text_betting2_zhu)
        })
        // Each decimal digit becomes its own image, ic_text_betting2_<digit>. For example, chip 15
        // gives xia, zhu, 1, 5, times. Any non-digit character, such as a minus sign, is skipped.
        chip.toString().toCharArray().forEach {
            val value = it.toString().toIntOrNull() ?: return@forEach
            llBetting.addView(ImageView(this).apply {
                setPadding(getDp(3), 0, 0, 0)
                setImageResource(resources.getIdentifier("ic_text_betting2_$value", "mipmap", packageName))
            })
        }
        llBetting.addView(ImageView(this).apply {
            setImageResource(R.mipmap.ic_text_betting2_times)
        })
        val params = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        when(index){
            0 -> {
                params.startToStart = com.sd02.ydgjv.R.id.clPlayer1
                params.endToEnd = com.sd02.ydgjv.R.id.clPlayer1
                params.topToBottom = com.sd02.ydgjv.R.id.clPlayer1
                params.topMargin = getDp(3)
            }
            1 -> {
                params.startToEnd = com.sd02.ydgjv.R.id.clPlayer2
                params.bottomToBottom = com.sd02.ydgjv.R.id.clPlayer2
                params.leftMargin = getDp(8)
            }
            2 -> {
                params.startToEnd = com.sd02.ydgjv.R.id.clPlayer3
                params.topToTop = com.sd02.ydgjv.R.id.clPlayer3
                params.leftMargin = getDp(8)
            }
            3 -> {
                params.endToStart = com.sd02.ydgjv.R.id.clPlayer4
                params.topToTop = com.sd02.ydgjv.R.id.clPlayer4
                params.rightMargin = getDp(8)
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent).addView(llBetting, params)
        bettingViews.put(playerId, llBetting)

    }

}
