/*
 * Tells whether a possibly null collection holds at least one element.
 */
package com.sd02.dobhallv.xj

object ListUtil {
    @JvmStatic
    fun isNotEmpty(list: Collection<*>?): Boolean = list != null && list.isNotEmpty()
}
