/*
 * Serves a web page's print request by sending printer commands over the shared Bluetooth socket
 * from PrinterSocketManager. startPrinting parses the JSON request into JsStartPrint and shows a
 * sending tip. If the socket is connected to the printer named in the request, it either writes
 * the supplied printContent chunks directly (directPrintArray) or asks the server for a waybill
 * instruction and writes that (doPrint). Both paths finish on pool threads, which read the
 * callback, print and flag fields set by the latest startPrinting call. The A/B flag picks between
 * two ways of handling the tip and reply text.
 */
package com.valdanor.deliver.web.module;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.printer.dialog.PrinterSelectListener;
import com.valdanor.deliver.printer.instruction.PrintUtils;
import com.valdanor.deliver.printer.printer.BluetoothWriter;
import com.valdanor.deliver.printer.printer.PrinterDevice;
import com.valdanor.deliver.printer.printer.PrinterSocketManager;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.bean.JsApiReponse;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.GsonUtil2;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ActivityUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class JsBridgeStartPrintingModule implements PrinterSelectListener, JsContextAware {
    public static final String TAG = "Module_startPrinting";
    /**
     * Set through setContext; every tip, toast and activity cast below reads this, so it must be
     * set before startPrinting runs.
     */
    private JsBridgeContext context;
    /**
     * Overwritten on each startPrinting call, so an async write still running from an earlier call
     * replies through the newer callback.
     */
    private JsApiResponseCallback callback;
    private boolean abFixWaybillPrint;
    private JsStartPrint print;

    @JsInterface
    public void startPrinting(String name, JsApiResponseCallback callback) {
        this.callback = callback;
        PLog.i(TAG, name + "");
        // Read again on each call and kept in a field because the server and pool callbacks check
        // it later. When it is on, tip changes are posted to the main thread and failure texts get
        // a default.
        abFixWaybillPrint = AbTestManager.getAbTest().isFlowControl("ab_fix_waybill_print_11500", true);
        JsStartPrint print = this.print = GsonUtil2.fromJson(name, JsStartPrint.class);

        if (abFixWaybillPrint) {
            // hideLoading is honoured only when the flag is on. The other branch always shows the
            // tip and calls showTip on the calling thread.
            if (!print.hideLoading) {
                runOnMainThread(new Consumer2<Void>() {
                    @Override
                    public void accept(Void v) {
                        ((BaseActivity) context.activity)
                                .showTip("打印任务发送中", ProgressStyle.MESSAGE);
                    }
                });
            }
        } else {
            ((BaseActivity) context.activity).showTip("打印任务发送中", ProgressStyle.BLACK);
        }

        if (PrinterSocketManager.getInstance().isConnected()) {
            Logger2.log(TAG, "PrinterSocketManager isSocketConnected");
            BluetoothDevice bluetoothDevice = PrinterSocketManager.getInstance().getDevice();
            // Both the live connection and a matching device name are required. TextUtils.equals
            // counts two nulls as equal, so a nameless device matches a request with no name.
            if (bluetoothDevice != null && TextUtils.equals(bluetoothDevice.getName(), this.print.name)) {
                Logger2.log(TAG, "bluetoothDevice != null");
                // Any non-null list, even an empty one, takes the direct path. An empty list
                // writes nothing, and success stays true, so the page gets a success reply.
                if (this.print.printContent != null) {
                    directPrintArray(this.print.printContent);
                } else {
                    doPrint();
                }
                return;
            }
        }
        // Reached when the socket is down or is bound to a different printer. The failure reply is
        // sent before the tip is hidden.
        JsApiReponse<Void> reponse = new JsApiReponse<Void>(
                false, -1, "未连接打印机", null);
        callback.onResponse(reponse);
        if (abFixWaybillPrint) {
            runOnMainThread(new Consumer2<Void>() {
                @Override
                public void accept(Void v) {
                    ((BaseActivity) context.activity).hideTip();
                }
            });
        } else {
            ((BaseActivity) context.activity).hideTip();
        }
    }

    /**
     * Posts the consumer to the UI thread through the shared pool. It passes null as the argument
     * and skips a null consumer.
     */
    private void runOnMainThread(final Consumer2<Void> consumer) {
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "runOnMainThread", new Runnable() {
            @Override
            public void run() {
                if (consumer != null) {
                    consumer.accept(null);
                }
            }
        });
    }

    @Override
    public void onPrinterSelected(PrinterDevice printerDevice) {

    }

    @Override
    public void setContext(final JsBridgeContext context) {
        this.context = context;
    }

    /**
     * Posts the order number, printer name and template URL to the waybill endpoint. The reply's
     * print_instruct is then written to the socket on a pool thread.
     */
    private void doPrint() {
        HashMap<String, String> params = new HashMap<>();
        SafeCollections.put(params, "mail_order_sn", this.print.mailOrderSn);
        SafeCollections.put(params, "printer_name", this.print.name);
        SafeCollections.put(params, "template_url", this.print.templateUrl);
        HttpUtils.postWithBody("/api/logistics_roubaix/print/waybill", null, params, new ParsedCallback<PrintWaybillResponse>() {

            @Override
            public void onResult(int statusCode, PrintWaybillResponse response) {
                if (response.success) {
                    // Legacy path: the chain pulls data, then print_instruct, and starts the async
                    // write only when both are present.
                    if (!abFixWaybillPrint) {
                        Safe.CollectionOptional.of(response)
                                .mapEach((PrintWaybillResponse res) -> extractWaybillDataLegacy(res))
                                .mapEach((data) -> getPrintInstruct2(data))
                                .ifPresent((String instruct) -> {
                                    printInstructionAsync(response, instruct);
                                });
                        // A non-empty instruction means printInstructionAsync now owns the reply.
                        // An empty or missing one falls through to the failure reply below.
                        if (response.data != null && !TextUtils.isEmpty(response.data.print_instruct)) {
                            return;
                        }
                    } else {
                        // getValue may yield null, and TextUtils.isEmpty treats null as empty, so
                        // a missing data or instruction ends in the failure reply.
                        String printInstruct = Safe.CollectionOptional.of(response)
                                .mapEach((PrintWaybillResponse res) -> extractWaybillData(res))
                                .mapEach((data) -> getPrintInstruct(data))
                                .getValue();
                        if (!TextUtils.isEmpty(printInstruct)) {
                            // Moves the socket write off the callback's thread. printAndRespond
                            // sends the reply, so this path must return here.
                            ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "doPrint1",
                                    () -> printAndRespond(printInstruct, response));
                            return;
                        }
                    }
                }
                if (abFixWaybillPrint) {
                    runOnMainThread(new Consumer2<Void>() {
                        @Override
                        public void accept(Void v) {
                            ((BaseActivity) context.activity).hideTip();
                        }
                    });
                } else {
                    ((BaseActivity) context.activity).hideTip();
                }
                // With the flag on, an empty server errorMsg becomes the default failure text. For
                // example, success false with errorMsg "" replies with the default under the flag,
                // and with "" without it.
                JsApiReponse<Void> reponse = new JsApiReponse<Void>(
                        false, -1, abFixWaybillPrint && TextUtils.isEmpty(response.errorMsg) ? "打印失败" : response.errorMsg, null);
                callback.onResponse(reponse);
            }

            @Override
            public void onRawResult(int rawCode, String rawString) {
                if (abFixWaybillPrint) {
                    runOnMainThread(new Consumer2<Void>() {
                        @Override
                        public void accept(Void v) {
                            ((BaseActivity) context.activity).hideTip();
                        }
                    });
                } else {
                    ((BaseActivity) context.activity).hideTip();
                }
                JsApiReponse<Void> reponse = new JsApiReponse<Void>(
                        false, -1, "打印失败", null);
                callback.onResponse(reponse);
            }

            private PrintWaybillData extractWaybillDataLegacy(PrintWaybillResponse res) {
                return res.data;
            }

            private String getPrintInstruct2(PrintWaybillData data) {
                return data.print_instruct;
            }

            // An empty instruction is ignored here. The caller's check at the end of the legacy
            // branch then sends the failure reply instead.
            private void printInstructionAsync(PrintWaybillResponse response, String instruct) {
                if (!TextUtils.isEmpty(instruct)) {
                    ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "doPrint",
                            () -> printAndReport(instruct, response));
                }
            }

            private void printAndReport(String instruct, PrintWaybillResponse response) {
                // The socket is fetched when the write runs, not when startPrinting checked the
                // connection.
                BluetoothWriter bluetoothWriter = BluetoothWriter.create(PrinterSocketManager.getInstance().getSocket());
                // The instruction goes through decodeGzipBase64 before its bytes are written.
                boolean success = bluetoothWriter.write(PrintUtils.decodeGzipBase64(instruct));
                // Legacy variant: the tip is hidden without checking that the activity is still
                // valid.
                runOnMainThread(new Consumer2<Void>() {
                    @Override
                    public void accept(Void v) {
                        ((BaseActivity) context.activity).hideTip();
                    }
                });
                JsApiReponse<Void> reponse = null;
                if (success) {
                    reponse = new JsApiReponse<Void>(
                            true, 0, "success", null);
                } else {
                    // On a failed write the reply carries the server's errorMsg, unchanged even if
                    // empty.
                    reponse = new JsApiReponse<Void>(
                            false, -1, response.errorMsg, null);
                }
                callback.onResponse(reponse);
            }

            private PrintWaybillData extractWaybillData(PrintWaybillResponse response) {
                return response.data;
            }

            private String getPrintInstruct(PrintWaybillData data) {
                return data.print_instruct;
            }

            private void printAndRespond(String instruct, PrintWaybillResponse response) {
                BluetoothWriter bluetoothWriter = BluetoothWriter.create(PrinterSocketManager.getInstance().getSocket());
                boolean success = bluetoothWriter.write(PrintUtils.decodeGzipBase64(instruct));
                JsApiReponse<Void> reponse;
                // The tip and toast are posted later, after this pool thread's write has finished.
                // By then the page may be gone, so both check context and activity validity first.
                runOnMainThread(new Consumer2<Void>() {
                    @Override
                    public void accept(Void v) {
                        if (context != null && ActivityUtils.isValid(context.activity)) {
                            ((BaseActivity) context.activity).hideTip();
                        }
                    }
                });

                if (success) {
                    runOnMainThread(new Consumer2<Void>() {
                        @Override
                        public void accept(Void v) {
                            if (context != null && ActivityUtils.isValid(context.activity)) {
                                ToastUtil.showActivityToast(context.activity, "发送成功");
                            }
                        }
                    });
                    reponse = new JsApiReponse<Void>(
                            true, 0, "", null);
                } else {

                    // Falls back to the default failure text when the server gave no errorMsg.
                    reponse = new JsApiReponse<Void>(
                            false, -1, !TextUtils.isEmpty(response.errorMsg) ? response.errorMsg : "打印失败", null);

                }
                callback.onResponse(reponse);
            }
        });
    }

    public static class PrintWaybillResponse extends BaseHttpEntity {
        /**
         * Private, yet read by the outer class's callback, which Java allows for members of nested
         * classes.
         */
        private PrintWaybillData data;
    }

    public static class PrintWaybillData {
        /**
         * Holds an instruction string that is decoded with PrintUtils.decodeGzipBase64 before
         * writing; empty or null means nothing to print.
         */
        public String print_instruct;
    }

    private void directPrintArray(final List<String> printContent) {
        // The whole loop runs on a pool thread. callback, print and the flag are read from the
        // fields as they stand when it runs.
        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "directPrintArray", () -> {
            BluetoothWriter bluetoothWriter = BluetoothWriter.create(PrinterSocketManager.getInstance().getSocket());

            JsApiReponse<Void> reponse;
            // every non-empty entry is written; a single failed write marks the whole job as failed
            boolean success = true;
            Iterator iterator = SafeCollections.iterator(printContent);
            while (iterator.hasNext()) {
                String s = (String) iterator.next();
                // Null and empty entries are skipped. They neither write nor count as failures, so
                // a list like ["", null] reports success.
                if (!TextUtils.isEmpty(s)) {
                    if (!bluetoothWriter.write(PrintUtils.decodeGzipBase64(s))) {
                        success = false;
                    }
                }
            }
            if (success) {
                if (abFixWaybillPrint) {
                    runOnMainThread(new Consumer2<Void>() {
                        @Override
                        public void accept(Void v) {
                            // The flag is read again when the posted task runs, so a startPrinting
                            // call made in between can suppress the toast.
                            if (abFixWaybillPrint
                                    && context != null && ActivityUtils.isValid(context.activity)) {
                                ToastUtil.showActivityToast(context.activity, "发送成功");
                            }
                        }
                    });
                }
                reponse = new JsApiReponse<Void>(
                        true, 0, abFixWaybillPrint ? "打印成功" : "success", null);
            } else {
                reponse = new JsApiReponse<Void>(
                        false, -1, "打印失败", null);
            }
            // The reply is sent before the tip-hiding task is posted, so the page can hear back
            // while the tip is still showing.
            callback.onResponse(reponse);
            if (abFixWaybillPrint) {
                runOnMainThread(new Consumer2<Void>() {
                    @Override
                    public void accept(Void v) {
                        // As in printAndRespond, the activity may be gone by the time this runs.
                        // The legacy branch below casts without that check.
                        if (context != null && ActivityUtils.isValid(context.activity)) {
                            ((BaseActivity) context.activity).hideTip();
                        }
                    }
                });
            } else {
                runOnMainThread(new Consumer2<Void>() {
                    @Override
                    public void accept(Void v) {
                        ((BaseActivity) context.activity).hideTip();
                    }
                });
            }
        });
    }

    /**
     * Filled from the request JSON in startPrinting. name must equal the connected device's name,
     * and a non-null printContent bypasses the server request.
     */
    public static class JsStartPrint {
        public String uuid;
        public String templateUrl;
        public String taskId;
        public String mailOrderSn;
        public String name;
        public boolean hideLoading;
        public List<String> printContent;

        @Override
        public String toString() {
            return "JsStartPrint{" +
                    "uuid='" + uuid + '\'' +
                    ", templateUrl='" + templateUrl + '\'' +
                    ", taskId='" + taskId + '\'' +
                    ", mailOrderSn='" + mailOrderSn + '\'' +
                    ", name='" + name + '\'' +
                    ", printContent=" + printContent +
                    '}';
        }
    }
}
