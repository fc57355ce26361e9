/*
 * Checks CustomView's triangles and colours. It reaches the private triangle list through
 * reflection and steps the main looper in 50 ms steps with no real time passing. setUpDevice
 * pauses the frames, so the triangle's animation moves only as idle moves the clock.
 */
package com.evraro.infinitebowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewTest {

    private final CustomView view = new CustomView(RuntimeEnvironment.getApplication(), null);

    private void idle(long millis) {
        for (long t = 0; t < millis; t += 50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void triangleGrowsThenLeavesWhenItsAnimationEnds() throws Exception {
        Start.setUpDevice();
        // The test holds the list object itself, so it sees removals made later, as long as the
        // view keeps that same list.
        Field field = CustomView.class.getDeclaredField("triangles");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Polygon> triangles = (List<Polygon>) field.get(view);

        view.addTriangle(Color.RED, 1000);
        assertEquals(1, triangles.size());
        Polygon triangle = triangles.get(0);
        assertEquals(3, triangle.sides);
        assertEquals(Color.RED, triangle.polygonPaint.getColor());
        assertEquals(Color.BLACK, triangle.polygonStroke.getColor());
        // At 500 ms the radius lies strictly between 0 and twice the view's height; after 1100 ms
        // in all, past the 1000 given to addTriangle, the triangle is gone.
        idle(500);
        assertTrue(triangle.radius > 0 && triangle.radius < view.mHeight * 2);
        idle(600);
        assertTrue(triangles.isEmpty());
    }

    @Test
    public void updateColorsRepaintsLinesAndCourt() {
        view.colorCourt = Color.BLUE;
        view.colorCourtLine = Color.GREEN;
        // The line colour goes to both paint and paintPath, and the court colour goes to
        // paintFill.
        view.updateColors();
        assertEquals(Color.GREEN, view.paint.getColor());
        assertEquals(Color.GREEN, view.paintPath.getColor());
        assertEquals(Color.BLUE, view.paintFill.getColor());
    }
}
