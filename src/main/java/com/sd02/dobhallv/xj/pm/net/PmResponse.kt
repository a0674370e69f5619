package com.sd02.dobhallv.xj.pm.net

/** The PM API's reply: [code] "0" for success, else [msg] tells why. */
class PmResponse<T> {
    var code: String? = null
    var msg: String? = null
    var data: T? = null
}

/** A PM reply as the pages observe it: the data, or the error. */
class PmResult<T>(val data: T?, val error: Throwable?)

/** A reply the PM API refused; the message is its msg. */
class PmApiException(message: String?) : Exception(message)
