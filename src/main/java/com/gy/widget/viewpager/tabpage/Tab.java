package com.gy.widget.viewpager.tabpage;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * One page of {@link TabPages}: the tab's name, and the fragment class and arguments of its page.
 */
public class Tab {

    public String name;
    public Class<? extends Fragment> fragClazz;
    public Bundle arguments;

    public Tab(String name, Class<? extends Fragment> fragClazz, Bundle arguments) {
        this.name = name;
        this.fragClazz = fragClazz;
        this.arguments = arguments;
    }
}
