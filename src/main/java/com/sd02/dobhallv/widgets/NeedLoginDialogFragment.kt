package com.sd02.dobhallv.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.sd02.common.base.ActivityFlag
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.LoginActivity
import com.sd02.dobhallv.R
import com.sd02.dobhallv.RegisterActivity
import com.sd02.dobhallv.base.MyBaseActivity

/**
 * Tells a user who is not logged in to log in or register, and opens the chosen screen from
 * [ac]. [cancelable]: whether back or a tap outside closes the dialog.
 */
class NeedLoginDialogFragment(private val ac: MyBaseActivity, private val cancelable: Boolean) : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isCancelable = cancelable
        return inflater.inflate(R.layout.dialog_need_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.rtvLogin).delayClick {
            ac.go2Next(LoginActivity::class.java, ActivityFlag.CAN_BACK.setBundle(Bundle()))
            dismissAllowingStateLoss()
        }
        view.findViewById<View>(R.id.rtvRegister).delayClick {
            ac.go2Next(RegisterActivity::class.java, ActivityFlag.CAN_BACK.setBundle(Bundle()))
            dismissAllowingStateLoss()
        }
    }
}
