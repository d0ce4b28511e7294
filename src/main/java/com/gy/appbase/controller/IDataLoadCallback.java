/*
 * Reports a load result: success with extra data, or failure or error.
 */
package com.gy.appbase.controller;

/**
 * Description:  数据更新回调
 */
public interface IDataLoadCallback {
    void onLoadSuccess(String msg, Object model, Object externData);

    void onLoadFail(String msg, Object model);

    void onLoadError(String msg, Object model);
}
