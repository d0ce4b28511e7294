package com.gy.utils.http;

import java.util.Map;

/**
 * Every request reports through OnRequestListener, whose response is an untyped Object, so callers
 * cast it to what the method asked for. Failures arrive as a message string only.
 */
public interface IHttpRequest {

    /**
     * 异步请求连接
     *
     * @param url
     * @param listener
     */
    void getString(String url, OnRequestListener listener);

    /**
     * 异步请求连接
     *
     * @param url
     * @param listener
     */
    void getJson(String url, OnRequestListener listener);

    /**
     * 异步请求连接，返回Object
     *
     * @param url
     * @param listener
     * @param clazz
     */
    void getObject(String url, Class clazz, OnRequestListener listener);

    /**
     * 加载图片
     *
     * @param url
     * @param listener
     * @param maxWidth
     * @param maxHeight
     */
    void loadImageBitmap(String url, OnRequestListener listener, int maxWidth, int maxHeight);

    /**
     * 异步Post请求
     *
     * @param url
     * @param params
     * @param clazz
     * @param listener
     */
    void postObject(String url, Map<String, String> params, Class clazz, OnRequestListener listener);

    /**
     * Java对象转JSON字符串
     *
     * @param object
     * @return
     */
    String object2JsonStr(Object object);

    /**
     * JSON字符串转Java对象
     *
     * @param clazz
     * @param str
     * @return
     */
    Object jsonStr2Object(Class clazz, String str);
}
