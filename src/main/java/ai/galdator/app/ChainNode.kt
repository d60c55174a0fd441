package ai.galdator.app

import ai.galdator.confidential.RunLink

/** One step of a message's privacy card. */
internal data class ChainNode(
    val id: String,
    val status: Status,
    val title: String,
    val detail: String,
    val value: String? = null,
    val copyValue: String? = null,
    val links: List<RunLink> = emptyList(),
    val jumpTitle: String? = null,
    val jumpTarget: String? = null,
    val jumpAtEveryday: Boolean = false,
    val dimmed: Boolean = false,
    val everydayTitle: String? = null,
    val everydayDetail: String? = null,
) {
    /**
     * Adding a status breaks exhaustive when expressions over Status until they handle it.
     */
    enum class Status { ORIGIN, OK, ALERT, INFO, FAIL, PENDING }
}
