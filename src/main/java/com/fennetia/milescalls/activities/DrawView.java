/*
 * Plots the points of the GPS tracker's current track as small star bitmaps, scaled to fit inside
 * the view with a margin of one sixteenth of its size on each side. The last point is drawn with a
 * red star. Each onDraw reads the track from the tracker, folds any points added since the
 * previous draw into cached bounds and a cached smallest step, then derives pixels-per-degree for
 * each axis from them. setGpsTracker has to be called first; until then nothing is drawn.
 */
package com.fennetia.milescalls.activities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import com.fennetia.milescalls.GPSTracker;
import com.fennetia.milescalls.R;
import com.fennetia.milescalls.Track;
import com.fennetia.milescalls.Utils;

import java.util.List;

public class DrawView extends View {

    private final Bitmap starBitmap;
    private final Bitmap redStarBitmap;
    private final RectF starRect;
    private final Paint paint= new Paint();
    private GPSTracker gpsTracker;

    /**
     * The min fields start at Double.MAX_VALUE and the max fields far below any real coordinate,
     * so the first point sets all four. The bounds only ever widen and are kept between draws.
     */
    private double minLatitude=Double.MAX_VALUE;
    private double maxLatitude=-1000000;
    private double minLongitude=Double.MAX_VALUE;
    private double maxLongitude=-1000000;
    /**
     * Smallest step between consecutive points, measured as the absolute latitude difference plus
     * the absolute longitude difference, in degrees.
     */
    private double minStep=Double.MAX_VALUE;
    private final int starWidth;
    private final int starHeight;
    /**
     * Index of the last point already folded into the bounds, where -1 means none. This relies on
     * the list only growing by appended points.
     */
    private int lastIndex=-1;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();
        starBitmap = BitmapFactory.decodeResource(res, R.drawable.one_star);
        redStarBitmap = BitmapFactory.decodeResource(res, R.drawable.one_star_red);
        starRect = new RectF(0, 0, 0, 0);

        int[] starSize=Utils.dpToPixels(5,context);
        starWidth=starSize[0];
        starHeight=starSize[1];

    }

    // Extends the bounds and the smallest step between consecutive points with the points added since the last call
    private void updateBounds(List<Location>allPoints) {
        for (int i=lastIndex+1; i<allPoints.size();i++) {
            Location location=allPoints.get(i);
            if(location.getLatitude()<minLatitude)
                minLatitude=location.getLatitude();
            if(location.getLongitude()<minLongitude)
                minLongitude=location.getLongitude();
            if(location.getLatitude()>maxLatitude)
                maxLatitude=location.getLatitude();
            if(location.getLongitude()>maxLongitude)
                maxLongitude=location.getLongitude();
            // For the first new point of a batch, the step is measured against the last point of
            // the earlier batch, so hops across draws are counted too.
            if(i>0) {
                double step=Math.abs(location.getLongitude()-allPoints.get(i-1).getLongitude()) +
                        Math.abs(location.getLatitude()-allPoints.get(i-1).getLatitude());
                // Repeated or near-identical fixes are skipped so that minStep cannot become zero.
                if (step>0.0000001)
                    minStep=Math.min(minStep, step);
            }
        }
        lastIndex=allPoints.size()-1;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Track currentTrack= gpsTracker != null ? gpsTracker.getTrack() :null;
        if(currentTrack==null)
            return;
        final List<Location> allPoints = currentTrack.getAllPoints();
        // With fewer than two points, the method returns before updateBounds, so nothing is drawn
        // and the bounds stay as they were.
        if(allPoints.size()<2)
            return;

        updateBounds(allPoints);
        // Width 320 gives a margin of 20, a rightEnd of 300 and a horizontalLength of 280.
        int horizontalInnerMargin=getWidth()/16;
        int verticalInnerMargin=getHeight()/16;
        int rightEnd=getWidth()-horizontalInnerMargin;
        int bottomEnd=getHeight()-verticalInnerMargin;
        int horizontalLength=rightEnd-horizontalInnerMargin;
        int verticalLength=bottomEnd-verticalInnerMargin;

        // 1: start drawing from the left edge, 2: from the right edge
        int horizontalStart=2;
        if (allPoints.get(0).getLongitude() <= allPoints.get(allPoints.size()-1).getLongitude())
            horizontalStart=1;
        // Pixels per degree: the width/16 margin divided by the smallest step, so the shortest hop
        // spans one margin width; e.g. width 320 and minStep 0.0001 give 20/0.0001 = 200000 px per
        // degree.
        int horizontalStep=(int)((getWidth()/16)/minStep);
        // The scale is shrunk so the whole span fits. A span of 0.002 degrees at 200000 px per
        // degree gives 400 px, which is more than 280, so the step becomes 140000. Each axis is
        // clamped on its own, so the two scales can differ.
        if(horizontalStep*Math.abs(minLongitude-maxLongitude)>horizontalLength) {
            horizontalStep=(int)(horizontalLength/Math.abs(minLongitude-maxLongitude));
        }
        // 3: start drawing from the top edge, 4: from the bottom edge
        int verticalStart=3;
        
        if(allPoints.get(0).getLatitude()<=allPoints.get(allPoints.size()-1).getLatitude())
            verticalStart=4;
        int verticalStep=(int)((getHeight()/16)/minStep);
        if(verticalStep*Math.abs(minLatitude-maxLatitude)>verticalLength) {
            verticalStep=(int)(verticalLength/Math.abs(minLatitude-maxLatitude));
        }
        // Either way, x grows with longitude and y shrinks with latitude, so north stays up. The
        // start choice only decides which edge the track is anchored to when it is smaller than
        // the box.
        double relX=(horizontalStart==1) ? minLongitude :maxLongitude;
        double relY=(verticalStart==3) ? maxLatitude : minLatitude;
        for(int i=0;i<allPoints.size();i++) {
            Location point=allPoints.get(i);
            double xDiff=Math.abs(relX-point.getLongitude());
            int x=(horizontalStart==1) ? (int)(horizontalInnerMargin+horizontalStep*xDiff) :
                    (int)(rightEnd-horizontalStep*xDiff);
            double yDiff=Math.abs(relY-point.getLatitude());
            int y=(verticalStart==3) ? (int)(verticalInnerMargin+verticalStep*yDiff) :
                    (int)(bottomEnd-verticalStep*yDiff);
            // The star's top-left corner sits on the point, so stars near the right or bottom edge
            // extend into the margin.
            starRect.left=x;
            starRect.top=y;
            starRect.right=x+starWidth;
            starRect.bottom=y+starHeight;

            if(i!=allPoints.size()-1)
                canvas.drawBitmap(starBitmap, null, starRect, paint);
            else
                canvas.drawBitmap(redStarBitmap, null, starRect, paint);
        }
    }

    /**
     * No invalidate is issued, so the track appears on the view's next redraw.
     */
    public void setGpsTracker(GPSTracker gpsTracker) {
        this.gpsTracker = gpsTracker;
    }
}
