package xmg.mobilebase.patch;

import java.io.ByteArrayOutputStream;

/**
 * The in-house binary patch library:
 * applies a BSDIFF40 patch with the jbsdiff library.
 */
public final class Patch {

    private Patch() {
    }

    public static byte[] apply(byte[] oldData, byte[] patch) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(oldData.length + patch.length);
        io.sigpipe.jbsdiff.Patch.patch(oldData, patch, out);
        return out.toByteArray();
    }
}
