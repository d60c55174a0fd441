package ai.galdator.confidential

import ai.galdator.providers.NearAIModelCatalog
import ai.galdator.providers.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class TrustSendPolicyTest {

    private val verified = AttestationRecord.preview

    @After fun forgetTiers() = NearAIModelCatalog.resetTierCache()

    private fun policyFor(record: AttestationRecord): TrustSendPolicy {
        NearAIModelCatalog.recordTiers(mapOf(verified.model!! to NearAIModelCatalog.Confidentiality.TEE_OWN))
        val provider = Provider(verified.providerID, "NEAR AI", "https://cloud-api.near.ai/v1", verified.model!!)
        val session = ConfidentialSession(
            scope = CoroutineScope(Dispatchers.Unconfined),
            activeProviderSource = { provider },
            services = ConfidentialSession.Services(
                fetchRecord = null, fetchModelLayerManifest = null, verifyManifests = null,
                verifyDcap = null, verifyNras = null, verifyTls = null, fetchTiers = null,
                // The record is handed in below: no live fetch may land after it and replace it.
                skipLiveAttestation = true,
            ),
            sealedModels = SealedModels(object : SealedModelStore {
                override fun read(): Set<String>? = null
                override fun write(ids: Set<String>?) {}
            }),
        )
        session.attestation = record
        return session.sendPolicy
    }

    @Test
    fun allowsAVerifiedRecordAsksOnADegradedOneAndBlocksAFailedOne() {
        assertEquals(TrustSendPolicy.ALLOW, policyFor(verified))
        // No model key: nothing can be sealed, a soft degrade the user may confirm.
        assertEquals(TrustSendPolicy.CONFIRM, policyFor(AttestationRecord.previewDegraded))
        // A model key whose quote fails verification is a hard failure.
        val failedQuote = TdxVerificationResult(verified.modelQuoteVerification!!.measurements, false, true, null)
        assertEquals(TrustSendPolicy.BLOCK, policyFor(verified.copy(modelQuoteVerification = failedQuote)))
    }
}
