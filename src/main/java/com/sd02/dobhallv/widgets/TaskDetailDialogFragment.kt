/*
 * Fills the three texts from the given task when the view is built and closes on the close button.
 * Nothing is fetched, so initData is empty.
 */
package com.sd02.dobhallv.widgets

import android.widget.TextView
import com.aries.ui.view.radius.RadiusTextView
import com.sd02.common.base.BaseDialogFragment
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.R
import com.sd02.dobhallv.models.TaskBean

/** The details of one task: its name, rule and reward (its progress shows on its row). */
class TaskDetailDialogFragment(private val task: TaskBean) : BaseDialogFragment() {

    override fun getLayoutId(): Int = R.layout.dialog_task_detail

    override fun initView() {
        requireView().findViewById<TextView>(R.id.tvTaskName).text = task.taskName
        requireView().findViewById<TextView>(R.id.tvTaskRemark).text = task.remark
        // The amount's string form follows the prefix, so an amount of 5 shows as 奖励：+5.
        requireView().findViewById<TextView>(R.id.tvTaskReward).text = "奖励：+${task.rewardAmount}"
    }

    override fun initData() {
    }

    override fun initListener() {
        requireView().findViewById<RadiusTextView>(R.id.rtvTaskClose).delayClick {
            dismissAllowingStateLoss()
        }
    }
}
