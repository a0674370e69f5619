package com.sd02.dobhallv.localgame.ui.qznn

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.data.ArgName
import com.sd02.common.extension.safeGet
import com.sd02.common.extension.setGone
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.clickWithSound
import com.sd02.dobhallv.localgame.delayClickWithSound
import com.sd02.dobhallv.localgame.models.Card
import com.sd02.dobhallv.localgame.net.GameApi
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameCannotBackDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameFeedbackDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameRecordDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameWaitingStartDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.QZNNHelpDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.VoiceSettingDialog
import com.sd02.dobhallv.localgame.widgets.NNTypesPopupWindow
import com.tencent.mmkv.MMKV

/**
 * Game screen: wires the table controls to GameApi calls and local view updates.
 */
class QZNNActivity : BaseNNGameActivity() {

    companion object

    private var gameWaitingStartDialog: GameWaitingStartDialog? = null

    private var myCardAdapter: BaseAdapter<Card>? = null

    @ArgName
    private var starLevel: Int = 0

    private var autoStart: Boolean = true


    /**
     * Indexed by the bid buttons: 0 for llBuQiang, 1 to 3 for llQiang1 to llQiang3. A button whose
     * index yields null from safeGet does nothing.
     */
    private val multiples = arrayListOf<Int>()

    override fun initListener() {
        delayClickWithSound(findViewById<FrameLayout>(R.id.flTanpai)) {
            // Clears the hand list, hides the button and hides my card views before the request
            // goes out. If no player matches myId, nothing is hidden but tanpai is still sent.
            myCardAdapter?.setList(arrayListOf())
            setGone(findViewById<FrameLayout>(R.id.flTanpai), false)
            playerList.find { it.uid == myId }?.cards?.forEach {
                setGone(it.cardView, true)
            }
            GameApi.tanpai("srnn")
        }
        clickWithSound(findViewById<AppCompatImageView>(R.id.ivSetting)) {
            if (findViewById<LinearLayoutCompat>(R.id.llSetting).visibility == View.VISIBLE) {
                setGone(findViewById<LinearLayoutCompat>(R.id.llSetting), false)
            } else {
                setGone(findViewById<LinearLayoutCompat>(R.id.llSetting), true)
            }
        }
        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivBack)) {
            // While a round runs, leaving is refused with a dialog instead of navigating back.
            if (inGame) {
                GameCannotBackDialog().show(supportFragmentManager, "GameCannotBackDialog")
            } else {
                back2Pre()
            }
        }
        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivVoiceSetting)) {
            VoiceSettingDialog().show(supportFragmentManager, "VoiceSettingDialog")
        }
        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivRecord)) {
            GameRecordDialog("1042").show(supportFragmentManager, "GameRecordDialog")
        }
        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivPaixing)) {
            // Closes the settings panel first so the popup anchored on ivSetting does not overlap
            // it.
            setGone(findViewById<LinearLayoutCompat>(R.id.llSetting), false)
            NNTypesPopupWindow(this, cardTypeMultiples).showAsDropDown(findViewById<AppCompatImageView>(R.id.ivSetting))
        }
        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivHelp)) {
            QZNNHelpDialog(starLevel, cardTypeMultiples).show(supportFragmentManager, "QZNNHelpDialog")
        }
        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivFeedback)) {
            GameFeedbackDialog("srnn").show(supportFragmentManager, "GameFeedbackDialog")
        }
        delayClickWithSound(findViewById<LinearLayoutCompat>(R.id.llBuQiang)) {
            // The local bid display is updated before the same value is sent with reBanker.
            multiples.safeGet(0)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, "srnn")
            }
        }
        delayClickWithSound(findViewById<LinearLayoutCompat>(R.id.llQiang1)) {
            multiples.safeGet(1)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, "srnn")
            }
        }
        delayClickWithSound(findViewById<LinearLayoutCompat>(R.id.llQiang2)) {
            multiples.safeGet(2)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, "srnn")
            }
        }
        delayClickWithSound(findViewById<LinearLayoutCompat>(R.id.llQiang3)) {
            multiples.safeGet(3)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, "srnn")
            }
        }
        delayClickWithSound(findViewById<FrameLayout>(R.id.flCancel)) {
            setGone(findViewById<FrameLayout>(R.id.flCancel), false)
            setGone(findViewById<TextView>(R.id.tvAutoStart), false)
            showGoOnGame()
        }
        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivGoOn)) {
            startNextGame()
        }
        clickWithSound(findViewById<TextView>(R.id.tvAutoStartSelect)) {
            // Flips the flag, saves it under "auto_start" in the default MMKV store, then swaps
            // the icon to match.
            autoStart = !autoStart
            MMKV.defaultMMKV().putBoolean("auto_start", autoStart)
            findViewById<TextView>(R.id.tvAutoStartSelect).setCompoundDrawablesWithIntrinsicBounds(
                if (autoStart) R.mipmap.ic_auto_game_select else R.mipmap.ic_auto_game_unselect,
                0,
                0,
                0
            )
        }
    }

    override fun onDestroy() {
        // dismissAllowingStateLoss is used because onDestroy can run after state is saved, when a
        // plain dismiss would throw.
        gameWaitingStartDialog?.dismissAllowingStateLoss()
        super.onDestroy()
    }

}
