/*
 * Stand-in for the CDN that serves the developer hub's Windows installer (not the real CDN), for
 * the Mover setup screen's download: answers a GET for .../NAME with the file NAME of its folder
 * (default target/stubs/installer) as an attachment named NAME. InstallerMaker makes such files:
 * an "MZ" stub with a 7z archive behind it that holds the casting APK, when one is given, at the
 * path the app extracts it from.
 *   stubs/run installer OUT.exe [APK]    makes an installer file
 */
package stubs.remote

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile

class InstallerCdnSite(private val dir: File = File("target/stubs/installer")) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        val file = File(dir, exchange.requestURI.path.substringAfterLast('/'))
        if (file.name.isEmpty() || !file.isFile) return exchange.reply(404, "not found")
        exchange.responseHeaders.set("Content-Disposition", "attachment; filename=\"${file.name}\"")
        exchange.reply(200, file.readBytes())
    }
}

object InstallerMaker {
    private const val APK_PATH = "resources/bin/Casting/Resources/com.oculus.magicislandcastingservice.release.apk"

    fun make(out: File, apk: File?) {
        val archive = File.createTempFile("installer", ".7z")
        SevenZOutputFile(archive).use { sevenZ ->
            val entries = listOfNotNull(
                "resources/bin/readme.txt" to "Installer stand-in".toByteArray(),
                apk?.let { APK_PATH to it.readBytes() },
            )
            for ((path, bytes) in entries) {
                sevenZ.putArchiveEntry(sevenZ.createArchiveEntry(File(path), path).apply { size = bytes.size.toLong() })
                sevenZ.write(bytes)
                sevenZ.closeArchiveEntry()
            }
        }
        out.absoluteFile.parentFile.mkdirs()
        out.writeBytes("MZ".toByteArray() + ByteArray(510) + archive.readBytes())
        archive.delete()
    }

    @JvmStatic
    fun main(args: Array<String>) = make(File(args[0]), args.getOrNull(1)?.let(::File))
}
