/*
 * Maps each brave key-check outcome to the lowercase sentence shown for it. The when has no else
 * branch, so every KeyCheck kind must have a message here or the code will not compile.
 */
package ai.galdator.app

import ai.galdator.inference.BraveWebSearchTool

object KeyCheckCopy {
    fun message(check: BraveWebSearchTool.KeyCheckResult): String = when (check.kind) {
        BraveWebSearchTool.KeyCheck.VALID ->
            "brave accepted this key"

        BraveWebSearchTool.KeyCheck.REJECTED ->
            "brave didn't recognise this key. check for a missing character or a stray space — " +
                "and that it's a search api key, not one from another brave product."

        BraveWebSearchTool.KeyCheck.OUT_OF_CREDIT ->
            "this key is real but has no credit left this month. it's saved; searches will " +
                "work again when brave resets, or sooner if you raise the limit in their dashboard."

        BraveWebSearchTool.KeyCheck.UNREACHABLE ->
            "couldn't reach brave, so the key hasn't been checked. it's saved — " +
                "this usually means no connection."

        // Only this branch reads check.status; a null status prints as "?", so status 503 gives
        // "error (503)".
        BraveWebSearchTool.KeyCheck.BRAVE_UNAVAILABLE ->
            "brave's api returned an error (${check.status ?: "?"}), so the key hasn't been " +
                "checked. it's saved; this is on their side."
    }
}
