/*
 * Stand-in for Umeng share (com.umeng.socialize.bean.SHARE_MEDIA), which no registry serves.
 * The platforms the app shares to.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    SINA,
    QZONE
}
