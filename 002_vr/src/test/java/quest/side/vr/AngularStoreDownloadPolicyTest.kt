/*
 * Checks how AngularStoreDownloadPolicy names a store download: from the encoded filename in the
 * disposition, then the URL path, then the APK content type, and it refuses anything else.
 */
package quest.side.vr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AngularStoreDownloadPolicyTest {
    private fun name(url: String, disposition: String?, mimeType: String? = null) =
        AngularStoreDownloadPolicy.candidate(url, disposition, mimeType)?.fileName

    @Test
    fun aDownloadIsNamedFromItsEncodedDispositionOrItsPathElseRefused() {
        assertEquals("Space Game.apk", name("https://vrstore.example/get?id=7", "attachment; filename*=UTF-8''Space%20Game.apk"))
        assertEquals("game+hd.apk", name("https://vrstore.example/files/game+hd.apk", "attachment"))
        // With neither a disposition nor a name in the path, the APK content type alone yields
        // "download.apk".
        assertEquals("download.apk", name("https://vrstore.example/get?id=7", null, "application/vnd.android.package-archive"))
        assertNull(name("https://vrstore.example/get?id=7", "attachment; filename=\"notes.txt\"", "text/plain"))
    }
}
