/*
 * Parses JSON text into an object of a given class with one shared Gson.
 */
package com.sd02.dobhallv.xj

import com.google.gson.Gson

object GsonTools {
    private val gson = Gson()

    @JvmStatic
    fun <T> changeGsonToBean(json: String?, cls: Class<T>): T = gson.fromJson(json, cls)
}
