/*
 * Decodes an image file, scales it to the requested dot width and thresholds each pixel to black
 * or white. It then packs the result into one raster command whose rows span the whole paper
 * width. Paper width and margin become dots at 8 per mm, and alignment picks a left offset within
 * the space between the margins. Dots that would fall past the line's end are dropped, not
 * wrapped.
 */
package app.socket

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream

/**
 * Turns an image file into the ESC/POS raster bit image command (GS v 0) for a 203 dpi thermal
 * head, with a feed and cut (GS V) after it when asked.
 */
object RasterConverter {
    private const val DOTS_PER_MM = 8

    /**
     * @param widthSize width of the printed image in dots; its height keeps the aspect
     * @param paperWidth paper width in mm, which sets the width of each raster line
     * @param isCutPaper ends the raster with a feed and cut
     * @param align "left", "center" or "right" on the line
     * @param margin mm kept clear at both edges of the line
     * @return the raster bytes, or an empty array when the file does not decode as an image
     */
    fun toRaster(
        imagePath: String,
        widthSize: Int,
        paperWidth: Int,
        isCutPaper: Boolean,
        align: String,
        margin: Int,
    ): ByteArray {
        val source = BitmapFactory.decodeFile(imagePath) ?: return ByteArray(0)
        // Keeps the aspect ratio, rounded, and never goes below 1 row; a 16 x 8 image at width 384
        // gives 192 rows.
        val height = maxOf(1, Math.round(source.height.toDouble() * widthSize / source.width).toInt())
        val image = Bitmap.createScaledBitmap(source, widthSize, height, true)

        val lineDots = paperWidth * DOTS_PER_MM
        val marginDots = margin * DOTS_PER_MM
        // Free space can be negative when the image and both margins exceed the line. The clamp
        // applies only to the alignment part, so the image then starts at the left margin.
        // Example: 8 mm paper (64 dots) with a 1 mm (8-dot) margin and width 16 gives free = 64 -
        // 16 - 16 = 32. "right" then starts at 8 + 32 = 40.
        val free = lineDots - 2 * marginDots - widthSize
        val left = marginDots + when (align) {
            "center" -> free / 2
            "right" -> free
            else -> 0
        }.coerceAtLeast(0)
        // Rows are sized by the paper, not the image, rounded up to whole bytes; 64 dots give 8
        // bytes.
        val widthBytes = (lineDots + 7) / 8

        val out = ByteArrayOutputStream()
        // Mode 0 follows GS v 0. Width in bytes and height in dots follow, each as low byte then
        // high byte, making an 8-byte header.
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
        out.write(widthBytes and 0xFF)
        out.write(widthBytes shr 8)
        out.write(height and 0xFF)
        out.write(height shr 8)
        val row = ByteArray(widthBytes)
        for (y in 0 until height) {
            // The row buffer is reused, so each line starts cleared.
            row.fill(0)
            for (x in 0 until widthSize) {
                val dot = left + x
                // Dot only grows with x, so once past the paper edge the rest of the row is
                // skipped too.
                if (dot >= lineDots) break
                if (isBlack(image.getPixel(x, y))) {
                    // Bit 7 is the leftmost dot of each byte; dot 40 sets 0x80 in byte 5.
                    row[dot / 8] = (row[dot / 8].toInt() or (0x80 shr (dot % 8))).toByte()
                }
            }
            out.write(row)
        }
        if (isCutPaper) {
            // GS V 66 0: feed to the cutter and cut
            out.write(byteArrayOf(0x1D, 0x56, 0x42, 0x00))
        }
        return out.toByteArray()
    }

    /** Dark by luminance; a transparent pixel counts as white paper. */
    private fun isBlack(color: Int): Boolean {
        if (Color.alpha(color) < 128) return false
        // Weighted channel sum from 0 for black to 255 for white, so the cut at 128 falls at
        // mid-grey.
        val luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)
        return luminance < 128
    }
}
