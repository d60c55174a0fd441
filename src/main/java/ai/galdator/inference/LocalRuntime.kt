package ai.galdator.inference

import java.util.Locale

/** Megabytes as gigabytes with one decimal. */
fun gb(mb: Int): String = String.format(Locale.US, "%.1f", mb / 1024.0)
