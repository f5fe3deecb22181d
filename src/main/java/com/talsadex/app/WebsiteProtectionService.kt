/*
 * Website protection: a local VPN that carries only DNS. Every DNS query the device sends goes to
 * the tunnel's resolver address; a query for a blocked domain is answered "no such domain" here,
 * any other is passed to the network's own resolver and its answer handed back. A domain is
 * blocked when it (or a parent domain) is on the user's block list and not on the allow list, or
 * when the cached rules classify it under a category the user has switched on. The rules and lists
 * live in the talsadex_website_protection preferences that WebsiteProtectionContent edits.
 */
package com.talsadex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.mutableStateOf
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import org.json.JSONObject

class WebsiteProtectionService : VpnService() {
    companion object {
        const val START = "com.talsadex.app.WEBSITE_PROTECTION_START"
        const val STOP = "com.talsadex.app.WEBSITE_PROTECTION_STOP"
        private const val PREFS = "talsadex_website_protection"
        private const val CHANNEL = "website_protection"
        private const val NOTIFICATION_ID = 2705
        // The tunnel's own address and the resolver address it routes; both stay inside the device.
        private const val TUNNEL_ADDRESS = "10.111.0.2"
        private const val TUNNEL_DNS = "10.111.0.1"

        /** Whether the tunnel is up; the screen reads it to offer on or off. */
        val active = mutableStateOf(false)

        val categoryNames = listOf("MALWARE", "PHISHING", "SCAM", "CHILD_EXPLOITATION", "ADULT", "GAMBLING", "OTHER")

        /** Categories blocked until the user switches them off; the screen shows the same defaults. */
        private val defaultCategories = setOf("MALWARE", "PHISHING", "SCAM", "CHILD_EXPLOITATION")

        private val label = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")

        /**
         * The bare domain of what the user typed ("https://Shop.Example.com/a" gives
         * "shop.example.com"), or null when it is not a domain name with at least two labels.
         */
        fun canonical(input: String): String? {
            val host = input.trim().lowercase().substringAfter("://").substringBefore('/').substringBefore('?').substringBefore(':').trimEnd('.')
            val labels = host.split('.')
            if (host.length > 253 || labels.size < 2 || labels.any { !label.matches(it) }) return null
            // The top-level label is never all digits, which also keeps IP addresses out.
            return if (labels.last().all { it.isDigit() }) null else host
        }

        /** The domain and each parent it belongs to: "a.b.com", "b.com", "com". */
        private fun domainChain(host: String) = generateSequence(host) { it.substringAfter('.', "").ifEmpty { null } }

        /** The allow list wins over everything; then the block list; then the cached classification. */
        fun blocked(preferences: SharedPreferences, host: String): Boolean {
            val chain = domainChain(host.lowercase().trimEnd('.')).toList()
            val allow = preferences.getStringSet("allow", emptySet()).orEmpty()
            if (chain.any { it in allow }) return false
            val block = preferences.getStringSet("block", emptySet()).orEmpty()
            if (chain.any { it in block }) return true
            val rules = runCatching { JSONObject(preferences.getString("rules_cache", "{}") ?: "{}") }.getOrDefault(JSONObject())
            val category = chain.firstNotNullOfOrNull { rules.optString(it).ifBlank { null } } ?: return false
            return preferences.getBoolean("category_$category", category in defaultCategories)
        }
    }

    private var tunnel: ParcelFileDescriptor? = null
    private var worker: Thread? = null
    private val preferences: SharedPreferences get() = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == STOP) {
            stopProtection()
            return START_NOT_STICKY
        }
        startProtection()
        return START_STICKY
    }

    /** The user took the VPN away in system settings: protection is off until asked for again. */
    override fun onRevoke() {
        preferences.edit().putBoolean("requested", false).apply()
        stopProtection()
    }

    override fun onDestroy() {
        closeTunnel()
        super.onDestroy()
    }

    private fun startProtection() {
        preferences.edit().putBoolean("requested", true).apply()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Website protection", NotificationManager.IMPORTANCE_LOW))
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_launcher).setContentTitle("Website protection is on").setOngoing(true).build()
        )
        if (tunnel == null) {
            // establish() gives null when consent was withdrawn meanwhile; protection then stays off.
            tunnel = runCatching {
                Builder().setSession("Website protection").addAddress(TUNNEL_ADDRESS, 32).addDnsServer(TUNNEL_DNS).addRoute(TUNNEL_DNS, 32).establish()
            }.getOrNull()
            tunnel?.let { fd -> worker = Thread({ serve(fd) }, "website-protection").apply { start() } }
        }
        if (tunnel == null) {
            stopProtection()
            return
        }
        active.value = true
    }

    private fun stopProtection() {
        closeTunnel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeTunnel() {
        worker?.interrupt()
        worker = null
        runCatching { tunnel?.close() }
        tunnel = null
        active.value = false
    }

    /** The network's own resolver, outside the tunnel. */
    private fun upstreamResolver(): InetAddress? {
        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return connectivity.allNetworks
            .filter { connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == false }
            .flatMap { connectivity.getLinkProperties(it)?.dnsServers.orEmpty() }
            .firstOrNull { it is Inet4Address }
    }

    /** Reads IPv4/UDP DNS queries from the tunnel until it closes, answering each one. */
    private fun serve(fd: ParcelFileDescriptor) {
        val input = FileInputStream(fd.fileDescriptor)
        val output = FileOutputStream(fd.fileDescriptor)
        val packet = ByteArray(32767)
        while (!Thread.currentThread().isInterrupted) {
            val length = runCatching { input.read(packet) }.getOrDefault(-1)
            if (length < 0) break
            val ihl = (packet[0].toInt() and 0x0F) * 4
            // Only IPv4 UDP to port 53 carries a query; anything else is dropped.
            if (length < ihl + 20 || packet[0].toInt() shr 4 != 4 || packet[9].toInt() != 17 || port(packet, ihl + 2) != 53) continue
            val query = packet.copyOfRange(ihl + 8, length)
            val name = queryName(query) ?: continue
            val answer = if (blocked(preferences, name)) noSuchDomain(query) else forward(query) ?: continue
            runCatching { output.write(udpReply(packet, ihl, answer)) }
        }
    }

    private fun port(b: ByteArray, at: Int) = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)

    /** The first question's name, "www.example.com"; null for a malformed or compressed name. */
    private fun queryName(dns: ByteArray): String? {
        var at = 12
        val labels = mutableListOf<String>()
        while (at < dns.size) {
            val size = dns[at].toInt() and 0xFF
            if (size == 0) return labels.joinToString(".").ifEmpty { null }
            if (size > 63 || at + 1 + size > dns.size) return null
            labels += String(dns, at + 1, size, Charsets.US_ASCII)
            at += 1 + size
        }
        return null
    }

    /** The query turned into a reply with no answers and code 3, "no such domain". */
    private fun noSuchDomain(query: ByteArray): ByteArray {
        val reply = query.copyOf()
        reply[2] = (0x80 or (query[2].toInt() and 0x79)).toByte()
        reply[3] = 0x83.toByte()
        for (i in 6 until 12) reply[i] = 0
        return reply
    }

    private fun forward(query: ByteArray): ByteArray? = runCatching {
        val resolver = upstreamResolver() ?: return null
        DatagramSocket().use { socket ->
            // Protected, so the query leaves by the real network instead of looping into the tunnel.
            protect(socket)
            socket.soTimeout = 5000
            socket.send(DatagramPacket(query, query.size, resolver, 53))
            val buffer = ByteArray(4096)
            val received = DatagramPacket(buffer, buffer.size)
            socket.receive(received)
            buffer.copyOf(received.length)
        }
    }.getOrNull()

    /** An IPv4/UDP packet from the query's destination back to its sender, carrying [dns]. */
    private fun udpReply(request: ByteArray, ihl: Int, dns: ByteArray): ByteArray {
        val total = 28 + dns.size
        val out = ByteArray(total)
        out[0] = 0x45; out[6] = 0x40; out[8] = 64; out[9] = 17
        out[2] = (total shr 8).toByte(); out[3] = total.toByte()
        System.arraycopy(request, 16, out, 12, 4)
        System.arraycopy(request, 12, out, 16, 4)
        var sum = 0
        for (i in 0 until 20 step 2) sum += port(out, i)
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        out[10] = (sum.inv() shr 8).toByte(); out[11] = sum.inv().toByte()
        // Ports swap; a zero UDP checksum means "not computed", which IPv4 allows.
        System.arraycopy(request, ihl + 2, out, 20, 2)
        System.arraycopy(request, ihl, out, 22, 2)
        out[24] = ((8 + dns.size) shr 8).toByte(); out[25] = (8 + dns.size).toByte()
        System.arraycopy(dns, 0, out, 28, dns.size)
        return out
    }
}
