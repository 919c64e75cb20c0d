package com.mivodor.request.api;

/**
 * One HTTP request: execute() runs it (off the main thread), deliver() hands the result to the
 * target of the source or config.
 */
public interface RequestTask {
    void execute();

    void setSource(Source source);

    void setConfig(Config config);

    void deliver();

    /** Why a request failed: 4 resource not found, 5 invalid url, 6 network error or another status. */
    class Callback {
        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
