package com.sd02.dobhallv.models

/**
 * Envelope of every socket message: the payload, the method name, the service name and, in
 * replies, the result ("ok" or an error text). Gson writes the fields in this order and leaves
 * out the null ones.
 */
class BaseBean<T>(
    val body: T?,
    val tag: String?,
    val type: String?,
    val result: String? = null
)
