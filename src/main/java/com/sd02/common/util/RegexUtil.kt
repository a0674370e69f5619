package com.sd02.common.util

object RegexUtil {

    private const val IPV4_PART = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)"
    private const val HOST_LABEL = "[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?"

    /** host:port, where host is an IPv4 address or a host name. */
    private val ADDRESS_AND_PORT = Regex(
        "^($IPV4_PART(\\.$IPV4_PART){3}|$HOST_LABEL(\\.$HOST_LABEL)*):(\\d{1,5})$"
    )

    /** True for "host:port" with an IPv4 address or host name and a port from 1 to 65535. */
    fun checkAddressAndPort(address: String): Boolean {
        val match = ADDRESS_AND_PORT.matchEntire(address) ?: return false
        val port = match.groupValues.last().toInt()
        return port in 1..65535
    }

    /** A mainland mobile number: 11 digits starting with 1 and 3 to 9. */
    fun isPhoneNumber(phone: String): Boolean = Regex("^1[3-9]\\d{9}$").matches(phone)
}
