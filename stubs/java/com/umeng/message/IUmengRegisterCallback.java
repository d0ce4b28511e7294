/*
 * Stand-in for Umeng push (com.umeng.message.IUmengRegisterCallback), which no registry serves.
 * Answer to PushAgent.register: the device token, or a failure.
 */
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String msg, String errCode);
}
