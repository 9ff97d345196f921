package apiserver;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Part of the API server stand-in: the event host (ServiceEnv.getTcHost, POST /t.gif). The app
 * posts its tracked events as lines of URL-encoded fields (EventPayloadBuilder); each line is
 * kept, decoded, in State.events.
 */
public final class EventApi implements ApiServer.Group {

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.post("/t.gif", r -> {
            int received = 0;
            for (String line : r.rawBody.split("\n")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                JsonObject event = new JsonObject();
                for (Map.Entry<String, String> field : Request.form(line.trim()).entrySet()) {
                    event.addProperty(field.getKey(), field.getValue());
                }
                state.events.add(event);
                received++;
            }
            JsonObject data = new JsonObject();
            data.addProperty("received", received);
            return Reply.data(data);
        });
    }
}
