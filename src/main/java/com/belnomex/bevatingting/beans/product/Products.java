package com.belnomex.bevatingting.beans.product;

import java.util.List;

/**
 * A page of products; hasMore is "Y" while more pages follow.
 */
public class Products {
    public List<Product> products;
    public String hasMore = "";
}
