package com.norletor.hwrservice.utils

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Runs on the IO dispatcher because opening the connection blocks; the caller must close the
 * returned stream.
 */
suspend fun downloadFile(url: String): InputStream {
    return withContext(Dispatchers.IO) {
        Timber.d("Downloading file: $url")
        URL(url).openStream()
    }
}

fun InputStream.unzipTo(destinationDir: File): List<String> {
    val zipInputStream = ZipInputStream(this)
    val extractedFiles = mutableListOf<String>()
    // The trailing separator stops a sibling such as "out2" from passing the prefix check for
    // "out".
    val destinationPath = destinationDir.canonicalPath + File.separator
    var zipEntry: ZipEntry? = zipInputStream.nextEntry
    while (zipEntry != null) {
        val newFile = File(destinationDir, zipEntry.name)
        // canonicalPath resolves "..", so an entry like "../x" lands outside the destination and
        // is skipped.
        if (!newFile.canonicalPath.startsWith(destinationPath)) {
            // Entries resolving outside the destination directory are skipped
        } else if (zipEntry.isDirectory) {
            newFile.mkdirs()
        } else {
            newFile.parentFile?.mkdirs()

            // copyStream closes only the file stream; the zip stream stays open for the next
            // entry.
            copyStream(zipInputStream, FileOutputStream(newFile.absolutePath))
            extractedFiles.add(newFile.absolutePath)
        }

        zipInputStream.closeEntry()
        zipEntry = zipInputStream.nextEntry
    }
    zipInputStream.close()
    return extractedFiles
}

@Throws(IOException::class)
fun copyStream(inputStream: InputStream, outputStream: OutputStream) {
    val out = BufferedOutputStream(outputStream)
    val b = ByteArray(32 * 1024)
    var read = inputStream.read(b)
    // read returns -1 at end of stream, which ends the loop.
    while (read > 0) {
        out.write(b, 0, read)
        read = inputStream.read(b)
    }
    out.close()
    outputStream.close()
}

fun File.dirLength(): Long {
    return this.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
}
