package ai.galdator.confidential

import java.util.Locale

// client side of the compose-file check: each RunningService carries commit+file+fileSHA256; the file
// at that commit is fetched and its digest compared to the pin.
object ComposeFiles {
    // raw file at the attested commit
    fun url(commit: String, file: String): String =
        "https://raw.githubusercontent.com/nearai/cvm-compose-files/$commit/$file"

    // per-run cap: at most this many distinct attested pairs are fetched
    const val CAP = 10

    const val FETCH_BUDGET = 200

    /**
     * Same grouping, order and CAP as pairs, so the rows fetched here are exactly the rows that
     * will not read NotFetched.
     */
    fun toFetch(services: List<RunningService>): List<Pair<String, String>> =
        pairs(services, emptyMap()).take(CAP).map { it.key }

    // fold attested rows into render rows, one per (commit, file), newest first. rows without
    // commit, file or fileSHA256 are dropped. rows past CAP read NotFetched.
    fun pairs(
        services: List<RunningService>,
        fetched: Map<Pair<String, String>, ComposeFileFetch>,
    ): List<ComposeFilePair> {
        val groups = LinkedHashMap<Pair<String, String>, MutableList<RunningService>>()
        for (service in services) {
            val commit = service.commit ?: continue
            val file = service.file ?: continue
            if (service.fileSHA256 == null) continue
            groups.getOrPut(commit to file) { ArrayList() }.add(service)
        }
        // Newest since first, compared as strings; a pair with no since sorts last. Ties go by
        // file name, then by first-seen order.
        return groups.entries
            .sortedWith(
                compareByDescending<Map.Entry<Pair<String, String>, List<RunningService>>> { entry ->
                    entry.value.mapNotNull { it.since }.maxOrNull() ?: ""
                }.thenBy { it.key.second }
            )
            .mapIndexed { index, (key, rows) ->
                // the most recently started service supplies the pin and latestUp
                val latest = rows.maxBy { it.since ?: "" }
                // The !! holds because rows without fileSHA256 were skipped above.
                val pin = latest.fileSHA256!!.lowercase(Locale.ROOT)
                // Checked before the lookup, so a row past CAP reads NotFetched even if a result
                // exists.
                val check = if (index >= CAP) {
                    ComposeFileCheck.NotFetched
                } else {
                    when (val fetch = fetched[key]) {
                        null -> ComposeFileCheck.Checking
                        is ComposeFileFetch.Digest ->
                            if (fetch.sha256.lowercase(Locale.ROOT) == pin &&
                                rows.all { it.fileSHA256?.lowercase(Locale.ROOT) == pin }
                            ) {
                                ComposeFileCheck.Matches
                            } else {
                                // This also covers a fetched digest equal to the pin when another
                                // service on the pair pins a different digest.
                                ComposeFileCheck.Mismatch(fetch.sha256)
                            }
                        ComposeFileFetch.NotFound -> ComposeFileCheck.Unpublished
                        ComposeFileFetch.Failed -> ComposeFileCheck.Inconclusive
                    }
                }
                ComposeFilePair(key.first, key.second, pin, latest.since, rows.map { it.service }, check)
            }
    }
}
