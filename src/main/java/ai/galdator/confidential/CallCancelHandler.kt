/*
 * Cancels the captured OkHttp call whenever invoked, whatever cause it receives.
 */
package ai.galdator.confidential

import okhttp3.Call

/**
 * 协程被取消时连带取消 OkHttp 请求。
 */
internal class CallCancelHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
