package com.sd02.dobhallv.localgame.ui.kpqznn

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
import com.sd02.dobhallv.localgame.delayClickWithSound
import com.sd02.dobhallv.localgame.clickWithSound
import com.sd02.dobhallv.localgame.models.Card
import com.sd02.dobhallv.localgame.net.GameApi
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.ui.kpqznn.widgets.GameFeedbackDialog
import com.sd02.dobhallv.localgame.ui.kpqznn.widgets.GameRecordDialog
import com.sd02.dobhallv.localgame.ui.kpqznn.widgets.GameWaitingStartDialog
import com.sd02.dobhallv.localgame.ui.kpqznn.widgets.KPQZNNHelpDialog
import com.sd02.dobhallv.localgame.ui.kpqznn.widgets.VoiceSettingDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameCannotBackDialog
import com.sd02.dobhallv.localgame.widgets.NNTypesPopupWindow
import com.tencent.mmkv.MMKV

class KPQZNNActivity : BaseNNGameActivity() {

    companion object

    private var gameWaitingStartDialog: GameWaitingStartDialog? = null
    private var myCardAdapter: BaseAdapter<Card>? = null
    @ArgName
    private var starLevel = 0
    /**
     * Indexes 0 to 3 back llBuQiang and llQiang1 to llQiang3. When safeGet gives null for an
     * index, that button's click sends nothing.
     */
    private var multiples = arrayListOf<Int>()
    var autoStart: Boolean = true

    override fun initListener() {
        // Reveal my cards: clear the hand adapter, show the card views and notify the server
        findViewById<FrameLayout>(R.id.flTanpai).delayClickWithSound {
            myCardAdapter?.setList(arrayListOf())
            findViewById<FrameLayout>(R.id.flTanpai).setGone(false)
            playerList.find { it.uid == myId }?.cards?.forEach {
                it.cardView.setGone(true)
            }
            GameApi.tanpai("djnn")
        }

        findViewById<AppCompatImageView>(R.id.ivSetting).clickWithSound {
            if (findViewById<LinearLayoutCompat>(R.id.llSetting).visibility == View.VISIBLE) {
                findViewById<LinearLayoutCompat>(R.id.llSetting).setGone(false)
            } else {
                findViewById<LinearLayoutCompat>(R.id.llSetting).setGone(true)
            }
        }

        findViewById<AppCompatImageView>(R.id.ivBack).delayClickWithSound {
            // Leaving is refused while a round is in progress; otherwise the previous screen is
            // restored.
            if (inGame) {
                GameCannotBackDialog().show(supportFragmentManager, "GameCannotBackDialog")
            } else {
                back2Pre()
            }
        }

        findViewById<AppCompatImageView>(R.id.ivVoiceSetting).delayClickWithSound {
            VoiceSettingDialog().show(supportFragmentManager, "VoiceSettingDialog")
        }

        findViewById<AppCompatImageView>(R.id.ivRecord).delayClickWithSound {
            GameRecordDialog().show(supportFragmentManager, "GameRecordDialog")
        }

        findViewById<AppCompatImageView>(R.id.ivPaixing).delayClickWithSound {
            // The settings panel is closed before the card-type popup is anchored under ivSetting.
            findViewById<LinearLayoutCompat>(R.id.llSetting).setGone(false)
            NNTypesPopupWindow(this, cardTypeMultiples)
                .showAsDropDown(findViewById<AppCompatImageView>(R.id.ivSetting))
        }

        findViewById<AppCompatImageView>(R.id.ivHelp).delayClickWithSound {
            // The tag differs from the class name, so lookups by tag must use "QZNNHelpDialog".
            KPQZNNHelpDialog(starLevel, cardTypeMultiples).show(
                supportFragmentManager, "QZNNHelpDialog"
            )
        }

        findViewById<AppCompatImageView>(R.id.ivFeedback).delayClickWithSound {
            GameFeedbackDialog("djnn").show(supportFragmentManager, "GameFeedbackDialog")
        }

        findViewById<LinearLayoutCompat>(R.id.llBuQiang).delayClickWithSound {
            // The local grab UI is updated first, then the chosen multiple goes to the server. The
            // same "djnn" tag is passed on every GameApi call here.
            multiples.safeGet(0)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, "djnn")
            }
        }

        findViewById<LinearLayoutCompat>(R.id.llQiang1).delayClickWithSound {
            multiples.safeGet(1)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, "djnn")
            }
        }

        findViewById<LinearLayoutCompat>(R.id.llQiang2).delayClickWithSound {
            multiples.safeGet(2)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, "djnn")
            }
        }

        findViewById<LinearLayoutCompat>(R.id.llQiang3).delayClickWithSound {
            multiples.safeGet(3)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, "djnn")
            }
        }

        findViewById<FrameLayout>(R.id.flCancel).delayClickWithSound {
            // Hides its own button and the auto-start label before continuing.
            findViewById<FrameLayout>(R.id.flCancel).setGone(false)
            findViewById<TextView>(R.id.tvAutoStart).setGone(false)
            showGoOnGame()
        }

        findViewById<FrameLayout>(R.id.flGoOn).delayClickWithSound {
            findViewById<FrameLayout>(R.id.flGoOn).setGone(false)
            findViewById<TextView>(R.id.tvAutoStartSelect).setGone(false)
            startNextGame()
        }

        // Toggle auto start, persist it and update the checkbox icon
        findViewById<TextView>(R.id.tvAutoStartSelect).clickWithSound {
            autoStart = !autoStart
            // This is persisted under "auto_start", so any reader of this setting must use the
            // same key. The icon is then redrawn to match the new value.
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
        // The server is told we quit before the dialog is dismissed and before super.onDestroy
        // runs.
        GameApi.quit()
        // dismiss() after the state is saved throws IllegalStateException; by onDestroy the state
        // may already be saved, so the state-loss variant is used.
        gameWaitingStartDialog?.dismissAllowingStateLoss()
        super.onDestroy()
    }
}
