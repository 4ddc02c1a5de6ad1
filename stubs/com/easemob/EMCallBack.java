// Stand-in for the IM SDK's EMCallBack (the SDK is not served): the callback of an asynchronous IM call.
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
