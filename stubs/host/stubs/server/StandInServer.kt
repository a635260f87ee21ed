// Stand-in for the game's server that the app talks to: the TCP service (the app's DataPack frames
// carrying MessagePack {f, i, d} requests and {s, m, d} replies) and the HTTP service (serial list,
// update check and download, region logo zip). Binds 127.0.0.1 on ephemeral ports; the answers are
// computed by GameEvents from the data file and from what the app sent.
package stubs.server

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.msgpack.jackson.dataformat.MessagePackFactory
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class StandInServer(dataFile: File = File("stubs/host/server-data.json")) : Closeable {
    private val packer = ObjectMapper(MessagePackFactory())
    private val game = GameEvents(this, ObjectMapper().readValue(dataFile, Map::class.java))
    private val logoDir = File(dataFile.absoluteFile.parentFile, "logo")
    private var tcp: ServerSocket? = null
    private var http: HttpServer? = null
    private val connections = CopyOnWriteArrayList<Socket>()
    @Volatile internal var update: Pair<String, ByteArray>? = null

    private val received = CopyOnWriteArrayList<String>()

    /** Event ids received over TCP, in order. */
    val events: List<String> get() = received.toList()

    val tcpUrl: String get() = "http://127.0.0.1:${tcp!!.localPort}"
    val httpUrl: String get() = "http://127.0.0.1:${http!!.address.port}/"
    val terminalId: String get() = game.terminalId

    // What the server stored, for assertions (snapshots).
    val bets: List<Map<String, Any?>> get() = synchronized(game) { game.bets.toList() }
    val payments: List<Map<String, Any?>> get() = synchronized(game) { game.payments.map { it.toMap() } }
    val settlements: List<Map<String, Any?>> get() = synchronized(game) { game.settlements.map { it.toMap() } }
    val credits: List<Map<String, Any?>> get() = synchronized(game) { game.credits.toList() }

    fun start(): StandInServer {
        val loopback = InetAddress.getByName("127.0.0.1")
        val server = ServerSocket(0, 50, loopback).also { tcp = it }
        daemon("stand-in-tcp") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                connections += socket
                daemon("stand-in-conn") { serve(socket) }
            }
        }
        http = HttpServer.create(InetSocketAddress(loopback, 0), 0).apply {
            createContext("/") { exchange -> try { route(exchange) } finally { exchange.close() } }
            start()
        }
        return this
    }

    /** The StartupInfoNovo getStartupInfo would send; a given device takes the terminal if it is free. */
    fun startupInfo(deviceId: String? = null): Map<String, Any?> = synchronized(game) {
        if (deviceId != null && game.holder == null) game.holder = deviceId
        game.startupInfo()
    }

    /** Marks a PIX pre-settlement paid; false when no PIX has that id. */
    fun markPixPaid(id: String): Boolean = synchronized(game) {
        val pix = game.settlements.firstOrNull { it["id"] == id && it["tipo"] == "PIX" } ?: return false
        pix["status"] = "Pago"
        true
    }

    /** Hands the terminal to another device: this one now gets "TKI" and terminal_invalido. */
    fun takeTerminal(otherDeviceId: String) = synchronized(game) { game.holder = otherDeviceId }

    /** While set, every request is refused with "terminal_invalido". */
    fun invalidateTerminal(invalid: Boolean = true) = synchronized(game) { game.invalid = invalid }

    /** Offers an update: the version check answers [fileName], the download serves [bytes] and bets are refused as outdated. */
    fun offerUpdate(fileName: String, bytes: ByteArray) {
        update = fileName to bytes
    }

    /** Closes every open TCP connection, as a server dropping its sockets does; new ones are still accepted. */
    fun dropConnections() = connections.forEach { runCatching { it.close() } }

    override fun close() {
        http?.stop(0)
        tcp?.close()
        dropConnections()
    }

    // One thread per connection: reads frames until the client goes away, one reply frame each.
    private fun serve(socket: Socket) = socket.use {
        val input = DataInputStream(BufferedInputStream(it.getInputStream()))
        val output = it.getOutputStream()
        while (true) {
            val payload = readFrame(input) ?: break
            val reply = try {
                answer(packer.readValue(payload, Map::class.java))
            } catch (e: Exception) {
                mapOf("s" to false, "m" to "Erro no servidor: ${e.message}", "d" to null)
            }
            output.write(frame(packer.writeValueAsBytes(reply)))
            output.flush()
        }
        connections -= socket
    }

    private fun answer(request: Map<*, *>): Map<String, Any?> {
        val event = request["f"]?.toString() ?: ""
        received += event
        return synchronized(game) { game.handle(event, request["i"]?.toString(), request["d"]) }
    }

    // DataPack: u16 0x4A43, u8 flags (1 = gzip), u16 size, payload, u32 CRC-32 of all before it.
    // A frame with a bad CRC is skipped; bytes before a start marker are dropped. Null at end of stream.
    private fun readFrame(input: DataInputStream): ByteArray? {
        try {
            while (true) {
                var marker = input.readUnsignedShort()
                while (marker != MARKER) marker = ((marker shl 8) or input.readUnsignedByte()) and 0xFFFF
                val flags = input.readUnsignedByte()
                val body = ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
                val crc = input.readInt()
                if (crc(header(flags, body.size) + body) != crc) continue
                return if (flags == 1) GZIPInputStream(body.inputStream()).readBytes() else body
            }
        } catch (e: EOFException) {
            return null
        } catch (e: IOException) {
            return null
        }
    }

    // Replies are gzipped above 100 bytes, as the app does, so they stay far below the u16 size.
    private fun frame(payload: ByteArray): ByteArray {
        val zip = payload.size > 100
        val body = if (zip) ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write(payload) } }.toByteArray() else payload
        check(body.size <= 0xFFFF) { "reply too large: ${body.size} bytes" }
        val head = header(if (zip) 1 else 0, body.size) + body
        return head + ByteBuffer.allocate(4).putInt(crc(head)).array()
    }

    private fun header(flags: Int, size: Int) =
        ByteBuffer.allocate(5).putShort(MARKER.toShort()).put(flags.toByte()).putShort(size.toShort()).array()

    private fun crc(bytes: ByteArray) = CRC32().apply { update(bytes) }.value.toInt()

    private fun route(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val offer = update
        val (code, body) = when (exchange.requestURI.path) {
            "/serialBugado" -> 200 to game.badSerials().toByteArray()
            "/pls_developCheckVersion" -> 200 to (offer?.first ?: "").toByteArray()
            "/pls_developDownload" ->
                if (offer != null && query["file"] == offer.first) 200 to offer.second else 404 to ByteArray(0)
            "/logo" -> if (query["file"] == game.regionId) 200 to logoZip() else 404 to ByteArray(0)
            else -> 404 to ByteArray(0)
        }
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    // The region's images, as the app unpacks them into its "images" folder.
    private fun logoZip(): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for (name in listOf("ic_splash.png", "ic_login.png", "ic_toolbar.png", "ic_impressao.png")) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(File(logoDir, name).readBytes())
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    private fun daemon(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true }.start()

    private companion object {
        const val MARKER = 0x4A43
    }
}
