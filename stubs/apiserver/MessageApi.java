package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the API server stand-in: the message tab. The courier's messages (messages[], by emp_id)
 * fall in two tabs by msg_notice_type (1 package, 2 work), newest first, a page at a time; each
 * reply carries both unread totals, and the notification guide (notice_guide) until the courier
 * closes it (guide callback). Read, read all and delete change the messages.
 */
public final class MessageApi implements ApiServer.Group {
    private static final String NOTICE = ApiServer.API + "/notice";
    private static final int PACKAGE = 1;
    private static final int WORK = 2;

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.post(NOTICE + "/package/message", r -> Reply.data(page(state, r, PACKAGE)));
        server.post(NOTICE + "/work/message", r -> Reply.data(page(state, r, WORK)));
        server.post(NOTICE + "/message/read", r -> {
            JsonObject account = r.account();
            message(state, account, r.need("serial_no")).addProperty("read", true);
            return Reply.data(unread(state, account, new JsonObject()));
        });
        server.post(NOTICE + "/message/readAll", r -> {
            JsonObject account = r.account();
            int type = tab(r.need("msg_notice_type"));
            for (JsonObject message : messagesOf(state, account)) {
                if (message.get("msg_notice_type").getAsInt() == type) {
                    message.addProperty("read", true);
                }
            }
            return Reply.data(unread(state, account, new JsonObject()));
        });
        server.post(NOTICE + "/message/delete", r -> {
            JsonObject account = r.account();
            state.array("messages").remove(message(state, account, r.need("serial_no")));
            // MessageFragment reads the totals beside the envelope (UnreadCountResponse.unreadCount)
            JsonObject reply = Reply.ok();
            reply.add("unreadCount", unread(state, account, new JsonObject()));
            return reply;
        });
        server.post(NOTICE + "/guide/callback", r -> {
            r.account().addProperty("notice_guide_closed", true);
            return Reply.ok();
        });
    }

    private static int tab(String type) {
        if (!String.valueOf(PACKAGE).equals(type) && !String.valueOf(WORK).equals(type)) {
            throw Reply.fail(Reply.BAD_INPUT, "未知的消息类型 " + type);
        }
        return Integer.parseInt(type);
    }

    private static JsonObject page(State state, Request r, int type) {
        JsonObject account = r.account();
        int index = positive(r.need("page_index"), "page_index");
        int size = positive(r.need("page_size"), "page_size");
        List<JsonObject> tab = new ArrayList<>();
        for (JsonObject message : messagesOf(state, account)) {
            if (message.get("msg_notice_type").getAsInt() == type) {
                tab.add(message);
            }
        }
        tab.sort((a, b) -> Long.compare(b.get("sendTime").getAsLong(), a.get("sendTime").getAsLong()));
        JsonArray list = new JsonArray();
        int from = (index - 1) * size;
        for (int i = from; i < Math.min(tab.size(), from + size); i++) {
            JsonObject card = tab.get(i).deepCopy();
            card.remove("emp_id");
            card.remove("msg_notice_type");
            list.add(card);
        }
        JsonObject data = new JsonObject();
        data.addProperty("hasMore", from + size < tab.size());
        data.add("messageInfoList", list);
        if (!account.has("notice_guide_closed")) {
            data.add("noticeGuideInfo", state.data.get("notice_guide").deepCopy());
        }
        return unread(state, account, data);
    }

    private static int positive(String value, String name) {
        try {
            int n = Integer.parseInt(value);
            if (n > 0) {
                return n;
            }
        } catch (NumberFormatException ignored) {
            // refused below
        }
        throw Reply.fail(Reply.BAD_INPUT, name + " 须为正整数");
    }

    /** Adds workMsgUnreadTotal and packageMsgUnreadTotal to data. */
    private static JsonObject unread(State state, JsonObject account, JsonObject data) {
        int work = 0;
        int pack = 0;
        for (JsonObject message : messagesOf(state, account)) {
            if (!message.get("read").getAsBoolean()) {
                work += message.get("msg_notice_type").getAsInt() == WORK ? 1 : 0;
                pack += message.get("msg_notice_type").getAsInt() == PACKAGE ? 1 : 0;
            }
        }
        data.addProperty("workMsgUnreadTotal", work);
        data.addProperty("packageMsgUnreadTotal", pack);
        return data;
    }

    private static List<JsonObject> messagesOf(State state, JsonObject account) {
        List<JsonObject> own = new ArrayList<>();
        JsonElement empId = account.getAsJsonObject("emp_info").get("emp_id");
        for (JsonElement message : state.array("messages")) {
            if (message.getAsJsonObject().get("emp_id").equals(empId)) {
                own.add(message.getAsJsonObject());
            }
        }
        return own;
    }

    private static JsonObject message(State state, JsonObject account, String serialNo) {
        for (JsonObject message : messagesOf(state, account)) {
            if (message.get("serialNo").getAsString().equals(serialNo)) {
                return message;
            }
        }
        throw Reply.fail(Reply.NOT_FOUND, "消息不存在");
    }
}
