/*
 * Stand-in for Umeng push (com.umeng.message.IUmengCallback), which no registry serves.
 * Answer to PushAgent.enable/disable.
 */
package com.umeng.message;

public interface IUmengCallback {
    void onSuccess();

    void onFailure(String errCode, String msg);
}
