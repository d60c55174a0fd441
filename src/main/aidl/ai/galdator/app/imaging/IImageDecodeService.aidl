// Decodes one image in the isolated ImageDecodeService: bytes come in on `input`, one frame goes
// out on `output`. Returns -1 for a decoded frame, else the ImageRejection ordinal.
package ai.galdator.app.imaging;

interface IImageDecodeService {
    int decode(in ParcelFileDescriptor input, in ParcelFileDescriptor output, int maxLongSide, int thumbLongSide);
    void crashForTest();
}
