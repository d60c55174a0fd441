package ai.galdator.app

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/*
 * The design kit: the grouped pages, inset groups and rows, bars, buttons, pills, alerts and swipe
 * rows every screen is built from, drawn with the palette of [GaldatorColors].
 */

/** Top inset of a page whose first item is a [SectionLabel] (which brings its own top gap). */
val LABEL_FIRST_INSET: Dp = 12.dp

/** The gap between a [NavBar]'s title and its side items. */
val NAV_TITLE_GAP: Dp = 8.dp

/** The most a [NavBar] reserves on each side of its centred title. */
val NAV_TITLE_INSET: Dp = 96.dp

private val ROW_HEIGHT = 44.dp
private val GROUP_MARGIN = 16.dp
private val GROUP_CORNER = 20.dp
private val ROW_PADDING = 16.dp
private val SWIPE_ACTION_WIDTH = 88.dp

/** Whether text is set at an accessibility size (1.5× and up), where rows stack. */
@Composable
fun isAccessibilitySize(): Boolean = LocalDensity.current.fontScale >= 1.5f

/** The tint of the settings rows' leading symbols. */
val AppSymbol: Color
    @Composable get() = GaldatorColors.tint

/** Icons the kit names for the screens. */
object AppIcons {
    val Done: ImageVector get() = Icons.Filled.Done
}

/** A filled control's resting grey (systemGray4). */
val GaldatorColors.systemGray4: Color
    @Composable get() = if (palette.dark) Color(0xFF3A3A3C) else Color(0xFFD1D1D6)

/** The destructive red. */
val GaldatorColors.systemRed: Color
    @Composable get() = palette.red

/** What an [InsetGroup] hands its rows: their least height and where their dividers start. */
private data class InsetGroupStyle(val rowHeight: Dp, val dividerInset: Dp)

private val LocalInsetGroupStyle = staticCompositionLocalOf { InsetGroupStyle(ROW_HEIGHT, ROW_PADDING) }

private fun Dp.or(other: Dp): Dp = if (isSpecified) this else other

/** A rounded card of rows on the grouped background. */
@Composable
fun InsetGroup(
    modifier: Modifier = Modifier,
    rowHeight: Dp = Dp.Unspecified,
    minHeight: Dp = Dp.Unspecified,
    contentHorizontal: Dp = Dp.Unspecified,
    dividerInset: Dp = Dp.Unspecified,
    inset: Dp = Dp.Unspecified,
    content: @Composable () -> Unit,
) {
    val style = InsetGroupStyle(
        rowHeight = rowHeight.or(minHeight).or(ROW_HEIGHT),
        dividerInset = dividerInset.or(inset).or(contentHorizontal).or(ROW_PADDING),
    )
    Column(
        modifier
            .padding(horizontal = GROUP_MARGIN)
            .fillMaxWidth()
            .clip(RoundedCornerShape(GROUP_CORNER))
            .background(GaldatorColors.groupedCard),
    ) {
        CompositionLocalProvider(LocalInsetGroupStyle provides style) { content() }
    }
}

/** A hairline between rows, starting at the group's divider inset. */
@Composable
fun InsetDivider(modifier: Modifier = Modifier, inset: Dp = Dp.Unspecified) {
    HorizontalDivider(
        modifier.padding(start = inset.or(LocalInsetGroupStyle.current.dividerInset)),
        thickness = 0.5.dp,
        color = GaldatorColors.separator,
    )
}

/**
 * One row of an [InsetGroup]: a leading symbol, the title with an optional subtitle, trailing
 * content and a chevron. The row takes the names its screens call it with: [text] and [label] stand
 * for [title], [secondary] for [subtitle], [icon] for [leading], [trailingContent] for [trailing],
 * [showChevron]/[showsChevron] for [chevron], [showDivider]/[separator] for [divider], and
 * [titleColor]/[labelColor]/[accent] for [color].
 */
@Composable
fun InsetRow(
    title: String? = null,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    text: String? = null,
    label: String? = null,
    secondary: String? = null,
    onLongClick: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    trailingContent: (@Composable RowScope.() -> Unit)? = null,
    trailingLabel: String? = null,
    titleAccessory: (@Composable () -> Unit)? = null,
    shieldContent: (@Composable () -> Unit)? = null,
    onMorePressed: (() -> Unit)? = null,
    chevron: Boolean = false,
    showChevron: Boolean = chevron,
    showsChevron: Boolean = showChevron,
    chevronTint: Color = Color.Unspecified,
    divider: Boolean = true,
    showDivider: Boolean = divider,
    separator: Boolean = showDivider,
    color: Color = Color.Unspecified,
    titleColor: Color = color,
    labelColor: Color = titleColor,
    accent: Color = labelColor,
    subtitleColor: Color = Color.Unspecified,
    subtitleWeight: FontWeight? = null,
    titleFontWeight: FontWeight? = null,
    labelWeight: FontWeight? = titleFontWeight,
    titleMaxLines: Int = 1,
    wideTrailing: Boolean = false,
) {
    val group = LocalInsetGroupStyle.current
    val clicks = when {
        onLongClick != null -> Modifier.combinedClickable(onClick = onClick ?: {}, onLongClick = onLongClick)
        onClick != null -> Modifier.clickable(onClick = onClick)
        else -> Modifier
    }
    Column(modifier.fillMaxWidth().then(clicks)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = group.rowHeight).padding(horizontal = ROW_PADDING, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            (leading ?: icon)?.let { Box(Modifier.widthIn(min = 24.dp), contentAlignment = Alignment.Center) { it() } }
            Column(if (wideTrailing) Modifier else Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        title ?: text ?: label ?: "",
                        color = accent.takeOrElse { GaldatorColors.label },
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = labelWeight,
                        maxLines = titleMaxLines,
                        overflow = TextOverflow.Ellipsis,
                    )
                    titleAccessory?.invoke()
                }
                (subtitle ?: secondary)?.let {
                    val shrinks = LocalSubtitleShrinksToFit.current
                    Text(
                        it,
                        color = subtitleColor.takeOrElse { GaldatorColors.secondaryLabel },
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = subtitleWeight,
                        maxLines = if (shrinks) 1 else Int.MAX_VALUE,
                        autoSize = if (shrinks) TextAutoSize.StepBased(minFontSize = 9.sp) else null,
                    )
                }
            }
            shieldContent?.invoke()
            trailingLabel?.let { Text(it, color = GaldatorColors.tint, style = MaterialTheme.typography.bodyLarge) }
            (trailing ?: trailingContent)?.invoke(this)
            onMorePressed?.let { more ->
                Icon(
                    Icons.Filled.MoreHoriz,
                    contentDescription = "more",
                    tint = GaldatorColors.secondaryLabel,
                    modifier = Modifier.size(24.dp).clip(CircleShape).clickable(onClick = more),
                )
            }
            if (showsChevron) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = chevronTint.takeOrElse { GaldatorColors.tertiaryLabel },
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        if (separator) InsetDivider()
    }
}

/** Whether an [InsetRow]'s subtitle shrinks its type to stay on one line (a long list of names). */
val LocalSubtitleShrinksToFit = staticCompositionLocalOf { false }

/** A row with a switch; the whole row toggles. */
@Composable
fun ToggleInsetRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    showDivider: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
    accent: Color = Color.Unspecified,
) {
    InsetRow(
        title = label,
        modifier = Modifier.semantics { role = Role.Switch },
        onClick = if (enabled) ({ onCheckedChange(!checked) }) else null,
        leading = leading,
        color = if (enabled) Color.Unspecified else GaldatorColors.tertiaryLabel,
        divider = showDivider,
        trailing = {
            Switch(
                checked = checked,
                onCheckedChange = null,
                enabled = enabled,
                colors = SwitchDefaults.colors(checkedTrackColor = accent.takeOrElse { GaldatorColors.verified }),
            )
        },
    )
}

/**
 * A text field inside an [InsetGroup]. [onValue] stands for [onValueChange]; [masked] hides the
 * text, [sensitive] keeps it out of the keyboard's learning, [onSubmit] runs on the keyboard's
 * action unless [keyboardActions] are given.
 */
@Composable
fun InsetField(
    value: String,
    onValueChange: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    onValue: ((String) -> Unit)? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    monospace: Boolean = false,
    masked: Boolean = false,
    sensitive: Boolean = false,
    enabled: Boolean = true,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    onSubmit: (() -> Unit)? = null,
    keyboardOptions: KeyboardOptions? = null,
    keyboardActions: KeyboardActions? = null,
) {
    val textStyle = MaterialTheme.typography.bodyLarge.copy(
        color = if (enabled) GaldatorColors.label else GaldatorColors.tertiaryLabel,
        fontFamily = if (monospace) FontFamily.Monospace else null,
    )
    val options = keyboardOptions ?: if (sensitive) {
        KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Done)
    } else {
        KeyboardOptions(imeAction = if (singleLine) ImeAction.Done else ImeAction.Default)
    }
    Row(
        modifier.fillMaxWidth().heightIn(min = LocalInsetGroupStyle.current.rowHeight).padding(horizontal = ROW_PADDING, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BasicTextField(
            value = value,
            onValueChange = { onValueChange?.invoke(it); onValue?.invoke(it) },
            modifier = Modifier.weight(1f),
            enabled = enabled,
            textStyle = textStyle,
            singleLine = singleLine,
            minLines = minLines,
            keyboardOptions = options,
            keyboardActions = keyboardActions ?: KeyboardActions(onDone = { onSubmit?.invoke() }, onGo = { onSubmit?.invoke() }),
            visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(GaldatorColors.tint),
            decorationBox = { field ->
                Box {
                    if (value.isEmpty()) Text(placeholder, style = textStyle.copy(color = GaldatorColors.tertiaryLabel))
                    field()
                }
            },
        )
        trailing?.invoke(this)
    }
}

/**
 * A grouped page: its bar ([header], [navBar] or [titleBar]), an optional [banner], then the
 * content [topInset] below, scrolling unless [scrollable] is off.
 */
@Composable
fun GroupedPage(
    modifier: Modifier = Modifier,
    header: (@Composable () -> Unit)? = null,
    navBar: (@Composable () -> Unit)? = null,
    titleBar: (@Composable () -> Unit)? = null,
    banner: (@Composable () -> Unit)? = null,
    topInset: Dp = 35.dp,
    spacing: Dp = 0.dp,
    scrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val view = LocalView.current
    SideEffect { SoftHaptics.attach(view) }
    Column(modifier.fillMaxSize().background(GaldatorColors.groupedBackground)) {
        (header ?: navBar ?: titleBar)?.invoke()
        banner?.invoke()
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(top = topInset),
            verticalArrangement = Arrangement.spacedBy(spacing),
            content = content,
        )
    }
}

/** The small print under a group; [tone] colours a verdict. */
@Composable
fun GroupFooter(text: String, modifier: Modifier = Modifier, tone: Color = Color.Unspecified) {
    Text(
        text,
        modifier.fillMaxWidth().padding(start = GROUP_MARGIN + ROW_PADDING, end = GROUP_MARGIN + ROW_PADDING, top = 6.dp, bottom = 18.dp),
        color = tone.takeOrElse { GaldatorColors.secondaryLabel },
        style = MaterialTheme.typography.bodySmall,
    )
}

/** The heading over a group; a [grouped] label heads a section of a list. */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.labelLarge,
    topPadding: Dp = 16.dp,
    grouped: Boolean = false,
) {
    Text(
        text,
        modifier.fillMaxWidth().padding(start = GROUP_MARGIN + ROW_PADDING, end = GROUP_MARGIN, top = if (grouped) topPadding + 4.dp else topPadding, bottom = 6.dp),
        color = if (grouped) GaldatorColors.secondaryLabel else GaldatorColors.label,
        style = style,
        fontWeight = FontWeight.SemiBold,
    )
}

/** A page's bar: [leading] and [trailing] items beside a centred [title] ([NavBarMeasurePolicy]). */
@Composable
fun NavBar(
    title: String,
    modifier: Modifier = Modifier,
    leading: @Composable () -> Unit = ComposableSingletonsDesignKit.emptyLeading,
    trailing: @Composable () -> Unit = ComposableSingletonsDesignKit.emptyTrailing,
) {
    Layout(
        content = {
            Box { leading() }
            Box { trailing() }
            Text(
                title,
                color = GaldatorColors.label,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
        },
        measurePolicy = NavBarMeasurePolicy,
        modifier = modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/** A bar that holds only the back button. */
@Composable
fun BackBar(onBack: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) { BackButton(onBack) }
}

/** The round back button of a pushed page. */
@Composable
fun BackButton(onBack: () -> Unit, modifier: Modifier = Modifier) {
    CircleButton(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "back", onBack, modifier)
}

/** A round glass button holding one icon; [desc] stands for [contentDescription]. */
@Composable
fun CircleButton(
    icon: ImageVector,
    contentDescription: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    desc: String? = null,
    iconTint: Color = Color.Unspecified,
    glassTint: Color = Color.Unspecified,
) {
    Box(
        modifier.size(36.dp).clip(CircleShape).background(GaldatorColors.fill)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { (contentDescription ?: desc)?.let { this.contentDescription = it } },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = iconTint.takeOrElse { glassTint.takeOrElse { GaldatorColors.label } }, modifier = Modifier.size(20.dp))
    }
}

/** A small capsule button with a word on it, as a bar item. */
@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    enabled: Boolean = true,
) {
    Box(
        modifier.heightIn(min = 36.dp).clip(CircleShape).background(GaldatorColors.fill)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (enabled) color.takeOrElse { GaldatorColors.label } else GaldatorColors.tertiaryLabel,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** The page's main action: a full-width filled capsule. */
@Composable
fun PrimaryPill(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 50.dp,
    background: Color = Color.Unspecified,
    contentColor: Color = Color.Unspecified,
    icon: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier.fillMaxWidth().height(height).clip(CircleShape).background(background.takeOrElse { GaldatorColors.tint })
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.invoke()
        Text(text, color = contentColor.takeOrElse { Color.White }, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
    }
}

/** The capsule search field at the foot of a list. */
@Composable
fun SearchPill(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    val textStyle = MaterialTheme.typography.bodyLarge.copy(color = GaldatorColors.label)
    Row(
        modifier.fillMaxWidth().heightIn(min = 44.dp).clip(CircleShape).background(GaldatorColors.fill).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.Search, contentDescription = null, tint = GaldatorColors.secondaryLabel, modifier = Modifier.size(20.dp))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle = textStyle,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            cursorBrush = SolidColor(GaldatorColors.tint),
            decorationBox = { field ->
                Box {
                    if (value.isEmpty()) Text("search", style = textStyle.copy(color = GaldatorColors.secondaryLabel))
                    field()
                }
            },
        )
    }
}

/** A row of segments, one picked. */
@Composable
fun SegmentedPicker(options: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(GaldatorColors.fill).padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        options.forEachIndexed { index, option ->
            val picked = index == selected
            Box(
                Modifier.weight(1f).heightIn(min = 32.dp).clip(RoundedCornerShape(8.dp))
                    .background(if (picked) GaldatorColors.groupedCard else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(index) }
                    .semantics { this.selected = picked },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    option,
                    color = GaldatorColors.label,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (picked) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
    }
}

/** The check mark of the picked row. */
@Composable
fun SelectedCheck() {
    Icon(Icons.Filled.Check, contentDescription = "selected", tint = GaldatorColors.tint, modifier = Modifier.size(20.dp))
}

/** A character in a thin circle of the same [color]. */
@Composable
fun CircledMark(mark: String, color: Color = GaldatorColors.tint, size: Dp = 18.dp) {
    Box(Modifier.size(size).border(1.dp, color, CircleShape), contentAlignment = Alignment.Center) {
        Text(mark, color = color, fontSize = (size.value * 0.6f).sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * An alert with a title, a message and one button per choice, in order ([buttons] and [choices]
 * stand for [actions]); a label in [destructive] shows in red. Each button and a dismiss run their
 * own callback.
 */
@Composable
fun IosAlert(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    actions: List<Pair<String, () -> Unit>> = emptyList(),
    buttons: List<Pair<String, () -> Unit>> = actions,
    choices: List<Pair<String, () -> Unit>> = buttons,
    destructive: Set<String> = emptySet(),
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) },
        text = if (message.isNotEmpty()) ({ Text(message) }) else null,
        confirmButton = {
            Column(horizontalAlignment = Alignment.End) {
                choices.forEach { (label, act) ->
                    TextButton(onClick = act) {
                        Text(label, color = if (label in destructive) GaldatorColors.red else GaldatorColors.tint)
                    }
                }
            }
        },
        containerColor = GaldatorColors.groupedCard,
    )
}

/** Whether a row's swipe is being tracked; while held, other rows keep still. */
object SwipeGate {
    private var holds by mutableIntStateOf(0)

    val isHeld: Boolean get() = holds > 0

    fun holdOpen() {
        holds++
    }

    fun releaseOpen() {
        if (holds > 0) holds--
    }
}

/** The light tick played when the user switches chats. */
object SoftHaptics {
    private var view: WeakReference<View>? = null

    /** The view the tick is played on: the page being shown. */
    internal fun attach(view: View) {
        this.view = WeakReference(view)
    }

    fun sessionSwitchLight() {
        view?.get()?.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}

/**
 * A row that swipes left to show a red [label] button: a tap on it runs [onTrigger], as does a
 * swipe all the way across. [actionText]/[onDelete] stand for [label]/[onTrigger].
 */
@Composable
fun TrailingSwipe(
    label: String? = null,
    onTrigger: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    actionText: String? = null,
    onDelete: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    SwipeRow(label ?: actionText ?: "delete", onTrigger ?: onDelete ?: {}, {}, modifier, content)
}

/** A list row that swipes left to delete; [onTrackingChange] tells when a finger drives it. */
@Composable
fun SwipeableRow(
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    onTrackingChange: (Boolean) -> Unit = {},
    content: @Composable () -> Unit,
) {
    SwipeRow("delete", onDelete, onTrackingChange, modifier, content)
}

@Composable
private fun SwipeRow(
    label: String,
    action: () -> Unit,
    onTrackingChange: (Boolean) -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val state = remember { AnchoredDraggableState(SwipeSlot.CLOSED) }
    val act = rememberUpdatedState(action)
    val tracking = rememberUpdatedState(onTrackingChange)
    val scope = rememberCoroutineScope()
    val interactions = remember { MutableInteractionSource() }
    val actionPx = with(LocalDensity.current) { SWIPE_ACTION_WIDTH.toPx() }
    var dragging by remember { mutableStateOf(false) }
    // A swipe that settles on FULL runs the action and closes again.
    LaunchedEffect(state) { snapshotFlow { state.settledValue }.collect(TrailingSwipeCollector<Unit>(state, act)) }
    LaunchedEffect(interactions) {
        interactions.interactions.collect { interaction ->
            val now = when (interaction) {
                is DragInteraction.Start -> true
                is DragInteraction.Stop, is DragInteraction.Cancel -> false
                else -> dragging
            }
            if (now != dragging) {
                dragging = now
                tracking.value(now)
            }
        }
    }
    DisposableEffect(Unit) { onDispose { if (dragging) tracking.value(false) } }
    Box(
        modifier.fillMaxWidth().onSizeChanged { size ->
            state.updateAnchors(
                DraggableAnchors {
                    SwipeSlot.CLOSED at 0f
                    SwipeSlot.OPEN at -actionPx
                    SwipeSlot.FULL at -size.width.toFloat()
                },
            )
        },
    ) {
        Box(
            Modifier.matchParentSize().background(GaldatorColors.red)
                .clickable(role = Role.Button) { act.value(); scope.launch(block = trailingSwipeClose(state)) },
            contentAlignment = Alignment.CenterEnd,
        ) {
            Text(label, color = Color.White, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.width(SWIPE_ACTION_WIDTH), textAlign = TextAlign.Center)
        }
        Box(
            Modifier
                .offset { IntOffset(state.offset.takeUnless { it.isNaN() }?.roundToInt() ?: 0, 0) }
                .anchoredDraggable(
                    state,
                    Orientation.Horizontal,
                    enabled = dragging || !SwipeGate.isHeld,
                    interactionSource = interactions,
                    flingBehavior = remember(state) { NearestAnchorFling(state) },
                )
                .background(GaldatorColors.groupedCard),
        ) { content() }
    }
}

/** The chip under a running reply: what the turn waits on, with the seconds so far. */
@Composable
internal fun ActivityChip(state: ActivityState, elapsedSeconds: Double?, modifier: Modifier = Modifier) {
    Row(
        modifier.clip(CircleShape).background(GaldatorColors.fill).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SpokeSpinner(GaldatorColors.secondaryLabel, Modifier.size(14.dp))
        Text(activityLabel(state, elapsedSeconds), color = GaldatorColors.secondaryLabel, style = MaterialTheme.typography.bodySmall)
    }
}

/** The words for [state], with the [elapsedSeconds] once a whole second has passed. */
internal fun activityLabel(state: ActivityState, elapsedSeconds: Double?): String {
    val base = when (state) {
        ActivityState.Searching -> "searching the web…"
        is ActivityState.SourcesFound -> if (state.count == 1) "reading 1 source…" else "reading ${state.count} sources…"
        ActivityState.ThinkingHarder -> "thinking harder…"
        is ActivityState.WaitingForProvider -> "waiting for ${state.providerName}…"
        ActivityState.Thinking -> "thinking…"
        is ActivityState.LoadingModel -> state.line
        ActivityState.WaitingForVerification -> "verifying…"
    }
    return if (elapsedSeconds != null && elapsedSeconds >= 1.0) "$base ${formattedDuration(elapsedSeconds)}" else base
}

/** The capsule that marks an end-to-end encrypted model. */
@Composable
fun E2EEPill() {
    Text(
        "e2ee",
        Modifier.clip(CircleShape).background(GaldatorColors.verified.copy(alpha = 0.15f)).padding(horizontal = 8.dp, vertical = 2.dp),
        color = GaldatorColors.verified,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

/** The short end-to-end encrypted tag beside a name. */
@Composable
fun E2EETag() {
    Text("e2ee", color = GaldatorColors.verified, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
}

/** One chat of the chats list: its title over a search snippet or its preview. */
@Composable
fun ChatListGlassButton(
    title: String,
    preview: String?,
    onClick: () -> Unit,
    cellTag: String,
    snippet: AnnotatedString? = null,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = GROUP_MARGIN).clip(RoundedCornerShape(GROUP_CORNER))
            .background(GaldatorColors.groupedCard).clickable(onClick = onClick)
            .testTag(cellTag).padding(horizontal = ROW_PADDING, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(title, color = GaldatorColors.label, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
        when {
            snippet != null -> Text(snippet, color = GaldatorColors.secondaryLabel, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            !preview.isNullOrEmpty() -> Text(preview, color = GaldatorColors.secondaryLabel, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** What the chats list shows before there is any chat. */
@Composable
fun EmptyChatsState(modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(horizontal = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("no chats yet", color = GaldatorColors.label, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text("start one with +", color = GaldatorColors.secondaryLabel, style = MaterialTheme.typography.bodyMedium)
    }
}
