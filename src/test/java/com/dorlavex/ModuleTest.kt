/*
 * Runs the module as the host does against a loopback Listener to check connection reuse and
 * closing. Prints with keepAlive share one socket and a print without it closes the socket.
 * Disconnect, teardown and 30 s of idle each close a kept one. Unknown prefixes and refused ports
 * come back as resolved results with success false and an error map, not rejections. The sign-in
 * builder accepts SignInOptions or null but throws ClassCastException on any other object.
 */
package com.dorlavex

import app.signin.SignInApi
import app.signin.SignInClient
import app.signin.SignInOptions
import android.os.Looper
import com.facebook.react.bridge.Arguments
import internal.ClientSettings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Printing over LAN, disconnect, teardown and the idle sweep, and the sign-in builder, through the
 * package's module as the host calls it.
 */
@RunWith(RobolectricTestRunner::class)
class ModuleTest {
  private val text = "Hello\n".toByteArray()

  private fun print(module: DorlaVexModule, address: String, keepAlive: Boolean) =
    Host.printRaw(module, address, text, keepAlive)

  @Test
  fun printRawReachesPrinterAndKeepAliveReusesConnection() = Listener().use { printer ->
    val module = Host.module()
    assertTrue(print(module, printer.address, keepAlive = true).getBoolean("success"))
    assertTrue(print(module, printer.address, keepAlive = true).getBoolean("success"))
    // Two prints of 6 bytes make 12 bytes on a single connection, so the socket was reused.
    assertTrue(printer.await { printer.received().size == 2 * text.size })
    assertEquals(1, printer.connections.size)
    assertArrayEquals(text + text, printer.received())
    // Without keepAlive the connection is closed after the print.
    assertTrue(print(module, printer.address, keepAlive = false).getBoolean("success"))
    // Still one connection: the third print reused the kept socket and then closed it.
    assertTrue(printer.await { printer.connections.size == 1 && printer.connections[0].closed })
  }

  @Test
  fun optionsMayOmitKeepAlive() = Listener().use { printer ->
    val options = Arguments.createMap().apply { putInt("timeout", 3000) }
    assertTrue(Host.printRaw(Host.module(), printer.address, text, options = options).getBoolean("success"))
    // With keepAlive missing from the options, the connection is expected to close after the
    // print.
    assertTrue(printer.await { printer.connections.single().closed })
  }

  @Test
  fun disconnectClosesKeptConnections() = Listener().use { printer ->
    val module = Host.module()
    print(module, printer.address, keepAlive = true)
    // An empty address still closes the kept connection.
    assertEquals(true, Host.call { module.disconnect("", it) }.value)
    assertTrue(printer.await { printer.connections.single().closed })
  }

  @Test
  fun teardownClosesKeptConnections() = Listener().use { printer ->
    val module = Host.module()
    print(module, printer.address, keepAlive = true)
    // Called directly, as the host does when it tears down the bridge.
    module.onCatalystInstanceDestroy()
    assertTrue(printer.await { printer.connections.single().closed })
  }

  @Test
  fun keptConnectionIdleOver30sIsClosed() = Listener().use { printer ->
    print(Host.module(), printer.address, keepAlive = true)
    // The sweep runs every 10 s and closes what has been idle for over 30 s, not sooner.
    Thread.sleep(25000)
    // At 25 s the connection has been idle for under 30 s and must still be open.
    assertTrue(!printer.connections.single().closed)
    // The connection becomes idle past 30 s and the next sweep can come up to 10 s later, so it
    // closes by about 40 s; waiting until 45 s leaves a margin.
    assertTrue(printer.await(20000) { printer.connections.single().closed })
  }

  @Test
  fun unknownAddressTypeIsInvalidAddress() {
    // usb is not a known prefix, so the factory's E5001 comes back in the result.
    val result = print(Host.module(), "usb:1", keepAlive = false)
    assertEquals(false, result.getBoolean("success"))
    assertEquals("E5001", result.getMap("error").getString("code"))
  }

  @Test
  fun refusedLanAddressFailsRetryably() {
    // Opens and closes a listener so its port is free and refuses connections.
    val port = Listener().use { it.address }
    val error = print(Host.module(), port, keepAlive = false).getMap("error")
    // A refused connect while printing is expected as E1004 at step "connect"; testConnection
    // reports E1003 at step "test" instead.
    assertEquals("E1004", error.getString("code"))
    assertEquals("connect", error.getString("step"))
    assertTrue(error.getBoolean("retryable"))
  }

  @Test
  fun signInBuilderTakesSignInOptionsOnly() {
    // buildClient takes the options as Any?, so any type check happens inside the builder.
    val build = { options: Any? ->
      SignInApi.CLIENT_BUILDER.buildClient(
        RuntimeEnvironment.getApplication(), Looper.getMainLooper(), ClientSettings("a@example.com"), options, null, null)
    }
    assertTrue(build(SignInOptions.DEFAULT_SIGN_IN) is SignInClient)
    assertTrue(build(null) is SignInClient)
    // A String is expected to make the builder throw ClassCastException.
    try {
      build("other options")
      throw AssertionError("expected ClassCastException")
    } catch (expected: ClassCastException) {
    }
  }
}
