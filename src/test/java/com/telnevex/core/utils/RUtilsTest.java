/*
 * Checks that RUtils, once given the app's R class, finds styleable arrays, styleable indexes and
 * style ids by field name, and gives null or 0 for names that R lacks.
 */
package com.telnevex.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telnevex.iorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RUtilsTest {

    @Before
    public void setUp() {
        // Every lookup below needs this registration, so it runs before each test.
        RUtils.initPreviewLayout(RuntimeEnvironment.getApplication(), R.class);
    }

    @Test
    public void findsStyleablesByFieldNameOfTheRClass() {
        // assertArrayEquals compares the arrays' contents, not their identity.
        assertArrayEquals(R.styleable.LabelEditText, RUtils.getRStyleableIDs("LabelEditText"));
        assertEquals(R.styleable.LabelEditText_label, RUtils.getRStyleableID("LabelEditText_label"));
        assertNull(RUtils.getRStyleableIDs("NoSuchStyleable"));
    }

    @Test
    public void findsStylesByTheirRFieldName() {
        assertEquals(R.style.Theme_CPFF_Light_Dialog, RUtils.getRStyleID("Theme_CPFF_Light_Dialog"));
        assertEquals(0, RUtils.getRStyleID("Theme_No_Such"));
    }
}
