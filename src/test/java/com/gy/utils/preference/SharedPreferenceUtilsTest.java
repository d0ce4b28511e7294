/*
 * Checks the application's SharedPreferenceUtils. The first test saves a TtUrlConfig and an Update
 * under the same key and expects each class to read back its own value. The second test expects
 * the plain getters to return the given default, or false, 0 or "" without one, until a value is
 * saved.
 */
package com.gy.utils.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.belnomex.bevatingting.beans.update.Update;
import com.gy.appbase.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferenceUtilsTest {

    @Test
    public void emptyKeyKeepsTheUrlConfigAndAnUpdateNoticeApart() {
        SharedPreferenceUtils prefs = BaseApplication.getPreferenceUtils();
        // Nothing is stored yet, so get answers null rather than an empty object.
        assertNull(prefs.get("", TtUrlConfig.class));
        TtUrlConfig config = new TtUrlConfig();
        config.tracks = "http://api.example/tracks";
        prefs.save("", config);
        Update update = new Update();
        update.version = "2.0";
        // Saved under the same key right after the config; the reads below show that neither
        // replaced the other.
        prefs.save("", update);

        TtUrlConfig stored = prefs.get("", TtUrlConfig.class);
        assertEquals("http://api.example/tracks", stored.tracks);
        assertEquals("2.0", prefs.get("", Update.class).version);
        // A key with nothing saved for Update yields null.
        assertNull(prefs.get("Recommend4Search", Update.class));
    }

    @Test
    public void plainValuesHaveTheirDefaults() {
        SharedPreferenceUtils prefs = BaseApplication.getPreferenceUtils();
        assertTrue(prefs.getBoolean("enable_push", true));
        // The getters without a default argument answer false, 0 and "" for keys never saved.
        assertFalse(prefs.getBoolean("use_mobile_net"));
        assertEquals(900, prefs.getInt("timer_time", 900));
        assertEquals(0, prefs.getInt("PlayMode"));
        assertEquals("", prefs.getStr("fute_rec_data"));
        prefs.saveBoolean("enable_push", false);
        prefs.saveInt("PlayMode", 2);
        prefs.saveStr("fute_rec_data", "{}");
        assertFalse(prefs.getBoolean("enable_push", true));
        assertEquals(2, prefs.getInt("PlayMode"));
        assertEquals("{}", prefs.getStr("fute_rec_data"));
    }
}
