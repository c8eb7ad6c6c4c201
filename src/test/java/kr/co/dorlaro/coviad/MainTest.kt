/*
 * Runs main with System.out redirected to a UTF-8 buffer, restoring it in finally, and expects the
 * printout to show ad id 508, error code E000 and duration 15.
 */
package kr.co.dorlaro.coviad

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertTrue
import org.junit.Test

class MainTest {
    @Test
    fun mainPrintsTheParsedSampleAd() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            main()
        } finally {
            System.setOut(stdout)
        }
        val printed = out.toString("UTF-8")
        assertTrue(printed, printed.contains("adId = 508") && printed.contains("errorCode = E000") && printed.contains("duration=15"))
    }
}
