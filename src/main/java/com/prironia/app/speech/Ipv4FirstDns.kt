/*
 * Wraps the system resolver and moves IPv4 addresses ahead of IPv6 ones. The stable sort keeps
 * each family's original order.
 */
package com.prironia.app.speech

import java.net.Inet6Address
import java.net.InetAddress

import okhttp3.Dns

/**
 * 系统解析结果中 IPv4 地址排在 IPv6 地址之前。
 */
object Ipv4FirstDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = Dns.SYSTEM.lookup(hostname)
        return addresses.sortedBy { it is Inet6Address }
    }
}
