/*
 * Implements LegacyConfigSource with all three values fixed at null, as a source holding no legacy
 * settings.
 */
package ai.galdator.providers

/** Nothing to import. */
object EmptyLegacyConfig : LegacyConfigSource {
    override val providersJSON: String? = null
    override val whereRecentsJSON: String? = null
    override val currentProviderID: String? = null
}
