/*
 * Turns launch extras into a seeding plan, then applies it to a provider store, credential
 * callbacks and a chat repository so that UI tests start from a known state. consumeArm gates a
 * launch and can only succeed on a debuggable build. plan parses an extras map into a Plan, or
 * returns null when the uitesting flag is not Boolean true. apply clears the store, adds providers
 * in a fixed order, keys each one through a callback given keyFileNames basenames, and selects the
 * first one added. The suspend seeders write threads with fixed ids and timestamps offset from one
 * base time, and each returns early when its own threads already exist.
 */
package ai.galdator.app

import ai.galdator.chat.ChatRepository
import ai.galdator.confidential.ConfidentialSession
import ai.galdator.providers.AddEditProviderModel
import ai.galdator.providers.ConfigStore
import ai.galdator.providers.LocalModel
import ai.galdator.providers.Provider
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.first

/**
 * Debug-only, opt-in seeding of providers and related UI state from launch extras,
 * so UI-test scenes can be captured from a known setup. Only debuggable builds can
 * pass the arming gate.
 */
object UiTestSeeding {
    /**
     * plan goes on only when this extra is Boolean true; a string "true" is not enough.
     */
    const val EXTRA_FLAG = "uitesting"
    /**
     * A comma-separated list of preset names, which plan trims, lowercases and clears of empty
     * entries.
     */
    const val EXTRA_PRESETS = "seed_presets"
    const val EXTRA_LOCAL_ENDPOINT = "seed_local_endpoint"
    const val EXTRA_LOCAL_MODEL = "seed_local_model"
    const val EXTRA_GROUNDING = "seed_grounding"
    const val EXTRA_CONFIG = "seed_config"
    const val EXTRA_ATTESTATION = "seed_attestation"
    const val EXTRA_AVAILABLE_MB = "seed_available_mb"
    const val EXTRA_LONG_THREAD = "seed_long_thread"
    const val EXTRA_ON_DEVICE = "seed_ondevice"
    const val EXTRA_DOWNLOAD = "seed_download"
    const val EXTRA_THREADS = "seed_threads"
    const val EXTRA_LOCAL_KIND = "seed_local_kind"
    const val EXTRA_ALSO_LOCAL_ENDPOINT = "seed_also_local_endpoint"
    const val EXTRA_PRESET_MODEL = "seed_preset_model"
    const val EXTRA_LOCAL_NAME = "seed_local_name"
    const val EXTRA_LOCAL_MAX_MESSAGES = "seed_local_max_messages"
    const val EXTRA_MANY_THREADS = "seed_many_threads"
    const val EXTRA_STREAM_REPLY = "seed_stream_reply"
    const val EXTRA_MOBILE_DATA = "seed_mobile_data"
    const val EXTRA_NO_BRAVE_KEY = "seed_no_brave_key"
    const val EXTRA_OFFLINE = "seed_offline"
    const val EXTRA_RAM_GB = "seed_ram_gb"
    const val EXTRA_MODEL_HOST = "seed_model_host"
    const val EXTRA_BRAVE_ENDPOINT = "seed_brave_endpoint"
    const val EXTRA_DEVELOPER = "seed_developer"
    const val EXTRA_FRESH_STORE = "seed_fresh_store"
    const val KEY_DIR = "uitest-host-keys"
    /**
     * Carries the token that consumeArm compares against the arm file's contents.
     */
    const val EXTRA_ARM = "uitest_arm"
    /**
     * The name of the arm file under filesDir; consumeArm deletes it whenever it is present,
     * whether or not the token matches.
     */
    const val ARM_FILE = "uitest-armed"
    // How long an arm file stays valid after it was written.
    const val ARM_MAX_AGE_MS = 60_000L
    // Once set, consumeArm grants without looking for an arm file.
    @Volatile var instrumentationArmed = false

    /**
     * Checks the one-shot arm file: debuggable builds only, fresh enough, a token of at
     * least 16 characters matching the intent's arm extra. The file is deleted either way.
     */
    fun consumeArm(context: Context, intent: Intent?): Boolean {
        // This check runs before instrumentationArmed is read, so even an instrumentation-armed
        // process is refused on a non-debuggable build.
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return false
        if (instrumentationArmed) return true
        // With no arm file there is no grant; takeIf also rejects a directory of that name.
        val file = File(context.filesDir, ARM_FILE).takeIf { it.isFile } ?: return false
        // A negative age, from a modification time in the future, falls outside the range and
        // counts as stale. For example, a file written 61 s ago has age 61_000, which is above
        // ARM_MAX_AGE_MS and fails.
        val age = System.currentTimeMillis() - file.lastModified()
        val fresh = age in 0..ARM_MAX_AGE_MS
        // A failed read falls back to a blank token, which the 16-character minimum rejects, so a
        // missing arm extra can never match it.
        val token = runCatching { file.readText().trim() }.getOrDefault("")
        // The file is deleted before the verdict, which makes it one-shot: a second launch cannot
        // reuse it, even after a successful one.
        file.delete()
        val presented = intent?.getStringExtra(EXTRA_ARM)?.trim() ?: ""
        return fresh && token.length >= 16 && presented == token
    }

    /** Writes a named config fixture to [file]; false for an unknown name. */
    fun plantConfig(name: String, file: File): Boolean {
        // Any other name returns false without touching the file.
        when (name) {
            "corrupt" -> file.writeText("{\"version\": 2, \"servers\": [ this is not json")
            "duplicates" -> {
                val fireworks = Provider.fireworks
                // This is the same provider under a second id, so the saved config holds two
                // entries that differ only in id.
                val duplicate = Provider.fireworks.copy(id = "uitest-duplicate")
                // Saved through ConfigStore, with the original fireworks id as the current
                // selection.
                ConfigStore(file).save(listOf(fireworks, duplicate), fireworks.id)
            }
            else -> return false
        }
        return true
    }

    /** Seeding requested by the launch extras. */
    data class Plan(val presets: List<String>, val localEndpoint: String?, val localModel: String?,
                    val grounding: Boolean, val attestation: String? = null,
                    /** Length of a seeded long thread. */
                    val longThread: Int? = null,
                    /** Equip the installed on-device model, if any. */
                    val onDevice: Boolean = false,
                    val download: Boolean = false,
                    val threads: Boolean = false,
                    /** Endpoint for a second, "local"-named provider. */
                    val alsoLocalEndpoint: String? = null,
                    /** Display-name override for the plain local provider. */
                    val localName: String? = null,
                    /** Explicit maxMessages for the plain local provider. */
                    val localMaxMessages: Int? = null,
                    /** Model override for the equipped preset. */
                    val presetModel: String? = null,
                    /** Number of threads to seed. */
                    val manyThreads: Int? = null,
                    val streamReply: Boolean = false,
                    /** Endpoint kind of the plain local provider; only "ollama" is accepted. */
                    val localKind: String? = null)

    fun plan(extras: Map<String, Any?>): Plan? {
        /**
         * Anything other than Boolean true, including a missing extra, yields null, and then no
         * seeding happens.
         */
        if (extras[EXTRA_FLAG] != true) return null
        /**
         * For example, " Fireworks, ,NVIDIA" becomes [fireworks, nvidia]. Unknown names survive
         * this step and are reported later by apply.
         */
        val presets = ((extras[EXTRA_PRESETS] as? String) ?: "")
            .split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        /**
         * Only "degraded", "verifyingPending" or a value that ConfidentialSession.UiTestSeed.of
         * recognises is kept; anything else becomes null rather than an error.
         */
        val attestation = (extras[EXTRA_ATTESTATION] as? String)
            ?.takeIf { it == "degraded" || it == "verifyingPending" || ConfidentialSession.UiTestSeed.of(it) != null }
        /**
         * Int extras must arrive as Int, so a Long or String is dropped by as?, and so is a zero
         * or negative count. Blank strings become null, and localKind survives only as "ollama".
         */
        return Plan(
            presets = presets,
            localEndpoint = (extras[EXTRA_LOCAL_ENDPOINT] as? String)?.takeIf { it.isNotBlank() },
            localModel = (extras[EXTRA_LOCAL_MODEL] as? String)?.takeIf { it.isNotBlank() },
            grounding = extras[EXTRA_GROUNDING] == true,
            attestation = attestation,
            longThread = (extras[EXTRA_LONG_THREAD] as? Int)?.takeIf { it > 0 },
            onDevice = extras[EXTRA_ON_DEVICE] == true,
            download = extras[EXTRA_DOWNLOAD] == true,
            threads = extras[EXTRA_THREADS] == true,
            alsoLocalEndpoint = (extras[EXTRA_ALSO_LOCAL_ENDPOINT] as? String)?.takeIf { it.isNotBlank() },
            localName = (extras[EXTRA_LOCAL_NAME] as? String)?.takeIf { it.isNotBlank() },
            localMaxMessages = (extras[EXTRA_LOCAL_MAX_MESSAGES] as? Int)?.takeIf { it > 0 },
            presetModel = (extras[EXTRA_PRESET_MODEL] as? String)?.takeIf { it.isNotBlank() },
            manyThreads = (extras[EXTRA_MANY_THREADS] as? Int)?.takeIf { it > 0 },
            streamReply = extras[EXTRA_STREAM_REPLY] == true,
            localKind = (extras[EXTRA_LOCAL_KIND] as? String)?.takeIf { it == "ollama" },
        )
    }

    /** Key-file basenames per preset (case-insensitive). */
    fun keyFileNames(preset: String): List<String> = when (preset.lowercase()) {
        "nearai", "near", "near.ai" -> listOf(".NEAR_AI_API_KEY", ".nearai_api_key")
        "nvidia" -> listOf(".NVIDIA_API_KEY", ".nvidia_api_key")
        "fireworks" -> listOf(".FIREWORKS_API_KEY", ".fireworks_api_key")
        "braveanswers", "brave" -> listOf(".BRAVE_ANSWERS_API_KEY")
        "xai", "grok" -> listOf(".XAI_API_KEY", ".xai_api_key")
        "openrouter" -> listOf(".OPENROUTER_API_KEY", ".openrouter_api_key")
        "bravesearch", "grounding" -> listOf(".BRAVE_API_KEY", ".brave_api_key")
        else -> emptyList()
    }

    /**
     * Uses the same aliases as keyFileNames minus the grounding ones. A preset named "grounding"
     * or "bravesearch" therefore returns null, and apply reports it as unknown.
     */
    fun preset(name: String): Provider? = when (name.lowercase()) {
        "nearai", "near", "near.ai" -> Provider.nearAI
        "nvidia" -> Provider.nvidia
        "fireworks" -> Provider.fireworks
        "braveanswers", "brave" -> Provider.braveAnswers
        "xai", "grok" -> Provider.grok
        "openrouter" -> Provider.openRouter
        else -> null
    }

    // Trimmed contents of the first existing key file among names, or null if it is empty.
    fun readKey(dir: File, names: List<String>): String? =
        names.map { File(dir, it) }.firstOrNull { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }

    /** Seed the store (and grounding state). Returns a human-readable report. */
    fun apply(
        plan: Plan,
        store: AddEditProviderModel.Store,
        key: (List<String>) -> String?,
        setBraveKey: (String) -> String?,
        setGroundingEnabled: (Boolean) -> Unit,
        // Installed on-device model; null = none on disk.
        installedLocal: () -> LocalModel? = { null },
    ): List<String> {
        // One human-readable line is appended per seeding step, in the order the steps run.
        val report = mutableListOf<String>()
        // Start from an empty provider set.
        for (existing in store.providers.toList()) {
            // Iterates a snapshot from toList, so the removals don't change the sequence being
            // looped over.
            store.removeProvider(existing)
        }
        // Holds the id of the first provider added in this call, which ends up as the current
        // provider. The add order below (on-device, local, presets, also-local) therefore decides
        // the default.
        var firstId: String? = null
        if (plan.onDevice) {
            val installed = installedLocal()
            if (installed != null) {
                // If on-device is requested but no model is installed, nothing is added and
                // firstId stays null for the later steps.
                firstId = store.addProvider(Provider.local(installed))
                report += "on-device ${installed.id} equipped"
            } else {
                report += "on-device (no weights on disk)"
            }
        }
        // A trailing slash is stripped before "/chat/completions" is appended, so ".../v1/" and
        // ".../v1" give the same endpoint. The model falls back to "local-model".
        plan.localEndpoint?.let { endpoint ->
            val local = Provider(id = "uitest-local", name = plan.localName ?: "local",
                endpoint = endpoint.trimEnd('/') + "/chat/completions",
                model = plan.localModel ?: "local-model",
                requiresAPIKey = false,
                maxMessages = plan.localMaxMessages)
            val id = store.addProvider(local)
            // This provider becomes the selection only if the on-device step added nothing.
            firstId = firstId ?: id
            report += "local ${local.endpoint} model=${local.model}"
        }
        for (name in plan.presets) {
            val base = preset(name)
            if (base == null) {
                report += "unknown preset $name"
                continue
            }
            // The model override only applies to the first provider, and never to fixed answer services.
            val model = plan.presetModel?.takeIf { firstId == null && !base.isFixedAnswerService }
            // Example: with presets fireworks,nvidia, presetModel m and no local steps, fireworks
            // is equipped with m and nvidia keeps its base model. If any local provider was added
            // earlier, every preset stays unchanged.
            val provider = model?.let { base.equipping(it) } ?: base
            // The key is stored against the id that addProvider returned, not against the preset's
            // own id.
            val id = store.addProvider(provider)
            // Key files are looked up by the alias as typed, so "near" and "nearai" read the same
            // files.
            val k = key(keyFileNames(name))
            if (k != null) {
                store.setCredential(k, id)
                report += "${provider.name} keyed"
            } else {
                report += "${provider.name} (no key file)"
            }
            firstId = firstId ?: id
        }
        // Shares localModel with the plain local provider but takes neither localName nor
        // localMaxMessages, and its display name is always "local".
        plan.alsoLocalEndpoint?.let { endpoint ->
            val also = Provider(id = "uitest-also-local", name = "local",
                endpoint = endpoint.trimEnd('/') + "/chat/completions",
                model = plan.localModel ?: "local-model",
                requiresAPIKey = false)
            val id = store.addProvider(also)
            firstId = firstId ?: id
            report += "also local ${also.endpoint} model=${also.model}"
        }
        // If nothing was added, the current provider is left as it was.
        firstId?.let { store.currentProviderID = it }
        if (plan.grounding) {
            val k = key(keyFileNames("grounding"))
            if (k != null) {
                // setBraveKey returns null on success or a reason string otherwise. Grounding is
                // enabled only on success, and a rejected key explicitly turns it off.
                val reason = setBraveKey(k)
                setGroundingEnabled(reason == null)
                report += if (reason == null) "grounding keyed" else "grounding: $reason"
            } else {
                // Without a key file, the grounding state is not touched at all.
                report += "grounding (no key file)"
            }
        }
        return report
    }
}

/**
 * Seeds a scratch thread and one long thread of [turns] alternating messages through the normal
 * [ChatRepository] API. Does nothing if a thread titled "long thread…" already exists.
 */
suspend fun UiTestSeeding.seedLongThread(repo: ChatRepository, turns: Int): String {
    // Takes only the first emission of the threads flow, as a one-time snapshot.
    val existing = repo.threads().first()
    @Suppress("LoopWithTooManyJumpStatements")
    for (thread in existing) {
        // Untitled threads are skipped. Any title starting with "long thread" ends the function
        // before it writes anything, including the scratch thread.
        thread.title?.startsWith("long thread")?.also { if (it) return "long thread present" }
    }
    // A fixed base time keeps the seeded timestamps identical across runs; the other seeders use
    // the same value.
    val base = 1_770_000_000_000L
    // The scratch thread sits one day (86_400_000 ms) before base, with its reply 30 s after its
    // question, so all its timestamps are older than any long-thread message.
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
    // If turns is zero or negative, the loop is skipped, but titleFromFirstMessage is still called
    // on the empty thread.
    for (index in 0 until turns) {
        // Even indices are user turns and odd indices are assistant turns.
        val role = if (index % 2 == 0) "user" else "assistant"
        // Branches are tried in order and the first match wins. Index 1 hits the % 10 == 1
        // reasoning case, index 3 the table case (3 % 7 == 3), and index 5 the plain reply.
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
        // Each message lands 30 s after the previous one, so index 4 is at base + 120_000.
        // Multiplying by a Long widens the Int index.
        repo.addMessage("uitest-long-$index", thread.id, role, content, base + index * 30_000L)
    }
    // The title embeds the turn count, e.g. "long thread (40 turns)", which still matches the
    // prefix check above on a later run.
    repo.titleFromFirstMessage(thread.id, "long thread ($turns turns)")
    return "long thread seeded: $turns turns"
}

/**
 * Seeds a small set of fixed fixture threads. Does nothing if any "uitest-fixture-" thread
 * already exists.
 */
suspend fun UiTestSeeding.seedFixtureThreads(repo: ChatRepository): String {
    // A one-time snapshot of the current threads.
    val existing = repo.threads().first()
    @Suppress("LoopWithTooManyJumpStatements")
    for (thread in existing) {
        // Checks the id prefix rather than the title; finding any single fixture thread skips all
        // four.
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
    // The list index gives stable ids uitest-fixture-0 to uitest-fixture-3. The creation time is
    // base minus daysAgo days, so "weekend reading" (9 days) lands at base - 777_600_000.
    fixtures.forEachIndexed { index, (title, daysAgo, messages) ->
        val createdAt = base - daysAgo * 86_400_000L
        val thread = repo.createThread("uitest-fixture-$index", createdAt)
        // Messages follow at 30 s intervals, with ids suffixed by their position in the thread.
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
    // Reports the size of the fixture list, which is 4.
    return "fixture threads seeded: ${fixtures.size}"
}

/**
 * Seeds [count] two-message threads, each an hour older than the previous one. Does nothing if
 * any "uitest-many-" thread already exists.
 */
suspend fun UiTestSeeding.seedManyThreads(repo: ChatRepository, count: Int): String {
    // A one-time snapshot of the current threads.
    val existing = repo.threads().first()
    @Suppress("LoopWithTooManyJumpStatements")
    for (thread in existing) {
        // Finding any single uitest-many- thread skips the whole batch, even if count differs from
        // the earlier run.
        thread.id.startsWith("uitest-many-").also { if (it) return "many threads present" }
    }
    val base = 1_770_000_000_000L
    for (index in 0 until count) {
        // Index 0 is one hour before base and index 2 is three hours before, so higher indices are
        // older. The Long factor keeps the product out of Int range.
        val createdAt = base - (index + 1) * 3_600_000L
        val thread = repo.createThread("uitest-many-$index", createdAt)
        // The claim number cycles from 0 to 6, so thread 7 reuses claim 0 while its index keeps
        // the topic distinct.
        val topic = "thread $index: how would I check that claim ${index % 7} holds on my own machine?"
        repo.addMessage("uitest-many-$index-0", thread.id, "user", topic, createdAt)
        // The reply follows 30 s after the question and carries markdown: a numbered list, bold
        // text and inline code.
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
        // The question text is also passed as the thread's title.
        repo.titleFromFirstMessage(thread.id, topic)
    }
    return "many threads seeded: $count"
}
