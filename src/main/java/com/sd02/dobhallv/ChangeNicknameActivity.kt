/*
 * Edits the user's nickname. The field starts from Constants.curUserInfo, and a non-blank trimmed
 * entry is sent with Api.modifyPlayerInfo under category 5. The answer comes back on the event
 * bus. An error tagged modify_player_info is shown as a tip. A ModifyPlayerInfoEvent of category 5
 * updates the cached nickname and closes the screen.
 */
package com.sd02.dobhallv

import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageView
import com.aries.ui.view.radius.RadiusTextView
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.ModifyPlayerInfoEvent
import com.sd02.dobhallv.models.ModifyPlayerInfoParams
import com.sd02.dobhallv.net.Api

/** Changes the nickname: modify_player_info with category 5; PersonInfoActivity shows the reply too. */
class ChangeNicknameActivity : MyBaseActivity() {

    override fun getLayoutId(): Int = R.layout.act_change_nickname

    override fun useEventBus(): Boolean = true

    override fun initView() {
        findViewById<EditText>(R.id.etNickname).setText(Constants.curUserInfo?.nickname)
    }

    override fun initData() {
    }

    override fun initListener() {
        findViewById<AppCompatImageView>(R.id.ivBack).delayClick {
            back2Pre()
        }
        findViewById<RadiusTextView>(R.id.rtvConfirm).delayClick {
            val nickname = findViewById<EditText>(R.id.etNickname).text.toString().trim()
            // The text is trimmed first, so an entry of only spaces also gets this tip and sends
            // nothing.
            if (nickname.isBlank()) {
                showTips("请输入昵称")
                return@delayClick
            }
            showActionLoading()
            Api.modifyPlayerInfo(ModifyPlayerInfoParams(5, nickname))
        }
    }

    override fun processMessageEvent(event: BusEvent) {
        when (event) {
            is ErrorEvent -> {
                if (event.tag != "modify_player_info") return
                hideActionLoading()
                event.error?.let { showTips(it) }
            }

            is ModifyPlayerInfoEvent -> {
                val body = event.bean.body ?: return
                // Replies of any other category are ignored, and the loading stays shown.
                if (body.category != 5) return
                hideActionLoading()
                // The cached nickname takes the value the server returned, not the typed text.
                Constants.curUserInfo?.nickname = body.data
                back2Pre()
            }
        }
    }
}
