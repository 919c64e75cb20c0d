package com.mivodor.request.api;

import com.mivodor.request.Target;

/**
 * A GET request: the url to fetch and the target of its body.
 */
public class Source {
    private final String url;
    private final Target target;

    public Source(String url, Target target) {
        this.url = url;
        this.target = target;
    }

    public String getUrl() {
        return url;
    }

    public Target getTarget() {
        return target;
    }
}
