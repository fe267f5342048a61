// Stand-in for the download server of language packs, on loopback. It serves
// resources_manifest.json from stubs/packs with its own address in place of {url}, and
// <version>/<locale>.zip, each zip made on request from stubs/packs' conf/<locale>.conf and
// resources/<locale>/. Point the app at it with the system property hwr.download.url.
package com.norletor.hwrservice.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class DownloadServer(private val packs: File = File("stubs/packs")) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val locale = Regex("/[^/]+/(\\w+)\\.zip").matchEntire(path)?.groupValues?.get(1)
            val conf = File(packs, "conf/$locale.conf")
            when {
                path == "/resources_manifest.json" -> {
                    val body = File(packs, "resources_manifest.json").readText().replace("{url}", url).toByteArray()
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
                locale != null && conf.isFile -> {
                    exchange.sendResponseHeaders(200, 0)
                    ZipOutputStream(exchange.responseBody).use { zip ->
                        (listOf(conf) + File(packs, "resources/$locale").walkTopDown().filter { it.isFile }).forEach {
                            zip.putNextEntry(ZipEntry(it.relativeTo(packs).invariantSeparatorsPath))
                            it.inputStream().use { input -> input.copyTo(zip) }
                            zip.closeEntry()
                        }
                    }
                }
                else -> {
                    exchange.sendResponseHeaders(404, -1)
                    exchange.close()
                }
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
