package com.sd02.dobhallv

import com.sd02.common.event.EventBusHelper
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.LoginEvent
import com.sd02.dobhallv.models.LoginOrRegisterSuccessEvent
import com.sd02.dobhallv.net.Api

/**
 * An accepted login: keeps the user, also for the auto-login at the next start, lets the pages
 * refresh, asks for the account info and closes the login screen.
 */
fun processLoginResult(event: LoginEvent, activity: LoginActivity) {
    val body = event.userBean.body ?: return
    Constants.userBean = body
    activity.saveData(USER_BEAN_KEY, body)
    EventBusHelper.post(LoginOrRegisterSuccessEvent())
    Api.getAccountInfo()
    activity.back2Pre()
}
