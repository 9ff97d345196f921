package com.valdanor.pinduoduo.common.upload.entity;

import java.util.List;

/**
 * The upload host the endpoint service chose, with its backups.
 */
public class EndpointResult {
    private String endpoint;
    private List<String> endpoints;

    public String getEndpoint() {
        return endpoint;
    }

    public static class EndpointResultBuilder {
        private final EndpointResult result = new EndpointResult();

        public EndpointResultBuilder endpoint(String endpoint) {
            result.endpoint = endpoint;
            return this;
        }

        public EndpointResultBuilder endpoints(List<String> endpoints) {
            result.endpoints = endpoints;
            return this;
        }

        public EndpointResult build() {
            return result;
        }
    }
}
