/*
 * Runs PackageLabelResolver's main under Robolectric and checks the JSON it prints to standard
 * output. A known package maps to its label, target SDK and icon, and an unknown package is left
 * out.
 */
package com.melredor

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackageLabelResolverTest {
    private fun resolve(vararg packages: String): JSONObject {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Captures stdout with autoflush. The finally restores it even when main throws, so later
        // tests print normally.
        System.setOut(PrintStream(out, true))
        try {
            PackageLabelResolver.main(arrayOf(*packages))
        } finally {
            System.setOut(stdout)
        }
        return JSONObject(out.toString().trim())
    }

    @Test
    fun resolvesTheAppsOwnPackageAndSkipsUnknownOnes() {
        val json = resolve("quest.side.vr", "no.such.package")
        val app = json.getJSONObject("quest.side.vr")
        assertEquals("MelreDor", app.getString("displayName"))
        assertEquals(34, app.getInt("targetSdk"))
        assertFalse(app.getString("iconPngBase64").isEmpty())
        assertFalse(json.has("no.such.package"))
    }
}
