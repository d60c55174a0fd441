package ai.galdator.inference

import ai.galdator.confidential.ResponseVerification
import ai.galdator.confidential.SignedExchange
import ai.galdator.confidential.TEESignatureVerifier
import ai.galdator.confidential.TeeContext

/**
 * Verifies [signed] for [chatId] against the context's attestation, fetching
 * signatures through [OpenAiTransport.fetchSignature] and waiting with the
 * transport's sleep.
 */
internal class VerifyExchange(
    private val chatId: String,
    private val ctx: TeeContext,
    private val signed: SignedExchange,
    private val transport: OpenAiTransport,
) : suspend () -> ResponseVerification {
    /**
     * Only the context is fixed here; the verifier picks the chat id and algorithm for each
     * signature fetch. Waiting goes through transport.sleepMs rather than delay directly.
     */
    override suspend fun invoke(): ResponseVerification =
        TEESignatureVerifier.verify(
            chatId,
            ctx.attestation,
            signed,
            { cid, algo -> transport.fetchSignature(ctx, cid, algo) },
            transport.sleepMs,
        )
}

/**
 * Verifies [signed] for the completion [chatId] against this context's attestation, fetching each
 * signature the verifier asks for (by signing algorithm) through [fetch].
 */
internal suspend fun TeeContext.verifyOutput(
    chatId: String,
    signed: SignedExchange,
    fetch: suspend (algo: String) -> Pair<Int, ByteArray>,
): ResponseVerification =
    TEESignatureVerifier.verify(chatId, attestation, signed, { _, algo -> fetch(algo) })
