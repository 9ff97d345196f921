/*
 * Authenticates a Bluetooth printer through a server-run challenge before reporting the connection
 * result. connect stores the device and callback, then requestCommand posts the printer name and
 * address key to the server. If the reply asks for verification, the returned random command is
 * written to the printer socket on an IO thread while readAuthResponse starts reading on
 * AsyncTask's pool. The printer's first reply is hex-encoded and posted by
 * requestAuthenticateCode, whose returned code is written back to the printer, and the printer's
 * next reply decides the outcome. device and callback are shared by all these steps, so connect
 * must run before any of them.
 */
package com.valdanor.deliver.printer.connection;

import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.printer.enitiy.CommandResponse;
import com.valdanor.deliver.printer.printer.AsyncCallbackTask;
import com.valdanor.deliver.printer.printer.BluetoothWriter;
import com.valdanor.deliver.printer.printer.PrinterSocketManager;
import com.valdanor.deliver.printer.printer.PrinterSocketReadManager;
import com.valdanor.deliver.printer.adapter.DeviceAddressUtils;
import com.valdanor.foundation.basekit.entity.result.ResultEntity;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.HexUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 自研打印协议
 */
public class CustomPrinterConnection implements PrinterConnection {
    /**
     * Set by connect and read later by requestAuthenticateCode to send the printer name and
     * address key along with the printer's reply.
     */
    private BluetoothDevice device;
    /**
     * Receives true when authentication succeeds or verification is skipped, and false when a read
     * or the verification request fails; every use is null-checked.
     */
    private Consumer2<Boolean> callback;

    @Override
    public void connect(BluetoothDevice device, Consumer2<Boolean> callback) {
        // Stored before the request starts because the later HTTP and socket callbacks read these
        // fields, not the parameters.
        this.callback = callback;
        this.device = device;
        requestCommand(device);
    }

    /**
     * Reads the printer's replies in a background task over the socket PrinterSocketManager holds
     * at this moment; the first reply starts server verification and the second decides success.
     */
    private void readAuthResponse() {
        // Attaches whichever socket the manager currently holds, so that socket must already be
        // open when verification begins.
        PrinterSocketReadManager.getInstance().attachSocket(PrinterSocketManager.getInstance().socket);
        AsyncCallbackTask asyncCallbackTask = new AsyncCallbackTask(new AsyncCallbackTask.Callback() {
            // Tells the printer's answer to the random command apart from its answer to the auth
            // code; it lives in the anonymous callback, so each readAuthResponse call starts with
            // it set.
            private boolean firstRead = true;

            @Override
            public void onComplete() {
                byte[] buffer = new byte[1024];
                PrinterSocketReadManager.ReadResult result;
                // Runs until a read fails or the second reply has been handled.
                while (true) {
                    result = PrinterSocketReadManager.getInstance().readBytes(buffer);
                    // A null result or any status other than successCode ends the loop, and the
                    // check after the loop then reports false.
                    if (result == null || result.status != PrinterSocketReadManager.ReadResult.successCode) {
                        break;
                    }
                    // Only this many bytes are meaningful; with a length of 12, read holds
                    // buffer[0] through buffer[11] and the rest is dropped.
                    int readLength = result.length; // 实际读到的字节数
                    byte[] read = new byte[readLength];
                    System.arraycopy(buffer, 0, read, 0, readLength);
                    buffer = new byte[1024]; // 重新创建一个1024长度的缓冲区，确保下次不会取到脏值

                    Logger2.i("CustomPrinterConnection", "read socket: " + Arrays.toString(read));
                    if (firstRead) {
                        firstRead = false;
                        // The raw reply becomes one concatenated hex string, because
                        // requestAuthenticateCode sends it to the server as text.
                        String[] stringArray = DeviceAddressUtils.toHexStrings(read);
                        StringBuilder sb = new StringBuilder();
                        for (String s : stringArray) {
                            sb.append(s);
                        }

                        // 请求authCode bytes
                        requestAuthenticateCode(sb.toString());
                    } else {
                        // Decoded with the platform default charset and compared exactly, so the
                        // reply must be exactly the bytes of "success", with no trailing newline
                        // or padding.
                        String readString = new String(read);
                        if (SafeCollections.equals("success", readString)) {
                            notifyConnected();
                        } else {
                            Logger2.i("CustomPrinterConnection", "auth failed");
                            if (callback != null) {
                                callback.accept(false);
                            }
                        }
                        // Only one reply after the first is examined; pass or fail, the loop ends
                        // here with a successful read result, so the check below does not report a
                        // second time.
                        break;
                    }
                }

                // Reached only after a failed read, including a failure while still waiting for
                // the first reply.
                if (result == null || result.status != PrinterSocketReadManager.ReadResult.successCode) {
                    if (callback != null) {
                        callback.accept(false);
                    }
                }
            }
        });
        // Runs on AsyncTask's shared pool, which keeps the read loop off the calling thread.
        asyncCallbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void notifyConnected() {
        Logger2.i("CustomPrinterConnection", "onConnected");
        // 身份认证成功
        if (callback != null) {
            callback.accept(true);
        }
    }

    /**
     * 请求层信息获取认证信息
     */
    private void requestCommand(final BluetoothDevice device) {
        // An empty or unsuccessful response and a transport failure both pass true, the same as
        // the no-verification case; false can only come from the verification path.
        Logger2.i("CustomPrinterConnection", "requestCommand start");
        final Map<String, String> params = new HashMap<>();
        SafeCollections.put(params, "printer_name", device.getName());
        // requestAuthenticateCode later sends the same name and address key, computed from the
        // stored device.
        SafeCollections.put(params, "mac", DeviceAddressUtils.getDeviceAddressKey(device));
        HttpUtils.postWithBody("/api/logistics_roubaix/kiana/printer/createDevicesAndGetCommandListNew", null,
                params, new ParsedCallback<CommandResponse>() {
                    @Override
                    public void onResult(int responseCode, CommandResponse responseBean) {
                        if (responseBean == null || !responseBean.success || responseBean.result == null) {
                            if (callback != null) {
                                callback.accept(true);
                            }
                            Logger2.e("CustomPrinterConnection", "requestCommand found error, response: " + responseBean);
                        } else {
                            // Verification runs only when the server asks for it and supplies a
                            // non-empty random command; otherwise the connection is reported as
                            // successful at once.
                            if (responseBean.result.needVerificationCode && !TextUtils.isEmpty(responseBean.result.randomCommand)) {
                                Logger2.i("CustomPrinterConnection", "need verify, send randomCommand");
                                // 发送http返回的随机字符串
                                ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "", new Runnable() {
                                    @Override
                                    public void run() {
                                        // The random command arrives as a hex string and is
                                        // converted to raw bytes before writing; the write result
                                        // is only logged.
                                        Logger2.i("CustomPrinterConnection", "randomCommand writeSuccess: " +
                                                BluetoothWriter.create(PrinterSocketManager.getInstance()
                                                        .getSocket()).write(HexUtils.toBytes(responseBean.result.randomCommand)));
                                    }
                                });

                                // Reading starts as soon as the write is queued, not after it
                                // finishes, so the two background tasks run in no fixed order.
                                readAuthResponse();
                            } else {
                                Logger2.i("CustomPrinterConnection", "requestCommand direct callback");
                                if (callback != null) {
                                    callback.accept(true);
                                }
                            }
                        }
                    }

                    @Override
                    public void onRawResult(int responseCode, String errorMsg) {
                        if (callback != null) {
                            callback.accept(true);
                        }
                        Logger2.e("CustomPrinterConnection", "requestCommand onFailure, code: " + responseCode + ", errorMsg: " + errorMsg);
                    }
                });
    }

    /**
     * android平台发送16进制获取认证码
     * @param randomString 16进制的随机字符串
     */
    private void requestAuthenticateCode(String randomString) {
        // Sends the printer's hex reply with the device's address key and name. On a non-empty
        // result it writes that code, converted from hex, to the printer, and readAuthResponse's
        // loop then reads the printer's verdict.
        Logger2.i("CustomPrinterConnection", "requestAuthenticateCode start");
        final Map<String, String> params = new HashMap<>();
        SafeCollections.put(params, "random_string", randomString);
        SafeCollections.put(params, "mac", DeviceAddressUtils.getDeviceAddressKey(device));
        SafeCollections.put(params, "printer_name", device.getName());

        HttpUtils.postWithBody("/api/logistics_roubaix/kiana/printer/verification", null,
                params, new ParsedCallback<ResultEntity>() {
                    @Override
                    public void onResult(int responseCode, ResultEntity entity) {
                        // A missing entity or empty result leaves no code to send, so the
                        // connection is reported as failed.
                        if (entity == null || TextUtils.isEmpty(entity.result)) {
                            if (callback != null) {
                                callback.accept(false);
                            }
                            Logger2.e("CustomPrinterConnection", "requestCommand found error, code: " + responseCode);
                        } else {
                            String authCode = entity.result;
                            // 发送
                            Logger2.i("CustomPrinterConnection", "send auth code command");
                            // The write's return value is ignored, so readAuthResponse's next read
                            // decides the outcome.
                            BluetoothWriter.create(PrinterSocketManager.getInstance()
                                    .getSocket())
                                    .write(HexUtils.toBytes(authCode));
                        }
                    }

                    // Transport failures here report false, unlike the same case in
                    // requestCommand.
                    @Override
                    public void onRawResult(int responseCode, String errorMsg) {
                        if (callback != null) {
                            callback.accept(false);
                        }
                        Logger2.e("CustomPrinterConnection", "requestCommand onFailure, code: " + responseCode + ", errorMsg: " + errorMsg);
                    }
                });
    }
}
