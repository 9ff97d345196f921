/*
 * Streams a file through an MD5 MessageDigest in 1024-byte chunks and renders the 16-byte digest
 * as a 32-character upper-case hex string. Any failure, such as an unreadable file, is printed and
 * returns null, and the finally block closes the stream.
 */
package com.valdanor.pinduoduo.upgrade.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * Computes the MD5 digest of a file as an upper-case hex string.
 *
 */

public class FileMd5Util
{

    private static final char HEX_DIGITS[] =
            { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
                    'C', 'D', 'E', 'F' };

    public static final String md5(File f)
    {
        FileInputStream fis = null;

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(f);

            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = fis.read(buffer)) > 0)
            {
                md.update(buffer, 0, length);
            }
            return toHex(md.digest());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

        }
    }

    private static final String toHex(byte[] bytes)
    {
        int l = bytes.length;

        // Each byte needs two hex characters, so the output is twice the input length.
        char out[] = new char[l << 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++)
        {
            // Masking before the shift discards Java's sign extension: byte 0xA5 is -91, but 0xF0
            // & -91 is 0xA0, which shifts to 10 and gives A, while the low nibble 5 gives 5.
            out[j++] = HEX_DIGITS[(0xF0 & bytes[i]) >>> 4];
            out[j++] = HEX_DIGITS[0x0F & bytes[i]];
        }

        return new String(out);
    }
}
