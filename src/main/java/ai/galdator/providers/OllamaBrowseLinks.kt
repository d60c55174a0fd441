package ai.galdator.providers

/**
 * Shared link builders for browsing models on Ollama and Hugging Face.
 */
object OllamaBrowseLinks {
    /**
     * With readsImages the search is narrowed by c=vision; otherwise the plain search page is
     * used.
     */
    fun ollama(readsImages: Boolean): String =
        "https://ollama.com/search" + if (readsImages) "?c=vision" else ""

    /** `pipeline_tag=image-text-to-text` is HF's vision-language task filter. */
    fun huggingFace(readsImages: Boolean): String = buildString {
        append("https://huggingface.co/models?library=gguf&sort=trending")
        if (readsImages) append("&pipeline_tag=image-text-to-text")
    }
}
