package com.sd02.dobhallv.xj.pm.data

/** The user's PM settings sent with setUserDefaultPreference. */
class SportUserPreferenceBean {
    var userMarketPrefer: String? = null
}
