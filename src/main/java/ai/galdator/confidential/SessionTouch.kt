/*
 * Invoked on a coroutine scope, it touches the session given at construction.
 */
package ai.galdator.confidential

import kotlinx.coroutines.CoroutineScope

private class SessionTouch(private val session: ConfidentialSession) { suspend operator fun CoroutineScope.invoke() { session.touch() } }
