package com.mivodor.request.api;

import com.mivodor.request.Target;

/**
 * A POST request: the url, the body sent as text and the target of the reply.
 */
public class Config {
    private final String url;
    private final String body;
    private final Target target;

    public Config(String url, String body, Target target) {
        this.url = url;
        this.body = body;
        this.target = target;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public Target getTarget() {
        return target;
    }
}
