/*
 * Suspends until the wrapped deferred model attestation task finishes, then returns its nullable
 * result or rethrows its failure.
 */
package ai.galdator.confidential

import kotlinx.coroutines.Deferred

/** 等待模型证明任务的 Deferred 结果。 */
internal class ModelAttAwaitCoroutine(private val task: Deferred<AttestationService.ModelAttestationData?>) {
    suspend operator fun invoke(): AttestationService.ModelAttestationData? = task.await()
}
