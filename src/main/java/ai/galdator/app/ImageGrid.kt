package ai.galdator.app

/**
 * Pure layout and selection logic for a bubble's image thumbnails and the image viewer.
 */
object ImageGrid {
    /** Inline thumbnails shown in a bubble. */
    const val SHOWN = 4
    /**
     * With SHOWN at 4, this gives at most two rows of two. A count of 3 gives a second row with a
     * single tile.
     */
    const val PER_ROW = 2

    /**
     * One tile: WHICH image it shows, the "+N" sign if it stands for hidden images, and the a11y
     * label.
     */
    data class Tile(
        /** Index into the bubble's images, in order. */
        val index: Int,
        /** "+N" when images are hidden, else null. */
        val overlay: String?,
        /** The a11y name: "image k of n", or the range the last tile stands for. */
        val label: String,
    )

    /** Which tiles render and how: the first [SHOWN], a "+N" overlay on the last when more follow. */
    fun tiles(count: Int): List<Tile> = (0 until count.coerceAtMost(SHOWN)).map { i ->
        if (i == SHOWN - 1 && count > SHOWN) {
            // The last tile counts itself plus every hidden image. For example, with count 7 the
            // tile at index 3 shows "+4" and is labelled "images 4 to 7 of 7".
            Tile(i, "+${count - i}", "images ${i + 1} to $count of $count")
        } else {
            Tile(i, null, "image ${i + 1} of $count")
        }
    }

    /** The grid's rows — a fixed [PER_ROW] per row, whatever the tile count. */
    fun rows(count: Int): List<List<Tile>> = tiles(count).chunked(PER_ROW)

    /**
     * A single thumbnail is wider (it is the only subject); fixed-size tiles otherwise.
     * Returns (width, height) in dp.
     */
    fun tileSize(count: Int): Pair<Int, Int> = when {
        // This branch also covers a count of 0, though tiles() then returns no tiles to size.
        count <= 1 -> 240 to 180
        count == 2 -> 136 to 136
        else -> 100 to 100
    }

    /** The viewer shows no counter text. */
    fun viewerCounterText(page: Int, count: Int): String? = null

    /** The viewer shows page dots only when there is more than one image. */
    fun viewerShowsDots(count: Int): Boolean = count > 1
}
