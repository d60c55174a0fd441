package ai.galdator.app

import ai.galdator.confidential.RunLink

/** One step of a message's privacy card. */
data class ChainNode(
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
     * The chain builders name the parts by how the card reads: [subtitle] is the [detail], [hex]
     * the full value to copy, and [storyTitle]/[storySubtitle] the everyday wording.
     */
    constructor(
        id: String,
        status: Status,
        title: String,
        subtitle: String,
        value: String? = null,
        hex: String? = null,
        storyTitle: String? = null,
        storySubtitle: String? = null,
        jumpTitle: String? = null,
        jumpTarget: String? = null,
        jumpAtEveryday: Boolean = false,
    ) : this(
        id = id, status = status, title = title, detail = subtitle, value = value, copyValue = hex,
        jumpTitle = jumpTitle, jumpTarget = jumpTarget, jumpAtEveryday = jumpAtEveryday,
        everydayTitle = storyTitle, everydayDetail = storySubtitle,
    )

    /**
     * Adding a status breaks exhaustive when expressions over Status until they handle it.
     */
    enum class Status { ORIGIN, OK, ALERT, INFO, FAIL, PENDING }
}
