package com.velberia.lighting.model.login;

/**
 * Envelope of every reply of the app's server: code 0 is success, data the payload, reason the
 * server's message on failure.
 */
public class Result<T> {
    private Integer code;
    private T data;
    private String reason;

    public Integer getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "Result{code=" + code + ", reason='" + reason + "', data=" + data + '}';
    }
}
