/*
 * Reads the bundled raw OM SDK script into a UTF-8 string for AdSessionUtil, rethrowing an
 * IOException as UnsupportedOperationException.
 */
package kr.co.dorlaro.coviad.iab

import android.content.Context

import java.io.IOException

import kr.co.dorlaro.coviad.R

object OmidJsLoader {

    fun getOmidJs(context: Context): String {
        val res = context.resources
        try {
            return res.openRawResource(R.raw.omsdk_v1).use { inputStream ->
                val b = ByteArray(inputStream.available())
                val bytesRead = inputStream.read(b)
                String(b, 0, bytesRead, Charsets.UTF_8)
            }
        } catch (e: IOException) {
            throw UnsupportedOperationException("Yikes, omid resource not found", e)
        }

    }

}
