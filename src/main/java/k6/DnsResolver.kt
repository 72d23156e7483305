/*
 * An OkHttp Dns that passes every lookup to the system resolver.
 */
package k6

import okhttp3.Dns
import java.net.InetAddress

/**
 * The system's DNS.
 */
class DnsResolver : Dns {
    override fun lookup(hostname: String): List<InetAddress> = Dns.SYSTEM.lookup(hostname)
}
