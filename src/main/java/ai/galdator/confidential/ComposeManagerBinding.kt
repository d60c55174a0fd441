/*
 * Checks whether a deploy log (a JSON object holding an actions array and a hex quote) is bound to
 * this session and to the model's machine. check runs its steps in a fixed order and returns at
 * the first one that fails: it parses the quote, reads the DCAP result, compares report_data
 * against the actions hash and the nonce, and then compares the registers with the node quote.
 * actionsHashFieldMatches separately tests the log's declared actions_hash field.
 */
package ai.galdator.confidential

import kotlin.text.Charsets
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

object ComposeManagerBinding {

    const val ACTIONS_HASH_MISMATCH = "the deploy log does not match the hash its quote signs"
    const val CHECKING = "checking the deploy log's quote"
    const val NONCE_MISMATCH = "the deploy log's quote does not echo this session's nonce (possible replay)"
    const val NO_NODE_QUOTE = "no model node quote to compare"
    const val OTHER_TD = "the deploy log's quote comes from a different machine than the model"

    fun actionsHashFieldMatches(cm: JsonObject): Boolean? {
        // Returns null when either the declared hash or the actions array is absent; otherwise it
        // compares the lowercased declared value with the recomputed hex.
        val declared = cm.str("actions_hash") ?: return null
        val actions = cm["actions"] as? JsonArray ?: return null
        val recomputed = sha256(CanonicalJson.encode(actions).toByteArray(Charsets.UTF_8)).toHex()
        return recomputed == declared.lowercase()
    }

    fun check(
        cm: JsonObject?,
        sentNonceHex: String,
        nodeQuoteHex: String?,
        dcapPassed: Boolean?,
    ): BindingCheck {
        val quoteHex = cm?.let { it.str("quote") }
            ?: return BindingCheck.Inconclusive("deploy log not bound")
        val actions = cm["actions"] as? JsonArray
            ?: return BindingCheck.Inconclusive("deploy log not bound")
        val quote = runCatching { QuoteParser.parseHex(quoteHex) }.getOrNull()
            ?: return BindingCheck.Failed("the deploy log's quote does not parse")
        // A null result means DCAP has not reported yet, so the report_data comparisons are not
        // run.
        when (dcapPassed) {
            false -> return BindingCheck.Failed("the deploy log's quote failed Intel DCAP verification")
            null -> return BindingCheck.Inconclusive(CHECKING)
            true -> Unit
        }

        // report_data: first 32 bytes sign the actions, the next 32 echo the session nonce
        val rd = quote.body.reportData
        val actionsSha = sha256(CanonicalJson.encode(actions).toByteArray(Charsets.UTF_8))
        if (!rd.copyOfRange(0, 32).contentEquals(actionsSha)) {
            return BindingCheck.Failed(ACTIONS_HASH_MISMATCH)
        }
        val sentNonce = hexToBytesOrNull(sentNonceHex)
        // A nonce whose hex is malformed or does not decode to exactly 32 bytes counts as a
        // mismatch, not as inconclusive.
        if (sentNonce == null || sentNonce.size != 32 ||
            !rd.copyOfRange(32, 64).contentEquals(sentNonce)
        ) {
            return BindingCheck.Failed(NONCE_MISMATCH)
        }

        // A missing or unparsable node quote gives an inconclusive result, not a failure.
        val node = nodeQuoteHex?.let { runCatching { QuoteParser.parseHex(it) }.getOrNull() }
            ?: return BindingCheck.Inconclusive(NO_NODE_QUOTE)
        // Both quotes must have identical MRTD and RTMR0 through RTMR3; any differing register
        // fails the check.
        val sameMachine = quote.body.mrtd.contentEquals(node.body.mrtd) &&
            quote.body.rtmr0.contentEquals(node.body.rtmr0) &&
            quote.body.rtmr1.contentEquals(node.body.rtmr1) &&
            quote.body.rtmr2.contentEquals(node.body.rtmr2) &&
            quote.body.rtmr3.contentEquals(node.body.rtmr3)
        if (!sameMachine) return BindingCheck.Failed(OTHER_TD)

        return BindingCheck.Verified("${actions.size} deploy actions bound to the model's hardware")
    }
}
