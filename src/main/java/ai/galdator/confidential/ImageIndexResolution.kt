package ai.galdator.confidential

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Binds an image to the multi-arch index a digest names: the index bytes are
 *  checked against that digest, then the image is looked for among the index's
 *  `linux/amd64` entries. */
object ImageIndexResolution {

    const val INDEX_MEDIA_TYPE = "application/vnd.oci.image.index.v1+json"

    /** Does [indexBytes] — served **by** [indexDigest] — list a `linux/amd64` image
     *  that IS [childDigest]?
     *
     *  The index's own bytes are verified against [indexDigest] before they are
     *  believed; the child match then rides on the index and is therefore bound
     *  transitively.
     *
     *  `vnd.docker.reference.type` marks attestation attachments, which must never
     *  satisfy a `linux/amd64` match. */
    fun check(indexBytes: ByteArray, indexDigest: String, childDigest: String): BindingCheck {
        // The bytes are hashed before they are parsed, so nothing is read from an unverified
        // index. indexDigest is bare hex without a `sha256:` prefix. It is lowercased so uppercase
        // input still matches.
        if (toHex(sha256(indexBytes)) != indexDigest.lowercase())
            return BindingCheck.Failed("the index is not the one its digest names")
        // Malformed JSON and a root that is not an object both become Failed rather than throwing.
        val root = runCatching {
            Json.parseToJsonElement(indexBytes.decodeToString()) as? JsonObject
        }.getOrNull() ?: return BindingCheck.Failed("the index does not parse")

        // Only the exact OCI index media type is accepted. Any other value fails here.
        if (root.str("mediaType") != INDEX_MEDIA_TYPE)
            return BindingCheck.Failed("not an image index")
        val manifests = root["manifests"] as? JsonArray
            ?: return BindingCheck.Failed("the index lists no images")

        fun match(entry: JsonElement): Boolean {
            val obj = entry as? JsonObject ?: return false
            val platform = obj["platform"] as? JsonObject
            val isAttachment = (obj["annotations"] as? JsonObject)
                ?.str("vnd.docker.reference.type") == "attestation-manifest"
            // The child is compared as `sha256:<lowercased hex>`. An entry with no platform never
            // matches.
            return !isAttachment &&
                obj.str("digest") == "sha256:${childDigest.lowercase()}" &&
                platform?.str("os") == "linux" &&
                platform?.str("architecture") == "amd64"
        }
        return if (manifests.any(::match))
            // Only the first 8 characters of the index digest appear in the message.
            BindingCheck.Verified("attested via its linux/amd64 index ${indexDigest.take(8)}")
        else BindingCheck.Failed("the image is not this index's linux/amd64 image")
    }
}
