package com.sd02.dobhallv

import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.UserBean
import com.sd02.dobhallv.room.DatabaseManager

/** Key of the last logged-in user's login reply, kept by MyBaseActivity.saveData. */
const val USER_BEAN_KEY = "user_bean"

/**
 * Restores the last user; once a socket is up the splash logs it in again and waits for the
 * LoginEvent. Without a stored login reply nothing is pending.
 */
@Suppress("UNUSED_PARAMETER")
fun autoLogin(username: String, activity: SplashActivity) {
    val user = activity.getLocalData<UserBean>(USER_BEAN_KEY) ?: return
    Constants.userBean = user
    activity.isNeedLogin = true
}

/** Starts the login retry loop of a restored user as soon as a socket is up. */
fun onSocketConnected(activity: SplashActivity) {
    val user = Constants.userBean ?: return
    if (activity.isNeedLogin) {
        activity.delay(user.username, user.getPassword(), 0)
    }
}

/** Marks the user's favourite games in the catalogue; the game data is then ready. */
fun collectGames(gts: MutableList<String>, activity: SplashActivity) {
    DatabaseManager.db.gamesconctrlGamesinfoNewDao().updateCollect(gts)
    Constants.updateGameData = false
    activity.insertDBSuccess = true
}

/** The static files are current (or unreachable): the catalogue in Room serves, seeded if empty. */
suspend fun downloadResources(activity: SplashActivity) {
    if (DatabaseManager.db.gameTypeDao().getCount() == 0) {
        activity.insertDefaultData()
    } else {
        activity.insertDBSuccess = true
        activity.runOnUiThread { activity.startTimer() }
    }
}
