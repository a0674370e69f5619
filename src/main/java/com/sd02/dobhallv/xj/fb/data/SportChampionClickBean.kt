package com.sd02.dobhallv.xj.fb.data

/** An outright pick. The FB pages place none. */
class SportChampionClickBean
