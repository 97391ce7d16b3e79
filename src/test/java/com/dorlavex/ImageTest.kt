/*
 * Prints a generated PNG through printImage to a Listener and checks the raster it receives.
 * Alignment and margin are checked by calling RasterConverter directly. 8 mm paper gives 64 dots,
 * or 8 bytes per row. With a 16-dot image whose left half is black, the first left-aligned row
 * reads 0xFF followed by seven zero bytes.
 */
package com.dorlavex

import android.graphics.Bitmap
import android.graphics.Color
import app.socket.RasterConverter
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An image file printed as an ESC/POS raster. */
@RunWith(RobolectricTestRunner::class)
class ImageTest {
  /** A 16 x 8 PNG: a black 8 x 8 square on the left, white on the right. */
  private fun png(): String {
    // Saved as a lossless PNG in a temp file, so the decoded pixels are exactly black and white.
    val bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.WHITE)
    for (x in 0 until 8) for (y in 0 until 8) bitmap.setPixel(x, y, Color.BLACK)
    val file = File.createTempFile("square", ".png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.path
  }

  private val allOptions = Arguments.createMap().apply {
    putInt("widthPx", 16)
    putInt("paperWidthMm", 8)
    putBoolean("keepAlive", false)
    putInt("timeout", 3000)
    putBoolean("isCutPaper", true)
    putDouble("marginMm", 0.0)
    // alignNum 0 is expected to place the image at the left, as the first row shows.
    putInt("alignNum", 0)
  }

  private fun print(address: String, path: String, options: ReadableMap = allOptions) = Host.call {
    Host.module().printImage(address, path, options, it)
  }.value as ReadableMap

  /**
   * Skips the 8-byte header and takes one 8-byte row for 8 mm paper.
   */
  private fun firstRow(raster: ByteArray) = raster.copyOfRange(8, 16).map { it.toInt() and 0xFF }

  @Test
  fun printImageSendsRasterAndCut() = Listener().use { printer ->
    assertTrue(print(printer.address, png()).getBoolean("success"))
    // GS v 0, 8 bytes (64 dots of 8 mm paper) wide, 8 dots high; 8 rows; GS V cut
    val expected = 8 + 8 * 8 + 4
    // Waits for exactly 76 bytes, since the listener may receive the data in several reads.
    assertTrue(printer.await { printer.received().size == expected })
    val raster = printer.received()
    // Width 8 and height 8, each followed by a zero high byte.
    assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0, 8, 0, 8, 0), raster.copyOfRange(0, 8))
    assertEquals(listOf(0xFF, 0, 0, 0, 0, 0, 0, 0), firstRow(raster))
    assertArrayEquals(byteArrayOf(0x1D, 0x56, 0x42, 0), raster.copyOfRange(expected - 4, expected))
  }

  @Test
  fun absentOptionsTakeTheirDefaults() = Listener().use { printer ->
    val options = Arguments.createMap().apply { putInt("paperWidthMm", 8) }
    assertTrue(print(printer.address, png(), options).getBoolean("success"))
    // 384 x 192 px on the 8 bytes of 8 mm paper, not cut
    assertTrue(printer.await { printer.connections.singleOrNull()?.closed == true })
    // The 384-dot image is clipped to 64 dots: 8 header bytes plus 192 rows of 8 bytes, with no
    // cut command.
    assertEquals(8 + 8 * 192, printer.received().size)
  }

  @Test
  fun missingImageIsDecodeError() {
    // Nothing listens on port 9; the expected E5004 shows the missing file is reported rather than
    // a connection error.
    val result = print("lan:127.0.0.1:9", "/no/such/image.png")
    assertEquals(false, result.getBoolean("success"))
    assertEquals("E5004", result.getMap("error").getString("code"))
  }

  @Test
  fun alignAndMarginPlaceTheImage() {
    val path = png()
    fun row(align: String, margin: Int) = firstRow(RasterConverter.toRaster(path, 16, 8, false, align, margin))
    // Centered on 64 dots: (64 - 16) / 2 = 24, so black dots 24-31 fill byte 3.
    assertEquals(listOf(0, 0, 0, 0xFF, 0, 0, 0, 0), row("center", 0))
    // With 8-dot margins, free = 64 - 16 - 16 = 32, so the image starts at dot 40, in byte 5.
    assertEquals(listOf(0, 0, 0, 0, 0, 0xFF, 0, 0), row("right", 1))
    // A left-aligned image starts after the 8-dot margin, in byte 1.
    assertEquals(listOf(0, 0xFF, 0, 0, 0, 0, 0, 0), row("left", 1))
    // Without a cut, the raster is 8 header bytes plus 8 rows of 8 bytes.
    assertEquals(8 + 8 * 8, RasterConverter.toRaster(path, 16, 8, false, "left", 0).size)
  }
}
