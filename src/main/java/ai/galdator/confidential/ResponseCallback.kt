/*
 * Turns OkHttp callbacks into the outcome of a cancellable continuation, resuming it with either a
 * value or an exception.
 */
package ai.galdator.confidential

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 把 OkHttp 的回调式 API 桥接成 suspend：read 的结果（或异常）用来恢复协程。
 * read 在 OkHttp 回调线程执行，响应在读取后关闭。
 */
class ResponseCallback<T>(
    private val cont: CancellableContinuation<T>,
    private val read: (Response, Call) -> T,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        cont.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // runCatching also catches errors thrown by read, so they resume the coroutine with an
        // exception rather than escaping into OkHttp's callback thread. use closes the response
        // before resume runs.
        runCatching { response.use { read(it, call) } }
            .onSuccess { cont.resume(it) }
            .onFailure { cont.resumeWithException(it) }
    }
}
