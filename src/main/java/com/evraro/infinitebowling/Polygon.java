/*
 * Holds the state of one regular polygon that CustomView draws: center x and y, a radius the
 * animator rewrites, a side count set through updateSides, and a fill paint that starts as
 * colorAccent until updatePaint recolors it.
 */
package com.evraro.infinitebowling;

import android.content.Context;
import android.graphics.Paint;

class Polygon {
    float x, y, radius;
    int sides, alpha = 255;
    Paint polygonPaint;
    Paint polygonStroke;
    int id;
    Context context;

    public Polygon(float x, float y, float radius, int id, Context context){
        this.id = id;
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.polygonPaint = new Paint();
        this.context = context;
        polygonPaint.setStyle(Paint.Style.FILL);
        polygonPaint.setColor(context.getResources().getColor(R.color.colorAccent));

        // A 10-pixel black stroke paint is built alongside the fill, as a separate object.
        polygonStroke = new Paint();
        polygonStroke.setStyle(Paint.Style.STROKE);
        polygonStroke.setStrokeWidth(10);
        polygonStroke.setColor(context.getResources().getColor(R.color.colorBlack));
    }

    public void setRadius(float radius){
        this.radius = radius;
    }

    public void updateSides(int sides){
        this.sides = sides;
    }

    public void updatePaint(int color){
        this.polygonPaint.setColor(color);
    }
}
