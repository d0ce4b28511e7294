/*
 * Wrapper for a response that holds a list of recommendations.
 */
package com.belnomex.bevatingting.beans.recommend;

import java.util.List;

public class Recommends {
    public List<Recommend> recommends;
}
