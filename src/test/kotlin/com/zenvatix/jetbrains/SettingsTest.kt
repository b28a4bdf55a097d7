/*
 * The settings job: the page shows the stored options and keeps them in step through
 * isModified/apply/reset, the options' write and read rules, and getState/loadState carrying them
 * across a restart.
 */
package com.zenvatix.jetbrains

import com.zenvatix.jetbrains.ZenvaTixApprovalMode.Ask
import com.zenvatix.jetbrains.ZenvaTixApprovalMode.Auto
import com.zenvatix.jetbrains.ZenvaTixOptionsPage.Companion.DEFAULT_BASE_URL
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class SettingsTest {
    private val options = ZenvaTixOptionsPage.getInstance()

    @BeforeEach
    fun defaults() = options.loadState(ZenvaTixOptionsPage.State())

    @Test
    fun pageShowsAppliesAndResetsTheStoredOptions() {
        options.maxIterations = 12
        options.pinnedKeyId = "k1"
        val page = ZenvaTixConfigurable()
        // The fields are null until createComponent runs, so the !! reads below depend on this
        // call.
        page.createComponent()
        assertEquals(DEFAULT_BASE_URL, page.baseUrlField!!.text)
        assertEquals(12, page.maxIterationsSpinner!!.value)
        assertEquals("k1", page.pinnedKeyIdField!!.text)
        assertFalse(page.isModified())
        // Text the write rules turn into the stored value is no change.
        page.pinnedKeyIdField!!.text = "  k1 "
        assertFalse(page.isModified())

        page.baseUrlField!!.text = "  http://box:9000/ "
        page.defaultApprovalModeBox!!.selectedItem = Auto
        page.maxIterationsSpinner!!.value = 40
        page.allowUnsignedDevBox!!.isSelected = true
        assertTrue(page.isModified())
        page.apply()
        assertFalse(page.isModified())
        // baseUrl keeps the trailing slash after trimming, while normalizedBaseUrl drops it.
        assertEquals("http://box:9000/", options.baseUrl)
        assertEquals("http://box:9000", options.normalizedBaseUrl)
        assertEquals("auto", options.defaultApprovalModeWire)
        assertEquals(40, options.maxIterations)
        assertTrue(options.allowUnsignedDev)
        assertEquals("http://box:9000/", page.baseUrlField!!.text)

        // reset drops what was not applied; a blank URL is stored as the default.
        page.enforceCapabilityTokensBox!!.isSelected = false
        page.reset()
        assertTrue(page.enforceCapabilityTokensBox!!.isSelected)
        page.baseUrlField!!.text = "   "
        page.apply()
        assertEquals(DEFAULT_BASE_URL, options.baseUrl)
        page.disposeUIResources()
        assertNull(page.baseUrlField)
    }

    @Test
    fun writeAndReadRules() {
        // maxIterations is held between 1 and 40: 0 reads back as 1 and 41 as 40.
        options.maxIterations = 0
        assertEquals(1, options.maxIterations)
        options.maxIterations = 41
        assertEquals(40, options.maxIterations)
        options.pinnedKeyId = " \t "
        assertEquals("", options.pinnedKeyId)
        options.baseUrl = " http://a:1// "
        assertEquals("http://a:1", options.normalizedBaseUrl)
        // approvalModeOf trims and ignores case; unknown text or null gives Ask.
        assertEquals(Auto, ZenvaTixOptionsPage.approvalModeOf(" AUTO "))
        assertEquals(Ask, ZenvaTixOptionsPage.approvalModeOf("fast"))
        assertEquals(Ask, ZenvaTixOptionsPage.approvalModeOf(null))
        assertEquals("ask", ZenvaTixOptionsPage.approvalModeWire(Ask))
    }

    @Test
    fun stateCarriesTheOptionsAcrossARestart() {
        options.baseUrl = " http://a:1 "
        options.defaultApprovalMode = Auto
        options.maxIterations = 55
        options.enforceCapabilityTokens = false
        options.pinnedKeyId = " p "
        val saved = options.getState()
        // 55 was stored as 40 and the spaces trimmed; State keeps the mode as its enum name, Auto,
        // not the lower-case wire form.
        assertEquals(listOf("http://a:1", "Auto", 40), listOf(saved.baseUrl, saved.defaultApprovalMode, saved.maxIterations))

        val next = ZenvaTixOptionsPage()
        next.loadState(saved)
        assertEquals(
            listOf("http://a:1", Auto, 40, false, false, "p"),
            listOf(next.baseUrl, next.defaultApprovalMode, next.maxIterations, next.enforceCapabilityTokens, next.allowUnsignedDev, next.pinnedKeyId),
        )
        // Missing or hand-edited entries fall back to the rules' values.
        next.loadState(ZenvaTixOptionsPage.State().apply { baseUrl = null; defaultApprovalMode = "bogus"; pinnedKeyId = null; maxIterations = -3 })
        // A negative count reads back as 1, and null strings become the default URL and an empty
        // key id.
        assertEquals(listOf(DEFAULT_BASE_URL, Ask, 1, ""), listOf(next.baseUrl, next.defaultApprovalMode, next.maxIterations, next.pinnedKeyId))
    }
}
