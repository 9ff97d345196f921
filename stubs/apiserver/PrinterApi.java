package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Part of the API server stand-in: printing. The courier's print settings (print_settings, from
 * print_settings_default) and default printer; test and waybill labels as the app writes them to
 * the printer: print_instruct = base64(gzip(TSPL commands)) laid out for the printer's model
 * (printer_models, by name prefix) and the settings. A waybill label prints a mail order of the
 * courier's (schedule_orders of the branch, tasks of the courier) and takes a waybill number from
 * the account's balance the first time. Printers of models that need it pass a handshake: the
 * server issues a random challenge for the device, the printer echoes it, and the server answers
 * the auth code derived from that challenge (kept in printer_devices for the device).
 */
public final class PrinterApi implements ApiServer.Group {
    private static final Charset GB = Charset.forName("GB18030");
    private static final int TWO_PART = 3;
    private static final int MAX_OFFSET_MM = 30;

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.get(ApiServer.API + "/waybill/print/template/info", r -> Reply.data(settings(state, r.account()).deepCopy()));
        server.post(ApiServer.API + "/waybill/print_template/set", r -> {
            JsonObject saved = settings(state, r.account());
            String printer = saved.get("printer_name").getAsString();
            for (Map.Entry<String, JsonElement> e : layout(r.body()).entrySet()) {
                saved.add(e.getKey(), e.getValue());
            }
            saved.addProperty("printer_name", printer);
            return Reply.ok();
        });
        server.post(ApiServer.API + "/print/default_printer/set", r -> {
            settings(state, r.account()).addProperty("printer_name", r.need("default_printer_name"));
            return Reply.ok();
        });
        server.post(ApiServer.API + "/print/test", r -> {
            JsonObject account = r.account();
            String printer = r.need("printer_name");
            JsonObject model = model(state, printer);
            JsonObject layout = layout(r.body());
            String[] lines = {"打印测试", "打印机：" + printer, "面单：" + (layout.get("print_template").getAsInt() == TWO_PART ? "二联单" : "一联单")};
            return instruct(label(model, layout, state.org(account.get("org_id")), lines, null));
        });
        server.post(ApiServer.API + "/print/waybill", r -> printWaybill(state, r));
        server.post(ApiServer.API + "/kiana/printer/createDevicesAndGetCommandListNew", r -> {
            r.account();
            String mac = mac(r.need("mac"));
            JsonObject device = devices(state).has(mac) ? devices(state).getAsJsonObject(mac) : new JsonObject();
            if (!device.has("device_identifier")) {
                device.addProperty("device_identifier", "PD" + state.newId(6));
            }
            device.addProperty("printer_name", r.need("printer_name"));
            devices(state).add(mac, device);
            JsonObject result = new JsonObject();
            result.add("device_identifier", device.get("device_identifier"));
            JsonObject model = findModel(state, device.get("printer_name").getAsString());
            boolean verify = model != null && model.get("need_verification_code").getAsBoolean();
            result.addProperty("need_verification_code", verify);
            if (verify) {
                device.addProperty("random_command", state.newId(16));
                result.add("random_command", device.get("random_command"));
            }
            return Reply.result(result);
        });
        server.post(ApiServer.API + "/kiana/printer/verification", r -> {
            r.account();
            JsonObject device = devices(state).getAsJsonObject(mac(r.need("mac")));
            JsonElement challenge = device == null ? null : device.remove("random_command");
            if (challenge == null || !challenge.getAsString().equalsIgnoreCase(r.need("random_string"))
                    || !device.get("printer_name").getAsString().equals(r.need("printer_name"))) {
                throw Reply.fail(Reply.BAD_INPUT, "打印机认证失败");
            }
            device.addProperty("auth_code", authCode(device.get("device_identifier").getAsString(), challenge.getAsString()));
            return Reply.result(device.get("auth_code"));
        });
    }

    /** The hex auth code for a device's challenge: the first 16 bytes of SHA-256(identifier:challenge). */
    private static String authCode(String deviceIdentifier, String challenge) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((deviceIdentifier + ":" + challenge.toLowerCase()).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            hex.append(String.format("%02x", digest[i]));
        }
        return hex.toString();
    }

    private static JsonObject devices(State state) {
        if (!state.data.has("printer_devices")) {
            state.data.add("printer_devices", new JsonObject());
        }
        return state.data.getAsJsonObject("printer_devices");
    }

    private static String mac(String mac) {
        if (!mac.matches("[0-9a-f]{12}")) {
            throw Reply.fail(Reply.BAD_INPUT, "设备地址格式错误：" + mac);
        }
        return mac;
    }

    private static JsonObject settings(State state, JsonObject account) {
        if (!account.has("print_settings")) {
            account.add("print_settings", state.data.get("print_settings_default").deepCopy());
        }
        return account.getAsJsonObject("print_settings");
    }

    /** The layout fields of a request (PrinterInfoData), checked: template 1 or 3, switches 0/1, offsets within ±30 mm. */
    private static JsonObject layout(JsonObject body) {
        JsonObject layout = new JsonObject();
        for (String key : new String[]{"print_template", "print_reverse", "print_logo", "custom_offset", "horizontal_offset", "vertical_offset"}) {
            JsonElement value = body.get(key);
            int n;
            try {
                n = value == null ? 0 : value.getAsInt();
            } catch (RuntimeException e) {
                throw Reply.fail(Reply.BAD_INPUT, key + " 须为整数");
            }
            boolean ok = key.equals("print_template") ? n == 1 || n == TWO_PART
                    : key.endsWith("_offset") && !key.equals("custom_offset") ? Math.abs(n) <= MAX_OFFSET_MM : n == 0 || n == 1;
            if (!ok) {
                throw Reply.fail(Reply.BAD_INPUT, key.equals("print_template") ? "不支持的模板" : key + " 超出范围");
            }
            layout.addProperty(key, n);
        }
        return layout;
    }

    private static JsonObject findModel(State state, String printer) {
        for (JsonElement model : state.array("printer_models")) {
            if (printer.startsWith(model.getAsJsonObject().get("name_prefix").getAsString())) {
                return model.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject model(State state, String printer) {
        JsonObject model = findModel(state, printer);
        if (model == null) {
            throw Reply.fail(Reply.BAD_INPUT, "不支持的打印机型号：" + printer);
        }
        return model;
    }

    private static JsonObject printWaybill(State state, Request r) throws Exception {
        JsonObject account = r.account();
        String sn = r.need("mail_order_sn");
        JsonObject model = model(state, r.need("printer_name"));
        JsonObject order = order(state, account, sn);
        if (HomeApi.waybillStatus(account) != WaybillApi.OPEN) {
            throw Reply.fail(Reply.BAD_INPUT, "电子面单未开通");
        }
        if (!state.data.has("printed_waybills")) {
            state.data.add("printed_waybills", new JsonObject());
        }
        JsonObject printed = state.data.getAsJsonObject("printed_waybills");
        String number = order.has("express_waybill") ? order.get("express_waybill").getAsString() : "";
        if (number.isEmpty() && printed.has(sn)) {
            number = printed.get(sn).getAsString();
        } else if (number.isEmpty()) {
            JsonObject waybill = HomeApi.waybill(account);
            int balance = waybill.get("waybill_balance").getAsInt();
            if (balance <= 0) {
                throw Reply.fail(Reply.BAD_INPUT, "面单余额不足，请联系网点充值");
            }
            JsonObject numbers = state.data.getAsJsonObject("waybill_number");
            long next = numbers.get("next").getAsLong();
            numbers.addProperty("next", next + 1);
            number = numbers.get("prefix").getAsString() + next;
            waybill.addProperty("waybill_balance", balance - 1);
            printed.addProperty(sn, number);
        }
        String mobile = order.get("sender_mobile").getAsString();
        String address = (order.has("sender_address") ? order.get("sender_address") : order.get("sender_addr_detail")).getAsString();
        String[] lines = {"寄件人：" + order.get("sender_name").getAsString() + " " + mobile.substring(0, 3) + "****" + mobile.substring(7),
                "地址：" + address, "寄件单号：" + sn};
        return instruct(label(model, settings(state, account), state.org(account.get("org_id")), lines, number));
    }

    /** The courier's mail order: a schedule order of the branch or a task of the courier's own. */
    private static JsonObject order(State state, JsonObject account, String sn) {
        JsonElement empId = account.getAsJsonObject("emp_info").get("emp_id");
        for (String key : new String[]{"schedule_orders", "tasks"}) {
            JsonArray orders = state.data.has(key) ? state.array(key) : new JsonArray();
            for (JsonElement element : orders) {
                JsonObject order = element.getAsJsonObject();
                boolean own = order.has("org_id") ? order.get("org_id").equals(account.get("org_id")) : order.get("emp_id").equals(empId);
                if (order.has("mail_order_sn") && order.get("mail_order_sn").getAsString().equals(sn) && own) {
                    return order;
                }
            }
        }
        throw Reply.fail(Reply.NOT_FOUND, "寄件单不存在：" + sn);
    }

    /**
     * TSPL commands for one label of the model's size: the express name as logo when asked, the
     * lines, the waybill number as a Code 128 barcode; the two-part template repeats number and
     * first line on a stub below a cut line. Offsets shift the whole label, reverse turns it.
     */
    private static byte[] label(JsonObject model, JsonObject layout, JsonObject org, String[] lines, String number) {
        int dots = model.get("dots_per_mm").getAsInt();
        int width = model.get("width_mm").getAsInt();
        int height = model.get("height_mm").getAsInt();
        boolean offset = layout.get("custom_offset").getAsInt() == 1;
        StringBuilder tspl = new StringBuilder()
                .append("SIZE ").append(width).append(" mm,").append(height).append(" mm\r\n")
                .append("GAP 2 mm,0 mm\r\n")
                .append("DIRECTION ").append(layout.get("print_reverse").getAsInt()).append("\r\n")
                .append("REFERENCE ").append(offset ? layout.get("horizontal_offset").getAsInt() * dots : 0).append(',')
                .append(offset ? layout.get("vertical_offset").getAsInt() * dots : 0).append("\r\n")
                .append("CLS\r\n");
        int y = 2 * dots;
        if (layout.get("print_logo").getAsInt() == 1 && org != null) {
            tspl.append(text(2 * dots, y, 2, org.get("express_name").getAsString()));
            y += 10 * dots;
        }
        if (number != null) {
            tspl.append("BARCODE ").append(2 * dots).append(',').append(y).append(",\"128\",").append(12 * dots)
                    .append(",1,0,2,4,\"").append(number).append("\"\r\n");
            y += 18 * dots;
        }
        for (String line : lines) {
            tspl.append(text(2 * dots, y, 1, line));
            y += 5 * dots;
        }
        if (layout.get("print_template").getAsInt() == TWO_PART) {
            int stub = height * dots * 2 / 3;
            tspl.append("BAR 0,").append(stub).append(',').append(width * dots).append(",2\r\n")
                    .append(text(2 * dots, stub + 2 * dots, 1, number != null ? "运单号：" + number : lines[0]))
                    .append(text(2 * dots, stub + 7 * dots, 1, lines[lines.length > 1 ? 1 : 0]));
        }
        tspl.append("PRINT 1,1\r\n");
        return tspl.toString().getBytes(GB);
    }

    private static String text(int x, int y, int scale, String text) {
        return "TEXT " + x + "," + y + ",\"TSS24.BF2\",0," + scale + "," + scale + ",\"" + text.replace("\"", "'") + "\"\r\n";
    }

    /** data.print_instruct = base64(gzip(commands)), as PrintUtils.decodeGzipBase64 reads it. */
    private static JsonObject instruct(byte[] commands) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(commands);
        }
        JsonObject data = new JsonObject();
        data.addProperty("print_instruct", Base64.getEncoder().encodeToString(out.toByteArray()));
        return Reply.data(data);
    }
}
