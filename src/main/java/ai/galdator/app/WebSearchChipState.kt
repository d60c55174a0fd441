/*
 * Four chip states; only ON and OFF count as search configured.
 */
package ai.galdator.app

enum class WebSearchChipState {
    UNCONFIGURED,
    ON,
    OFF,
    DISABLED;

    val searchConfigured: Boolean
        get() = this == ON || this == OFF
}
