package com.norvolin.android.core.network;

/**
 * A request waiting in the queue. The endpoint is kept as its template path, so the push service
 * can tell the kind of request by it.
 */
public class RestRequest {
    private String id;
    private String method;
    private String baseUrl;
    private String endpoint;
    private String body;

    public RestRequest(String id, String method, String baseUrl, String endpoint, String body) {
        this.id = id;
        this.method = method;
        this.baseUrl = baseUrl;
        this.endpoint = endpoint;
        this.body = body;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMethod() {
        return method;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getBody() {
        return body;
    }
}
