package com.sd02.dobhallv.localgame.net

/** The game server's connection; it keeps the addresses that the account service's config names. */
object GameSocketHelper {
    val addresses = arrayListOf<String>()

    fun setAddresses(list: ArrayList<String>) {
        synchronized(addresses) {
            addresses.clear()
            addresses.addAll(list)
        }
    }
}
