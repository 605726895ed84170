/*
 * Checks under Robolectric that LCD shows numbers right-aligned in three characters, and that
 * refused input leaves the earlier text on screen.
 */
package com.tellalio.android.openheart.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LCDTest {

    @Test
    public void showsOneToThreeCharactersRightAligned() {
        LCD lcd = new LCD(RuntimeEnvironment.getApplication());
        lcd.setValue(7);
        assertEquals("  7", lcd.lcd.getText().toString());
        lcd.setValue(72);
        assertEquals(" 72", lcd.lcd.getText().toString());
        // setValue answers false for each refused value: zero, 1000 (which would need four
        // characters) and non-numeric text.
        assertFalse(lcd.setValue(0));
        assertFalse(lcd.setValue(1000));
        assertFalse(lcd.setValue("Error"));
        // None of the three refusals changed what was last shown.
        assertEquals(" 72", lcd.lcd.getText().toString());
    }
}
