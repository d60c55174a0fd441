package ai.galdator.app

/** One labelled row on the UNENCRYPTED screen: title + detail paragraph, marked positive or negative. */
data class NoneRow(val positive: Boolean, val title: String, val detail: String)
