package com.belnomex.bevatingting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The ids that aapt assigns (its R.java, written to target/aapt-r by the build) must equal the
 * given R.java for every name that both hold, so that numeric ids in the code keep their values.
 */
public class ResourceIdsTest {

    @Test
    public void aaptIdsEqualGivenR() throws Exception {
        File aaptR = new File(System.getProperty("bt.aapt.r"));
        assertTrue("aapt's R.java missing: " + aaptR, aaptR.exists());
        String text = new String(Files.readAllBytes(aaptR.toPath()), StandardCharsets.UTF_8);
        Pattern classPattern = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL);
        Pattern fieldPattern = Pattern.compile("public static final int (\\w+)=(0x[0-9a-f]+);");
        Matcher classes = classPattern.matcher(text);
        int compared = 0;
        while (classes.find()) {
            String type = classes.group(1);
            if ("styleable".equals(type)) {
                continue;
            }
            Class<?> given;
            try {
                given = Class.forName("com.belnomex.bevatingting.R$" + type);
            } catch (ClassNotFoundException e) {
                continue;
            }
            Matcher fields = fieldPattern.matcher(classes.group(2));
            while (fields.find()) {
                int aaptValue = (int) Long.parseLong(fields.group(2).substring(2), 16);
                try {
                    int givenValue = given.getField(fields.group(1)).getInt(null);
                    assertEquals(type + "." + fields.group(1), givenValue, aaptValue);
                    compared++;
                } catch (NoSuchFieldException e) {
                    // a name only aapt knows: nothing to compare
                }
            }
        }
        assertTrue("no ids compared", compared > 0);
    }
}
