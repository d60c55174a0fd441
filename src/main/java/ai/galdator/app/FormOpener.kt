package ai.galdator.app

import ai.galdator.providers.WhereLocality

/**
 * Routing for the provider forms. [parent] is where Back from a form goes:
 * the route the form was opened from, or the Where picker by default.
 */
object FormOpener {
    fun parent(opener: Route?): Route = opener ?: Route.Where

    /** The route after the cloud key picker: none on a first-run push,
     *  otherwise the cloud places manager. */
    fun fromCloudKeyPicker(firstRunPush: Boolean): Route? =
        if (firstRunPush) null else Route.PlacesManage(WhereLocality.CLOUD)

    /** The route shown in sheet A: a form's parent, the Where picker under
     *  browse/download, chats settings under the import, or the route
     *  itself; nothing for a chat or no route. */
    fun sheetA(route: Route?, opener: Route?): Route? = when (route) {
        // A chat or no route shows neither sheet.
        null, is Route.Chat -> null
        is Route.AddPlace, is Route.EditPlace -> parent(opener)
        is Route.Browse, is Route.Download -> Route.Where
        // NearImport is matched by equality, not type. sheetA and sheetB list the same stacked
        // routes, so every sheet-B route has a sheet-A route beneath it.
        Route.NearImport -> Route.ChatsSettings
        else -> route
    }

    /** The route shown in sheet B, stacked over sheet A; null when none. */
    fun sheetB(route: Route?): Route? = when (route) {
        is Route.AddPlace, is Route.EditPlace, is Route.Browse,
        is Route.Download, Route.NearImport -> route
        else -> null
    }
}
