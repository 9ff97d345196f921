/*
 * Reads printer replies from a Bluetooth socket through one shared instance: attachSocket stores a
 * socket with its input stream, readBytes fills the caller's buffer and wraps the outcome in a
 * ReadResult, and releaseSocket drops both references. readBytes releases the socket itself when
 * it finds it missing or disconnected, so attachSocket must be called again before a later read
 * can succeed.
 */
package com.valdanor.deliver.printer.printer;

import android.bluetooth.BluetoothSocket;

import com.valdanor.core.log.Logger2;

import java.io.InputStream;

public class PrinterSocketReadManager {

    private final static PrinterSocketReadManager instance = new PrinterSocketReadManager();

    private BluetoothSocket socket;
    private InputStream inputStream;

    private String logTag = "PrinterSocketReadManager";


    public PrinterSocketReadManager() {
    }

    public static PrinterSocketReadManager getInstance() {
        return instance;
    }


    /**
     * If socket is null or getInputStream throws, the error is only logged; the field socket is
     * then set while inputStream keeps its earlier value.
     */
    public void attachSocket(BluetoothSocket socket) {
        try {
            this.socket = socket;
            this.inputStream = socket.getInputStream();
        } catch (Exception e) {
            Logger2.info(logTag, e);
        }
    }

    /**
     * Only drops the references; neither the socket nor the stream is closed here.
     */
    public void releaseSocket() {
        this.socket = null;
        this.inputStream = null;
    }

    public ReadResult readBytes(byte[] bytes) {

        try {
            // Only the else branch acts: a missing or disconnected socket clears both fields and
            // yields failure with length 0.
            if (socket != null && socket.isConnected()) {

            } else {
                releaseSocket();
                return new ReadResult(ReadResult.failureCode, "not connect", 0);
            }

        } catch (Exception e) {
            return new ReadResult(ReadResult.failureCode, e.toString() , 0);
        }

        int length = 0;  // 有效返回长度

        try {
            Logger2.info (logTag, "start read");
            // Blocks until at least one byte arrives; at end of stream it returns -1, which is
            // then returned as a success with length -1.
            length = inputStream.read(bytes);
            Logger2.info (logTag, "length == " + length + "; " + length);
        } catch (Exception e) {
            Logger2.warn(logTag, e);
            return new ReadResult(ReadResult.failureCode, e.toString(), 0);
        }

        return new ReadResult(ReadResult.successCode, "suc", length);

    }


    /**
     * length tells how many bytes of the caller's buffer were filled, and it is 0 on every
     * failure.
     */
    public static class ReadResult {

        public static int successCode = 0;
        public static int failureCode = 1;

        // 0 成功, 1 fail
        public int status = successCode;

        // 描述
        String message;
        public int length = -1;

        ReadResult(int status, String message, int length) {
            this.status = status;
            this.message = message;
            this.length = length;
        }
    }
}
