/*
 * Sorts each provider into phone, home or cloud, checking the on-device flag before the
 * self-hosted flag, and gives each place a label, an icon name and a rank equal to its declaration
 * order.
 */
package ai.galdator.providers

enum class WhereLocality {
    PHONE, HOME, CLOUD;

    val rank: Int get() = ordinal

    val shortLabel: String
        get() = when (this) {
            PHONE -> "phone"
            HOME -> "home"
            CLOUD -> "cloud"
        }

    val systemImage: String
        get() = when (this) {
            PHONE -> "iphone"
            HOME -> "desktopcomputer"
            CLOUD -> "cloud"
        }

    companion object {
        fun of(provider: Provider): WhereLocality = when {
            provider.isLocal -> PHONE
            provider.isSelfHosted -> HOME
            else -> CLOUD
        }

        fun managed(inProviders: List<Provider>): List<Provider> =
            inProviders.filter { of(it) != PHONE }
    }
}
