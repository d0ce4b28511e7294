/*
 * Holds an update's version, url and forceUpdate strings, each starting as an empty string instead
 * of null.
 */
package com.belnomex.bevatingting.beans.update;

/**
 * 更新
 */

public class Update {

    public String version = "";
    public String url = "";
    public String forceUpdate = "";

}
