/*
 * Writes raw bytes to a printer over the Bluetooth socket given at construction, fetching the
 * socket's output stream on each write and flushing after it; every failure comes back as false
 * rather than as an exception.
 */
package com.valdanor.deliver.printer.printer;

import android.bluetooth.BluetoothSocket;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 打印机写数据
 */
public class SocketPrinter implements BluetoothWriter {
    private BluetoothSocket socket;
    private OutputStream outputStream;

    public SocketPrinter(BluetoothSocket socket) {
        this.socket = socket;
    }

    @Override
    public boolean write(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        return writeBytes(bytes, 0, bytes.length);
    }

    public boolean writeBytes(byte[] buffer, int offset, int size) {
        // offset and size are not checked here; out-of-range values make OutputStream.write throw,
        // and the catch below turns that into false.
        if (buffer == null || buffer.length == 0) {
            return false;
        }
        try {
            OutputStream outputStream = getOutputStream();
            if (outputStream == null) {
                return false;
            }
            outputStream.write(buffer, offset, size);
            // Flushing after every write pushes the bytes out at once instead of leaving them
            // buffered in the stream.
            outputStream.flush();
            return true;
        } catch (Exception e) {
            Logger2.error("StationPrinter", SafeCollections.getMessage(e));
        }
        return false;
    }

    /**
     * 获取连接socket的输出流
     */
    private OutputStream getOutputStream() {
        try {
            // A null socket throws NullPointerException, which this catch does not handle; the
            // catch in writeBytes does and returns false.
            outputStream = socket.getOutputStream();
            return outputStream;
        } catch (IOException e) {
            Logger2.error("StationPrinter", e.getMessage());
            return null;
        }
    }

}
