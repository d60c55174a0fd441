/*
 * Draws the privacy page from a TrustSnapshot. It shows a hero and an optional alert, then takes
 * one of two branches. When the snapshot's none part is present it shows that part's rows,
 * footnote and optional encryption call to action. Otherwise it shows a rung picker with the
 * everyday claims and, on the expert rung, the detail drawn by ExpertRung. Status enums from
 * several sources are mapped onto one Mark enum, which StatusMark draws as a coloured circled
 * glyph. The chosen rung lives in saveable state, and the copy and share actions both use the
 * snapshot's report text.
 */
package ai.galdator.app

import ai.galdator.confidential.AttestationState
import ai.galdator.confidential.EncryptedModelCTA
import ai.galdator.confidential.ImageEntry
import ai.galdator.confidential.RunLink
import ai.galdator.confidential.RunStepStatus
import ai.galdator.confidential.SectionResult
import ai.galdator.confidential.StepState
import ai.galdator.confidential.TrustClaim
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The trust page: the verdict of [snapshot] as a hero, the everyday ladder of claims, and on the
 * expert rung the verification run, the chain with its values, the enclave receipts, the hardware
 * and transport evidence, the named limits and the self-verify script. Offers a re-check, the
 * summary to copy or share, and [cta] where the chat can't be end-to-end encrypted.
 */
@Composable
fun TrustScreen(
    snapshot: TrustSnapshot,
    onBack: () -> Unit,
    onRecheck: () -> Unit,
    onCopyScript: (String) -> Unit,
    cta: EncryptedModelCTA,
    onCta: (EncryptedModelCTA) -> Unit,
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // One link opener shared by every row here and by ExpertRung; a url that can't be opened is
    // ignored.
    val open: (String) -> Unit = { url -> runCatching { uriHandler.openUri(url) } }
    // Saveable, so the rung survives activity recreation; every visit starts at the everyday rung.
    var rung by rememberSaveable { mutableStateOf(TrustRung.EVERYDAY) }
    val summary = snapshot.summary
    GroupedPage(
        titleBar = {
            NavBar(
                title = "privacy",
                leading = { BackButton(onBack) },
                trailing = {
                    CircleButton(Icons.Filled.Share, "share summary", { shareSummary(context, snapshot.reportText) })
                },
            )
        },
        banner = if (snapshot.state == AttestationState.VERIFYING && summary.timedOut) {
            { Banner(summary.headerTitle, summary.headerSubtitle, action = "check again", onAction = onRecheck) }
        } else {
            null
        },
        topInset = 16.dp,
    ) {
        // A non-null none switches the page to its no-protection branch. It also supplies the hero
        // title and lead, and it hides the chip.
        val none = snapshot.none
        TrustHero(
            tone = color(snapshot.heroTone),
            title = none?.heroTitle ?: snapshot.verdict.heroTitle,
            lead = none?.heroLead ?: snapshot.verdict.heroSubtitle,
            chip = snapshot.chip.label.takeIf { none == null },
            meta = snapshot.metaLine,
        )
        // When the chain has halted the title turns red, which takes precedence over orange for a
        // pause; an empty message leaves no subtitle.
        if (snapshot.isPaused || snapshot.chainHalted) {
            InsetGroup(modifier = Modifier.padding(bottom = 8.dp)) {
                InsetRow(
                    title = snapshot.alertTitle,
                    subtitle = snapshot.alertMessage.ifEmpty { null },
                    titleColor = if (snapshot.chainHalted) GaldatorColors.red else GaldatorColors.orange,
                    titleMaxLines = 3,
                    showDivider = false,
                )
            }
        }
        if (none != null) {
            InsetGroup {
                // A positive row gets a green ✓, any other row an orange ✗.
                none.rows.forEachIndexed { i, row ->
                    InsetRow(
                        title = row.title,
                        subtitle = row.detail,
                        leading = { CircledMark(if (row.positive) "✓" else "✗", if (row.positive) GaldatorColors.verified else GaldatorColors.orange) },
                        titleMaxLines = 3,
                        showDivider = i < none.rows.lastIndex,
                    )
                }
            }
            none.footnote?.let { GroupFooter(it) }
            // The call to action shows only when none offers encrypted models; a tap hands the
            // same cta back through onCta.
            if (none.offersEncryptedModels) {
                InsetGroup(modifier = Modifier.padding(top = 8.dp)) {
                    InsetRow(
                        title = cta.title,
                        subtitle = cta.detail,
                        titleColor = GaldatorColors.tint,
                        titleMaxLines = 2,
                        leading = { LockGlyph() },
                        chevron = true,
                        showDivider = false,
                        onClick = { onCta(cta) },
                        modifier = Modifier.testTag("trust.cta"),
                    )
                }
            }
        } else {
            // Options and selection both come from TrustRung.entries, so the index chosen maps
            // back to the rung in the same position.
            SegmentedPicker(
                options = TrustRung.entries.map { it.label },
                selected = rung.ordinal,
                onSelect = { rung = TrustRung.entries[it] },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            SectionLabel("what this chat gets", grouped = true)
            InsetGroup(inset = 52.dp) {
                val claims = snapshot.verdict.everydayClaims
                claims.forEachIndexed { i, claim ->
                    InsetRow(
                        title = claim.title,
                        subtitle = claim.detail,
                        leading = { StatusMark(claimMark(claim.status)) },
                        titleMaxLines = 3,
                        showDivider = i < claims.lastIndex,
                        trailingLabel = claim.jumpTitle?.takeIf { claim.jumpAtEveryday || rung == TrustRung.EXPERT },
                        onClick = claim.jumpTitle?.let { { rung = TrustRung.EXPERT } },
                    )
                }
            }
            // The rung is passed on so ExpertRung can ask it whether links and values are shown.
            if (rung == TrustRung.EXPERT) ExpertRung(snapshot, rung, open, onCopyScript)
        }
        // This section is drawn in both branches.
        SectionLabel("this check", grouped = true)
        InsetGroup {
            InsetRow(title = "check again", titleColor = GaldatorColors.tint, onClick = onRecheck, leading = { RefreshGlyph() }, modifier = Modifier.testTag("trust.recheck"))
            // If the clipboard service is unavailable, nothing is copied.
            InsetRow(title = "copy summary", titleColor = GaldatorColors.tint, leading = { CopyGlyph() }, onClick = {
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("galdator trust summary", snapshot.reportText))
            })
            // Shares the same report text as the title bar button.
            InsetRow(title = "share summary", titleColor = GaldatorColors.tint, leading = { ShareGlyph() }, showDivider = false,
                onClick = { shareSummary(context, snapshot.reportText) })
        }
        // The whole footer is clickable and opens the primer's glossary url.
        GroupFooter(
            "${PrimerBanner.TITLE} — ${PrimerBanner.LEARN_MORE}",
            Modifier.clickable { open(GlossaryEntry.primer.url) }.padding(bottom = 24.dp),
            tone = GaldatorColors.tint,
        )
    }
}

/** The expert rung: the run, the chain, the receipts and evidence, the limits and the script. */
@Composable
private fun ExpertRung(snapshot: TrustSnapshot, rung: TrustRung, open: (String) -> Unit, onCopyScript: (String) -> Unit) {
    // Each proof section gets a header that includes its result label, a group of steps ending in
    // a docs row, and a footer.
    snapshot.proof.forEach { section ->
        SectionLabel("${section.title} · ${section.result.chipLabel}", grouped = true)
        InsetGroup(inset = 52.dp) {
            // A step opens its first link's url, or else its own url, and only when the rung shows
            // links; otherwise the row is not clickable.
            section.steps.forEach { step ->
                InsetRow(
                    title = step.label,
                    subtitle = step.detail,
                    leading = { StatusMark(runMark(step.status)) },
                    titleMaxLines = 2,
                    onClick = (step.links.firstOrNull()?.url ?: step.url)?.takeIf { rung.showsLinks }?.let { { open(it) } },
                )
            }
            InsetRow(title = "how near.ai documents it", titleColor = GaldatorColors.tint, showDivider = false,
                leading = { ArrowUpRightGlyph() }, onClick = { open(section.docsUrl) })
        }
        // The explanation turns red only when the section failed.
        GroupFooter(section.why, tone = if (section.result == SectionResult.FAILED) GaldatorColors.red else Color.Unspecified)
    }
    // The chain group is skipped when there are no nodes.
    if (snapshot.expertNodes.isNotEmpty()) {
        SectionLabel("the chain", grouped = true)
        InsetGroup(inset = 52.dp) {
            snapshot.expertNodes.forEach { node ->
                InsetRow(
                    title = node.title,
                    subtitle = listOfNotNull(node.detail, node.value?.takeIf { rung.showsValues }).joinToString("\n"),
                    titleColor = if (node.dimmed) GaldatorColors.secondaryLabel else Color.Unspecified,
                    leading = { StatusMark(nodeMark(node.status)) },
                    titleMaxLines = 2,
                    onClick = node.links.firstOrNull()?.let { link -> { open(link.url) } },
                )
            }
        }
    }
    val expert = snapshot.expert
    // The known-code part is driven by its intro: an empty intro hides the groups even when some
    // exist.
    if (expert.knownCodeIntro.isNotEmpty()) {
        SectionLabel("known code", grouped = true)
        GroupFooter(expert.knownCodeIntro)
        expert.knownCodeEmpty?.let { GroupFooter(it) }
        expert.enclaveGroups.forEach { group ->
            InsetGroup(inset = 52.dp, modifier = Modifier.padding(bottom = 8.dp)) {
                // Only an explicit false for quoteVerified gives a fail mark; true and null both
                // show a pass.
                InsetRow(title = group.role, subtitle = group.binding, labelWeight = FontWeight.SemiBold, titleMaxLines = 2,
                    leading = { StatusMark(if (group.quoteVerified == false) runMark(RunStepStatus.FAIL) else runMark(RunStepStatus.PASS)) })
                // Images are ordered by tier, lowest first, with untiered images last at
                // Int.MAX_VALUE; sortedBy is stable, so equal tiers keep their order.
                group.images.sortedBy { ImageRowPresentation.tier(it) ?: Int.MAX_VALUE }.forEach { image ->
                    InsetRow(
                        title = ImageRowPresentation.breakable(image.name),
                        subtitle = listOfNotNull(image.kind.label, ImageRowPresentation.capsuleLabel(image), ImageRowPresentation.capNote(image), image.digest)
                            .joinToString(" · "),
                        leading = { BoxGlyph(color = GaldatorColors.secondaryLabel) },
                        titleMaxLines = 2,
                        onClick = (image.auditURL ?: image.links.firstOrNull()?.url)?.let { { open(it) } },
                    )
                }
                // The verdict line gets the count of tag-pinned images in this group; the two
                // lines are joined by a newline, and with neither present the row has no subtitle.
                group.recipe?.let { recipe ->
                    InsetRow(
                        title = "recipe",
                        subtitle = listOfNotNull(
                            ImageRowPresentation.recipeVerdict(recipe.verification, group.images.count { it.kind == ImageEntry.Kind.TAG_PINNED }),
                            ImageRowPresentation.recipeScopeCaption(recipe.verification, group.images),
                        ).joinToString("\n").ifEmpty { null },
                        onClick = recipe.yamlLink?.let { link: RunLink -> { open(link.url) } },
                        showDivider = false,
                    )
                }
            }
        }
    }
    // The transport entry, when present, is appended after the hardware items in the same group.
    val evidence = expert.hardware + listOfNotNull(expert.transport)
    if (evidence.isNotEmpty()) {
        SectionLabel("hardware", grouped = true)
        InsetGroup(inset = 52.dp) {
            evidence.forEachIndexed { i, item ->
                InsetRow(title = item.label, subtitle = item.detail, leading = { StatusMark(stepMark(item.state)) },
                    titleMaxLines = 2, showDivider = i < evidence.lastIndex)
            }
        }
        GroupFooter(expert.hardwareSubtitle)
    }
    if (expert.limits.isNotEmpty()) {
        SectionLabel("what this build does not do", grouped = true)
        InsetGroup {
            expert.limits.forEachIndexed { i, (title, detail) ->
                InsetRow(title = title, subtitle = detail, titleMaxLines = 2, showDivider = i < expert.limits.lastIndex)
            }
        }
        // Falls back to the RESIDUAL_TRUST lines joined with spaces when residualEveryday is
        // empty.
        GroupFooter(expert.residualEveryday.ifEmpty { RESIDUAL_TRUST.joinToString(" ") })
    }
    // The script section appears only when the snapshot carries a script.
    snapshot.selfVerifyScript?.let { script ->
        SectionLabel("check it yourself", grouped = true)
        SelfVerifyScriptCard(script, onCopyScript, Modifier.padding(horizontal = 16.dp).testTag("trust.script"))
        GroupFooter("runs the same checks on your computer — source: $CLOUD_VERIFIER_URL")
    }
}

/** The verdict at the top: a lock in the tone's colour, the title, the lead, the chip and the meta line. */
@Composable
private fun TrustHero(tone: Color, title: String, lead: String, chip: String?, meta: String) {
    // Centred column; the chip and meta line are omitted when absent or empty.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        LockGlyph(tint = tone, size = 44.dp)
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold, color = tone,
            textAlign = TextAlign.Center, modifier = Modifier.testTag("trust.hero"))
        Text(lead, style = MaterialTheme.typography.bodyMedium, color = GaldatorColors.secondaryLabel, textAlign = TextAlign.Center)
        chip?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = tone, modifier = Modifier.testTag("trust.chip")) }
        if (meta.isNotEmpty()) Text(meta, style = MaterialTheme.typography.bodySmall, color = GaldatorColors.tertiaryLabel)
    }
}

/** A status as a mark and its colour. */
private enum class Mark(val glyph: String) { PASS("✓"), FLAG("!"), FAIL("✗"), WAIT("…"), INFO("i"), ORIGIN("•") }

/**
 * Each mark gets a fixed colour: pass green, flag orange, fail red, wait blue, info grey, origin
 * tint.
 */
@Composable
private fun StatusMark(mark: Mark) = CircledMark(
    mark.glyph,
    when (mark) {
        Mark.PASS -> GaldatorColors.verified
        Mark.FLAG -> GaldatorColors.orange
        Mark.FAIL -> GaldatorColors.red
        Mark.WAIT -> GaldatorColors.blue
        Mark.INFO -> GaldatorColors.secondaryLabel
        Mark.ORIGIN -> GaldatorColors.tint
    },
)

/**
 * One mark per claim status; pending shows as waiting.
 */
private fun claimMark(s: TrustClaim.Status) = when (s) {
    TrustClaim.Status.ORIGIN -> Mark.ORIGIN
    TrustClaim.Status.OK -> Mark.PASS
    TrustClaim.Status.ALERT -> Mark.FLAG
    TrustClaim.Status.INFO -> Mark.INFO
    TrustClaim.Status.FAIL -> Mark.FAIL
    TrustClaim.Status.PENDING -> Mark.WAIT
}

/**
 * Chain node statuses are looked up by name in the claim statuses, so every ChainNode.Status name
 * must also exist there; valueOf throws IllegalArgumentException for a name that doesn't.
 */
private fun nodeMark(s: ChainNode.Status) = claimMark(TrustClaim.Status.valueOf(s.name))

private fun runMark(s: RunStepStatus) = when (s) {
    RunStepStatus.PASS -> Mark.PASS
    RunStepStatus.FLAG -> Mark.FLAG
    RunStepStatus.FAIL -> Mark.FAIL
    // Running and pending are both shown as waiting.
    RunStepStatus.RUNNING, RunStepStatus.PENDING -> Mark.WAIT
}

private fun stepMark(s: StepState) = when (s) {
    StepState.DONE -> Mark.PASS
    // An unchecked step is flagged rather than failed; only a stuck step fails.
    StepState.UNCHECKED -> Mark.FLAG
    StepState.STUCK -> Mark.FAIL
    StepState.LIVE, StepState.PENDING -> Mark.WAIT
}

/** Hands the plain-text summary to the share sheet. */
private fun shareSummary(context: Context, text: String) {
    // A plain-text send intent carrying the summary.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // Goes through the system chooser; a failure to start it is ignored.
    runCatching { context.startActivity(Intent.createChooser(send, "share trust summary")) }
}
