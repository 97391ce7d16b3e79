/*
 * Plays the React Native host and a LAN printer. Host.module builds the module through
 * DorlaVexPackage as the host would. Host.call passes an anonymous Promise and idles the main
 * looper until it settles, so work the module posts to the main thread can run. Listener opens a
 * loopback server on a free port and records each accepted connection's bytes on its own thread.
 * It marks a connection closed when its peer ends it, and tests poll that state with await.
 */
package com.dorlavex

import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

/** Does the host's part: takes the module from the package and waits for a promise's answer. */
object Host {
  fun module(): DorlaVexModule =
    DorlaVexPackage().createNativeModules(ReactApplicationContext(RuntimeEnvironment.getApplication()))
      .single() as DorlaVexModule

  class Answer(val value: Any?, val rejectCode: String?)

  /** Calls [method] with a promise and runs the main looper until it resolves or rejects. */
  fun call(method: (Promise) -> Unit): Answer {
    var answer: Answer? = null
    method(object : Promise {
      override fun resolve(value: Any?) { answer = Answer(value, null) }
      // Only the code is kept; the message and throwable are dropped.
      override fun reject(code: String, message: String?, throwable: Throwable?) { answer = Answer(null, code) }
    })
    /**
     * Polls every 5 ms for up to 20 s; a promise still unsettled then fails the test with an
     * AssertionError.
     */
    val deadline = System.currentTimeMillis() + 20000
    while (answer == null && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    return answer ?: throw AssertionError("promise not settled")
  }

  /** Calls printRaw as JavaScript does, with the bytes as numbers 0-255, and returns its result. */
  fun printRaw(
    module: DorlaVexModule, address: String, data: ByteArray, keepAlive: Boolean = false,
    options: ReadableMap = Arguments.createMap().apply {
      // The default options hold only keepAlive and a 3 s timeout; passing options replaces both.
      putBoolean("keepAlive", keepAlive)
      putInt("timeout", 3000)
    },
  ): ReadableMap = call {
    // Kotlin bytes are signed, so masking with 0xFF gives 0-255 and 0x80 is sent as 128, not -128.
    val bytes = Arguments.createArray().apply { data.forEach { b -> pushInt(b.toInt() and 0xFF) } }
    module.printRaw(address, bytes, options, it)
  }.value as ReadableMap
}

/** A LAN printer on 127.0.0.1: each accepted connection's bytes, and whether it has been closed. */
class Listener : AutoCloseable {
  class Connection { val bytes = ByteArrayOutputStream(); @Volatile var closed = false }

  /**
   * Port 0 lets the system pick a free port, with a backlog of 8, bound to loopback only.
   */
  private val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
  val connections = CopyOnWriteArrayList<Connection>()
  val address = "lan:127.0.0.1:${server.localPort}"

  init {
    Thread {
      while (!server.isClosed) {
        // accept throws once close shuts the server, which ends this accept loop.
        val socket = runCatching { server.accept() }.getOrNull() ?: break
        val connection = Connection().also { connections += it }
        Thread {
          socket.getInputStream().use { input ->
            val buffer = ByteArray(4096)
            while (true) {
              // A read error counts as end of stream, so the connection is marked closed either
              // way.
              val n = runCatching { input.read(buffer) }.getOrDefault(-1)
              if (n < 0) break
              // Locked per connection so received() never copies a buffer while it is being
              // written.
              synchronized(connection) { connection.bytes.write(buffer, 0, n) }
            }
          }
          // closed turns true only when the peer closes or a read fails; this is how tests see the
          // module close its socket.
          connection.closed = true
        }.start()
      }
    }.start()
  }

  /** Waits until [condition] holds, for up to [ms] milliseconds. */
  fun await(ms: Long = 5000, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + ms
    // The condition is checked once more after the loop, so one that turns true at the deadline
    // still counts.
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    return condition()
  }

  /**
   * Concatenates every connection's bytes in accept order, each copied under its own lock.
   */
  fun received(): ByteArray = connections.flatMap { c -> synchronized(c) { c.bytes.toByteArray().toList() } }.toByteArray()

  /**
   * Closes only the server socket; accepted connections stay open until their peer closes them.
   */
  override fun close() = server.close()
}
