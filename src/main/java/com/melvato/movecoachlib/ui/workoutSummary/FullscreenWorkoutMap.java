/*
 * Builds a toolbar screen and adds a SupportMapFragment under FRAG_TAG, or reuses the restored
 * one. It then waits first for the map object and then for the map's first load. Only at that
 * point does it turn on all gestures and hand the path and the container's pixel size to
 * App.drawMapPath. The path list is fetched from WorkoutPath once in onCreate, so the static
 * startActivity passes no extras and the caller must fill WorkoutPath beforehand.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.FontManager;

import java.util.ArrayList;

/**
 * Full-screen map of a workout's path, opened by a tap on the summary's map preview. The path is
 * read from WorkoutPath, which the caller fills before starting this screen. Unlike the preview,
 * the map here can be moved and zoomed.
 */
public class FullscreenWorkoutMap extends AppCompatActivity {
    private static final String TAG = "FullscreenWorkoutMap";
    /**
     * Tag under which the map fragment is added and later found again after re-creation.
     */
    private static final String FRAG_TAG = "FRAG_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pplayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.workout_map_title);
        FontManager.setTypeface(toolbar, FontManager.OPENSANS_BOLD);

        // After re-creation the fragment manager has already restored the map fragment.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            // commitAllowingStateLoss does not throw if state was already saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mapFragment, FRAG_TAG).commitAllowingStateLoss();
        }

        final View container = findViewById(R.id.fragment_container);
        // The list reference is read once here; the callbacks below draw whatever it holds when
        // the map loads.
        final ArrayList<Location> path = WorkoutPath.getInstance().getWorkoutPath();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // Drawing waits for onMapLoaded, after the map has rendered. By then the container
                // has been laid out, so getWidth and getHeight are not the 0 they would read in
                // onCreate.
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        googleMap.getUiSettings().setAllGesturesEnabled(true);
                        // The map fills the container, so the container's size is the map's.
                        App.drawMapPath(googleMap, path, container.getWidth(), container.getHeight());
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rval;
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                rval = true;
                break;
            default:
                rval = super.onOptionsItemSelected(item);
                break;
        }

        return rval;
    }

    /**
     * Adds no extras; the path travels only through WorkoutPath.
     */
    public static void startActivity(Context context) {
        final Intent intent = new Intent(context, FullscreenWorkoutMap.class);
        context.startActivity(intent);
    }
}
