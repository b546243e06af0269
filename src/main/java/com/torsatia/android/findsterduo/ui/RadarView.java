/*
 * Draws a radar-style grid: three concentric rings centered near the bottom of the view, each
 * labelled with a distance, the innermost optionally shown as "Nearby". updateLabels finds the
 * farthest beacon with a valid location, picks the smallest entry in a 17-step scale table that
 * exceeds that distance, formats the three ring labels at one, two and three thirds of it, and
 * requests a redraw. The overridden invalidate() reruns init(), which rebuilds the scale tables
 * and paints from the current distance-unit preference, so a unit change takes effect on the next
 * redraw. mLastScale links updateLabels, onDraw and getMaxDistance, and every completed draw
 * notifies the onRadarReady callback.
 */
package com.torsatia.android.findsterduo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.SphericalUtil;
import com.torsatia.android.findsterduo.utils.Tools;

import java.util.Collection;

public class RadarView extends View {

    private final String TAG = "RadarFragment";
    private Paint mDashedGridPaint;
    private Paint mLinearGridPaint;
    private Paint mTextBoxGridPaint;
    private Paint mTextBoxBorderGridPaint;
    private Paint mDistanceGridPaint;
    private Paint mNearbyGridPaint;

    /**
     * Outer-ring distances in kilometres, in ascending order; this array and the three below are
     * parallel and are indexed by mLastScale.
     */
    private double[] mMetricScaleChoices;
    /**
     * Multiplier from kilometres to the display unit: 1000 for metres, 1 for kilometres, about
     * 1093.6 for yards and about 0.621 for miles.
     */
    private float[] mMetricUnits;
    private String[] mMetricDisplayFormats;
    private String[] mMetricDisplayUnit;

    /**
     * Stays -1 until updateLabels first picks a scale; onDraw and getMaxDistance both treat it as
     * "no scale yet".
     */
    private int mLastScale = -1;

    /**
     * Labels for the inner, middle and outer rings, combined with mDistanceUnit when drawn.
     */
    private String[] mDistanceScale = new String[]{"", "", ""};
    private String mDistanceUnit = "";
    /**
     * Set only in onDraw and read back through the getters, so both are 0 before the first draw.
     */
    private float center_x;
    private float center_y;
    private RectF mTextRect;
    private RectF mBorderRect;

    private onRadarReady callback;

    public RadarView(Context context) {
        super(context);
        init();
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Also runs on every invalidate(), so it must stay cheap and it reallocates all paints and
     * tables each time; in the layout editor it uses metric without reading preferences.
     */
    public void init() {
        int textColor = ResourceUtils.getColor(R.color.white);
        int distanceTextColor = ResourceUtils.getColor(R.color.radar);

        Preferences.DistanceUnit distanceUnit = isInEditMode() ?
                Preferences.DistanceUnit.METER :
                new Preferences().getDistanceUnit();

        boolean preferMetric = distanceUnit == Preferences.DistanceUnit.METER;

        // The imperial table holds kilometre equivalents of round yard and mile values, so
        // multiplying by mMetricUnits gives whole numbers; for example, 0.054864 km times
        // 1093.6133 is 60 yd, and 4.828 km times 0.6213712 is 3 mi.
        if (preferMetric) {

            // Scales in kilometers, displayed in meters or kilometers.
            mMetricScaleChoices = new double[]{
                    0.06000000238418579,
                    0.12000000476837158,
                    0.30000001192092896,
                    0.6000000238418579,
                    3.0,
                    6.0,
                    12.0,
                    18.0,
                    30.0,
                    60.0,
                    300.0,
                    600.0,
                    1200.0,
                    1800.0,
                    2100.0,
                    5100.0,
                    12000.0,
            };

            mMetricUnits = new float[]{
                    1000.0f,
                    1000.0f,
                    1000.0f,
                    1000.0f,
                    1.0f,
                    1.0f,
                    1.0f,
                    1.0f,
                    1.0f,
                    1.0f,
                    1.0f,
                    1.0f,
                    1.0f,
                    1.0f,
                    1.0f,
                    1.0f,
                    1.0f,
            };

            mMetricDisplayFormats = new String[]{
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
            };

            mMetricDisplayUnit = new String[]{
                    "m",
                    "m",
                    "m",
                    "m",
                    "km",
                    "km",
                    "km",
                    "km",
                    "km",
                    "km",
                    "km",
                    "km",
                    "km",
                    "km",
                    "km",
                    "km",
                    "km",
            };

        } else {

            // Scales in kilometers, displayed in yards or miles.
            mMetricScaleChoices = new double[]{
                    0.05486399680376053,
                    0.10972799360752106,
                    0.27432000637054443,
                    0.5486400127410889,
                    4.82803201675415,
                    9.6560640335083,
                    19.3121280670166,
                    28.96819305419922,
                    48.28031921386719,
                    96.56063842773438,
                    482.8031921386719,
                    965.6063842773438,
                    1931.2127685546875,
                    2896.819091796875,
                    3379.622314453125,
                    8207.654296875,
                    19312.12890625,
            };

            mMetricUnits = new float[]{
                    1093.61330000f,
                    1093.61330000f,
                    1093.61330000f,
                    1093.61330000f,
                    0.62137120f,
                    0.62137120f,
                    0.62137120f,
                    0.62137120f,
                    0.62137120f,
                    0.62137120f,
                    0.62137120f,
                    0.62137120f,
                    0.62137120f,
                    0.62137120f,
                    0.62137120f,
                    0.62137120f,
                    0.62137120f,
            };

            mMetricDisplayFormats = new String[]{
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
                    "%.0f",
            };

            mMetricDisplayUnit = new String[]{
                    "yd",
                    "yd",
                    "yd",
                    "yd",
                    "mi",
                    "mi",
                    "mi",
                    "mi",
                    "mi",
                    "mi",
                    "mi",
                    "mi",
                    "mi",
                    "mi",
                    "mi",
                    "mi",
                    "mi",
            };
        }

        // Ring paint; its stroke width is set per ring in onDraw, 5 for the Nearby ring and 2
        // otherwise.
        mLinearGridPaint = new Paint();
        mLinearGridPaint.setColor(textColor);
        mLinearGridPaint.setStyle(Paint.Style.STROKE);

        mDashedGridPaint = new Paint();
        mDashedGridPaint.setColor(textColor);
        mDashedGridPaint.setStrokeWidth(2);
        mDashedGridPaint.setStyle(Paint.Style.STROKE);
        mDashedGridPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));

        mTextBoxGridPaint = new Paint();
        mTextBoxGridPaint.setColor(textColor);
        mTextBoxGridPaint.setStyle(Paint.Style.FILL);

        mTextBoxBorderGridPaint = new Paint();
        mTextBoxBorderGridPaint.setColor(distanceTextColor);
        mTextBoxBorderGridPaint.setStyle(Paint.Style.FILL);

        mDistanceGridPaint = new Paint();
        mDistanceGridPaint.setColor(ResourceUtils.getColor(R.color.radar));
        mDistanceGridPaint.setAntiAlias(true);
        mDistanceGridPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.radar_distance_size));
        mDistanceGridPaint.setTextAlign(Paint.Align.CENTER);

        mNearbyGridPaint = new Paint();
        mNearbyGridPaint.setColor(ResourceUtils.getColor(R.color.white));
        mNearbyGridPaint.setAntiAlias(true);
        mNearbyGridPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.nearby_size));
        mNearbyGridPaint.setTextAlign(Paint.Align.CENTER);

        mTextRect = new RectF();
        mBorderRect = new RectF();
    }

    /**
     * Rebuilding state here means that the invalidate() call in updateLabels also reloads the
     * distance-unit preference.
     */
    @Override
    public void invalidate() {
        init();
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing needs resources and preferences that are unavailable in the layout editor, so
        // the preview stays blank.
        if (isInEditMode()) return;

        center_x = (getWidth() / 2);
        // Ring radii are fractions of the height with the center at 85% down; for example, a
        // height of 1000 puts the center at y 850, and the rings peak at y 590, 330 and 70, so
        // they stay on screen.
        center_y = getHeight() * 0.85f;

        // Radii of the three distance rings.
        float[] step = new float[3];
        step[0] = getHeight() * 0.26f;
        step[1] = getHeight() * 0.52f;
        step[2] = getHeight() * 0.78f;

        // Half-width and half-height of each label box, plus the frame padding for normal and
        // Nearby labels.
        float mWidth = Tools.convertDpToPixel(20);
        float mHeight = Tools.convertDpToPixel(9);
        float nearbyPadding = Tools.convertDpToPixel(15);
        float padding = Tools.convertDpToPixel(5);

        for (int i = 0; i < step.length; i++) {
            float box_size = padding;
            boolean nearby = false;

            // Only the innermost ring, and only at the smallest scale, is drawn as "Nearby" with a
            // thicker ring and wider frame.
            if (mLastScale == 0 && i == 0) {
                nearby = true;
                box_size = nearbyPadding;
            }

            // The label box is centred where the ring crosses the vertical line above the center,
            // which is the ring's top.
            mTextRect.set(
                    center_x - mWidth,
                    center_y - mHeight - step[i],
                    center_x + mWidth,
                    center_y + mHeight - step[i]);

            mBorderRect.set(
                    center_x - mWidth - box_size,
                    center_y - mHeight - step[i] - box_size,
                    center_x + mWidth + box_size,
                    center_y + mHeight - step[i] + box_size);

            mLinearGridPaint.setStrokeWidth(nearby ? 5 : 2);
            canvas.drawCircle(center_x, center_y, step[i], mLinearGridPaint);

            // The filled radar-coloured rectangle is drawn first and the white rounded box on top
            // of it, leaving a coloured frame as wide as box_size.
            canvas.drawRoundRect(mBorderRect, 0, 0, mTextBoxBorderGridPaint);

            if (nearby) {
                // The baseline sits half a box-height below the ring top, which places the text
                // roughly in the box's middle.
                canvas.drawText("Nearby", (int) center_x,
                        (int) (center_y + (mHeight / 2) - step[i]),
                        mNearbyGridPaint);
            } else {
                canvas.drawRoundRect(mTextRect, 8, 8, mTextBoxGridPaint);

                // For example, label "100" and unit "m" are drawn as "100m".
                canvas.drawText(mDistanceScale[i] + mDistanceUnit,
                        (int) center_x,
                        (int) (center_y + (mHeight / 2) - step[i]),
                        mDistanceGridPaint);
            }
        }

        // Called after every draw, not just the first one.
        if (callback != null) {
            callback.radarReady();
        }
    }

    /**
     * Nothing changes if the user's location is invalid; beacons without a valid location are
     * skipped, and an empty collection leaves maxDistance at 0, which selects the smallest scale.
     */
    public void updateLabels(LL me, Collection<Beacon> beacons) {
        if (!MapUtils.isLLValid(me)) {
            return;
        }

        double maxDistance = 0;
        for (Beacon beacon : beacons) {
            if (!MapUtils.isLLValid(beacon.getLocation())) {
                continue;
            }

            // The distance is scaled by a thousandth so it compares with the kilometre values in
            // mMetricScaleChoices.
            double dist = (double) 0.001f *
                    SphericalUtil.computeDistanceBetween(me, beacon.getLocation());
            if (dist > maxDistance) {
                maxDistance = dist;
            }
        }

        int numScales = mMetricScaleChoices.length;
        for (int i = 0; i < numScales; ++i) {
            // The first scale strictly above the farthest beacon wins, and the last one is used
            // when all are exceeded; for example, 0.25 km in metric skips 0.06 and 0.12 and picks
            // 0.3 km, giving labels 100, 200 and 300 m.
            if (maxDistance < mMetricScaleChoices[i] || i == numScales - 1) {
                // Only redraws when the chosen scale or its display unit changes.
                if (mLastScale != i || !mDistanceUnit.equals(mMetricDisplayUnit[i])) {
                    mLastScale = i;
                    String format = mMetricDisplayFormats[i];
                    float unit = mMetricUnits[i];
                    // Converts the chosen kilometre value to display units; for example, the
                    // imperial entry 4.828 km becomes 3.0 mi, giving labels 1, 2 and 3.
                    double scale = mMetricScaleChoices[i] * unit;
                    mDistanceScale[0] = String.format(format, (float) scale / 3.0f);
                    mDistanceScale[1] = String.format(format, 2.0f * (float) scale / 3.0f);
                    mDistanceScale[2] = String.format(format, (float) scale);
                    mDistanceUnit = mMetricDisplayUnit[i];
                    invalidate();
                }
                break;
            }
        }
    }

    /**
     * Returns the outer-ring distance in kilometres whatever unit is displayed, or 0 before any
     * scale is chosen.
     */
    public double getMaxDistance() {
        if (mLastScale == -1) {
            return 0.0f;
        }

        return mMetricScaleChoices[mLastScale];
    }

    /**
     * Returns the center from the last onDraw, truncated to whole pixels.
     */
    public int getCenterX() {
        return (int) center_x;
    }

    public int getCenterY() {
        return (int) center_y;
    }

    public void setOnRadarReady(onRadarReady callback) {
        this.callback = callback;
    }

    /**
     * Notified at the end of every onDraw, for example so a caller can position things using
     * getCenterX and getCenterY.
     */
    public interface onRadarReady {
        void radarReady();
    }
}
