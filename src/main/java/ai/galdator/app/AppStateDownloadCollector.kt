package ai.galdator.app

// Adapt a downloader snapshot into the background service's progress feed.
internal class AppStateDownloadCollector(
  private val appContext: android.content.Context,
) : kotlinx.coroutines.flow.FlowCollector<Map<String, ai.galdator.providers.LocalModelDownloader.Job>> {
  override suspend fun emit(value: Map<String, ai.galdator.providers.LocalModelDownloader.Job>) {
    // Only the jobs are passed on, and the map keys are dropped. Each emission sends the whole
    // snapshot.
    ai.galdator.app.DownloadService.reflect(appContext, value.values)
  }
}
