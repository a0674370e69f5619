package com.sd02.dobhallv

import com.sd02.common.event.BusEvent
import com.sd02.common.event.EventBusHelper
import com.sd02.dobhallv.base.MyBaseFragment
import com.sd02.dobhallv.models.ChangeGamesFragmentTabEvent
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.EveryDaySignInResultEvent
import com.sd02.dobhallv.models.TaskBean
import com.sd02.dobhallv.net.Api
import kotlinx.coroutines.suspendCancellableCoroutine
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.coroutines.resume

/**
 * The "去完成" action of a game task, run once the lobby tab is showing: the lobby switches to the
 * game category named by the task's type (zhenren, qipai, tiyu, buyu, dianzhi, ...).
 */
class TaskRewardAction(private val task: TaskBean) {

    fun invoke() {
        EventBusHelper.post(ChangeGamesFragmentTabEvent(task.type ?: ""))
    }
}

/** Waits on the bus for the reply to sign_activity_new: true when signed, false when refused. */
class SignInReply(private val done: (Boolean) -> Unit) {
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BusEvent) {
        if (event is EveryDaySignInResultEvent) done(true)
        else if (event is ErrorEvent && event.tag == "sign_activity_new") done(false)
    }
}

/**
 * The daily task ("meiri"): signs in for today (sign_activity_new, with the task as the activity and
 * its record as the rule) and, once signed, asks for the task list again, whose reply redraws the
 * rows (the task becomes claimable) and hides the loading. A refusal comes back as an ErrorEvent,
 * which the task page shows. Requests go out on threads of their own, so the list is asked for
 * only after the sign-in's reply.
 */
suspend fun TaskBean.dailyTaskClaim(fragment: MyBaseFragment) {
    fragment.showActionLoading()
    val signed = suspendCancellableCoroutine<Boolean> { cont ->
        lateinit var reply: SignInReply
        reply = SignInReply {
            EventBus.getDefault().unregister(reply)
            cont.resume(it)
        }
        EventBus.getDefault().register(reply)
        cont.invokeOnCancellation { EventBus.getDefault().unregister(reply) }
        Api.everyDaySignIn(taskId, recordId)
    }
    if (signed) Api.getTaskList()
}
