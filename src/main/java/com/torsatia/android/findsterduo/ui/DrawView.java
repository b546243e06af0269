/*
 * Lets the user draw a closed polygon over a map by tapping to add vertices and dragging existing
 * ones. It also converts the vertices between screen pixels and map coordinates. Each vertex Point
 * is held in points and, as the same object, inside a ColorBall at the same index in balls, so
 * dragging a ball also moves the polygon edge. Touch events must be passed to onTouch from
 * outside; it updates both lists and invalidates, and onDraw then strokes and half-transparently
 * fills the polygon and draws each ball bitmap centered on its vertex.
 */
package com.torsatia.android.findsterduo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.ColorUtils;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;

import java.util.ArrayList;

public class DrawView extends View {

    //drawing path
    private ArrayList<Point> points;
    /**
     * Parallel to points: index i holds the handle for points.get(i), and its id is kept equal to
     * i.
     */
    private ArrayList<ColorBall> balls;

    //drawing and canvas paint
    private Paint paint;

    private int color = ResourceUtils.getColor(R.color.blue);
    /**
     * Touch-down position, compared with the touch-up position to tell a tap from a drag.
     */
    private int startY;
    private int startX;
    /**
     * Index of the ball being dragged in the current gesture, or -1 when the gesture started away
     * from every ball.
     */
    private int bal_index = 0;

    /**
     * Overlay view for drawing a closed polygon on top of a map
     * and editing its vertices by touch.
     */
    public DrawView(Context context) {
        super(context);
        initialize();
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        //get drawing area setup for interaction
        points = new ArrayList<>();
        balls = new ArrayList<>();
        paint = new Paint();
        setFocusable(true);
    }

    //draw view
    @Override
    protected void onDraw(Canvas canvas) {

        //draw path
        if (points.size() > 1) {
            // Needs at least two vertices; the path is closed back to the first point, stroked 5
            // px wide, then filled along the same path at half alpha.
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            Path pathPoly = new Path();
            pathPoly.moveTo(points.get(0).x, points.get(0).y);
            for (int i = 1, n = points.size(); i < n; i++) {
                pathPoly.lineTo(points.get(i).x, points.get(i).y);
            }
            pathPoly.lineTo(points.get(0).x, points.get(0).y);
            canvas.drawPath(pathPoly, paint);
            paint.setColor(ColorUtils.colorWithAlpha(color, 0.5f));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(pathPoly, paint);
        }

        //draw vertices of path, on top of the path lines
        paint.setColor(color);
        for (int i = 0; i < balls.size(); i++) {
            ColorBall ball = balls.get(i);
            // Subtracts half the bitmap size so the bitmap is centered on the vertex.
            int left = ball.getX() - ball.getWidthOfBall() / 2;
            int top = ball.getY() - ball.getHeightOfBall() / 2;
            canvas.drawBitmap(ball.getBitmap(), left, top, paint);
        }

    }

    //listen for touch interactions
    public int onTouch(MotionEvent event) {

        //detect user touch
        int touchX = (int) event.getX();
        int touchY = (int) event.getY();

        // This is not an override of onTouchEvent: the caller passes events in and gets back the
        // index of the ball being dragged, or -1.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = touchX;
                startY = touchY;
                bal_index = -1;

                // Searches from the last ball down, so where handles overlap the most recently
                // added one (drawn on top) wins. A hit is a center distance below the full bitmap
                // width: with width 50, a touch 30 px right and 30 px down gives about 42.4, which
                // hits.
                for (int i = balls.size() - 1; i >= 0; i--) {
                    ColorBall ball = balls.get(i);

                    //check if the touch is within a ball's width of its center
                    int bleft = ball.getX();
                    int btop = ball.getY();

                    int dx = bleft - touchX;
                    int dy = btop - touchY;
                    double displacement = Math.sqrt(dx * dx + dy * dy);
                    if (displacement < ball.getWidthOfBall()) {

                        //start dragging this ball
                        bal_index = ball.getID();
                        invalidate();
                        break;
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the ball writes into the Point shared with points, so the polygon
                // follows. bal_index works as a list index because ids are kept equal to
                // positions.
                if (bal_index > -1) {
                    balls.get(bal_index).setX(touchX);
                    balls.get(bal_index).setY(touchY);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                //check to see which ball is being dropped
                if (bal_index > -1) {

                } else {

                    //touch drop - is this a reselect or a new ball?
                    double displacement = Math.sqrt((startX - touchX) * (startX - touchX) + (startY - touchY) * (startY - touchY));
                    // A new vertex is added only when the finger moved less than 50 px since the
                    // down event. For example, down at (100,100) and up at (130,140) gives exactly
                    // 50 and adds nothing. The vertex goes at the up position, and its Point is
                    // shared with the new ball.
                    if (displacement < (50)) {
                        //only register as click if not dragged
                        Point p = new Point();
                        p.x = touchX;
                        p.y = touchY;
                        points.add(p);
                        balls.add(new ColorBall(points.size() - 1, p, color)); //create a new colorball
                    }
                }

                break;

        }

        //redraw
        invalidate();
        return bal_index;
    }

    //update color
    public void setColor(int newColor) {
        color = newColor;
        invalidate();
    }

    /**
     * Ignores an out-of-range id; after a removal the remaining balls are renumbered to their new
     * indices, so ids keep matching positions.
     */
    public void removePoint(int id) {
        if (id >= 0 && id < points.size() && id < balls.size()) {
            points.remove(id);
            balls.remove(id);
            //re-id the rest
            for (int i = 0; i < balls.size(); i++) {
                balls.get(i).id = i;
            }
            invalidate();
        }
    }

    public void clear() {
        //clear for new drawing
        points.clear();
        balls.clear();
        invalidate();
    }

    public boolean isCleared() {
        return points.size() == 0;
    }

    /**
     * Uses the map's projection at call time, so the result depends on where the camera is when
     * this runs; the stored points are view pixels.
     */
    public ArrayList<LL> getCoordinates(MapboxMap map) {
        ArrayList<LL> list = new ArrayList<>();
        for (Point point : points) {
            LatLng coordinate = map.getProjection().fromScreenLocation(new PointF(point));
            list.add(new LL(coordinate));
        }
        return list;
    }

    /**
     * Replaces the whole drawing; each projected position is truncated to whole pixels and gets a
     * ball whose id equals its index.
     */
    public void setCoordinates(MapboxMap map, ArrayList<LL> list) {
        clear();
        Projection projection = map.getProjection();
        for (int i = 0; i < list.size(); i++) {
            PointF point = projection.toScreenLocation(list.get(i));
            Point newPoint = new Point((int)point.x, (int) point.y);
            points.add(newPoint);
            balls.add(new ColorBall(i, newPoint, color)); //create a new colorball
        }

        invalidate();
    }

    private ColorBall getBallByID(int id) {
        for (ColorBall ball : balls) {
            if (ball.getID() == id) {
                return ball;
            }
        }
        return null;
    }

    /**
     * Simple class to represent points on the map.
     */
    public static class ColorBall {

        Bitmap bitmap;
        Point point;
        int id;

        /**
         * The bitmap is built once with the color given at creation, so a later setColor changes
         * the path color but not the borders of existing balls.
         */
        public ColorBall(int id, Point point, int color) {
            this.id = id;
            Bitmap originalBitmap = ResourceUtils.resourceToBitmap(R.drawable.fence_edge, 50);
            this.bitmap = ResourceUtils.getBitmapWithBorder(originalBitmap, color, 4);
            this.point = point;

        }

        public int getWidthOfBall() {
            return bitmap.getWidth();
        }

        public int getHeightOfBall() {
            return bitmap.getHeight();
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getX() {
            return point.x;
        }

        public int getY() {
            return point.y;
        }

        public int getID() {
            return id;
        }

        public void setX(int x) {
            point.x = x;
        }

        public void setY(int y) {
            point.y = y;
        }
    }

}
