/*
 * Plain record of a searched keyword and its time string, stored with keyword as the table's
 * primary key.
 */
package com.belnomex.bevatingting.beans.search;

import com.gy.utils.database.annotation.DBTable;

/**
 * 搜索关键字
 */

@DBTable(primaryKey = "keyword")
public class SearchKeyword {

    public String keyword;
    public String time;

}
