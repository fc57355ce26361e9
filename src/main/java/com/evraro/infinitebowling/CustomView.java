/*
 * Draws a bowling-lane court as a full-screen perspective shape and animates expanding triangles
 * over it. init derives every coordinate from the display size in pixels rather than the view's
 * measured size, and builds the paints and paths once for onDraw to reuse each frame. addTriangle
 * appends a Polygon to a list that onDraw reads, and each triangle's animator removes it again
 * when it ends. updateColors copies the public color fields back into the paints.
 */
package com.evraro.infinitebowling;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.stkent.polygondrawingutil.PolygonDrawingUtil;

import java.util.ArrayList;

public class CustomView extends View {

    Paint paint, paintFill, paintPath;
    Paint paintLine;
    Paint paintBackOffice, paintTransparent;
    Paint paintBackOfficeStroke;
    private ArrayList<Polygon> triangles;
    Path path;
    float centerY, centerYPlusHalf, centerYMinusHalf;
    float centerX, centerXMinusHalf, centerXPlusHalf;
    float centerXMinusQuarter, centerXPlusQuarter;
    float centerXMinusSixteenth, centerXPlusSixteenth;
    int halfThirtyFive, halfHundredFifty;
    Path pathT;
    Path pathClip;
    int hundredTwentyFive;
    int hundredFifty;
    int mWidth, mHeight;
    Canvas canvas;
    public int colorCourtLine, colorCourt;
    private int ten, thirtyFive;

    PolygonDrawingUtil pdu;

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Must run before any draw, since onDraw and addTriangle read the fields set here. Example at
     * density 2 on a 1080-wide screen: centerX 540 and thirtyFive 70 give centerXMinusHalf 470,
     * centerXPlusHalf 610 and centerXMinusQuarter 505, and centerXMinusSixteenth 535 because 70 /
     * 12 truncates to 5.
     */
    void init() {
        colorCourtLine = getContext().getResources().getColor(R.color.colorCourtLine);
        colorCourt = getContext().getResources().getColor(R.color.colorCourt);
        this.pdu = new PolygonDrawingUtil();

        mWidth = this.getResources().getDisplayMetrics().widthPixels;
        mHeight = this.getResources().getDisplayMetrics().heightPixels;

        // Integer division happens before the float conversion, so an odd width of 1081 gives 540,
        // not 540.5.
        centerX = mWidth / 2;
        centerY = mHeight / 2;

        ten = dpToPx(10, getContext());
        thirtyFive = dpToPx(35, getContext());
        hundredTwentyFive = dpToPx(125, getContext());
        hundredFifty = dpToPx(150, getContext());

        // At density 2: thirtyFive 70, halfThirtyFive 35, hundredFifty 300, halfHundredFifty 150.
        halfThirtyFive = thirtyFive / 2;
        halfHundredFifty = hundredFifty / 2;
        centerXMinusHalf = centerX - thirtyFive;
        centerXPlusHalf = centerX + thirtyFive;
        centerYMinusHalf = centerY - halfHundredFifty;
        centerYPlusHalf = centerY + hundredFifty;
        // The offsets also use int division of thirtyFive, so any fractional pixel is dropped.
        centerXMinusQuarter = centerX - thirtyFive / 2;
        centerXPlusQuarter = centerX + (thirtyFive / 2);
        centerXMinusSixteenth = centerX - thirtyFive / 12;
        centerXPlusSixteenth = centerX + thirtyFive / 12;

        triangles = new ArrayList<>();

        paint = new Paint();
        paint.setColor(colorCourtLine);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);

        paintFill = new Paint();
        paintFill.setColor(colorCourt);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setStrokeWidth(5);

        paintTransparent = new Paint();
        // The gradient runs from colorCourt at (centerXMinusHalf, hundredTwentyFive) to the
        // transparent color at (centerXPlusQuarter, 0), and CLAMP holds the end colors beyond that
        // span.
        paintTransparent.setShader(new LinearGradient(centerXMinusHalf, hundredTwentyFive, centerXPlusQuarter, 0, colorCourt, getContext().getResources().getColor(R.color.colorTransparent), Shader.TileMode.CLAMP));
        paintTransparent.setStyle(Paint.Style.FILL);
        paintTransparent.setStrokeWidth(5);

        paintPath = new Paint();
        paintPath.setColor(colorCourtLine);
        paintPath.setStyle(Paint.Style.STROKE);
        paintPath.setStrokeWidth(20);

        paintLine = new Paint();
        paintLine.setColor(getResources().getColor(R.color.colorBlackTransparent));
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(150);

        paintBackOffice = new Paint();
        paintBackOffice.setColor(getContext().getResources().getColor(R.color.colorBackOffice));
        paintBackOffice.setStyle(Paint.Style.FILL);
        paintBackOffice.setStrokeWidth(30);

        paintBackOfficeStroke = new Paint();
        paintBackOfficeStroke.setColor(getContext().getResources().getColor(R.color.colorBackOffice));
        paintBackOfficeStroke.setStyle(Paint.Style.STROKE);
        paintBackOfficeStroke.setStrokeWidth(35);

        // Closed lane outline: side edges rise from centerYPlusHalf to the far end at height
        // hundredFifty, then run down to the bottom corners.
        path = new Path();
        path.moveTo(0, centerYPlusHalf);
        path.lineTo(centerXMinusHalf, hundredFifty);
        path.lineTo(centerXPlusHalf, hundredFifty);
        path.lineTo(mWidth, centerYPlusHalf);
        path.lineTo(mWidth, mHeight);
        path.lineTo(0, mHeight);
        path.lineTo(0, centerYPlusHalf);

        // A closed quadrilateral between y hundredTwentyFive and hundredFifty, narrower at the top
        // (quarter offsets) and as wide as the lane's far end at hundredFifty (thirtyFive
        // offsets).
        pathT = new Path();
        pathT.moveTo(centerXMinusQuarter, hundredTwentyFive);
        pathT.lineTo(centerXPlusQuarter, hundredTwentyFive);
        pathT.lineTo(centerXPlusHalf, hundredFifty);
        pathT.lineTo(centerXMinusHalf, hundredFifty);
        pathT.lineTo(centerXMinusQuarter, hundredTwentyFive);

        // A separate copy of the outline, so onDraw can clip to it.
        pathClip = new Path();
        pathClip.addPath(path);
    }

    /**
     * Each call adds an independent triangle centered at the top middle (centerX, 0). The radius
     * of mWidth given to the constructor is replaced by the animator's first value, and it then
     * grows from 0 to twice the screen height over duration milliseconds.
     */
    void addTriangle(int color, int duration) {
        final Polygon polygon = new Polygon(centerX, 0, mWidth, 0, getContext());
        polygon.updatePaint(color);
        polygon.updateSides(3);
        triangles.add(polygon);

        float startRadius = 0;
        float endRadius = mHeight * 2;


        ValueAnimator radiusAnimator = ValueAnimator.ofFloat(startRadius, endRadius);
        radiusAnimator.setDuration(duration);
        radiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                polygon.setRadius((Float) valueAnimator.getAnimatedValue());
                // Invalidating on every animator frame makes onDraw repaint with the new radius.
                CustomView.this.invalidate();
            }
        });
        radiusAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Removing the finished triangle keeps the shared list from growing and stops
                // onDraw from drawing it.
                triangles.remove(polygon);
            }
        });
        radiusAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.canvas = canvas;

        // The fill is drawn first, then the clip confines the triangles and lines drawn after it
        // to the lane outline.
        canvas.drawPath(path, paintFill);
        canvas.clipPath(pathClip);

        for (int i = 0; i < triangles.size(); i++) {
            // Triangles are drawn in list order, so a newer one paints over older ones where they
            // overlap.
            pdu.drawPolygon(this.canvas, triangles.get(i).sides, triangles.get(i).x, triangles.get(i).y, triangles.get(i).radius, 0, 90, triangles.get(i).polygonPaint);
        }

        // diagonals
        canvas.drawLine(0, centerYPlusHalf, centerXMinusHalf, hundredFifty, paintPath);
        canvas.drawLine(mWidth, centerYPlusHalf, centerXPlusHalf, hundredFifty, paintPath);

        // pin line
        canvas.drawLine(0, mHeight, centerXMinusQuarter, hundredFifty, paint);
        canvas.drawLine(mWidth, mHeight, centerXPlusQuarter, hundredFifty, paint);

        // middle line
        canvas.drawLine(mWidth / 4, mHeight, centerXMinusSixteenth, hundredFifty, paint);
        canvas.drawLine(mWidth * 3 / 4, mHeight, centerXPlusSixteenth, hundredFifty, paint);

        // fault line
        float faultLineY = (mHeight / 2) + ten * 15;
        canvas.drawLine(0, faultLineY, mWidth, faultLineY, paintLine);
    }

    /**
     * The cast truncates, so a result of 10.5 px becomes 10.
     */
    public static int dpToPx(float dp, Context context) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        return (int) px;
    }

    /**
     * The caller sets colorCourtLine or colorCourt first; nothing is invalidated here, so the
     * change shows on the next draw, and paintTransparent keeps the gradient colors it was built
     * with.
     */
    public void updateColors() {
        paint.setColor(colorCourtLine);
        paintPath.setColor(colorCourtLine);
        paintFill.setColor(colorCourt);
    }
}
