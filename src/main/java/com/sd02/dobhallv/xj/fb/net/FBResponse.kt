package com.sd02.dobhallv.xj.fb.net

/** The FB platform's reply: code 0 with data, or another code with the message to show. */
class FBResponse<T> {
    var code: Int = 0
    var data: T? = null
    var message: String? = null
}

/** A reply as the pages observe it: data, or the error. */
class FBResult<T>(val data: T?, val error: Throwable?)
