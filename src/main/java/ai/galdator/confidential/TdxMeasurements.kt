package ai.galdator.confidential

/**
 * Flat, ready-to-compare measurement set.
 */
class TdxMeasurements(
    val mrtd: ByteArray,
    val mrSeam: ByteArray,
    val mrConfigId: ByteArray,
    val mrOwner: ByteArray,
    val rtmr0: ByteArray,
    val rtmr1: ByteArray,
    val rtmr2: ByteArray,
    val rtmr3: ByteArray,
    val reportData: ByteArray,
) {
    companion object {
        /**
         * Stub carrying the given reportData and mrConfigId (48 zero bytes by default); every other
         * measurement is 48 zero bytes.
         */
        fun stub(reportData: ByteArray, mrConfigId: ByteArray = ByteArray(48)): TdxMeasurements {
            // One zero array is shared by six fields, so writing into one changes them all.
            val z = ByteArray(48)
            // Order is mrtd, mrSeam, mrConfigId, mrOwner, rtmr0 to rtmr3, reportData.
            return TdxMeasurements(z, z, mrConfigId, z, z, z, z, z, reportData)
        }
    }
}
