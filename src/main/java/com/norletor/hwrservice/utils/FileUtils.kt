/*
 * Downloads a remote file as a stream, unpacks a zip stream into a directory and sums the sizes of
 * files under a directory. unzipTo reads entries in order, skips any that resolve outside the
 * destination, creates directories, and hands each file entry to copyStream. It returns the
 * absolute paths of written files only. copyStream closes the output stream it is given.
 */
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

suspend fun downloadFile(url: String): InputStream {
    // The connection opens on the IO dispatcher; the caller must close the returned stream.
    return withContext(Dispatchers.IO) {
        Timber.d("Downloading file: $url")
        URL(url).openStream()
    }
}

@Throws(IOException::class)
fun InputStream.unzipTo(destinationDir: File): List<String> {
    val files = mutableListOf<String>()
    val zipInputStream = ZipInputStream(this)
    var entry: ZipEntry? = zipInputStream.nextEntry
    // The trailing separator stops a sibling such as "/a/out2/x" from passing the prefix check
    // against "/a/out".
    val destinationPath = destinationDir.canonicalPath + File.separator

    while (entry != null) {
        val file = File(destinationDir, entry.name)
        // Skip entries that would resolve outside the destination directory
        if (!file.canonicalPath.startsWith(destinationPath)) {
            zipInputStream.closeEntry()
            entry = zipInputStream.nextEntry
            continue
        }
        if (entry.isDirectory) {
            file.mkdirs()
            zipInputStream.closeEntry()
            entry = zipInputStream.nextEntry
            continue
        }

        file.parentFile?.mkdirs()

        // copyStream already closes this stream, so use closes it a second time.
        FileOutputStream(file.absolutePath).use { copyStream(zipInputStream, it) }
        zipInputStream.closeEntry()

        files.add(file.absolutePath)

        entry = zipInputStream.nextEntry
    }

    // Closing the zip stream also closes the receiver stream.
    zipInputStream.close()

    return files
}

@Throws(IOException::class)
fun copyStream(inputStream: InputStream, outputStream: OutputStream) {
    val bufferedOutputStream = BufferedOutputStream(outputStream)

    val buffer = ByteArray(32 * 1024)
    var read = inputStream.read(buffer)
    // read returns -1 at end of stream, which ends the loop.
    while (read > 0) {
        bufferedOutputStream.write(buffer, 0, read)
        read = inputStream.read(buffer)
    }
    bufferedOutputStream.close()
    outputStream.close()
}

fun File.dirLength(): Long {
    // Only regular files add to the total, including those in nested directories.
    return walkTopDown().filter { it.isFile }.map { it.length() }.sum()
}
