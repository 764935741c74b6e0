/*
 * Answers DNS requests from the sing-box library by running them through Android's DnsResolver on
 * the network DefaultNetworkMonitor reports as default. Both entry points block the calling thread
 * with runBlocking until a resolver callback resumes a suspended coroutine. Each call therefore
 * returns only after a result or error has been written to the ExchangeContext. The context's
 * cancel hook is tied to a CancellationSignal, so the library can abort a query in flight.
 * exchange forwards whole wire-format DNS messages, while lookup resolves a name to a list of
 * addresses.
 */
package com.mivonia.proxy.singbox

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import android.system.ErrnoException
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.LocalDNSTransport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.runBlocking
import java.net.InetAddress
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/** Resolves DNS using the current default network (sing-box local DNS callback). */
object LocalResolver : LocalDNSTransport {

    override fun raw(): Boolean = true

    override fun exchange(ctx: ExchangeContext, message: ByteArray) {
        // error() throws IllegalStateException before any query starts when no default network is
        // known, so a query never goes out on an unspecified network.
        val network = DefaultNetworkMonitor.defaultNetwork ?: error("missing default network")
        runBlocking {
            suspendCoroutine<Unit> { cont ->
                val signal = CancellationSignal()
                // Registered before the query is sent, so a cancel that arrives at any point
                // reaches the resolver through the signal.
                ctx.onCancel(signal::cancel)
                val callback = object : DnsResolver.Callback<ByteArray> {
                    override fun onAnswer(answer: ByteArray, rcode: Int) {
                        // An rcode of 0 is NOERROR, and the answer bytes are passed on unchanged;
                        // any other value, e.g. 3 (NXDOMAIN), is reported as a numeric error code
                        // instead.
                        if (rcode == 0) {
                            ctx.rawSuccess(answer)
                        } else {
                            ctx.errorCode(rcode)
                        }
                        cont.resume(Unit)
                    }

                    override fun onError(error: DnsResolver.DnsException) {
                        val cause = error.cause
                        // Failures that carry an errno are reported to the context and the call
                        // returns normally; any other DnsException is rethrown out of runBlocking
                        // to the caller.
                        if (cause is ErrnoException) {
                            ctx.errnoCode(cause.errno)
                            cont.resume(Unit)
                        } else {
                            cont.resumeWithException(error)
                        }
                    }
                }
                // Callbacks run on IO dispatcher threads rather than the thread blocked in
                // runBlocking, which is what lets them resume the coroutine.
                DnsResolver.getInstance().rawQuery(
                    network,
                    message,
                    DnsResolver.FLAG_EMPTY,
                    Dispatchers.IO.asExecutor(),
                    signal,
                    callback,
                )
            }
        }
    }

    override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
        val defaultNetwork = DefaultNetworkMonitor.defaultNetwork ?: error("missing default network")
        runBlocking {
            suspendCoroutine<Unit> { cont ->
                val signal = CancellationSignal()
                ctx.onCancel(signal::cancel)
                val callback = object : DnsResolver.Callback<Collection<InetAddress>> {
                    override fun onAnswer(answer: Collection<InetAddress>, rcode: Int) {
                        if (rcode == 0) {
                            // Addresses are sent as one newline-separated string, one address per
                            // line; an empty answer yields an empty string.
                            ctx.success(answer.mapNotNull { it.hostAddress }.joinToString("\n"))
                        } else {
                            ctx.errorCode(rcode)
                        }
                        cont.resume(Unit)
                    }

                    override fun onError(error: DnsResolver.DnsException) {
                        val cause = error.cause
                        if (cause is ErrnoException) {
                            ctx.errnoCode(cause.errno)
                            cont.resume(Unit)
                        } else {
                            cont.resumeWithException(error)
                        }
                    }
                }
                // Query only A or AAAA records when the network asks for one address family
                val qType = when {
                    // Only the last character matters: e.g. "tcp4" selects TYPE_A, "udp6" selects
                    // TYPE_AAAA, and "udp" gives null.
                    network.endsWith("4") -> DnsResolver.TYPE_A
                    network.endsWith("6") -> DnsResolver.TYPE_AAAA
                    else -> null
                }
                if (qType != null) {
                    DnsResolver.getInstance().query(
                        defaultNetwork,
                        domain,
                        qType,
                        DnsResolver.FLAG_EMPTY,
                        Dispatchers.IO.asExecutor(),
                        signal,
                        callback,
                    )
                } else {
                    // Without a query type, the resolver asks for both address families.
                    DnsResolver.getInstance().query(
                        defaultNetwork,
                        domain,
                        DnsResolver.FLAG_EMPTY,
                        Dispatchers.IO.asExecutor(),
                        signal,
                        callback,
                    )
                }
            }
        }
    }
}
