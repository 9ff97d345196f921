// Stand-in for the maker's Kenit patch loader library, which no registry serves.
package xmg.mobilebase.kenit.loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dalvik.system.InMemoryDexClassLoader;

/**
 * Loads a patch's dex from memory (API 26+), so no optimized dex file has to be written first.
 * dexPath is a dex file or a jar/apk holding classes.dex; native libraries come from the parent.
 */
public class KenitMemClassLoader extends ClassLoader {
    private final ClassLoader dexLoader;

    public KenitMemClassLoader(String dexPath, String librarySearchPath, ClassLoader parent) throws IOException {
        super(parent);
        dexLoader = new InMemoryDexClassLoader(readDex(new File(dexPath)), parent);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return dexLoader.loadClass(name);
    }

    private static ByteBuffer readDex(File file) throws IOException {
        if (isDex(file)) {
            try (InputStream in = new FileInputStream(file)) {
                return ByteBuffer.wrap(readAll(in));
            }
        }
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry("classes.dex");
            if (entry == null) {
                throw new IOException("no classes.dex in " + file.getName());
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return ByteBuffer.wrap(readAll(in));
            }
        }
    }

    private static boolean isDex(File file) throws IOException {
        byte[] magic = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            return in.read(magic) == 4 && magic[0] == 'd' && magic[1] == 'e' && magic[2] == 'x' && magic[3] == '\n';
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
