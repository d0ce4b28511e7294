package com.gy.appbase.inject;

import android.view.View;

import com.gy.utils.log.LogUtils;

import java.lang.reflect.Field;

/**
 * Fills the {@link ViewInject} fields of a screen, private ones and those of its superclasses
 * included, with the views of root.
 */
public class ViewInjector {
    private static final String TAG = "ViewInjector";

    /**
     * Walks target's class up to (not into) stopAt.
     */
    public static void inject(Object target, Class<?> stopAt, View root) {
        if (root == null) {
            return;
        }
        for (Class<?> c = target.getClass(); c != null && c != stopAt && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) {
                    continue;
                }
                View view = root.findViewById(inject.value());
                if (view == null) {
                    LogUtils.e(TAG, c.getSimpleName() + "." + field.getName() + ": no view for id 0x" + Integer.toHexString(inject.value()));
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(target, view);
                } catch (Exception e) {
                    LogUtils.e(TAG, c.getSimpleName() + "." + field.getName() + ": " + e);
                }
            }
        }
    }
}
