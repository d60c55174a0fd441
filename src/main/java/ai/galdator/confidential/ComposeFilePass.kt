package ai.galdator.confidential

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class ComposeFilePass(
    private val firstScopes: List<IndexedValue<NearTrustScope>>,
    private val session: ConfidentialSession,
    private val att: AttestationRecord,
) {

    suspend fun run(scope: CoroutineScope) {

        // Budgets and anchored pairs are shared by all passes below.
        val budgets = HashMap<Int, FetchBudget>()
        val anchored = mutableSetOf<Pair<String, String>>()

        // Whole-file sources of the first scopes.
        for ((i, trustScope) in firstScopes) {
            for (source in trustScope.wholeFileSources.distinct()) {
                if (!fetch(session, budgets, scope, att, anchored, i, source.commit, source.file)) return
            }
        }
        val pending = session.boundScopesIndexed()
        // Returning here also skips the Failed marking below.
        if (pending.isEmpty()) return

        // Compose files of the running services of every bound scope.
        for ((i, trustScope) in pending) {
            for ((repo, path) in ComposeFiles.toFetch(trustScope.runningServices).distinct()) {
                if (!fetch(session, budgets, scope, att, anchored, i, repo, path)) return
            }
        }

        // Compose bodies for each deploy-log source; published only if any source was seen.
        val composeByService = HashMap<DeployLog.Source, String>()
        var anySource = false
        for ((i, trustScope) in session.boundScopesIndexed()) {
            val sources = trustScope.runningServices.mapNotNull(ChatPath::sourceOf).distinct()
            for (source in sources) {
                anySource = true
                if (!composeByService.containsKey(source)) {
                    // Budgets are per scope index and outlive each pass, so what an earlier pass
                    // spends leaves less for later ones.
                    val budget = budgets.getOrPut(i) { FetchBudget() }
                    ProvenanceService.default.fetchComposeBody(source, budget)?.let { composeByService[source] = it }
                }
                if (!scope.isActive || session.attestation !== att) return
            }
        }

        // Anchored pairs that never got a recorded result are marked Failed.
        val failed = anchored.filter { !session.composeFileFetches.containsKey(it) }
            .associateWith { ComposeFileFetch.Failed }
        session.composeFileFetches = session.composeFileFetches + failed
        // A source whose body fetch returned null is absent from the map.
        if (anySource) {
            session.composeBodies = composeByService
        }
    }

    // Returns false once the scope is no longer active or the session's attestation has changed.
    private suspend fun fetch(
        session: ConfidentialSession,
        budgets: HashMap<Int, FetchBudget>,
        scope: CoroutineScope,
        att: AttestationRecord,
        anchored: MutableSet<Pair<String, String>>,
        i: Int,
        repo: String,
        path: String,
    ): Boolean {
        // Pairs already recorded are skipped, so a file listed by several scopes is fetched once;
        // anchored pairs are not recorded, so another scope's budget can retry them.
        if ((repo to path) in session.composeFileFetches) return true
        val budget = budgets.getOrPut(i) { FetchBudget() }
        val fetch = ProvenanceService.default.fetchComposeFile(repo, path, budget)
        // Checked after the fetch returns: a result that arrives after cancellation, or after the
        // attestation was replaced (identity, not equality), is dropped.
        if (!scope.isActive || session.attestation !== att) return false
        // A failure with a spent budget is only remembered as anchored, not recorded.
        if (fetch == ComposeFileFetch.Failed && budget.spent()) anchored += repo to path
        else session.composeFileFetches += (repo to path) to fetch
        return true
    }

}
