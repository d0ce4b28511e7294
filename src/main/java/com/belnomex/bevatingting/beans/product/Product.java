/*
 * Parcelable product of a name, picture url, price and item link, all strings, written and read in
 * that order.
 */
package com.belnomex.bevatingting.beans.product;

import android.os.Parcel;
import android.os.Parcelable;

public class Product implements Parcelable {
    public String name = "";
    public String picUrl = "";
    /**
     * Price is a string, so no arithmetic is done on it here.
     */
    public String price = "";
    public String itemUrl = "";

    public Product() {
    }

    /**
     * Reads name, picUrl, price, itemUrl in the order writeToParcel writes them; a mismatch would
     * swap values without any error.
     */
    protected Product(Parcel in) {
        name = in.readString();
        picUrl = in.readString();
        price = in.readString();
        itemUrl = in.readString();
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(picUrl);
        dest.writeString(price);
        dest.writeString(itemUrl);
    }
}
