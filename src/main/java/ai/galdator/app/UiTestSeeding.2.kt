package ai.galdator.app

import ai.galdator.chat.ChatRepository
import kotlinx.coroutines.flow.first

/**
 * Seeds a scratch thread and one long thread of [turns] alternating messages through the normal
 * [ChatRepository] API. Does nothing if a thread titled "long thread…" already exists.
 */
suspend fun UiTestSeeding.seedLongThread(repo: ChatRepository, turns: Int): String {
    // Takes one snapshot of the thread list from the flow; threads added after this point are not
    // seen by the guard below.
    val existing = repo.threads().first()
    @Suppress("LoopWithTooManyJumpStatements")
    for (thread in existing) {
        // The guard matches on the title, which is only set at the end of this function, not on
        // the "uitest-long" id. Threads with a null title are skipped.
        thread.title?.startsWith("long thread")?.also { if (it) return "long thread present" }
    }
    // A fixed base keeps every seeded timestamp the same from run to run. 86_400_000 ms is one
    // day, so the scratch thread sits one day before the long thread.
    val base = 1_770_000_000_000L
    repo.createThread("uitest-scratch", base - 86_400_000L).also { scratch ->
        repo.addMessage("uitest-scratch-0", scratch.id, "user", "scratch", base - 86_400_000L)
        repo.addMessage(
            "uitest-scratch-1",
            scratch.id,
            "assistant",
            "scratch reply",
            base - 86_400_000L + 30_000L,
        )
        repo.titleFromFirstMessage(scratch.id, "scratch")
    }
    val thread = repo.createThread("uitest-long", base)
    for (index in 0 until turns) {
        val role = if (index % 2 == 0) "user" else "assistant"
        // Branch order matters because an index can match several conditions and takes the first.
        // Even indices are always plain user questions. For odd indices, 3 and 17 get the table,
        // while 31 matches both %10 and %7 and gets the reasoning block.
        val content = when {
            index % 2 == 0 ->
                "question $index: what does this actually prove, and how would I check it myself?"
            index % 10 == 1 ->
                // A reasoning block followed by an answer long enough to wrap.
                buildString {
                    append("<think>\n")
                    append(
                        "Turn $index. The user is asking about verification, so the useful split " +
                            "is what the quote covers versus what it does not.\n",
                    )
                    append("</think>\n")
                    append("Reply $index. ")
                    repeat(6) {
                        append("The measurement binds the code, not the intent behind it. ")
                    }
                }
            index % 5 == 1 ->
                // A fenced block: must reach the structured renderer, not arrive as raw
                // fence characters in the prose.
                buildString {
                    append("Reply $index, with a block that needs the structured renderer:\n\n")
                    append(
                        "```swift\nlet quote = try TDXQuote(parsing: report)\n" +
                            "guard quote.mrConfigID == expected else { throw Err.mismatch }\n```\n\n",
                    )
                    repeat(5) { append("Followed by prose that wraps across several lines. ") }
                }
            index % 7 == 3 ->
                // A table whose cells should read as separate cells rather than as one string.
                buildString {
                    append("reply $index: the fields, side by side\n\n")
                    append("| field | quote | expected |\n|---|---|---|\n")
                    append("| mrtd | 8f3a…c1 | 8f3a…c1 |\n")
                    append("| mrconfigid | 00…00 | 00…00 |\n")
                    append("| tcb | up to date | up to date |\n\n")
                    repeat(3) { append("Each row is one claim the verifier checked. ") }
                }
            else ->
                buildString {
                    append("Reply $index. ")
                    repeat(3) {
                        append(
                            "The quote names the enclave and the model it loaded; the collateral " +
                                "says whether that platform is current. ",
                        )
                    }
                }
        }
        // Messages are 30 s apart in index order, so turn 10 lands at base + 300_000. The Int
        // index is multiplied by a Long, so the product is a Long.
        repo.addMessage("uitest-long-$index", thread.id, role, content, base + index * 30_000L)
    }
    // This title is what the guard above looks for on the next run.
    repo.titleFromFirstMessage(thread.id, "long thread ($turns turns)")
    return "long thread seeded: $turns turns"
}

/**
 * Seeds a small set of fixed fixture threads. Does nothing if any "uitest-fixture-" thread
 * already exists.
 */
suspend fun UiTestSeeding.seedFixtureThreads(repo: ChatRepository): String {
    val existing = repo.threads().first()
    @Suppress("LoopWithTooManyJumpStatements")
    for (thread in existing) {
        // Unlike the long thread, this guard keys on the id prefix, so any single fixture thread
        // stops the whole set from being seeded.
        thread.id.startsWith("uitest-fixture-").also { if (it) return "fixture threads present" }
    }
    val base = 1_770_000_000_000L
    // A spread of shapes: short, long, and dated several days ago.
    // Each entry is (title, days ago, messages as role to content).
    val fixtures = listOf(
        Triple(
            "what attestation actually proves",
            0,
            listOf(
                "user" to "if the server is attested, what exactly am I trusting?",
                "assistant" to
                    "You're trusting three things, and it's worth separating them.\n\n" +
                    "The hardware vendor, that the TEE does what it claims. The measurement, that " +
                    "the code hashed into the quote is the code you think it is. And the chain from " +
                    "that measurement back to source you can read.\n\n" +
                    "Attestation proves the second one cleanly. The first is an assumption you " +
                    "inherit. The third is only as good as the build being reproducible.",
            ),
        ),
        Triple(
            "a long opening question",
            1,
            listOf(
                "user" to
                    "when a provider says the model runs in a secure enclave, which specific " +
                    "claims can I check myself and which ones am I taking on faith from the vendor?",
                "assistant" to
                    "Check the quote and the measurement. Take the silicon on faith.",
            ),
        ),
        Triple(
            "a shorter one",
            2,
            listOf(
                "user" to "does this run offline?",
                "assistant" to "On-device models do. Cloud providers don't, by definition.",
            ),
        ),
        Triple(
            "weekend reading",
            9,
            listOf(
                "user" to "summarise the confidential computing landscape",
                "assistant" to
                    "The short version: three vendors, two threat models, and a lot of overloaded words.",
            ),
        ),
    )
    // The list position becomes part of the thread id and the message ids, so reordering the
    // fixtures changes their ids. For "weekend reading", 9 days gives base - 777_600_000.
    fixtures.forEachIndexed { index, (title, daysAgo, messages) ->
        val createdAt = base - daysAgo * 86_400_000L
        val thread = repo.createThread("uitest-fixture-$index", createdAt)
        // Messages in a thread are spaced 30 s apart, starting at the thread's creation time.
        messages.forEachIndexed { mindex, (role, content) ->
            repo.addMessage(
                "uitest-fixture-$index-$mindex",
                thread.id,
                role,
                content,
                createdAt + mindex * 30_000L,
            )
        }
        repo.titleFromFirstMessage(thread.id, title)
    }
    return "fixture threads seeded: ${fixtures.size}"
}

/**
 * Seeds [count] two-message threads, each an hour older than the previous one. Does nothing if
 * any "uitest-many-" thread already exists.
 */
suspend fun UiTestSeeding.seedManyThreads(repo: ChatRepository, count: Int): String {
    val existing = repo.threads().first()
    @Suppress("LoopWithTooManyJumpStatements")
    for (thread in existing) {
        thread.id.startsWith("uitest-many-").also { if (it) return "many threads present" }
    }
    val base = 1_770_000_000_000L
    for (index in 0 until count) {
        // Index 0 sits one hour before base and index 2 sits at base - 10_800_000, so a higher
        // index means an older thread.
        val createdAt = base - (index + 1) * 3_600_000L
        val thread = repo.createThread("uitest-many-$index", createdAt)
        // The claim number cycles through 0 to 6, so titles repeat their claim every seven threads
        // while the index keeps them distinct.
        val topic = "thread $index: how would I check that claim ${index % 7} holds on my own machine?"
        repo.addMessage("uitest-many-$index-0", thread.id, "user", topic, createdAt)
        repo.addMessage(
            "uitest-many-$index-1",
            thread.id,
            "assistant",
            buildString {
                append("Three steps for claim ${index % 7}:\n\n")
                append("1. Fetch the **quote** with `attest --raw`.\n")
                append("2. Compare the measurement to the published build.\n")
                append("3. Check the collateral is current.\n\n")
                repeat(2) { append("Each step is something you can rerun yourself. ") }
            },
            createdAt + 30_000L,
        )
        repo.titleFromFirstMessage(thread.id, topic)
    }
    return "many threads seeded: $count"
}
