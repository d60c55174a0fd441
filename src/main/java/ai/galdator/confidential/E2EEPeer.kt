package ai.galdator.confidential

import java.nio.ByteBuffer
import java.security.SecureRandom

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import org.bouncycastle.math.ec.rfc8032.Ed25519

/**
 * End-to-end encryption for confidential inference.
 *
 * Each instance generates its own Ed25519 signing identity. The matching
 * X25519 private key (for AEAD decryption of model responses) is derived
 * deterministically from the same signing seed via Ed25519→X25519
 * conversion.
 */
class E2EEPeer private constructor(
    private val signingSeed: ByteArray,
    val agreementPrivateKey: ByteArray,
    val modelX25519PubKey: ByteArray,
    val modelPubKeyHex: String,
) {
    val clientPubKeyHex: String

    /**
     * Computed once from the seed; this is the value sent in X-Client-Pub-Key.
     */
    init {
        val sPub = ByteArray(32)
        Ed25519.generatePublicKey(signingSeed, 0, sPub, 0)
        clientPubKeyHex = sPub.toHex()
    }

    /**
     * Recomputed from the private key on every access.
     */
    val agreementPublicKey: ByteArray
        get() = Ed25519ToX25519.x25519PublicKey(agreementPrivateKey)

    /** Generates a fresh client identity for the model's Ed25519 public key. */
    constructor(modelEd25519PubKey: ByteArray) :
        this(ByteArray(32).also { SecureRandom().nextBytes(it) }, modelEd25519PubKey)

    /**
     * The model key is converted here, so an unconvertible key throws at construction; keyUsable
     * lets callers check beforehand.
     */
    private constructor(signingSeed: ByteArray, modelEd25519PubKey: ByteArray) : this(
        signingSeed,
        Ed25519ToX25519.privateKey(signingSeed),
        Ed25519ToX25519.publicKey(modelEd25519PubKey),
        modelEd25519PubKey.toHex(),
    )

    /** HTTP headers required for confidential inference calls. */
    val headers: Map<String, String>
        get() = mapOf(
            "X-Signing-Algo" to "ed25519",
            "X-Client-Pub-Key" to clientPubKeyHex,
            "X-Model-Pub-Key" to modelPubKeyHex,
            "X-Encryption-Version" to "2",
            "X-Encrypt-All-Fields" to "true",
        )

    /**
     * Each call seals with a new ephemeral key, so equal strings yield different hex.
     */
    fun encrypt(plaintext: String): String {
        val pt = plaintext.encodeToByteArray()
        return E2EEEnvelope.seal(pt, modelX25519PubKey).toHex()
    }

    fun decrypt(hex: String): String {
        // Non-hex input is rejected before any decryption is attempted.
        val data = hex.hexToBytesOrNull() ?: throw E2EEError.InvalidHex
        val decrypted = E2EEEnvelope.open(data, agreementPrivateKey)
        return try {
            // Strict decoder: malformed UTF-8 is rejected instead of replaced
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(decrypted)).toString()
        } catch (_: Exception) {
            throw E2EEError.InvalidUTF8
        }
    }

    /**
     * Walks the JSON request body's `messages` array and encrypts every
     * string content field in place. Returns the rewritten body, or the
     * input unchanged when it isn't a chat-completion shape.
     */
    fun encryptRequestBody(body: ByteArray): ByteArray {
        // Unparseable bodies and non-object roots come back unchanged, never re-serialized.
        val parsed = try {
            Json.parseToJsonElement(body.decodeToString()) as? JsonObject
        } catch (_: Throwable) {
            null
        } ?: return body

        val messagesArr = parsed["messages"] as? JsonArray ?: return body
        // Elements that aren't objects pass through untouched.
        val midResult = messagesArr.map { msgEl ->
            val msg = msgEl as? JsonObject ?: return@map msgEl
            val mutable = msg.toMutableMap()

            when (val content = msg["content"]) {
                null, JsonNull -> { /* nothing */ }
                is JsonArray -> {
                    // Array-of-parts content (e.g. multimodal). Marshal to a
                    // JSON string, encrypt the whole blob, and emit as a string.
                    val s = Json.encodeToString(JsonElement.serializer(), content)
                    mutable["content"] = JsonPrimitive(encrypt(s))
                }
                is JsonPrimitive -> {
                    // Numbers, booleans and object content throw, so the request fails instead of
                    // carrying that content unencrypted.
                    if (!content.isString) throw E2EEError.EncryptionFailed
                    // An empty string is left as is, because stringField returns null for it.
                    val s = msg.stringField("content")
                    if (s != null) mutable["content"] = JsonPrimitive(encrypt(s))
                }
                is JsonObject -> throw E2EEError.EncryptionFailed
            }

            msg.stringField("name")?.let { name ->
                mutable["name"] = JsonPrimitive(encrypt(name))
            }

            msg.stringField("refusal")?.let { r ->
                mutable["refusal"] = JsonPrimitive(encrypt(r))
            }

            // Encrypt function fields inside tool calls
            val toolCalls = msg["tool_calls"] as? JsonArray
            if (toolCalls != null) {
                val mid = toolCalls.map { tcEl ->
                    val tc = tcEl as? JsonObject ?: return@map tcEl
                    // Tool calls without a function object are kept unchanged.
                    val fn = tc["function"] as? JsonObject ?: return@map tcEl
                    val newTc = tc.toMutableMap()
                    // Message tool calls get only name and arguments encrypted.
                    newTc["function"] = encryptFunction(fn, mutatingForTool = false)
                    JsonObject(newTc)
                }
                mutable["tool_calls"] = JsonArray(mid)
            }

            JsonObject(mutable)
        }

        val encryptedMessages = JsonArray(midResult)

        val out = parsed.toMutableMap()
        out["messages"] = encryptedMessages

        // `tools` (tool definitions)
        val toolsArr = parsed["tools"] as? JsonArray
        if (toolsArr != null) {
            val mapped = toolsArr.map { toolEl ->
                val tool = toolEl as? JsonObject ?: return@map toolEl
                val fn = tool["function"] as? JsonObject ?: return@map toolEl
                val newTool = tool.toMutableMap()
                // Tool definitions also get description and parameters encrypted.
                newTool["function"] = encryptFunction(fn, mutatingForTool = true)
                JsonObject(newTool)
            }
            out["tools"] = JsonArray(mapped)
        }

        // `tool_choice` (specific tool-function reference)
        val toolChoice = parsed["tool_choice"] as? JsonObject
        if (toolChoice != null) {
            val fnObj = toolChoice["function"] as? JsonObject
            // Rewritten only when function.name is a non-empty string; a string tool_choice fails
            // the object cast and stays as is.
            val name = fnObj?.stringField("name")
            if (fnObj != null && name != null) {
                val newChoice = toolChoice.toMutableMap()
                val newFn = fnObj.toMutableMap()
                newFn["name"] = JsonPrimitive(encrypt(name))
                newChoice["function"] = JsonObject(newFn)
                out["tool_choice"] = JsonObject(newChoice)
            }
        }

        // The whole body is re-encoded, so input whitespace and formatting are not preserved.
        return Json.encodeToString(JsonElement.serializer(), JsonObject(out)).encodeToByteArray()
    }

    private fun encryptFunction(fn: JsonObject, mutatingForTool: Boolean): JsonObject {
        val newFn = fn.toMutableMap()
        fn.stringField("name")?.let { newFn["name"] = JsonPrimitive(encrypt(it)) }
        fn.stringField("arguments")?.let { newFn["arguments"] = JsonPrimitive(encrypt(it)) }
        if (mutatingForTool) {
            fn.stringField("description")?.let { newFn["description"] = JsonPrimitive(encrypt(it)) }
            val params = fn["parameters"] as? JsonObject
            if (params != null && params.isNotEmpty()) {
                // Sorting makes the encrypted text independent of source key order, e.g.
                // {"b":1,"a":2} becomes {"a":2,"b":1}. An empty parameters object is kept as is.
                val canonical = sortedKeys(params)
                val json = Json.encodeToString(JsonElement.serializer(), canonical)
                newFn["parameters"] = JsonPrimitive(encrypt(json))
            }
        }
        return JsonObject(newFn)
    }

    /**
     * Returns null for missing, non-string or empty values, so those are never encrypted.
     */
    private fun JsonObject.stringField(key: String): String? {
        val p = this[key] as? JsonPrimitive ?: return null
        return if (p.isString && p.contentOrNull != null && p.contentOrNull!!.isNotEmpty()) {
            p.contentOrNull
        } else {
            null
        }
    }

    /**
     * Returns a copy of [element] with object keys sorted lexicographically.
     */
    private fun sortedKeys(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> {
            // Sorting recurses into nested objects; arrays keep their element order.
            val sorted = element.keys.sorted()
            JsonObject(LinkedHashMap<String, JsonElement>().apply {
                sorted.forEach { k -> this[k] = sortedKeys(element.getValue(k)) }
            })
        }
        is JsonArray -> JsonArray(element.map(::sortedKeys))
        else -> element
    }

    companion object {
        /**
         * Returns whether the model's Ed25519 public key converts to a
         * usable X25519 key.
         */
        fun keyUsable(modelEd25519PubKey: ByteArray): Boolean = try {
            // Any throw from the conversion counts as unusable.
            Ed25519ToX25519.publicKey(modelEd25519PubKey); true
        } catch (_: Throwable) { false }

        /**
         * Creates a peer with a fresh client identity that uses
         * [modelX25519Key] as-is, skipping the Ed25519→X25519 conversion.
         */
        fun bypassingConversion(modelX25519Key: ByteArray, modelPubKeyHex: String): E2EEPeer {
            // The client identity is fresh; modelPubKeyHex only feeds the header and is not
            // checked against modelX25519Key.
            val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
            return E2EEPeer(seed, Ed25519ToX25519.privateKey(seed), modelX25519Key, modelPubKeyHex)
        }
    }
}
