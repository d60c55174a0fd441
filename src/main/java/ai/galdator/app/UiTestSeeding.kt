package ai.galdator.app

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

/**
 * Debug-only, opt-in seeding of providers and related UI state from launch extras,
 * so UI-test scenes can be captured from a known setup. Only debuggable builds can
 * pass the arming gate.
 */
object UiTestSeeding {
    const val EXTRA_FLAG = "uitesting"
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
    const val EXTRA_ARM = "uitest_arm"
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
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return false
        if (instrumentationArmed) return true
        val file = File(context.filesDir, ARM_FILE).takeIf { it.isFile } ?: return false
        val age = System.currentTimeMillis() - file.lastModified()
        val fresh = age in 0..ARM_MAX_AGE_MS
        val token = runCatching { file.readText().trim() }.getOrDefault("")
        file.delete()
        val presented = intent?.getStringExtra(EXTRA_ARM)?.trim() ?: ""
        return fresh && token.length >= 16 && presented == token
    }

    /** Writes a named config fixture to [file]; false for an unknown name. */
    fun plantConfig(name: String, file: File): Boolean {
        when (name) {
            "corrupt" -> file.writeText("{\"version\": 2, \"servers\": [ this is not json")
            "duplicates" -> {
                val fireworks = Provider.fireworks
                val duplicate = Provider.fireworks.copy(id = "uitest-duplicate")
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

    fun plan(extras: Map<String, Any>): Plan? {
        if (extras[EXTRA_FLAG] != true) return null
        val presets = ((extras[EXTRA_PRESETS] as? String) ?: "")
            .split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        val attestation = (extras[EXTRA_ATTESTATION] as? String)
            ?.takeIf { it == "degraded" || it == "verifyingPending" || ConfidentialSession.UiTestSeed.of(it) != null }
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
        val report = mutableListOf<String>()
        // Start from an empty provider set.
        for (existing in store.providers.toList()) {
            store.removeProvider(existing)
        }
        var firstId: String? = null
        if (plan.onDevice) {
            val installed = installedLocal()
            if (installed != null) {
                firstId = store.addProvider(Provider.local(installed))
                report += "on-device ${installed.id} equipped"
            } else {
                report += "on-device (no weights on disk)"
            }
        }
        plan.localEndpoint?.let { endpoint ->
            val local = Provider(id = "uitest-local", name = plan.localName ?: "local",
                endpoint = endpoint.trimEnd('/') + "/chat/completions",
                model = plan.localModel ?: "local-model",
                requiresKey = false,
                maxMessages = plan.localMaxMessages)
            val id = store.addProvider(local)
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
            val provider = model?.let { base.equipping(it) } ?: base
            val id = store.addProvider(provider)
            val k = key(keyFileNames(name))
            if (k != null) {
                store.setCredential(k, id)
                report += "${provider.name} keyed"
            } else {
                report += "${provider.name} (no key file)"
            }
            firstId = firstId ?: id
        }
        plan.alsoLocalEndpoint?.let { endpoint ->
            val also = Provider(id = "uitest-also-local", name = "local",
                endpoint = endpoint.trimEnd('/') + "/chat/completions",
                model = plan.localModel ?: "local-model",
                requiresKey = false)
            val id = store.addProvider(also)
            firstId = firstId ?: id
            report += "also local ${also.endpoint} model=${also.model}"
        }
        firstId?.let(store::setCurrentProviderID)
        if (plan.grounding) {
            val k = key(keyFileNames("grounding"))
            if (k != null) {
                val reason = setBraveKey(k)
                setGroundingEnabled(reason == null)
                report += if (reason == null) "grounding keyed" else "grounding: $reason"
            } else {
                report += "grounding (no key file)"
            }
        }
        return report
    }
}
