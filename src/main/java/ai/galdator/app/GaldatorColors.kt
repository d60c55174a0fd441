/*
 * Gives composables the current theme palette's colors under semantic names: most getters pass a
 * same-named palette field through, while verified maps to green, panelChip picks
 * tertiaryBackground or fill from the palette's dark flag, and sheetBand is computed.
 */
package ai.galdator.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Every getter reads the nearest provided LocalGaldatorPalette, so these work only inside
 * composition and follow whichever palette is provided there.
 */
object GaldatorColors {
    /**
     * Every other getter goes through this one, so all of them resolve against the same palette
     * that is provided where they are read.
     */
    val palette: GaldatorPalette
        @Composable get() = LocalGaldatorPalette.current

    // 分组列表
    val secondaryBackground: Color @Composable get() = palette.secondaryBackground
    val tertiaryBackground: Color @Composable get() = palette.tertiaryBackground
    val groupedBackground: Color @Composable get() = palette.groupedBackground
    val groupedCard: Color @Composable get() = palette.groupedCard
    /**
     * Unlike its neighbours, this is not a palette field: it is whatever sheetBand returns when
     * given the whole palette.
     */
    val sheetBand: Color @Composable get() = sheetBand(palette)
    val background: Color @Composable get() = palette.background

    // 文字
    val label: Color @Composable get() = palette.label
    val secondaryLabel: Color @Composable get() = palette.secondaryLabel
    val tertiaryLabel: Color @Composable get() = palette.tertiaryLabel

    // 分隔线/填充
    val separator: Color @Composable get() = palette.separator
    val fill: Color @Composable get() = palette.fill

    /** 状态面板芯片底色（暗色下用 tertiaryBackground，亮色下用 fill） */
    val panelChip: Color @Composable get() = if (palette.dark) palette.tertiaryBackground else palette.fill

    // 系统色
    val verified: Color @Composable get() = palette.green
    val blue: Color @Composable get() = palette.blue
    val red: Color @Composable get() = palette.red
    val orange: Color @Composable get() = palette.orange
    val gray: Color @Composable get() = palette.gray

    /**
     * Read from palette.tint unchanged.
     */
    val tint: Color @Composable get() = palette.tint
}
