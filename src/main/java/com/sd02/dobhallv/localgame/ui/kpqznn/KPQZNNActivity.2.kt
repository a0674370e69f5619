package com.sd02.dobhallv.localgame.ui.kpqznn

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.HolderData
import com.sd02.common.extension.getDp
import com.sd02.common.extension.screenWidth
import com.sd02.common.util.ReflectUtils
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.ChipHolder
import com.sd02.dobhallv.localgame.models.ChipData
import com.sd02.dobhallv.localgame.net.GameApi
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.ui.kpqznn.widgets.GameWaitingStartDialog
import com.sd02.dobhallv.localgame.widgets.NNPoolView
import com.tencent.mmkv.MMKV

class KPQZNNActivity : BaseNNGameActivity() {
    companion object

    private var gameStatus: Int = 0

    private var chipAdapter: BaseAdapter? = null
    private var myCardAdapter: BaseAdapter? = null

    private var countdownNum = 0
    private var gameWaitingStartDialog: GameWaitingStartDialog? = null

    internal var autoStart = true

    override fun setGameType() {
        setGameType("djnn")
    }

    override fun setAnte(ante: String) {
        val llAnte = findViewById<LinearLayoutCompat>(R.id.llAnte)
        // Cleared first so that repeated calls replace the digits instead of appending to them.
        llAnte.removeAllViews()
        ante.toCharArray().let { chars ->
            with(AppCompatImageView(this)) {
                setImageResource(R.mipmap.ic_text_kpqznn_ante)
                llAnte.addView(this)
            }
            for (char in chars) {
                val chip = char.toString()

                // Each character of ante picks its own mipmap, so "50" shows ic_text_kpqznn_ante5
                // then ic_text_kpqznn_ante0. A character with no such resource gives id 0, and
                // that image view stays blank.
                val chipId = resources.getIdentifier("ic_text_kpqznn_ante$chip", "mipmap", packageName)
                with(AppCompatImageView(this)) {
                    setImageResource(chipId)
                    llAnte.addView(this)
                }
            }
        }

    }

    override fun setDeskId(deskId: String) {
        findViewById<TextView>(R.id.tvNo).text = "牌局编号：$deskId"
    }



    override fun initView() {
        vPool = findViewById<NNPoolView>(R.id.nnPoolView)
        gameWaitingStartDialog = GameWaitingStartDialog { dialog ->
            dialog.dismissAllowingStateLoss()
            back2Pre()
        }
        gameWaitingStartDialog?.show(supportFragmentManager, "GameWaitingStartDialog")
        chipAdapter = BaseAdapter(this)
        chipAdapter?.run {
            val chipType = ReflectUtils.getTypeClass(ChipHolder::class.java, HolderData::class.java)
            if (chipType != null) {
                holderManager.mItemType2Holder[chipType.name.hashCode()] = ChipHolder::class.java
            }
            setOnItemClickListener { _, _, pos ->
                // chips are only accepted in game status 2 while more than one second is left
                if (gameStatus != 2) return@setOnItemClickListener
                if (countdownNum <= 1) return@setOnItemClickListener

                // Items that are not ChipData are ignored.
                val chipData = getItem(pos) as? ChipData ?: return@setOnItemClickListener
                // The local player's chip is recorded and shown right after the request is sent,
                // without waiting for a reply.
                playerList.find { it.uid == myId }?.chip = chipData.chip
                GameApi.chipIn(chipData.chip, "djnn")
                chipIn(chipData.chip, myId)
            }
        }

        findViewById<RecyclerView>(R.id.rvMyCards).layoutParams.let {
            if (it is ConstraintLayout.LayoutParams)
                // Centers a 265dp strip of cards. With a 1080px screen and getDp(265) = 795, the
                // margin is 142px.
                it.marginStart = (screenWidth() - getDp(265)) / 2
        }

        findViewById<RecyclerView>(R.id.rvMyCards).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rvMyCards).addItemDecoration(MyCardItemDecoration())

        myCardAdapter = BaseAdapter(this)
        myCardAdapter?.run {
            val cardType = ReflectUtils.getTypeClass(MyCardHolder::class.java, HolderData::class.java)
            if (cardType != null) {
                holderManager.mItemType2Holder[cardType.name.hashCode()] = MyCardHolder::class.java
            }
        }

        findViewById<RecyclerView>(R.id.rvMyCards).adapter = myCardAdapter

    }




    override fun initData() {
        // Read before super.initData() so anything it triggers sees the stored value. Defaults to
        // true when nothing is stored.
        autoStart = MMKV.defaultMMKV().getBoolean("auto_start", true)
        super.initData()
    }

    class MyCardItemDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Every card gets the gap on its right, including the last one.
            outRect.right = getDp(15)
        }
    }
}
