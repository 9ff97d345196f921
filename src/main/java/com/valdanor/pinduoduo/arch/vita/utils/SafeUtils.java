/*
 * Wraps Gson so that any Throwable goes to the error reporter instead of propagating, and the call
 * returns "" or null. Also offers AES/CBC/PKCS5Padding encryption of a string and decryption of
 * bytes, which log any exception and return null.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.google.gson.Gson;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SafeUtils {
    private static final String TAG = "Vita.SafeUtils";

    public static String toJson(Gson gson, Object object){
        // Starts as "", so a failed serialisation returns the empty string rather than null.
        String jsonStr = "";
        try {
            jsonStr = gson.toJson(object);
        } catch (Throwable throwable){
            VitaContext.getErrorReporter().onCaughtThrowable(throwable);
        }
        return jsonStr;
    }

    public static <T> T fromJson(Gson gson, String jsonString, Class<T> classOfT){
        // Stays null on failure; callers must also expect null when Gson itself yields null for
        // the input.
        T result = null;
        try {
            result = gson.fromJson(jsonString, classOfT);
        } catch (Throwable throwable){
            VitaContext.getErrorReporter().onCaughtThrowable(throwable);
        }
        return result;
    }

    /**
     * Type overload for generic targets such as a parameterised List; T is inferred at the call
     * site.
     */
    public static <T> T fromJson(Gson gson, String jsonString, Type type){
        T result = null;
        try {
            result = gson.fromJson(jsonString, type);
        } catch (Throwable throwable){
            VitaContext.getErrorReporter().onCaughtThrowable(throwable);
        }
        return result;
    }

    private static void copyStream(InputStream istream, OutputStream ostream, int bufferSize) throws IOException {
        int n = 0;
        byte[] buffer = new byte[bufferSize];
        // Copies until read returns 0 or -1; neither stream is flushed or closed here.
        while ((n = istream.read(buffer)) > 0) {
            ostream.write(buffer, 0, n);
        }
    }

    /**
     * With PKCS5 padding the ciphertext is the input rounded up to the next 16-byte block, always
     * adding padding: 20 bytes become 32, and 16 bytes also become 32.
     */
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String AES_ALGORITHM = "AES";

    public static byte[] aesEncrypt(String input, byte[] key){
        if(input == null){
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            // Only the first 16 key bytes are used, giving AES-128; a null key throws inside the
            // try, so the method returns null.
            Key secretKey = new SecretKeySpec(Arrays.copyOfRange(key, 0, 16), AES_ALGORITHM);
            byte[] iv = new byte[16];//可以自定义向量
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec); //设置为加密模式
            // getBytes() uses the platform default charset, so decrypted bytes must be decoded the
            // same way.
            byte[] encrypted = cipher.doFinal(input.getBytes());
            return encrypted;
        } catch (Exception e) {
            Logger2.e(TAG, "aesEncrypt", e);
            return null;
        }
    }

    /**
     * Reverses aesEncrypt, so it needs the same first 16 key bytes and the same IV; a wrong key or
     * damaged input usually fails the padding check and returns null.
     */
    public static byte[] aesDecrypt(byte[] input, byte[] key){
        if(input == null){
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            Key secretKey = new SecretKeySpec(Arrays.copyOfRange(key, 0, 16), AES_ALGORITHM);
            byte[] iv = new byte[16];//可以自定义向量
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec); //设置为解密模式
            byte[] decrypted = cipher.doFinal(input);
            return decrypted;
        } catch (Exception e) {
            Logger2.e(TAG, "aesEncrypt", e);
            return null;
        }
    }
}
