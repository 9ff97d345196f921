package xmg.mobilebase.patch;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the in-house binary patch library, which no registry serves under this name:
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
