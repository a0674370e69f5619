package com.sd02.dobhallv.models

/** The account's profile, the body of the get_account reply. */
class UserInfoBean {
    var userid: Int = 0
    var nickname: String? = null
    var sex: Int = 0
    var avatar_no: Int = 0
    var birthday: String? = null
    var date_joined: String? = null
    var bag_money: Double = 0.0
    var platformUIConfig: List<Int>? = null
    var wfname1: String? = null
}
