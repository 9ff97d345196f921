// Stand-in for the maker's binary patch library, which no registry serves: applies a BSDIFF40
// patch with the served jbsdiff library.
package xmg.mobilebase.patch;

import java.io.ByteArrayOutputStream;

public final class Patch {

    private Patch() {
    }

    public static byte[] apply(byte[] oldData, byte[] patch) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(oldData.length + patch.length);
        io.sigpipe.jbsdiff.Patch.patch(oldData, patch, out);
        return out.toByteArray();
    }
}
