/*
 * Keeps one cached printer connection per address, reusing it while it reports ready and otherwise
 * opening a new one through PrintConnectionFactory. printImage turns an image file into raster
 * bytes and passes them to printRaw, which sends them, waits a drain delay, and then either caches
 * the connection or closes it. A background loop closes cached entries that have gone unused too
 * long. The connections map is shared by print calls, disconnect and that loop. shutdown stops the
 * loop and closes everything, and the print methods report failures through PrintResult instead of
 * throwing.
 */
package app.socket

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class PrinterConnectionManager(private val context: Context? = null) {
	private val connections = ConcurrentHashMap<String, ConnectionEntry>()
	private val pendingConnections = ConcurrentHashMap<String, Any>()
	// Periodically closes connections that have been idle too long
	private val cleanupJob =
			GlobalScope.launch {
				// The loop runs until cleanupJob is cancelled by shutdown, which interrupts it at
				// delay.
				while (isActive) {
					delay(10000)
					removeIdleConnections()
				}
			}

	/**
	 * lastUsed starts at creation time and is refreshed on reuse and after each send;
	 * removeIdleConnections compares it against the current time.
	 */
	private data class ConnectionEntry(val connection: PrintConnection, var lastUsed: Long = System.currentTimeMillis())

	private fun removeIdleConnections() {
		val now = System.currentTimeMillis()
		val idleTimeout = 30000L
		connections.entries.removeIf { (addr, entry) ->
			if (now - entry.lastUsed > idleTimeout) {
				Log.d(TAG, "[Native:Android] cleanup: Closing idle $addr")
				try {
					entry.connection.close()
				} catch (e: Exception) {
					Log.w(TAG, "[Native:Android] cleanup: Error closing ${e.message}")
				}
				// Returning true removes the entry even if close threw, so a connection that
				// failed to close is not kept.
				true
			} else false
		}
	}

	fun shutdown() {
		cleanupJob.cancel()
		disconnect()
	}

	/**
	 * A null address closes every cached connection; an address with no entry does nothing.
	 */
	fun disconnect(address: String? = null) {
		if (address == null) {
			Log.d(TAG, "[Native:Android] disconnect: Closing all connections")
			for (entry in connections.values) {
				try {
					entry.connection.close()
				} catch (e: Exception) {
					Log.w(TAG, "[Native:Android] disconnect: Error ${e.message}")
				}
			}
			connections.clear()
		} else {
			val entry = connections.remove(address)
			if (entry != null) {
				Log.d(TAG, "[Native:Android] disconnect: Closing $address")
				try {
					entry.connection.close()
				} catch (e: Exception) {
					Log.w(TAG, "[Native:Android] disconnect: Error ${e.message}")
				}
			}
		}
	}

	/**
	 * A new connection is returned but not stored here; printRaw decides whether to cache it. Null
	 * means the connection could not be made.
	 */
	private suspend fun getConnection(address: String, timeout: Long): ConnectionEntry? =
			withContext(Dispatchers.IO) {
				val existing = connections[address]
				if (existing != null) {
					// An entry that is no longer ready is dropped and closed, and control falls
					// through to create a replacement.
					if (existing.connection.isReady) {
						Log.d(TAG, "[Native:Android] getConnection: Reusing existing for $address")
						existing.lastUsed = System.currentTimeMillis()
						return@withContext existing
					} else {
						Log.d(TAG, "[Native:Android] getConnection: Removing dead connection")
						connections.remove(address)
						existing.connection.close()
					}
				}

				Log.d(TAG, "[Native:Android] getConnection: Creating new for $address")
				// An address that does not parse throws its PrinterException to the caller.
				val newConnection = PrintConnectionFactory.createConnection(address, context)
				try {
					// connect must finish within timeout and return exactly true; a
					// timeout (null) or false closes the new connection and yields null.
					val ready = withTimeoutOrNull(timeout) { newConnection.connect(2, 500) }
					if (ready == true) {
						Log.d(TAG, "[Native:Android] getConnection SUCCESS: Connected to $address")
						return@withContext ConnectionEntry(newConnection)
					} else {
						Log.e(TAG, "[Native:Android] getConnection FAILED: Cannot connect to $address")
						newConnection.close()
						return@withContext null
					}
				} catch (e: Exception) {
					Log.e(TAG, "[Native:Android] getConnection ERROR: ${e.message}", e)
					newConnection.close()
					return@withContext null
				}
			}

	suspend fun printImage(
		address: String,
		imagePath: String,
		widthSize: Int,
		paperWidth: Int?,
		keepAlive: Boolean,
		timeout: Long,
		isCutPaper: Boolean,
		margin: Double,
		align: Int,
	): PrintResult =
		withContext(Dispatchers.IO) {
			Log.d(
				TAG,
				"[Native:Android] printImage START: path=$imagePath, width=${widthSize}px, paperWidth=${paperWidth}mm, margin=${margin}mm, align=$align"
			)
			try {
				// Only 1 and 2 select center and right; 0, negatives and any other value mean
				// left.
				val alignStr = when (align) {
					1 -> "center"
					2 -> "right"
					else -> "left"
				}
				// A null paperWidth becomes 80, and margin is truncated toward zero, so 2.9
				// becomes 2.
				val data = RasterConverter.toRaster(imagePath, widthSize, paperWidth ?: 80, isCutPaper, alignStr, margin.toInt())
				// An empty raster stops here before any connection is opened.
				if (data.isEmpty()) {
					Log.e(TAG, "[Native:Android] printImage FAILED: Empty raster data")
					return@withContext PrintResult(
							false,
							PrinterException(ErrorCode.IMAGE_DECODE_ERROR, "Failed to process image"),
					)
				}
				Log.d(TAG, "[Native:Android] printImage PROCESSED: ${data.size} bytes ready")
				// printRaw returns its own failures as PrintResult, so only conversion errors
				// reach the catches below.
				return@withContext printRaw(address, data, keepAlive, timeout)
			} catch (e: PrinterException) {
				Log.e(TAG, "[Native:Android] printImage ERROR: ${e.message}", e)
				return@withContext PrintResult(false, e)
			} catch (e: Exception) {
				Log.e(TAG, "[Native:Android] printImage EXCEPTION: ${e.message}", e)
				return@withContext PrintResult(false, PrinterException.factory.fromThrowable(e, address, MessageType.SEND))
			}
		}

	suspend fun printRaw(address: String, data: ByteArray, keepAlive: Boolean, timeout: Long): PrintResult =
			withContext(Dispatchers.IO) {
				Log.d(TAG, "[Native:Android] printRaw START: addr=$address, size=${data.size}b, keepAlive=$keepAlive")
				try {
					// When getConnection returns null, the let block is skipped and execution
					// reaches the connection-failed result below.
					getConnection(address, timeout)?.let { entry ->
						try {
							entry.connection.send(data)
							entry.lastUsed = System.currentTimeMillis()
							Log.d(TAG, "[Native:Android] printRaw SUCCESS: ${data.size} bytes sent")

							// The value sendDelay returns for this byte count is waited out in
							// milliseconds before the connection is cached or closed; zero or less
							// skips the wait.
							val drainTime = entry.connection.sendDelay(data.size)
							if (drainTime > 0) {
								Log.d(TAG, "[Native:Android] printRaw DRAIN: delaying ${drainTime}ms for ${data.size} bytes")
								delay(drainTime)
							}

							if (keepAlive) {
								// A connection that a concurrent call stored first stays; this one is closed.
								connections.putIfAbsent(address, entry)?.takeIf { it !== entry }?.let { entry.connection.close() }
							} else {
								// baseDelay() is likewise a delay in milliseconds before closing.
								val closeDelay = entry.connection.baseDelay()
								if (closeDelay > 0) {
									Log.d(TAG, "[Native:Android] printRaw CLOSE: delaying ${closeDelay}ms before closing")
									delay(closeDelay)
								}
								// The map entry is removed before closing so no later call picks
								// up the closing connection.
								connections.remove(address)
								entry.connection.close()
							}
							return@withContext PrintResult(true)
						} catch (e: Exception) {
							// After a send failure the entry is dropped and closed, so the next
							// call to this address opens a fresh connection.
							connections.remove(address)
							entry.connection.close()
							Log.e(TAG, "[Native:Android] printRaw SEND ERROR: ${e.message}", e)
							return@withContext PrintResult(false, PrinterException.factory.fromThrowable(e, address, MessageType.SEND))
						}
					}
					Log.e(TAG, "[Native:Android] printRaw FAILED: Cannot connect after 2 retries")
					return@withContext PrintResult(
							false,
							PrinterException.factory.connectionFailed(
									address,
									"Connection failed after 2 retries",
									MessageType.CONNECT,
							),
					)
				} catch (e: PrinterException) {
					Log.e(TAG, "[Native:Android] printRaw ERROR: ${e.message}", e)
					return@withContext PrintResult(false, e)
				} catch (e: Exception) {
					Log.e(TAG, "[Native:Android] printRaw UNEXPECTED: ${e.message}", e)
					return@withContext PrintResult(false, PrinterException.factory.fromThrowable(e, address))
				}
			}

	/**
	 * A successful result carries no error; toWritableMap adds the "error" key only when one is
	 * present.
	 */
	data class PrintResult(val success: Boolean, val error: PrinterException? = null) {
		fun toWritableMap(): WritableMap {
			val map = Arguments.createMap()
			map.putBoolean("success", success)
			error?.let { map.putMap("error", it.toWritableMap()) }
			return map
		}
	}

	companion object {
		private const val TAG = "PrintingModule"
	}
}
