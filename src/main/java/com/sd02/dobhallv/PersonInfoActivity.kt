/*
 * Shows and edits the signed-in user's profile: username, ID, registration time, avatar, sex,
 * nickname and birthday, all read from the shared Constants.curUserInfo and Constants.userBean.
 * Sex changes are sent through Api.setSex and written into curUserInfo at once, without waiting
 * for a reply. A birthday change shows a loading indicator and calls Api.modifyPlayerInfo. The
 * result comes back as a bus event to processMessageEvent, which hides the indicator and copies
 * the value into curUserInfo. Nickname editing opens ChangeNicknameActivity, and avatar choice
 * goes through SelectAvatarDialog.
 */
package com.sd02.dobhallv

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.bigkoo.pickerview.TimePickerView
import com.sd02.common.base.ActivityFlag
import com.sd02.common.event.BusEvent
import com.sd02.common.event.EventBusHelper
import com.sd02.common.extension.delayClick
import com.sd02.common.util.NumberUtils
import com.sd02.common.util.TimeUtils
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.ModifyPlayerInfoEvent
import com.sd02.dobhallv.models.ModifyPlayerInfoParams
import com.sd02.dobhallv.models.UpdateAvatarEvent
import com.sd02.dobhallv.net.Api
import com.sd02.ydgjv.R as YdgjvR
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.fm_person_info.*

import java.util.Calendar

class PersonInfoActivity : MyBaseActivity() {
    /**
     * Every event hides the loading indicator, including event types this method does not handle.
     * The category picks the edited field: 1 is the birthday sent by this screen, 5 is the
     * nickname. Any other category is ignored.
     */
    override fun processMessageEvent(event: BusEvent) {
        hideActionLoading()
        if (event is ErrorEvent) {
            event.error?.let {
                showTips(it)
            }
        }else if (event is ModifyPlayerInfoEvent){
            when(event.bean.body?.category) {
                1 -> {
                    // tvBirthday already shows the chosen date, so only the shared profile is
                    // updated here.
                    Constants.curUserInfo?.birthday = event.bean.body?.data
                }
                5 -> {
                    tvNickname.setText(event.bean.body?.data)
                }
            }
        }
    }

    /**
     * Built on the first birthday tap and then reused, so the starting date is read from
     * curUserInfo only once.
     */
    private var timePicker: TimePickerView? = null

    override fun useEventBus(): Boolean = true

    override fun getLayoutId() = R.layout.fm_person_info

    override fun initView() {
    }

    override fun initData() {
        tvUserName.setText(Constants.userBean?.username)

        Constants.curUserInfo?.let {
            tvID.setText("${it.userid}")
            // Slashes become dashes, so "2020/01/02" is shown as "2020-01-02".
            tvRegisterTime.setText(it.date_joined?.replace("/","-"))

            // When no avatar is stored yet, one "photo_sex_N" name is picked with
            // NumberUtils.randomInt(1,20). It is saved so later launches reuse it, and
            // UpdateAvatarEvent tells other listeners about the change.
            var avatarName = MMKV.defaultMMKV().getString("select_avatar",null)
            if (avatarName == null){
                avatarName = "photo_sex_${NumberUtils.randomInt(1,20)}"
                MMKV.defaultMMKV().putString("select_avatar",avatarName)
                EventBusHelper.post(UpdateAvatarEvent())
            }

            resources?.getIdentifier(avatarName,"mipmap",packageName)?.let { id->
                rivAvatar.setImageResource(id)
            }

            setSex()
        }



        tvNickname.setText(Constants.curUserInfo?.nickname)

        tvBirthday.setText(Constants.curUserInfo?.birthday)
    }

    /**
     * Only sex == 1 marks the male option; any other value, including unset ones, marks the female
     * option.
     */
    private fun setSex(){
        Constants.curUserInfo?.let {
            if (it.sex == 1){
                tvMan.setCompoundDrawablesWithIntrinsicBounds(0,0,R.mipmap.ic_sex_select,0)
                tvWoman.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.shape_round_sex_unselect,0)
            }else{
                tvMan.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.shape_round_sex_unselect,0)
                tvWoman.setCompoundDrawablesWithIntrinsicBounds(0,0,R.mipmap.ic_sex_select,0)
            }
        }
    }
    override fun initListener() {
        ivBack.delayClick {
            back2Pre()
        }

        tvID.delayClick {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The numeric user ID is copied as plain text with no clip label.
            clipboard.setPrimaryClip(ClipData.newPlainText(null,Constants.curUserInfo?.userid?.toString()))
            showTips("复制成功")
        }

        tvMan.delayClick {
            // A repeated tap on the option already chosen sends nothing. With no profile loaded,
            // the request is still sent.
            if (Constants.curUserInfo != null && Constants.curUserInfo?.sex == 1){
                return@delayClick
            }
            Api.setSex(1)
            Constants.curUserInfo?.sex = 1
            setSex()
        }
        tvWoman.delayClick {
           if (Constants.curUserInfo != null && Constants.curUserInfo?.sex == 2){
               return@delayClick
           }
            Api.setSex(2)
            Constants.curUserInfo?.sex = 2
            setSex()
        }

        rivAvatar.delayClick {
            // 选中头像后刷新显示
            SelectAvatarDialog { _, resId ->
                rivAvatar.setImageResource(resId)
            }.show(supportFragmentManager,"SelectAvatarDialog")
        }

        tvNickname.delayClick {
            // The new nickname comes back as a category 5 ModifyPlayerInfoEvent handled in
            // processMessageEvent.
            go2Next(ChangeNicknameActivity::class.java, ActivityFlag.CAN_BACK.setBundle(Bundle()))
        }

        tvBirthday.delayClick {
            showSelectBirthdayView()
        }
    }

    private fun showSelectBirthdayView(){
        if (timePicker == null){
            val selectedDate = Calendar.getInstance()
            Constants.curUserInfo?.let {
                //生日字符串转换为Calendar
                it.birthday?.let {

                    // A stored birthday string becomes the picker's first selection; without one,
                    // the picker opens on today.
                    selectedDate.setTimeInMillis(TimeUtils.strToDate(it).getTime())
                }
            }

            val startDate = Calendar.getInstance()
            // Kotlin's indexed set calls Calendar.set(year, month, date), so the earliest date is
            // 1 January 1950. The latest, endDate, is the current moment.
            startDate[1950, Calendar.JANUARY] = 1
            //结束时间
            val endDate = Calendar.getInstance()
            //时间选择器
            timePicker = TimePickerView.Builder(this) { date, v ->
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = date.time
                // Calendar months start at zero, hence the + 1; parts are not zero-padded, so 5
                // March 2001 becomes "2001-3-5".
                tvBirthday.text = "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH) + 1}-${
                    calendar.get(
                        Calendar.DATE
                    )
                }"

                showActionLoading()
                // Category 1 marks the birthday field; the reply comes back in
                // processMessageEvent.
                Api.modifyPlayerInfo(ModifyPlayerInfoParams(1,tvBirthday.text.toString()))
            }
                .setTitleText("")
                .setType(booleanArrayOf(true, true, true, false, false, false))
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setDividerColor(Color.parseColor("#00FFFFFF"))
                .setContentSize(16)
                .setBgColor(Color.parseColor("#FFFFFF"))
                .setTitleBgColor(Color.parseColor("#FFFFFF"))
                .setTextColorCenter(Color.parseColor("#000000"))
                .setTextColorOut(Color.parseColor("#C9C9C9"))
                .isCenterLabel(false)
                .setDecorView(null)
                .setLayoutRes(
                    R.layout.dialog_custom_time_select
                ) { view ->
                    view.findViewById<TextView>(YdgjvR.id.tvCancel).setOnClickListener((View.OnClickListener {
                        //隐藏时间选择器
                        timePicker?.dismiss()
                    }))
                    //确认按钮监听
                    view.findViewById<TextView>(YdgjvR.id.tvConfirm).setOnClickListener(
                        (View.OnClickListener {
                            // returnData hands the wheel selection to the builder's callback,
                            // which formats and submits it before the dialog closes.
                            timePicker?.returnData()
                            timePicker?.dismiss()
                        })
                    )
                }
                .build()
        }

         timePicker?.show()
    }
}
