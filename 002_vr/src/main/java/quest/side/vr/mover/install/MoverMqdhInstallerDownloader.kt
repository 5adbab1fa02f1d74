/*
 * Downloads the MQDH installer into a working directory and returns one executable file there, or
 * throws and removes any partial file. downloadInstaller checks free space and then calls
 * openValidatedConnection, which follows redirects by hand, checking each hop with
 * MoverMqdhWebPolicy and deciding separately for each hop whether to send the cookie. Once the
 * response's file name and size pass their checks, unwrapResponse reads the first bytes. It then
 * either copies a bare EXE or extracts the single matching entry from a ZIP. Every read loop runs
 * a cancellation check, and byte counts are capped at each stage.
 */
package quest.side.vr.mover.install

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.PushbackInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Streams the current Meta download to a private file while enforcing the
 * exact cookie-forwarding and redirect-host policy for the download request.
 */
internal class MoverMqdhInstallerDownloader {
  /**
   * Runs on the IO dispatcher and always writes to the same fixed file name, so each call replaces
   * the result of the previous one.
   */
  suspend fun downloadInstaller(
    request: MoverMqdhDownloadRequest,
    workingDirectory: File,
    onProgress: (MoverMqdhDownloadProgress) -> Unit,
  ): File = withContext(Dispatchers.IO) {
    // A missing directory that mkdirs cannot create stops the download before any network traffic.
    if (!workingDirectory.exists() && !workingDirectory.mkdirs()) {
      throw IOException("Could not create the private MQDH workspace.")
    }
    if (workingDirectory.usableSpace < MINIMUM_FREE_SPACE_BYTES) {
      throw IOException("At least 300 MB of free headset storage is required.")
    }

    val outputInstaller = File(workingDirectory, INSTALLER_FILE_NAME)
    // Removes any installer left by an earlier run, so a failed run never leaves an old file in
    // place.
    outputInstaller.delete()
    var connection: HttpURLConnection? = null
    try {
      // The callback records each connection as soon as it opens, so the finally block can
      // disconnect it even if reading the status code throws.
      val response = openValidatedConnection(request) { currentConnection ->
        connection = currentConnection
      }
      connection = response
      // An unknown length (-1) becomes null and skips the range check; a declared length of 0 is
      // rejected.
      val contentLength = response.contentLengthLong.takeIf { it >= 0L }
      if (contentLength != null && contentLength !in 1L..MAX_DOWNLOAD_BYTES) {
        throw IOException("MQDH download size is outside the accepted range.")
      }

      val responseFileName = MoverMqdhWebPolicy.extractResponseFileName(response.getHeaderField("Content-Disposition"))
        ?: throw IOException("Meta's response did not name the MQDH installer file.")
      val validatedFileName = MoverMqdhWebPolicy.validateResponseFileName(
        responseFileName = responseFileName,
        expectedFileName = request.download.expectedFileName,
      ) ?: throw IOException("Meta's response was not an approved MQDH installer file.")

      // The context is captured here because the stream lambdas do not suspend; ensureActive
      // throws CancellationException once the job is cancelled.
      val context = currentCoroutineContext()
      response.inputStream.use { rawInput ->
        val progressInput = ProgressBoundedInputStream(
          delegate = BufferedInputStream(rawInput, NETWORK_BUFFER_BYTES),
          maximumBytes = MAX_DOWNLOAD_BYTES,
          totalBytes = contentLength,
          onProgress = onProgress,
          checkCancelled = { context.ensureActive() },
        )
        unwrapResponse(
          input = progressInput,
          responseFileName = validatedFileName,
          outputInstaller = outputInstaller,
          checkCancelled = { context.ensureActive() },
        )
      }

      // The result is checked again after writing, so an empty EXE or an empty ZIP entry (0 bytes)
      // is rejected here.
      val installerSize = outputInstaller.length()
      if (installerSize !in 1L..MAX_INSTALLER_BYTES) {
        throw IOException("MQDH executable size is outside the accepted range.")
      }
      outputInstaller
    } catch (error: Throwable) {
      // Catches every Throwable, including cancellation, so no partial or rejected installer stays
      // on disk.
      outputInstaller.delete()
      throw error
    } finally {
      connection?.disconnect()
    }
  }

  /**
   * Returns the first connection that answers 200. The loop covers attempts 0 to 5, so at most six
   * requests are made and at most five redirects are followed.
   */
  private fun openValidatedConnection(
    request: MoverMqdhDownloadRequest,
    onConnection: (HttpURLConnection) -> Unit,
  ): HttpURLConnection {
    var requestUri = request.download.uri
    // Each hop, including the first, must pass validateDownloadRedirect; a null result ends the
    // download.
    for (attempt in 0..MAX_REDIRECTS) {
      val validatedRequestUri = MoverMqdhWebPolicy.validateDownloadRedirect(requestUri.toString())
        ?: throw IOException("MQDH download left Meta's approved CDN.")
      val connection = URL(validatedRequestUri.toString()).openConnection() as HttpURLConnection
      onConnection(connection)
      // Redirects are handled by hand so that every Location is validated before it is requested.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = CONNECT_TIMEOUT_MS
      connection.readTimeout = READ_TIMEOUT_MS
      // Asking for the uncompressed body keeps the magic-byte checks and the length limits working
      // on the file's real bytes.
      connection.setRequestProperty("Accept-Encoding", "identity")
      connection.setRequestProperty(
        "Referer",
        MoverMqdhWebPolicy.OFFICIAL_DOWNLOAD_PAGE,
      )
      // The cookie check runs again for every hop, comparing the original URI with the current
      // one, so a redirect can drop the cookie.
      request.cookieHeader
        ?.takeIf { it.isNotBlank() && mayForwardDownloadCookie(request.download.uri, validatedRequestUri) }
        ?.let { connection.setRequestProperty("Cookie", it) }

      val statusCode = connection.responseCode
      if (statusCode == HttpURLConnection.HTTP_OK) return connection
      // A redirect status on the last attempt counts as an error, just like any other status that
      // is not 200.
      if (statusCode !in REDIRECT_STATUS_CODES || attempt == MAX_REDIRECTS) {
        connection.disconnect()
        throw IOException("Meta download returned HTTP $statusCode.")
      }

      val redirectLocation = connection.getHeaderField("Location")
        ?: run {
          connection.disconnect()
          throw IOException("Meta download redirect had no destination.")
        }
      requestUri = try {
        // A relative Location such as /file.zip is resolved against the URI that was just
        // requested.
        validatedRequestUri.resolve(URI(redirectLocation))
      } catch (_: IllegalArgumentException) {
        connection.disconnect()
        throw IOException("Meta download redirect was invalid.")
      }
      connection.disconnect()
    }
    throw IOException("Meta download redirected too many times.")
  }

  private fun unwrapResponse(
    input: InputStream,
    responseFileName: String,
    outputInstaller: File,
    checkCancelled: () -> Unit,
  ) {
    // The pushback buffer holds exactly the sniffed bytes, so whichever branch runs next reads the
    // stream from its first byte.
    val pushbackInput = PushbackInputStream(input, FILE_MAGIC_BYTES)
    val magicBytes = ByteArray(FILE_MAGIC_BYTES)
    // A single read may return fewer than 4 bytes, so magicLength goes to the magic checks instead
    // of assuming a full buffer.
    val magicLength = pushbackInput.read(magicBytes)
    if (magicLength > 0) pushbackInput.unread(magicBytes, 0, magicLength)

    when {
      // The file-name suffix and the magic bytes must agree; for example, a name ending in
      // .exe.zip whose content starts with MZ falls through to the error.
      responseFileName.endsWith(ZIPPED_EXE_SUFFIX) && isZipMagic(magicBytes, magicLength) -> {
        // The ZIP entry is matched against the fixed installer name, not against the response file
        // name.
        unwrapZip(pushbackInput, INSTALLER_FILE_NAME, outputInstaller, checkCancelled)
      }
      responseFileName.endsWith(EXE_SUFFIX) && isExeMagic(magicBytes, magicLength) -> {
        copyBounded(pushbackInput, outputInstaller, MAX_INSTALLER_BYTES, checkCancelled)
      }
      else -> throw IOException("Meta download was not the expected EXE or EXE.ZIP file.")
    }
  }

  /**
   * Extracts the one entry whose last path segment equals expectedExeName and reads every other
   * entry to its end without keeping it, all under an expansion budget.
   */
  private fun unwrapZip(
    input: InputStream,
    expectedExeName: String,
    outputInstaller: File,
    checkCancelled: () -> Unit,
  ) {
    var entryCount = 0
    var selectedExecutables = 0
    var totalExpandedBytes = 0L
    ZipInputStream(input).use { archive ->
      while (true) {
        checkCancelled()
        val entry = archive.nextEntry ?: break
        entryCount += 1
        if (entryCount > MAX_ZIP_ENTRIES) throw IOException("MQDH ZIP contains too many entries.")

        // Backslashes are turned into slashes so that Windows-style paths go through the same path
        // checks.
        val normalizedEntryName = entry.name.replace('\\', '/')
        // Reject absolute paths and parent-directory segments.
        if (normalizedEntryName.startsWith('/') || normalizedEntryName.split('/').any { it == ".." }) {
          throw IOException("MQDH ZIP contains an unsafe entry path.")
        }
        // Entries that declare an oversized size are rejected before any of their bytes are read.
        if (entry.size > MAX_INSTALLER_BYTES) throw IOException("MQDH ZIP entry is too large.")

        // Only the last segment is compared, so the installer may sit inside a folder in the
        // archive.
        if (!entry.isDirectory && normalizedEntryName.substringAfterLast('/') == expectedExeName) {
          selectedExecutables += 1
          if (selectedExecutables > 1) {
            throw IOException("MQDH ZIP contains duplicate installer executables.")
          }
          // The installer's bytes also count toward the total expansion budget.
          totalExpandedBytes += copyBounded(
            input = archive,
            output = outputInstaller,
            maximumBytes = MAX_INSTALLER_BYTES,
            checkCancelled = checkCancelled,
          )
        } else {
          // Each entry gets only what is left of the budget; for example, after 100 MB have been
          // expanded, the next entry may expand to at most 220 MB.
          totalExpandedBytes += drainBounded(
            input = archive,
            maximumBytes = MAX_ZIP_EXPANDED_BYTES - totalExpandedBytes,
            checkCancelled = checkCancelled,
          )
        }
        if (totalExpandedBytes > MAX_ZIP_EXPANDED_BYTES) {
          throw IOException("MQDH ZIP expands beyond the accepted limit.")
        }
        archive.closeEntry()
      }
    }
    // Zero matching entries fails here; a second match has already failed inside the loop.
    if (selectedExecutables != 1) {
      outputInstaller.delete()
      throw IOException("MQDH ZIP did not contain one expected installer executable.")
    }
  }

  /**
   * Returns the number of bytes copied and throws as soon as the running total passes
   * maximumBytes.
   */
  private fun copyBounded(
    input: InputStream,
    output: File,
    maximumBytes: Long,
    checkCancelled: () -> Unit,
  ): Long {
    var totalBytes = 0L
    BufferedOutputStream(FileOutputStream(output), NETWORK_BUFFER_BYTES).use { destination ->
      val buffer = ByteArray(NETWORK_BUFFER_BYTES)
      while (true) {
        checkCancelled()
        val readLength = input.read(buffer)
        if (readLength < 0) break
        totalBytes += readLength
        if (totalBytes > maximumBytes) throw IOException("MQDH executable is too large.")
        destination.write(buffer, 0, readLength)
      }
    }
    return totalBytes
  }

  /**
   * Reads and discards the entry's bytes, but still counts them, so that compressed padding cannot
   * exceed the limit unnoticed.
   */
  private fun drainBounded(
    input: InputStream,
    maximumBytes: Long,
    checkCancelled: () -> Unit,
  ): Long {
    val buffer = ByteArray(NETWORK_BUFFER_BYTES)
    var totalBytes = 0L
    while (true) {
      checkCancelled()
      val readLength = input.read(buffer)
      if (readLength < 0) return totalBytes
      totalBytes += readLength
      if (totalBytes > maximumBytes) throw IOException("MQDH ZIP expands beyond the accepted limit.")
    }
  }

  private fun isZipMagic(bytes: ByteArray, length: Int): Boolean =
    length >= 4 &&
      bytes[0] == 'P'.code.toByte() &&
      bytes[1] == 'K'.code.toByte() &&
      bytes[2] == 0x03.toByte() &&
      bytes[3] == 0x04.toByte()

  private fun isExeMagic(bytes: ByteArray, length: Int): Boolean =
    length >= 2 && bytes[0] == 'M'.code.toByte() && bytes[1] == 'Z'.code.toByte()

  /**
   * The download, installer and free-space limits are each 300 MiB, which is 314,572,800 bytes;
   * ZIP expansion is allowed 320 MiB.
   */
  private companion object {
    const val CONNECT_TIMEOUT_MS = 20_000
    const val READ_TIMEOUT_MS = 60_000
    const val NETWORK_BUFFER_BYTES = 64 * 1024
    const val MAX_REDIRECTS = 5
    const val MAX_ZIP_ENTRIES = 16
    const val MAX_DOWNLOAD_BYTES = 300L * 1024L * 1024L
    const val MAX_ZIP_EXPANDED_BYTES = 320L * 1024L * 1024L
    const val MAX_INSTALLER_BYTES = 300L * 1024L * 1024L
    const val MINIMUM_FREE_SPACE_BYTES = 300L * 1024L * 1024L
    const val FILE_MAGIC_BYTES = 4
    const val INSTALLER_FILE_NAME = "Meta-Quest-Developer-Hub.exe"
    const val EXE_SUFFIX = ".exe"
    const val ZIPPED_EXE_SUFFIX = ".exe.zip"
    const val ZIP_SUFFIX = ".zip"
    val REDIRECT_STATUS_CODES = setOf(
      HttpURLConnection.HTTP_MOVED_PERM,
      HttpURLConnection.HTTP_MOVED_TEMP,
      HttpURLConnection.HTTP_SEE_OTHER,
      307,
      308,
    )
  }
}
