/*
 * Checks, under Robolectric with a plain Application, that deliver returns -1 for a package whose
 * one content entry has only a msg_type, and that separator runs merge for space, dot and plus
 * alike.
 */
package com.lorvato;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lorvato.ds.RedHarePackage;
import com.lorvato.express.RedHareExpressManager;
import com.lorvato.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The voice SDK's message bus and text helpers: what they do with the packages and text they get.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LorvatoJobsTest {

    @Test
    public void packageWithoutMetaIsNotDelivered() {
        RedHarePackage noMeta = RedHarePackage.createInstance("{\"packageContentList\":[{\"msg_type\":\"text\"}]}");

        assertEquals(-1, RedHareExpressManager.getInstance().deliver(noMeta));
    }

    @Test
    public void contiguousSeparatorsMergeForAnyCharacter() {
        // Runs shrink to one separator and those at either end go: "  a  b c " drops its two
        // leading spaces, one of the inner pair and the trailing space.
        assertEquals("a b c", Utils.mergeContiguousGivenSubStr("  a  b c ", ' '));
        assertEquals("a.b.c", Utils.mergeContiguousGivenSubStr("a..b...c.", '.'));
        assertEquals("1+2", Utils.mergeContiguousGivenSubStr("1++2", '+'));
    }
}
