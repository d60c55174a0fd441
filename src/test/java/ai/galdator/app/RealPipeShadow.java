package ai.galdator.app;

import android.os.ParcelFileDescriptor;
import com.sun.jna.Library;
import com.sun.jna.Native;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Host setup (named in robolectric.properties): Robolectric's {@code ParcelFileDescriptor.createPipe} is a
 * temporary file, so a reader that starts before the writer has written sees the end at once, which a
 * device's pipe never does. {@code IsolatedImageDecoder} reads the decode service's answer while it is
 * written; this gives it an operating-system pipe, as on a device.
 */
@Implements(ParcelFileDescriptor.class)
public class RealPipeShadow extends ShadowParcelFileDescriptor {
    interface LibC extends Library {
        LibC C = Native.load("c", LibC.class);
        int pipe(int[] fds);
        int close(int fd);
    }

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        int[] fds = new int[2];
        if (LibC.C.pipe(fds) != 0) throw new IOException("pipe failed");
        try {
            // The write end is opened first, so that opening the read end finds a writer.
            ParcelFileDescriptor write = ParcelFileDescriptor.open(new File("/proc/self/fd/" + fds[1]), ParcelFileDescriptor.MODE_WRITE_ONLY);
            ParcelFileDescriptor read = ParcelFileDescriptor.open(new File("/proc/self/fd/" + fds[0]), ParcelFileDescriptor.MODE_READ_ONLY);
            return new ParcelFileDescriptor[] {read, write};
        } finally {
            LibC.C.close(fds[0]);
            LibC.C.close(fds[1]);
        }
    }
}
