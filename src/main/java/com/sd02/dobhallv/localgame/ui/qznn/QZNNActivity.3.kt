package com.sd02.dobhallv.localgame.ui.qznn

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.HolderData
import com.sd02.common.extension.getDp
import com.sd02.common.extension.screenWidth
import com.sd02.common.extension.setGone
import com.sd02.common.util.ReflectUtils
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.ChipHolder
import com.sd02.dobhallv.localgame.MediaPlayerHelper
import com.sd02.dobhallv.localgame.models.ChipData
import com.sd02.dobhallv.localgame.net.GameApi
import com.sd02.dobhallv.localgame.startCommonGameView
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameWaitingStartDialog
import com.tencent.mmkv.MMKV

class QZNNActivity : BaseNNGameActivity() {

    companion object

    private var autoStart: Boolean = true
    private var countdownNum = 0
    private var gameStatus: Int = 0
    private var gameWaitingStartDialog: GameWaitingStartDialog? = null

    override fun setAnte(ante: String) {
        findViewById<AppCompatImageView>(R.id.ivGoOn).setGone(false)
        findViewById<TextView>(R.id.tvAutoStartSelect).setGone(false)
        findViewById<TextView>(R.id.tvAnte).text = "底注：$ante"
    }

    override fun setDeskId(deskId: String) {
        findViewById<TextView>(R.id.tvNo).text = deskId
    }

    private fun startGame() {
        // dismissAllowingStateLoss avoids a crash if the activity state is already saved.
        gameWaitingStartDialog?.dismissAllowingStateLoss()
        findViewById<View>(R.id.vMask).setGone(false)
        MediaPlayerHelper.getInstance().playSoundVoice("game_start.mp3")
        val parent = findViewById<ConstraintLayout>(R.id.clParent)
        parent.startCommonGameView { }
        setPlayersUI()
    }

    private var chipAdapter: BaseAdapter? = null
    private var myCardAdapter: BaseAdapter? = null

    override fun initView() {

        vPool = findViewById(R.id.nnPoolView)

        gameWaitingStartDialog = GameWaitingStartDialog {
            it.dismissAllowingStateLoss()
            back2Pre()
        }
        gameWaitingStartDialog?.show(supportFragmentManager, "GameWaitingStartDialog")

        chipAdapter = BaseAdapter(this).apply {
            // register the chip holder under the hash of its data type name
            ReflectUtils.getTypeClass(ChipHolder::class.java, HolderData::class.java)?.let {
                holderManager.mItemType2Holder[it.name.hashCode()] = ChipHolder::class.java
            }
            setOnItemClickListener { _, _, position ->
                (this@apply.getItem(position) as? ChipData)?.let {
                    // Chips only count while gameStatus is 2; any other state drops the click.
                    if (gameStatus != 2) {
                        return@setOnItemClickListener
                    }
                    // Clicks are ignored once the countdown is at 1 or below, so no bet is sent in
                    // the last second.
                    if (countdownNum <= 1) {
                        return@setOnItemClickListener
                    }
                    // The chip is stored on the local player before the request goes out; if myId
                    // is not in playerList, nothing is stored but the bet is still sent and
                    // animated.
                    playerList.firstOrNull { i ->
                        i.uid == myId
                    }?.chip = it.chip
                    GameApi.chipIn(it.chip, "srnn")
                    chipIn(chip = it.chip, playerId = myId)
                }
            }
        }

        findViewById<RecyclerView>(R.id.rvMyCards).apply {
            (layoutParams as? ConstraintLayout.LayoutParams)?.marginStart =
                (screenWidth() - getDp(255)) / 2
            layoutManager = LinearLayoutManager(this@QZNNActivity, LinearLayoutManager.HORIZONTAL, false)
            addItemDecoration(object : RecyclerView.ItemDecoration() {})
        }

        myCardAdapter = BaseAdapter(this).apply {
            // register the card holder under the hash of its data type name
            ReflectUtils.getTypeClass(MyCardHolder::class.java, HolderData::class.java)?.let {
                holderManager.mItemType2Holder[it.name.hashCode()] = MyCardHolder::class.java
            }
        }
        findViewById<RecyclerView>(R.id.rvMyCards).adapter = myCardAdapter
    }

    override fun initData() {
        // This is loaded before super.initData() so the flag is set when base setup runs; it is
        // true if nothing is stored.
        autoStart = MMKV.defaultMMKV().getBoolean("auto_start", true)
        super.initData()
    }
}
