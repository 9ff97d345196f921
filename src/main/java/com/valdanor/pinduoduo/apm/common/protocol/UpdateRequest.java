package com.valdanor.pinduoduo.apm.common.protocol;

import java.util.Map;

/**
 * Asks the server to add params to a report sent earlier, found by its url (or id) and type.
 */
public class UpdateRequest {
    private String url;
    private String type;
    private Map<String, String> params;

    public static class UpdateRequestBuilder {
        private final UpdateRequest request = new UpdateRequest();

        public static UpdateRequestBuilder builder() {
            return new UpdateRequestBuilder();
        }

        public UpdateRequestBuilder url(String url) {
            request.url = url;
            return this;
        }

        public UpdateRequestBuilder type(String type) {
            request.type = type;
            return this;
        }

        public UpdateRequestBuilder params(Map<String, String> params) {
            request.params = params;
            return this;
        }

        public UpdateRequest build() {
            return request;
        }
    }
}
