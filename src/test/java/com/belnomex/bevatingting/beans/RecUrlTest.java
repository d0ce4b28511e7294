/*
 * Parses recommendation urls into a type and query parameters, covering the album,
 * product-category and web types, plus unknown hosts and urls without a query.
 */
package com.belnomex.bevatingting.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.belnomex.bevatingting.beans.recommend.RecUrl;

@RunWith(RobolectricTestRunner.class)
public class RecUrlTest {

    @Test
    public void parsesDeepLinksAndWebLinks() {
        // "bad" has no "=" and "x=1=2" has two, so both are dropped, leaving only id and opt.
        RecUrl album = new RecUrl("bevatt://album?id=12&opt=play&bad&x=1=2");
        assertEquals(RecUrl.RecType.Album, album.recType);
        assertEquals("12", album.params.get("id"));
        assertEquals("play", album.params.get("opt"));
        assertEquals(2, album.params.size());

        assertEquals(RecUrl.RecType.ProductCat, new RecUrl("bevatt://pcategory?id=3").recType);
        assertEquals(RecUrl.RecType.Web, new RecUrl("http://www.example/a").recType);

        // An unknown host gives an empty type and null params, and a known host without a query
        // also gives an empty type.
        RecUrl unknown = new RecUrl("bevatt://nothing?");
        assertEquals("", unknown.recType);
        assertNull(unknown.params);
        assertEquals("", new RecUrl("bevatt://album").recType);
    }
}
