/*
 * Checks how device info strings are built and read back, and that TtUrlConfig counts as correct
 * only when every String field has a value.
 */
package com.belnomex.bevatingting.constant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnomex.bevatingting.beans.config.TtUrlConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class TTConstantsTest {

    @Test
    public void deviceInfoIsFormattedAndReadBack() {
        // An empty type defaults to 10.
        String info = TTConstants.formatDeviceInfo("", "A1", "Bob");
        assertEquals("type:10/dsn:A1/name:Bob", info);
        // Reading back lower-cases the uid and the name.
        assertEquals("a1", TTConstants.getDeviceUidFromFormatStr(info));
        assertEquals("bob", TTConstants.getDeviceNameFromFormatStr(info));

        // An empty dsn gives null, and an empty name gives the dsn alone.
        assertNull(TTConstants.formatDeviceInfo("1", "", "Bob"));
        assertEquals("A1", TTConstants.formatDeviceInfo("1", "A1", ""));
        // Without the "dsn:" part the uid is null and the name is empty.
        assertNull(TTConstants.getDeviceUidFromFormatStr("A1"));
        assertEquals("", TTConstants.getDeviceNameFromFormatStr("A1"));
    }

    @Test
    public void urlConfigIsCorrectOnlyWithEveryFieldFilled() throws Exception {
        TtUrlConfig config = new TtUrlConfig();
        Field last = null;
        // Every non-static String field gets a distinct url; blanking the last one filled is
        // enough to make isCorrect false.
        for (Field field : TtUrlConfig.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                field.set(config, "http://api.example/" + field.getName());
                last = field;
            }
        }
        assertTrue(config.isCorrect());
        last.set(config, "");
        assertFalse(config.isCorrect());
    }
}
