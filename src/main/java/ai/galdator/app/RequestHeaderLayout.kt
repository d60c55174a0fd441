package ai.galdator.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** How the request-log header's three parts (provider, id, status) fit the sheet. */
enum class RequestHeaderLayout {
 /** Everything on one line: id keeps at least ID_MIN. */
 ONE_LINE,

 /** Provider + status on the first line, id on its own line below. */
 TWO_LINES,

 /** Each of the three parts on its own line. */
 THREE_LINES;

 companion object {
  /** Smallest width the model id may get before the header wraps to more lines. */
  val ID_MIN: Dp = 60.dp

  /**
   * Picks the least fragmented layout that fits. Everything in pixels so the rule is a
   * pure function of the three parts' measured widths; ONE_LINE retains at least [idMin]
   * px for the id's segment.
   */
  fun choose(available: Int, provider: Int, status: Int, gap: Int, idMin: Int): RequestHeaderLayout =
   when {
    // Two gaps separate provider, id and status. With provider 100, status 80, gap 8 and idMin 60,
    // one line needs 256 px.
    provider + gap + idMin + gap + status <= available -> ONE_LINE
    // This drops the id's reserve and one gap: 188 px in the same example. Below that, each part
    // gets its own line.
    provider + gap + status <= available -> TWO_LINES
    else -> THREE_LINES
   }
 }
}
