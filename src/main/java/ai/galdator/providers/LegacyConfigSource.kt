package ai.galdator.providers

/**
 * Raw config strings from a previous build's storage.
 */
public interface LegacyConfigSource {
    /** The legacy active-provider id, or null when absent. */
    public val currentProviderID: String?

    /** The legacy provider array as a JSON string, or null when absent. */
    public val providersJSON: String?

    /** The legacy routing recents as a JSON string, or null when absent. */
    public val whereRecentsJSON: String?

    /**
     * Captures the raw strings. Does nothing by default.
     */
    public fun freeze() {}
}
