/*
 * Robolectric tests that draw the graph views into bitmaps with native graphics and check the red
 * channel of chosen pixels.
 */
package com.tellalio.android.common.graph;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphOneTest {

    @Test
    public void drawsItsPointsWrappedToItsWidth() {
        GraphOne graph = new GraphOne(RuntimeEnvironment.getApplication());
        graph.layout(0, 0, 50, 50);
        // A point at 60 on a view 50 wide wraps to 60 - 50 = 10, so the pixel at (10, 20) must be
        // red and the one at (30, 20) must not.
        graph.addPoint(60, 20);
        Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(bitmap));
        assertEquals(255, Color.red(bitmap.getPixel(10, 20)));
        assertEquals(0, Color.red(bitmap.getPixel(30, 20)));
    }

    @Test
    public void graphThreeDrawsItsNewestPointUpright() {
        GraphThree graph = new GraphThree(RuntimeEnvironment.getApplication());
        graph.layout(0, 0, 100, 100);
        graph.addPoint(0, 10);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        graph.doDraw(new Canvas(bitmap));
        // The newest point must land near the top right corner, at (98, 1).
        assertEquals(255, Color.red(bitmap.getPixel(98, 1)));
    }
}
