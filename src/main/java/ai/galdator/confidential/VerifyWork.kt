package ai.galdator.confidential

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Where the attestation verifiers do their network and hashing work, off the caller's thread. */
object VerifyWork {
    val dispatcher: CoroutineDispatcher = Dispatchers.IO
}
