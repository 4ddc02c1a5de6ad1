// Stand-in for the speech SDK's InitListener (a cloud service that can't be had).
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
