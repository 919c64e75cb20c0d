package com.mivodor.request;

import com.mivodor.request.api.RequestTask;

/**
 * Receives the result of a request: the body on success, the code and message on failure.
 */
public interface Target {
    void onSuccess(String content);

    void onFailure(RequestTask.Callback callback);
}
