/*
 * Checks how CoviConfig.Builder normalises its inputs and that allSatisfy needs type, pcode,
 * category and playtype all set and non-blank.
 */
package kr.co.dorlaro.coviad

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoviConfigTest {
    private fun builder() = CoviConfig.Builder().type("dev").pcode("covi-pub").category("gametest")

    @Test
    fun builderNormalisesTypePlaytypeAndAge() {
        // Trace: " PROD " is trimmed and lowercased to prod, " CTP" becomes ctp and age -5 is
        // clamped to 0; stage falls back to dev, click maps to ctp, no playtype gives atp, and 30
        // is kept.
        val config = builder().type(" PROD ").playtype(" CTP").age(-5).build()
        assertEquals("prod", config.type)
        assertEquals("ctp", config.playtype)
        assertEquals(0, config.age)
        assertEquals("dev", builder().type("stage").build().type)
        assertEquals("ctp", builder().playtype("click").build().playtype)
        assertEquals("atp", builder().build().playtype)
        assertEquals(30, builder().age(30).build().age)
    }

    @Test
    fun allSatisfyNeedsTypePcodeCategoryAndPlaytype() {
        assertTrue(builder().build().allSatisfy())
        assertFalse(CoviConfig.Builder().pcode("covi-pub").category("gametest").build().allSatisfy())
        assertFalse(builder().pcode(" ").build().allSatisfy())
        assertFalse(builder().category("").build().allSatisfy())
    }
}
