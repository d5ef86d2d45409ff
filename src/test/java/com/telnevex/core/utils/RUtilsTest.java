package com.telnevex.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.telnevex.iorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RUtilsTest {

    /** Stands in for the app's R class with a styleable, which the resource table does not hold. */
    public static final class TestR {
        public static final class styleable {
            public static final int[] LabelEditText = {0x7f040001, 0x7f040002};
            public static final int LabelEditText_content = 0;
            public static final int LabelEditText_label = 1;
        }
    }

    @Test
    public void findsStyleablesByFieldNameOfTheRClass() {
        RUtils.initPreviewLayout(RuntimeEnvironment.getApplication(), TestR.class);

        assertArrayEquals(TestR.styleable.LabelEditText, RUtils.getRStyleableIDs("LabelEditText"));
        assertEquals(1, RUtils.getRStyleableID("LabelEditText_label"));
        assertNull(RUtils.getRStyleableIDs("NoSuchStyleable"));
    }

    @Test
    public void findsStylesByTheirRFieldName() {
        RUtils.initPreviewLayout(RuntimeEnvironment.getApplication(), R.class);

        assertEquals(R.style.Theme_CPFF_Light_Dialog, RUtils.getRStyleID("Theme_CPFF_Light_Dialog"));
        assertEquals(0, RUtils.getRStyleID("Theme_No_Such"));
    }
}
