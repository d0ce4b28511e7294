/*
 * Stand-in for iFlytek MSC (com.iflytek.cloud.InitListener), which no registry serves.
 * Called back once the engine is ready; code 0 means success.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
