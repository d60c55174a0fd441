package ai.galdator.providers

import java.util.Locale

/**
 * Meta line shown in selection UI: the price (or "free" when the price is
 * empty and the model is free) and the lowercased context window, with
 * empty parts skipped, joined by " · ".
 */
public val KnownModel.metaLabel: String
    get() = listOf(if (price.isEmpty() && isFree) "free" else price, contextWindow.lowercase(Locale.ROOT))
        .filter { it.isNotEmpty() }
        .joinToString(" · ")

/**
 * Price of an entry with its unit, e.g. "0.50 / 1M tokens".
 */
public val KnownModel.priceLabel: String
    get() = "$price / 1M tokens"
