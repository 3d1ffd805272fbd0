// Stand-in for Google Maps' GoogleMap, which can't be had here (the real one needs the Google Play
// services app and Google's map tiles). It draws nothing: its view is a plain empty View. It keeps
// the polylines it is given, so that they can be read back (getPolylines); it reports loaded once
// its view has been laid out; a click on its view reaches the OnMapClickListener with the camera
// target; a snapshot is the view drawn into a bitmap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Polyline> polylines = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private OnMapLoadedCallback loadedCallback;
    private OnMapClickListener clickListener;
    private MapSurface surface;

    GoogleMap() {
    }

    /** The plain view the map shows in; made by SupportMapFragment. */
    View createView(Context context) {
        surface = new MapSurface(context);
        surface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onMapClick(cameraTarget);
                }
            }
        });
        return surface;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (surface != null && surface.laidOut) {
            deliverLoaded();
        }
    }

    private void deliverLoaded() {
        final OnMapLoadedCallback callback = loadedCallback;
        loadedCallback = null;
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** The polylines added so far, in order. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int width = surface != null ? Math.max(1, surface.getWidth()) : 1;
                int height = surface != null ? Math.max(1, surface.getHeight()) : 1;
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                if (surface != null) {
                    surface.draw(new Canvas(bitmap));
                }
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** An empty view that tells the map when it has been laid out (the map is then "loaded"). */
    private final class MapSurface extends View {
        boolean laidOut;

        MapSurface(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (!laidOut) {
                laidOut = true;
                deliverLoaded();
            }
        }
    }
}
