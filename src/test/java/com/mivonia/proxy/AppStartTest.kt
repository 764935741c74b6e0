package com.mivonia.proxy

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun loadServersListsTheBackendsServers() {
        val host = DartHost().start()
        val reply = host.call("loadServers")!!
        val payload = reply[0] as Map<*, *>
        assertEquals("de", payload["selected"])
        assertEquals(listOf("de", "nl"), (payload["servers"] as List<*>).map { (it as Map<*, *>)["country_code"] })
    }
}
