/*
 * Loads one page of products for a category and returns it through the inherited success and error
 * callbacks under the ProductsByTag key, echoing the request Bundle.
 */
package com.belnomex.bevatingting.controller;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.belnomex.bevatingting.beans.product.Products;
import com.gy.utils.http.OnRequestListener;

public class ProductController extends BaseTtController{

    public static class Keys {
        public static final String ProductsByTag ="ProductsByTag";
    }

    private static ProductController mInstance;

    /**
     * Same lazily created shared instance as the other controllers; later calls pass the new
     * activity to bindActivity.
     */
    public static ProductController getInstance(FragmentActivity activity){
        if(mInstance == null){
            mInstance = new ProductController(activity);
        }else{
            mInstance.bindActivity(activity);
        }
        return mInstance;
    }

    private ProductController(FragmentActivity activity){
        super(activity);
    }


    /**
     * Unlike the home loaders, a null data for ProductsByTag gets no defaults; it reaches
     * loadProductByCatogory and fails there.
     */
    @Override
    protected void loadPageData(String key, Object data) {
        switch(key){
            case Keys.ProductsByTag:{
                final Bundle bundle = (Bundle)data;
                loadProductByCatogory(bundle);
            }
            break;
        }
    }

    private void loadProductByCatogory(final Bundle bundle){
        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();
        String requestUrl = ttUrlConfig.productsByCategory;
        // The Bundle must be non-null and hold String values for id, start and num. A missing key,
        // or one holding an int, makes getString return null, and replace then throws
        // NullPointerException.
        requestUrl = requestUrl.replace("{categoryId}",bundle.getString("id"));
        requestUrl = requestUrl.replace("{start}",bundle.getString("start"));
        requestUrl = requestUrl.replace("{num}",bundle.getString("num"));
        BTApplication.getHttpUtils().getObject(requestUrl, Products.class, new OnRequestListener<Products>() {
            @Override
            public void onResponse(String url, Products products) {
                onLoadSuccess(Keys.ProductsByTag,products,bundle);
            }

            @Override
            public void onError(String url) {
                onLoadError(Keys.ProductsByTag,bundle);
            }
        });
    }
}
