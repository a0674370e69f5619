package com.sd02.dobhallv.xj.pm.data

/** The header of a league group in the match list. */
class PmMatchTitleData(var title: String?, var groupLogo: String?)
