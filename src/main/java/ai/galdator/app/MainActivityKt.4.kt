package ai.galdator.app

import ai.galdator.chat.ChatRepository
import ai.galdator.chat.search.ChatSearchResult
import ai.galdator.chat.search.TranscriptDeepLink
import ai.galdator.inference.GroundingSource
import ai.galdator.providers.Equipped
import ai.galdator.providers.Provider
import ai.galdator.providers.WhereGetPolicy
import ai.galdator.providers.WhereLocality
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.viewmodel.CreationExtras
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal var foreground = false

/** Starts a new chat and, when appropriate, asks for a store review. */
private fun Root_lambda_110_0_1_0(
    state: AppState,
    newChatCount: MutableState<Int>,
    repository: ChatRepository,
    selectedThread: MutableState<String>,
    currentRoute: MutableState<Route>,
    activity: Activity?,
) {
    Root_lambda_8(newChatCount, Root_lambda_7(newChatCount) + 1)
    Root_lambda_11(currentRoute, Route.Chat(Root_newChat(repository, selectedThread)))
    ChatListBuckets.requestReviewIfAppropriate(state.settings) {
        if (activity != null) {
            StoreReview.request(activity)
        }
    }
}

/** Opens the chat of a search hit and leaves a deep link to the matched message. */
private fun Root_lambda_110_0_8_0(
    state: AppState,
    repository: ChatRepository,
    selectedThread: MutableState<String>,
    currentRoute: MutableState<Route>,
    id: String,
    hit: ChatSearchResult,
) {
    // runBlocking holds the calling thread until the messages load. If the hit's message is no
    // longer there, the content is empty, and the fraction is computed against an empty string.
    val content = runBlocking { repository.messages(id) }
        .firstOrNull { it.id == hit.messageID }
        ?.content ?: ""
    // The deep link is stored before the thread and route change, so it is already in place when
    // the chat route takes over.
    state.deepLink.deposit(id, hit.messageID, TranscriptDeepLink.matchFraction(hit.snippet, content))
    Root_lambda_5(selectedThread, id)
    Root_lambda_11(currentRoute, Route.Chat(id))
}

/** Builds the view model of a chat route and registers it among the open chats. */
private fun Root_lambda_110_0_9_0(
    repository: ChatRepository,
    route: Route,
    state: AppState,
    extras: CreationExtras,
): ChatViewModel {
    // Only chat routes may reach this builder; any other route throws ClassCastException here.
    val chat = route as Route.Chat
    val model = ChatViewModel(
        repository,
        chat.threadId,
        { state.providers.value.firstOrNull { it.id == state.selectedId.value } },
        state::providerById,
        state::webSearchConfig,
        state::webSearchEnabled,
        state::recordUsage,
        state.session,
        state::keepPrivateSession,
        { state.settings.systemPrompt },
        { state.braveKey = it },
        onTurn = state::turnChanged,
        onTitle = state::titleChanged,
        firstSendKind = state.firstSendKind::record,
        onNotice = state::showNotice,
        onError = state::reportError,
        isOnline = { state.network.isSatisfied.value },
        imageBytes = { repository.attachmentBytes(it.path) },
        saveImage = { image, bytes -> repository.saveAttachment(image, bytes) },
    )
    // A second model for the same thread replaces the earlier entry.
    state.openChats[chat.threadId] = model
    model.onCleared = {
        state.openChats.remove(route.threadId, model)
    }
    return model
}

private fun Root_lambda_110_0_12(state: MutableState<Boolean>): Boolean = state.value

private fun Root_lambda_110_0_13(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Keeps the turn service in step with a running reply and asks once for notification permission. */
private fun Root_lambda_110_0_14_0(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    route: Route,
    notificationAsked: MutableState<Boolean>,
    running: Boolean,
    outcome: TurnOutcome?,
    ignored: String,
) {
    if (TurnNotificationPolicy.serviceRuns(running)) {
        // The permission is requested at most once per notificationAsked flag, and only on Android
        // 13 and later, where it is a runtime permission. The service starts whatever the user
        // answers.
        if (!Root_lambda_110_0_12(notificationAsked) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
        ) {
            // The flag is set before launching, so later calls while the request is pending do not
            // ask again.
            Root_lambda_110_0_13(notificationAsked, true)
            launcher.launch("android.permission.POST_NOTIFICATIONS")
        }
        TurnService.start(context)
    } else {
        // This branch also assumes a chat route and throws for any other.
        TurnService.finish(
            context,
            TurnNotificationPolicy.notification(false, foreground, outcome),
            (route as Route.Chat).threadId,
        )
    }
}

private fun Root_lambda_110_0_22(state: MutableState<CompletableDeferred<List<Uri>>>): CompletableDeferred<List<Uri>> =
    state.value

private fun Root_lambda_110_0_26(state: MutableState<CompletableDeferred<Boolean>>): CompletableDeferred<Boolean> =
    state.value

/** Opens a stored image attachment when its file still exists. */
private fun Root_lambda_110_0_60_0(
    repository: ChatRepository,
    scope: CoroutineScope,
    context: Context,
    img: ChatImage,
) {
    // A missing attachment directory, or a path that is no longer a regular file, does nothing.
    val file = repository.attachmentFiles?.resolve(img.path)?.takeIf { it.isFile }
    if (file != null) {
        // The file is opened on the IO dispatcher, off the calling thread.
        scope.launch(Dispatchers.IO) {
            AttachmentOpener.open(context, file, img)
        }
    }
}

private fun Root_lambda_110_0_45_0_0(state: AppState, provider: Provider) {
    state.select(provider.id)
}

private fun Root_lambda_110_0_89_0(
    state: AppState,
    policyVersion: State<Long>,
    locality: WhereLocality,
): WhereGetPolicy {
    // Read only so the policy is looked up again when the version changes.
    Root_lambda_69(policyVersion)
    return state.getPolicy(locality)
}

private fun Root_lambda_110_0_93_0(state: AppState, deleteError: MutableState<String>, row: Equipped) {
    state.deleteFromServer(row) {
        Root_lambda_94(deleteError, it)
    }
}

/** Imports the chat file the user picked, if any. */
private fun Root_lambda_110_0_129_0(
    state: AppState,
    scope: CoroutineScope,
    context: Context,
    repository: ChatRepository,
    appContext: Context,
    uri: Uri?,
) {
    // A null uri means nothing was picked, and the import sheet stays as it is.
    if (uri != null) {
        state.chatImport.dismiss()
        scope.launch(Dispatchers.IO) {
            state.chatImport.run(context, uri, repository, appContext)
        }
    }
}

/** Closes the chat import and drops the incoming export from the cache. */
internal fun Root_lambda_110_0_end(state: AppState, context: Context) {
    state.chatImport.close()
    IncomingExport.discard(context.cacheDir)
}

private fun Root_lambda_110_0_151_0(
    route: Route,
    placeReturn: MutableState<Route>,
    currentRoute: MutableState<Route>,
    placeId: String,
) {
    // The current route is saved first, so it can be restored after the place edit.
    Root_lambda_37(placeReturn, route)
    Root_lambda_11(currentRoute, Route.EditPlace(placeId))
}

private fun Root_lambda_112(state: MutableState<List<GroundingSource>>): List<GroundingSource> = state.value

private fun Root_lambda_115(state: MutableState<AttachSheetRequest>): AttachSheetRequest = state.value

private fun Root_lambda_118(state: MutableState<AttachSheetRequest>): AttachSheetRequest = state.value

private fun Root_lambda_122(state: MutableState<List<GroundingSource>>): List<GroundingSource> = state.value
