/*
 * Stand-in for Google Play services maps (com.google.android.gms.maps), which cannot work without the
 * Google Play services app and its map renderer on the device. Written from the app's calls:
 * only the members the app uses; the map keeps what it is given and hands it back.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * The plain view of the map: a grid of latitude/longitude lines, the polylines, the markers
 * (their drawable, or a round pin of their hue) and the open info window. A tap on a marker, an
 * info window or the map, a long press and a drag reach the map's listeners.
 */
final class MapCanvasView extends View {
    private static final float PIN = 18;
    final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    /** Where the open info window was drawn: left, top, right, bottom. */
    float[] infoBox;
    Marker infoMarker;

    MapCanvasView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setBackgroundColor(Color.rgb(232, 228, 218));
        // Only a single tap, a long press, a one-finger drag and a double-tap zoom are handled
        // here, and always, since UiSettings is never read. The Google Maps SDK also has pinch
        // zoom, rotation and tilt gestures, and UiSettings can switch each of them off.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (MapCanvasView.this.map.onMapLongClickListener != null) {
                    MapCanvasView.this.map.onMapLongClickListener.onMapLongClick(toLatLng(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                GoogleMap m = MapCanvasView.this.map;
                LatLng target = MapProjection.fromPixels(m.getCameraPosition().target, m.getCameraPosition().zoom, dx, dy);
                m.setCamera(new com.google.android.gms.maps.model.CameraPosition(target,
                        m.getCameraPosition().zoom, m.getCameraPosition().tilt, m.getCameraPosition().bearing));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                GoogleMap m = MapCanvasView.this.map;
                m.setCamera(new com.google.android.gms.maps.model.CameraPosition(m.getCameraPosition().target,
                        m.getCameraPosition().zoom + 1, m.getCameraPosition().tilt, m.getCameraPosition().bearing));
                return true;
            }
        });
    }

    /**
     * The camera's tilt and bearing are ignored here, so the view always looks straight down with
     * north up. The Google Maps SDK draws both.
     */
    float[] toPixels(LatLng p) {
        LatLng c = map.getCameraPosition().target;
        double w = MapProjection.worldSize(map.getCameraPosition().zoom);
        return new float[]{
                (float) (getWidth() / 2.0 + (MapProjection.x(p.longitude) - MapProjection.x(c.longitude)) * w),
                (float) (getHeight() / 2.0 + (MapProjection.y(p.latitude) - MapProjection.y(c.latitude)) * w)};
    }

    private LatLng toLatLng(float x, float y) {
        return MapProjection.fromPixels(map.getCameraPosition().target, map.getCameraPosition().zoom,
                x - getWidth() / 2f, y - getHeight() / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrid(canvas);
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : new ArrayList<>(map.polylines)) {
            List<LatLng> points = line.getPoints();
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                float[] p = toPixels(points.get(i));
                if (i == 0) path.moveTo(p[0], p[1]);
                else path.lineTo(p[0], p[1]);
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStrokeWidth(0);
        infoBox = null;
        infoMarker = null;
        for (Marker marker : new ArrayList<>(map.markers)) {
            drawMarker(canvas, marker);
        }
        for (Marker marker : new ArrayList<>(map.markers)) {
            if (marker.isInfoWindowShown()) {
                drawInfoWindow(canvas, marker);
            }
        }
        map.onDrawn();
    }

    /**
     * Lines of latitude and longitude on a flat background stand in for the map tiles that the
     * Google Maps SDK renders, so no streets, labels or imagery ever appear.
     */
    private void drawGrid(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(200, 196, 186));
        float zoom = map.getCameraPosition().zoom;
        double step = 360 / Math.pow(2, Math.floor(zoom));
        LatLng nw = toLatLng(0, 0), se = toLatLng(getWidth(), getHeight());
        for (double lng = Math.floor(nw.longitude / step) * step; lng <= se.longitude; lng += step) {
            float x = toPixels(new LatLng(0, lng))[0];
            canvas.drawLine(x, 0, x, getHeight(), paint);
        }
        for (double lat = Math.floor(se.latitude / step) * step; lat <= nw.latitude; lat += step) {
            float y = toPixels(new LatLng(lat, 0))[1];
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }

    private void drawMarker(Canvas canvas, Marker marker) {
        if (marker.getPosition() == null) return;
        float[] p = toPixels(marker.getPosition());
        BitmapDescriptor icon = marker.getIcon();
        Drawable drawable = null;
        if (icon != null && icon.getResourceId() != 0) {
            try {
                drawable = getContext().getResources().getDrawable(icon.getResourceId(), null);
            } catch (RuntimeException e) {
                drawable = null;
            }
        }
        if (drawable != null) {
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : (int) (2 * PIN);
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : (int) (2 * PIN);
            int left = (int) (p[0] - w * marker.getAnchorU()), top = (int) (p[1] - h * marker.getAnchorV());
            drawable.setBounds(left, top, left + w, top + h);
            drawable.draw(canvas);
        } else {
            // When there is no resource drawable, the marker is drawn as a circle of the icon's
            // hue, which is red at hue 0, where the Google Maps SDK draws its teardrop pin.
            float hue = icon != null ? icon.getHue() : 0;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.HSVToColor(new float[]{hue, 0.9f, 0.9f}));
            float cx = p[0] + (0.5f - marker.getAnchorU()) * 2 * PIN, cy = p[1] + (0.5f - marker.getAnchorV()) * 2 * PIN;
            canvas.drawCircle(cx, cy, PIN * 0.7f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(cx, cy, PIN * 0.7f, paint);
        }
    }

    private void drawInfoWindow(Canvas canvas, Marker marker) {
        float[] p = toPixels(marker.getPosition());
        View content = null;
        if (map.infoWindowAdapter != null) {
            content = map.infoWindowAdapter.getInfoWindow(marker);
            if (content == null) content = map.infoWindowAdapter.getInfoContents(marker);
        }
        float left, top, right, bottom;
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
            left = p[0] - content.getMeasuredWidth() / 2f;
            top = p[1] - 2 * PIN - content.getMeasuredHeight();
            right = left + content.getMeasuredWidth();
            bottom = top + content.getMeasuredHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(left, top, right, bottom, paint);
            canvas.save();
            canvas.translate(left, top);
            content.draw(canvas);
            canvas.restore();
        } else {
            String title = marker.getTitle() == null ? "" : marker.getTitle();
            String snippet = marker.getSnippet() == null ? "" : marker.getSnippet();
            paint.setTextSize(28);
            String[] lines = (title + (snippet.isEmpty() ? "" : "\n" + snippet)).split("\n");
            float width = 0;
            for (String line : lines) width = Math.max(width, paint.measureText(line));
            left = p[0] - width / 2 - 12;
            right = p[0] + width / 2 + 12;
            bottom = p[1] - 2 * PIN;
            top = bottom - lines.length * 34 - 16;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(left, top, right, bottom, paint);
            paint.setColor(Color.BLACK);
            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], left + 12, top + 8 + 28 + i * 34, paint);
            }
        }
        infoBox = new float[]{left, top, right, bottom};
        infoMarker = marker;
    }

    private void tap(float x, float y) {
        if (infoBox != null && x >= infoBox[0] && x <= infoBox[2] && y >= infoBox[1] && y <= infoBox[3]) {
            if (map.onInfoWindowClickListener != null) map.onInfoWindowClickListener.onInfoWindowClick(infoMarker);
            return;
        }
        List<Marker> markers = new ArrayList<>(map.markers);
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.getPosition() == null) continue;
            float[] p = toPixels(marker.getPosition());
            // A marker counts as hit inside a fixed box: 2 * PIN to either side of its position,
            // from 3 * PIN above to PIN below. Its icon size and anchor play no part, whereas the
            // Google Maps SDK tests against the icon as drawn.
            if (Math.abs(x - p[0]) <= 2 * PIN && y <= p[1] + PIN && y >= p[1] - 3 * PIN) {
                boolean consumed = map.onMarkerClickListener != null && map.onMarkerClickListener.onMarkerClick(marker);
                if (!consumed) {
                    // the default: centre on the marker and open its window
                    map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    marker.showInfoWindow();
                }
                return;
            }
        }
        for (Marker marker : markers) {
            if (marker.isInfoWindowShown()) marker.hideInfoWindow();
        }
        if (map.onMapClickListener != null) map.onMapClickListener.onMapClick(toLatLng(x, y));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
