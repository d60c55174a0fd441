package ai.galdator.app

import ai.galdator.providers.DownloadNetwork
import ai.galdator.providers.Equipped
import ai.galdator.providers.ModelBrowserQuery
import ai.galdator.providers.Provider
import ai.galdator.providers.WhereGetPolicy
import ai.galdator.providers.WhereLocality
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Passes the network for the cellular download choice to [onChoice]; "Not now" passes null. */
private fun chooseNetwork(onChoice: (DownloadNetwork?) -> Unit, choice: CellularDownloadChoice) {
    onChoice(
        when (choice) {
            // ANY allows the download over cellular as well.
            CellularDownloadChoice.DOWNLOAD_NOW -> DownloadNetwork.ANY
            CellularDownloadChoice.WAIT_FOR_WIFI -> DownloadNetwork.WIFI_ONLY
            // "Not now" passes null rather than a network, so no network is chosen.
            CellularDownloadChoice.NOT_NOW -> null
        }
    )
}

/** Whether the row's model is warm: asked of [policy] at home, of [onPhone] on the phone, unknown in the cloud. */
private fun warmStatus(
    policy: WhereGetPolicy,
    onPhone: (Provider) -> Boolean?,
    row: Equipped
): Boolean? =
    when (WhereLocality.of(row.provider)) {
        WhereLocality.HOME -> policy.isWarm(row.provider, row.modelID)
        // The phone callback may itself return null when it cannot tell.
        WhereLocality.PHONE -> onPhone.invoke(row.provider)
        // Cloud rows return null meaning unknown, which is distinct from false.
        WhereLocality.CLOUD -> null
    }

/** Opens the model [id], passing the active filters along only when there are any. */
private fun openModel(
    onOpen: (String) -> Unit,
    onOpenFiltered: (String, Set<ModelBrowserQuery.Filter>) -> Unit,
    filters: MutableState<Set<ModelBrowserQuery.Filter>>,
    id: String
) {
    // An empty filter set takes the plain path, so onOpenFiltered never receives an empty set.
    if (filters.value.isEmpty()) {
        onOpen(id)
    } else {
        onOpenFiltered(id, filters.value)
    }
}

@Composable
fun WhereSheetNavBar(onClose: () -> Unit) {
    NavBar(
        title = "where",
        leading = {
            CircleButton(
                icon = Icons.Filled.Close,
                desc = "close",
                onClick = onClose,
                iconTint = GaldatorColors.tint
            )
        }
    )
}
