package ai.galdator.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Watches the default network path: whether it is usable ([isSatisfied]), whether it counts as mobile data (cellular transport or
 * metered), and whether the OS Data Saver constrains it (Data Saver on AND metered path).
 */
class NetworkPathObserver private constructor(
    initial: Boolean,
    metered: Boolean = false,
    cellular: Boolean = false,
    constrained: Boolean = false,
) {
    private var override: Boolean? = null  // UI-test pin for is-on-mobile-data (null = real transport/metered signal); see [uiTestOverrideMobileData]
    // UI-test override: pin what isSatisfied reports (null = real path).
    private var satisfiedOverride: Boolean? = null
    private val _isSatisfied = MutableStateFlow(initial)
    val isSatisfied: StateFlow<Boolean> = _isSatisfied
    private val _isMetered = MutableStateFlow(metered)      // NOT_METERED capability absent → metered
    private val _isCellular = MutableStateFlow(cellular)    // cellular transport
    private val _isConstrained = MutableStateFlow(constrained)  // metered + Data Saver on
    // Collapsed "is on cellular/paid-data" (transport OR metered), recomputed from the pair (plus the UI-test override).
    private val _mobileData = MutableStateFlow(cellular || metered)
    val isMobileData: Boolean get() = _mobileData.value
    val mobileData: StateFlow<Boolean> = _mobileData
    private var systemSatisfied = initial

    /** UI-test override for [isMobileData]: pin the value on or off, or null to revert to the real transport/metered signal. A non-null
     *  pin also clears the Data-Saver constraint. */
    fun uiTestOverrideMobileData(value: Boolean?) {
        override = value
        recompute()
        // Clearing the pin with null does not restore the constraint; it comes back only on the
        // next capabilities callback.
        if (value != null) _isConstrained.value = false
    }

    /**
     * A non-null pin wins outright; otherwise either half is enough, e.g. Wi-Fi that is metered
     * still counts as mobile data.
     */
    private fun recompute() { _mobileData.value = override ?: (_isCellular.value || _isMetered.value) }

    /**
     * Clearing the pin falls back to the last system value, which setSatisfied keeps updating
     * while the pin is set.
     */
    fun uiTestOverrideSatisfied(value: Boolean?) { satisfiedOverride = value; _isSatisfied.value = value ?: systemSatisfied }

    /** Records the system-reported satisfaction; [isSatisfied] shows it unless a UI-test override is pinned. */
    private fun setSatisfied(value: Boolean) { systemSatisfied = value; _isSatisfied.value = satisfiedOverride ?: value }

    val isConstrained: Boolean get() = _isConstrained.value

    /** Registers the default-network callback; does nothing further if the ConnectivityManager is unavailable. */
    constructor(context: Context) : this(true) {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { setSatisfied(true) }
                override fun onLost(network: Network) { setSatisfied(false) }
                // Fires on transport changes and when the system Data Saver toggle flips, so both stay current.
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    // A network without the INTERNET capability reports unsatisfied, even right
                    // after onAvailable set it true.
                    setSatisfied(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                    _isMetered.value = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                    _isCellular.value = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    recompute()  // re-collapse now that both halves are updated
                    // Stays false while a mobile-data pin is set. Data Saver status is read at
                    // callback time, so it is only as fresh as the last capability change.
                    _isConstrained.value = override == null &&
                        dataSaverConstrains(
                            dataSaverOn = cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED,
                            metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                }
            })
        } // registration failures are swallowed so they never break the app
    }

    companion object {
        /** Builds an observer with a fixed, simulated path state and no network callback. */
        fun simulating(
            satisfied: Boolean,
            metered: Boolean = false,
            cellular: Boolean = false,
            constrained: Boolean = false,
        ): NetworkPathObserver = NetworkPathObserver(satisfied, metered, cellular, constrained)

        /** A constrained session is "Data Saver is on AND the path is metered". */
        fun dataSaverConstrains(dataSaverOn: Boolean, metered: Boolean): Boolean = dataSaverOn && metered
    }
}
