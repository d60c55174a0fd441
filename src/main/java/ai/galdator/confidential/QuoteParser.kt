/*
 * Turns raw TDX quote bytes into a TdxQuote. parse checks the minimum size and reads the 48-byte
 * header, rejecting any version but 4 or a header that is not TDX. It then slices the 584-byte TD
 * report body in a fixed order. parseSignatureData reads the length-prefixed signature section and
 * pulls the PEM certificate chain out of its certification data, falling back to a scan of the raw
 * bytes. All integers are read little-endian.
 */
package ai.galdator.confidential

import kotlin.text.Charsets

object QuoteParser {
    /** Smallest accepted quote: header, TD report body and the 4-byte signature-data length. */
    private const val MIN_QUOTE_SIZE = 636

    // Size constants
    const val TD_REPORT_BODY_SIZE = 584
    const val HEADER_SIZE = 48

    fun parse(data: ByteArray): TdxQuote {
        // 636 is the 48-byte header plus the 584-byte body plus the 4 length bytes, so every fixed
        // read below stays in range without further checks.
        if (data.size < MIN_QUOTE_SIZE) {
            throw QuoteParseException.DataTooShort(MIN_QUOTE_SIZE, data.size)
        }

        // Parse header (48 bytes); bytes 8..12 are not kept
        val header = TdxQuote.Header(
            version = u16(data, 0),
            attestationKeyType = u16(data, 2),
            teeType = u32(data, 4),
            qeVendorId = data.copyOfRange(12, 28),
            userData = data.copyOfRange(28, 48),
        )

        if (header.version != 4) throw QuoteParseException.UnsupportedVersion(header.version)
        if (!header.isTdx) throw QuoteParseException.UnsupportedTeeType(header.teeType)

        // Body fields start right after the header. After the last read the cursor is 632 (48 +
        // 584), which is where the signature length is.
        var cursor = HEADER_SIZE

        // Copies the next size bytes and advances the shared cursor, so the order of the reads
        // below fixes each field's offset.
        fun read(size: Int): ByteArray {
            val bytes = data.copyOfRange(cursor, cursor + size)
            cursor += size
            return bytes
        }

        // Parse TD report body (584 bytes)
        val body = TdxQuote.TdReportBody(
            teeTcbSvn = read(16),
            mrSeam = read(48),
            mrSignerSeam = read(48),
            seamAttributes = read(8),
            tdAttributes = read(8),
            xfam = read(8),
            mrtd = read(48),
            mrConfigId = read(48),
            mrOwner = read(48),
            mrOwnerConfig = read(48),
            rtmr0 = read(48),
            rtmr1 = read(48),
            rtmr2 = read(48),
            rtmr3 = read(48),
            reportData = read(64),
        )

        // Parse signature data section
        val signatureData = parseSignatureData(data, cursor)

        return TdxQuote(header, body, signatureData)
    }

    /**
     * An optional 0x prefix is dropped. Hex that cannot be decoded is reported as DataTooShort
     * with an actual size of 0.
     */
    fun parseHex(hex: String): TdxQuote =
        parse(hex.removePrefix("0x").hexToBytesOrNull() ?: throw QuoteParseException.DataTooShort(MIN_QUOTE_SIZE, 0))

    private fun parseSignatureData(data: ByteArray, offset: Int): TdxQuote.SignatureData {
        if (data.size < offset + 4) throw QuoteParseException.InvalidSignatureDataSize
        var cursor = offset

        // The length counts the bytes after these 4. A value of 2^31 or more turns negative in
        // toInt and is then rejected by the check below.
        val sigSectionSize = u32(data, cursor).toInt()
        cursor += 4

        // The section must fit in the remaining bytes and hold at least the 64-byte signature and
        // the 64-byte key.
        if (data.size - cursor < sigSectionSize || sigSectionSize < 64 + 64) {
            throw QuoteParseException.InvalidSignatureDataSize
        }

        val quoteSignature = data.copyOfRange(cursor, cursor + 64)
        cursor += 64

        val attestationPublicKey = data.copyOfRange(cursor, cursor + 64)
        cursor += 64

        // Certification data runs from after the key to the section end. For example, offset 632
        // and size 1000 give bytes 764 up to 1636.
        val certDataEnd = offset + 4 + sigSectionSize
        val certData = data.copyOfRange(cursor, certDataEnd)

        var certificateChain = emptyList<String>()
        // If the type is neither 5 nor 6, or a length is out of range, rawCertificationData keeps
        // the whole certification data.
        var innerQeReport = certData // default: use the whole cert data as the raw field
        var qeReport: ByteArray? = null
        var qeReportSignature: ByteArray? = null
        var qeAuthData: ByteArray? = null

        // Certification data starts with a 2-byte type and a 4-byte length.
        if (certData.size >= 6) {
            val certType = u16(certData, 0)
            val certDataSize = u32(certData, 2).toInt()

            // The range check also rejects lengths that wrapped negative or run past the data.
            if (certType == 5 && certDataSize in 0..certData.size - 6) {
                // Type 5: inline PEM cert chain
                innerQeReport = certData.copyOfRange(6, 6 + certDataSize)
                certificateChain = extractPemCertificates(innerQeReport)
            } else if (certType == 6 && certDataSize in 0..certData.size - 6) {
                // Type 6: QE Report Certification Data
                val qeCertData = certData.copyOfRange(6, 6 + certDataSize)

                // 450 bytes hold the 384-byte QE report, its 64-byte signature and the 2-byte
                // auth-data length.
                if (qeCertData.size >= 450) {
                    // 2-byte auth data length at 448-450
                    val authDataLen = u16(qeCertData, 448)
                    val authDataEnd = 450 + authDataLen
                    // If the auth data does not fit, the QE fields stay null. Since afterAuth then
                    // lies past the end, the inner chain is skipped too.
                    if (authDataEnd <= qeCertData.size) {
                        qeReport = qeCertData.copyOfRange(0, 384)
                        qeReportSignature = qeCertData.copyOfRange(384, 448)
                        qeAuthData = qeCertData.copyOfRange(450, authDataEnd)
                    }

                    var afterAuth = 450 + authDataLen
                    // After the auth data come a 2-byte inner type, which is not read, and a
                    // 4-byte length, followed by the PEM chain.
                    if (afterAuth + 6 <= qeCertData.size) {
                        val innerCertDataSize = u32(qeCertData, afterAuth + 2).toInt()
                        if (innerCertDataSize in 0..qeCertData.size - afterAuth - 6) {
                            // Inner certification data: PEM cert chain
                            innerQeReport = qeCertData.copyOfRange(afterAuth + 6, afterAuth + 6 + innerCertDataSize)
                            certificateChain = extractPemCertificates(innerQeReport)
                        }
                    }
                }
            }
        }

        // If no chain was found, the whole certification data is scanned for PEM blocks, so a
        // chain is still picked up for other types or bad lengths.
        if (certificateChain.isEmpty()) {
            certificateChain = extractPemCertificates(certData)
        }

        return TdxQuote.SignatureData(
            ecdsaSignature = quoteSignature,
            attestationPublicKey = attestationPublicKey,
            certificateChainPem = certificateChain,
            rawCertificationData = innerQeReport,
            qeReport = qeReport,
            qeReportSignature = qeReportSignature,
            qeAuthData = qeAuthData,
        )
    }

    /**
     * PEM certificate blocks found in [data], read as ISO-8859-1 text.
     */
    fun extractPemCertificates(data: ByteArray): List<String> {
        // ISO-8859-1 maps every byte to one character, so decoding cannot fail and character
        // indices equal byte offsets.
        val text = data.toString(Charsets.ISO_8859_1)
        val certificates = mutableListOf<String>()
        var index = 0

        while (true) {
            val start = text.indexOf("-----BEGIN CERTIFICATE-----", index)
            if (start < 0) break
            // The END marker is searched from the BEGIN, so a BEGIN with no END stops the scan.
            // Each block keeps both markers.
            val end = text.indexOf("-----END CERTIFICATE-----", start)
            if (end < 0) break
            certificates.add(text.substring(start, end + "-----END CERTIFICATE-----".length).trim())
            // The next search starts past this END, so blocks come back in order and never
            // overlap.
            index = end + "-----END CERTIFICATE-----".length
        }

        return certificates
    }

    /**
     * Little-endian readers. Masking with 0xFF stops sign extension: bytes 0xFF 0x00 give 255, not
     * -1. u32 returns a Long, so values up to 2^32 - 1 stay positive.
     */
    private fun u16(b: ByteArray, o: Int): Int = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)
    private fun u32(b: ByteArray, o: Int): Long = ((b[o].toLong() and 0xFF) or ((b[o + 1].toLong() and 0xFF) shl 8) or
      ((b[o + 2].toLong() and 0xFF) shl 16) or
      ((b[o + 3].toLong() and 0xFF) shl 24))
}
