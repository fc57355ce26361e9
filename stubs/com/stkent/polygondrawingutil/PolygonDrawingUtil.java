// Replacement for a polygon drawing library that is not served: draws a regular polygon.
package com.stkent.polygondrawingutil;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

public class PolygonDrawingUtil {

    private final Path path = new Path();

    /**
     * Draws a regular polygon of the given number of sides around (centerX, centerY), each corner
     * radius px from the centre, the first corner at rotation degrees (clockwise from the +x
     * axis), with corners rounded by cornerRadius.
     */
    public void drawPolygon(Canvas canvas, int sides, float centerX, float centerY, float radius,
                            float cornerRadius, float rotation, Paint paint) {
        path.reset();
        for (int i = 0; i < sides; i++) {
            double angle = Math.toRadians(rotation + 360.0 * i / sides);
            float x = centerX + (float) (radius * Math.cos(angle));
            float y = centerY + (float) (radius * Math.sin(angle));
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
        if (cornerRadius > 0) {
            paint = new Paint(paint);
            paint.setPathEffect(new CornerPathEffect(cornerRadius));
        }
        canvas.drawPath(path, paint);
    }
}
