package com.sd02.dobhallv.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decodes the host lists of the address config (web_localhosts, game_localhosts and the texts behind
 * web_hosts / game_hosts / wfname1): Base64 text of AES/CBC/PKCS5Padding with a fixed 16-byte key
 * and iv. The server side holds the matching encrypt.
 */
object AesUtil {
    private const val KEY = "sd02ydgjHostKey1"
    private const val IV = "sd02ydgjHostIv01"

    fun decrypt(s: String): String {
        if (s.isEmpty()) {
            return ""
        }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(KEY.toByteArray(Charsets.UTF_8), "AES"),
            IvParameterSpec(IV.toByteArray(Charsets.UTF_8))
        )
        return String(cipher.doFinal(Base64.decode(s, Base64.DEFAULT)), Charsets.UTF_8)
    }
}
