package com.sd02.dobhallv.xj.fb.data

/** A placed bet, as the FB platform confirms it. */
class SinglePassBean
