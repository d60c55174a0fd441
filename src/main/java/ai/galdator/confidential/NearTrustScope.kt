package ai.galdator.confidential

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * What near.ai's attestation report proves: whether the compose manager's action log is bound to
 * its quote, whether the boot event log replays against the model's quote, which services run,
 * and how severe any break is.
 */
data class NearTrustScope(
    val deployLogBinding: DeployLogBinding,
    val bootLogReplay: BootLogReplay,
    val composeManager: ComposeManagerSeat?,
    val runningServices: List<RunningService>,
    val launcherIndex: LauncherIndex,
    val composeFiles: List<ComposeFilePair> = emptyList(),
    /**
     * The whole-file and up-revision sources in the bound action log; empty when the log isn't bound.
     */
    val wholeFileSources: List<DeployLog.Source> = emptyList(),
    /** The chat's path through the running services; null when no host was given or the log isn't bound. */
    val chatPath: ChatPath.Result? = null,
) {
    /**
     * The running services, minus the `undecidable` ones the chat path doesn't pass through;
     * all of them when no path was resolved.
     */
    val activeRunning: List<RunningService>
        get() {
            // Any result other than a Path, including null, keeps every running service.
            val hops = (chatPath as? ChatPath.Result.Path)?.hops ?: return runningServices
            return runningServices.filter { s ->
                !s.undecidable || hops.any { it.service == s.service && it.source == ChatPath.sourceOf(s) }
            }
        }

    /** The action log isn't bound or the boot event log is absent. */
    val listedEvidenceAbsent: Boolean
        get() = deployLogBinding is DeployLogBinding.NotBound || bootLogReplay is BootLogReplay.Absent

    /**
     * Why the evidence is broken. Null when nothing failed.
     */
    val hardBreakReason: String?
        get() = when {
            // The first match wins: action log, then boot log, then recipe.
            deployLogBinding is DeployLogBinding.Mismatch -> ACTION_LOG_BROKEN
            bootLogReplay is BootLogReplay.Mismatch -> BOOT_LOG_BROKEN
            composeFiles.any { it.check is ComposeFileCheck.Mismatch } -> RECIPE_UNVERIFIED
            else -> null
        }

    /**
     * The same break, worded for another enclave near.ai lists for this model. Null when nothing failed.
     */
    val listedHardBreakReason: String?
        get() = when {
            // The action-log and recipe breaks share one wording here; only the boot-log break is
            // worded apart.
            deployLogBinding is DeployLogBinding.Mismatch -> "another enclave near.ai lists for this model failed verification."
            bootLogReplay is BootLogReplay.Mismatch -> "another enclave near.ai lists for this model runs code its boot log doesn't match."
            composeFiles.any { it.check is ComposeFileCheck.Mismatch } -> "another enclave near.ai lists for this model failed verification."
            else -> null
        }

    /**
     * HARD on any mismatch; SOFT when something couldn't be checked or a recipe is unpublished; else NONE.
     */
    val severity: Severity
        get() = when {
            // HARD checks come before SOFT ones, so a mismatch outranks anything unchecked or
            // unpublished.
            deployLogBinding is DeployLogBinding.Mismatch ||
                bootLogReplay is BootLogReplay.Mismatch -> Severity.HARD
            composeFiles.any { it.check is ComposeFileCheck.Mismatch } -> Severity.HARD
            // Unchecked is a single value and is compared by equality, while NotBound carries a
            // reason and is matched by type.
            deployLogBinding is DeployLogBinding.NotBound ||
                deployLogBinding == DeployLogBinding.Unchecked ||
                bootLogReplay is BootLogReplay.Absent ||
                composeFiles.any { it.check == ComposeFileCheck.Unpublished } -> Severity.SOFT
            else -> Severity.NONE
        }

    companion object {
        const val ACTION_LOG_BROKEN = "the action log doesn't match the compose manager's hardware quote."
        const val BOOT_LOG_BROKEN = "the boot event log doesn't match the model's hardware quote."
        const val RECIPE_UNVERIFIED =
            "the running recipe doesn't match the signed action log, so the launched configuration is unverified."
        const val RECIPE_UNVERIFIED_UNBOUND =
            "the running recipe doesn't match the action log, so the launched configuration is unverified."

        const val ACTION_LOG_NOT_CHECKED = "action log not checked: intel's check couldn't be completed, so the log below is what near.ai reports, not proven."
        const val ACTION_LOG_NOT_CHECKED_SHORT = "action log not checked"

        /** Builds the scope from one attest response, the session's sent nonce and the DCAP verdicts
         *  for the model node's quote and the compose manager's quote. */
        fun fromDcap(
            report: JsonObject,
            sentNonceHex: String,
            nodeQuoteHex: String?,
            node: DcapVerification?,
            manager: DcapVerification?,
            fetched: Map<Pair<String, String>, ComposeFileFetch>,
            // Compose bodies by source, used to find the services that serve this model.
            bodies: Map<DeployLog.Source, String> = emptyMap(),
            host: String? = null,
        ): NearTrustScope {
            // A TCB status is known only for a Verified verdict; otherwise it stays null and
            // cannot cause a differing-TCB mismatch.
            val tcb = (manager as? DcapVerification.Verified)?.tcbStatus
            val nodeTcb = (node as? DcapVerification.Verified)?.tcbStatus
            val osImageHash = (report["info"] as? JsonObject)?.get("os_image_hash")
                ?.let { it as? JsonPrimitive }?.content
            // A node quote left unchecked counts only when there is a manager verdict; a lone
            // unchecked node quote leaves the binding as checked.
            val hwUnchecked = manager is DcapVerification.Unchecked ||
                (manager != null && node is DcapVerification.Unchecked)
            // managerDcap is null when there is no manager verdict or it is unchecked, else true
            // unless a hard failure. tcbDiffers holds only when both quotes verified with known
            // TCB statuses.
            return from(
                report, sentNonceHex, nodeQuoteHex, osImageHash,
                managerDcap = manager?.takeUnless { it.isUnchecked }?.let { !it.isHardFailure },
                tcbDiffers = tcb != null && nodeTcb != null && tcb != nodeTcb,
                launcherIndex = LauncherIndex.NotChecked,
                fetched = fetched,
                hardwareUnchecked = hwUnchecked,
                bodies = bodies,
                host = host,
            )
        }

        fun from(
            report: JsonObject,
            sentNonceHex: String,
            nodeQuoteHex: String?,
            osImageHash: String?,
            managerDcap: Boolean?,
            tcbDiffers: Boolean,
            launcherIndex: LauncherIndex,
            fetched: Map<Pair<String, String>, ComposeFileFetch> = emptyMap(),
            hardwareUnchecked: Boolean = false,
            bodies: Map<DeployLog.Source, String> = emptyMap(),
            host: String? = null,
        ): NearTrustScope {
            val cm = report["compose_manager_attestation"] as? JsonObject
            // tcb_info may arrive as an object or as a JSON string holding one; a string that
            // doesn't parse to an object gives null.
            val tcbInfo = (report["info"] as? JsonObject)?.get("tcb_info")
                ?.let { it as? JsonObject ?: (it as? JsonPrimitive)?.takeIf { p -> p.isString }
                    ?.content?.let { s -> runCatching { Json.parseToJsonElement(s) as? JsonObject }.getOrNull() } }
            val binding = deployLogBinding(cm, sentNonceHex, nodeQuoteHex, managerDcap, tcbDiffers, hardwareUnchecked)
            // Only used when the action log is bound.
            val actions = (cm?.get("actions") as? JsonArray)?.takeIf { binding == DeployLogBinding.Bound }
            // The declared manager always; its running one only if the actions were bound.
            val appComposeRaw = (tcbInfo?.get("app_compose") as? JsonPrimitive)?.content
            // No seat is reported when app_compose is missing or names no manager. The running
            // manager is filled in only from bound actions.
            val manager = appComposeRaw?.let { DeployLog.declaredManager(it) }?.let { declared ->
                if (actions != null) {
                    ComposeManagerSeat(declared, DeployLog.runningManager(actions), ComposeManagerSeat.Source.DEPLOY_LOG)
                } else {
                    ComposeManagerSeat(declared, null, ComposeManagerSeat.Source.DECLARED_ONLY)
                }
            }
            val modelName = (report["model_name"] as? JsonPrimitive)?.contentOrNull
            val (services, chat) = if (actions != null) {
                // A source with an empty fileSha256 is taken unhashed; otherwise the fetched
                // digest must match, ignoring case, or its services are treated as unknown.
                runningSection(
                    actions,
                    // The source's fetched services, or null when unfetched or its hash doesn't match.
                    { s -> (fetched[s.commit to s.file] as? ComposeFileFetch.Digest)
                        ?.takeUnless { s.fileSha256.isNotEmpty() && !it.sha256.equals(s.fileSha256, ignoreCase = true) }
                        ?.services },
                    bodies, modelName, host,
                )
            } else {
                // Without bound actions there are no services and no chat path, even when a host
                // was given.
                emptyList<RunningService>() to null
            }
            return NearTrustScope(
                deployLogBinding = binding,
                bootLogReplay = bootLogReplay(tcbInfo, nodeQuoteHex, osImageHash),
                composeManager = manager,
                runningServices = services,
                launcherIndex = launcherIndex,
                composeFiles = if (actions != null) ComposeFiles.pairs(services, fetched) else emptyList(),
                wholeFileSources = if (actions != null) {
                    (DeployLog.wholeFileSources(actions) + DeployLog.upRevisionSources(actions)).distinct()
                } else {
                    emptyList()
                },
                chatPath = chat,
            )
        }

        /** Parses the running services from the actions, marks the undecidable ones, and resolves the
         *  chat path when the host is known; else the path stays null. */
        fun runningSection(
            actions: JsonArray,
            servicesIn: (DeployLog.Source) -> List<String>?,
            bodies: Map<DeployLog.Source, String>,
            model: String?,
            host: String?,
        ): Pair<List<RunningService>, ChatPath.Result?> {
            val running = DeployLog.runningServices(actions, servicesIn)
            // The services whose compose body declares this model.
            val witness = model?.let { m ->
                running.filter { s ->
                    val body = ChatPath.sourceOf(s)?.let { bodies[it] }
                    // A service without a resolvable source or a fetched body is never a witness.
                    body != null && ChatPath.Compose(body).services[s.service]?.modelName == m
                }
            }.orEmpty()
            val undecidable = DeployLog.undecidableServices(actions, running, servicesIn, witness)
            // The undecidable marking must come before the chat path is resolved, which reads it.
            // A service with an empty name is never marked.
            val resolved = running.map { it.copy(undecidable = it.service.isNotEmpty() && undecidable.containsKey(it.service)) }
            // A null host leaves the path null, and activeRunning then keeps every service.
            val chat = host?.let { h -> ChatPath.resolve(h, resolved) { s -> bodies[s] } }
            return resolved to chat
        }

        /**
         * Checks the compose manager's action log against its quote.
         * [dcapPassed] is the manager's DCAP verdict, or null when there is none.
         */
        fun deployLogBinding(
            cm: JsonObject?,
            sentNonceHex: String,
            nodeQuoteHex: String?,
            dcapPassed: Boolean?,
            tcbDiffers: Boolean,
            hardwareUnchecked: Boolean = false,
        ): DeployLogBinding {
            // A manager quote on a different TCB level than the node's is a mismatch.
            if (tcbDiffers && cm?.get("quote") != null) {
                // A differing TCB level is decided before the binding check, so the nonce, hash
                // and same-machine checks never run in that case. It applies only when the manager
                // sent a quote.
                return DeployLogBinding.Mismatch(DeployLogBinding.Check.TCB_DIFFERS)
            }
            // With hardware unchecked, the DCAP verdict is forced to passing so the remaining
            // binding checks still run; a pass is then downgraded to Unchecked instead of Bound.
            // Reasons are matched by exact text, so reworded reasons fall to NO_LOG or QUOTE.
            return when (val r = ComposeManagerBinding.check(cm, sentNonceHex, nodeQuoteHex,
                if (hardwareUnchecked) true else dcapPassed)) {
                is BindingCheck.Verified -> if (hardwareUnchecked) {
                    // Unchecked is graded SOFT, and since only Bound releases the actions, no
                    // running services or compose files are reported.
                    DeployLogBinding.Unchecked
                } else {
                    DeployLogBinding.Bound
                }

                is BindingCheck.Inconclusive -> DeployLogBinding.NotBound(
                    when (r.reason) {
                        "checking the deploy log's quote" -> DeployLogBinding.Reason.CHECKING
                        "no model node quote to compare" -> DeployLogBinding.Reason.NO_NODE_QUOTE
                        else -> DeployLogBinding.Reason.NO_LOG
                    },
                )

                is BindingCheck.Failed -> DeployLogBinding.Mismatch(
                    when (r.reason) {
                        "the deploy log does not match the hash its quote signs" -> DeployLogBinding.Check.ACTIONS_HASH
                        "the deploy log's quote comes from a different machine than the model" -> DeployLogBinding.Check.SAME_TD
                        "the deploy log's quote does not echo this session's nonce (possible replay)" -> DeployLogBinding.Check.NONCE
                        else -> DeployLogBinding.Check.QUOTE
                    },
                )
            }
        }

        fun bootLogReplay(
            tcbInfo: JsonObject?,
            nodeQuoteHex: String?,
            osImageHash: String?,
        ): BootLogReplay = when (val r = Rtmr3Replay.check(tcbInfo, nodeQuoteHex, osImageHash)) {
            is BindingCheck.Verified -> BootLogReplay.Matches
            is BindingCheck.Inconclusive -> BootLogReplay.Absent
            is BindingCheck.Failed -> BootLogReplay.Mismatch(
                // Unrecognised reasons fall back to RTMR3.
                when {
                    // Reasons are matched by exact text; a reworded reason lands on RTMR3.
                    r.reason == "the launch config is not the one the hardware measured" -> BootLogReplay.What.COMPOSE_HASH
                    r.reason == "the OS image is not the one the hardware measured" -> BootLogReplay.What.OS_IMAGE_HASH
                    // Matched by prefix only, because the event name follows the opening curly
                    // quote.
                    r.reason.startsWith("the boot event \u201c") -> BootLogReplay.What.EVENT_DIGEST
                    else -> BootLogReplay.What.RTMR3
                },
            )
        }
    }

    enum class Severity { NONE, SOFT, HARD }
}
