/*
 * Decodes image bytes in a separately bound service, streaming the input through one pipe and
 * reading the decoded frame back through another. A mutex guards the binding state: bound() reuses
 * a live binder or binds afresh, waiting up to five seconds for the connection callback. decode()
 * rejects oversized input, then runs the writer, the binder call and the reader concurrently under
 * a timeout. On timeout or cancellation it closes the pipe ends and unbinds, so the next call
 * binds again.
 */
package ai.galdator.app.imaging

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class IsolatedImageDecoder(context: Context) : ImageDecoderPort {
  private val app = context.applicationContext
  private val lock = Mutex()
  @Volatile private var service: IImageDecodeService? = null
  private var connection: ServiceConnection? = null

  private suspend fun bound(): IImageDecodeService? = lock.withLock {
    // The return exits the withLock lambda with a live service; a dead binder falls through and
    // its stale binding is dropped.
    service?.takeIf { it.asBinder().isBinderAlive }?.let { return it }
    unbindLocked()
    val ready = CompletableDeferred<IImageDecodeService?>()
    val conn = object : ServiceConnection {
      override fun onServiceConnected(n: ComponentName?, binder: IBinder?) {
        val connected = binder?.let(IImageDecodeService.Stub::asInterface)
        service = connected
        ready.complete(connected)
      }
      override fun onServiceDisconnected(n: ComponentName?) { service = null }
      // Completing with null lets a waiting bound() fail at once instead of sitting out the
      // five-second wait.
      override fun onBindingDied(n: ComponentName?) { service = null; ready.complete(null) }
      override fun onNullBinding(n: ComponentName?) { ready.complete(null) }
    }
    val intent = Intent(app, ImageDecodeService::class.java)
    val started = runCatching { app.bindService(intent, conn, Context.BIND_AUTO_CREATE) }.getOrDefault(false)
    if (!started) return null
    // Recorded only after bindService succeeds, so unbindLocked never unbinds a connection that
    // was never bound.
    connection = conn
    // Yields null if no callback arrives in 5000 ms; the recorded connection is then unbound by
    // the next call.
    withTimeoutOrNull(5_000) { ready.await() }
  }

  private fun unbindLocked() {
    connection?.let { c -> runCatching { app.unbindService(c) } }
    connection = null
    service = null
  }

  override suspend fun decode(bytes: ByteArray): ImageDecodeFrame = withContext(Dispatchers.IO) {
    // 20 MiB input limit
    if (bytes.size > ImageCaps.MAX_BYTES) {
      return@withContext ImageDecodeFrame.Rejected(ImageRejection.TOO_MANY_BYTES)
    }
    val svc = bound() ?: return@withContext ImageDecodeFrame.Rejected(ImageRejection.DECODER_FAILED)
    val inPipe = ParcelFileDescriptor.createPipe()
    val outPipe = ParcelFileDescriptor.createPipe()
    val inRead = inPipe[0]; val inWrite = inPipe[1]
    val outRead = outPipe[0]; val outWrite = outPipe[1]
    val result = withTimeoutOrNull(ImageCaps.DECODE_TIMEOUT_MS) {
      coroutineScope {
        // Writer, call and reader run together, so a pipe never fills while the other side waits
        // on it.
        val writer = async {
          // Write errors are swallowed; a failed decode shows up in the reader's result instead.
          runCatching { ParcelFileDescriptor.AutoCloseOutputStream(inWrite).use { it.write(bytes) } }
        }
        val reader = async {
          ParcelFileDescriptor.AutoCloseInputStream(outRead).use { ImageDecodeFrame.read(it) }
        }
        val call = async {
          try {
            svc.decode(inRead, outWrite, ImageCaps.MAX_LONG_SIDE, ImageCaps.THUMB_LONG_SIDE)
          } catch (_: Exception) {
            null // binder call failed
          } finally {
            // Closes this side's copies of the ends handed to the service, so the reader sees end
            // of stream once the service finishes.
            runCatching { inRead.close() }
            runCatching { outWrite.close() }
          }
        }
        try {
          writer.await()
          call.await()
          reader.await()
        } catch (e: CancellationException) {
          // Blocking reads and the binder call ignore cancellation; free them before the scope
          // waits for its children.
          runCatching { outRead.close() }
          runCatching { inWrite.close() }
          // NonCancellable lets the lock be taken even though this coroutine is already cancelled.
          withContext(NonCancellable) { lock.withLock { unbindLocked() } }
          throw e
        }
      }
    }
    if (result == null) {
      // Timed out: close the read end and drop the binding so the next decode binds again.
      runCatching { outRead.close() }
      // Unbinding here sends the next decode through a fresh bind.
      lock.withLock { unbindLocked() }
      ImageDecodeFrame.Rejected(ImageRejection.TIMED_OUT)
    } else {
      result
    }
  }

  /** Test-only: makes the bound service crash. */
  internal suspend fun crashServiceForTest() {
    runCatching { bound()?.crashForTest() }
  }
}
