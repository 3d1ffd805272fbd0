/*
 * Hosts a HighFivesFragment with a title supplied by the caller. startActivity stores the
 * HighFiveData in a process-wide singleton and puts only the title into the intent. onCreate reads
 * the data back and finishes at once if it is null. onDestroy clears the singleton only when the
 * activity is really finishing, so a recreation, such as after a rotation, still finds the data.
 */
package com.melvato.movecoachlib.ui.highFives;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.HighFiveData;
import com.melvato.movecoachlib.repository.HighFiveDataSingleton;
import com.melvato.movecoachlib.util.FontManager;

/**
 * Activity to launch list of High-fived, Following, or Followers
 */
public class HighFivesActivity extends AppCompatActivity {
    private static final String TAG = HighFivesActivity.class.getSimpleName();
    private static final String ARG_HIGH_FIVE_DATA = "HIGH_FIVE_DATA";
    private static final String ARG_TITLE = "TITLE";
    private static final String FRAG_TAG = "FRAG_TAG";
    /**
     * Title values for callers to pass to startActivity.
     */
    public static final String TITLE_HIGH_FIVE = "Hi-5s";
    public static final String TITLE_FOLLOWING = "Following";
    public static final String TITLE_FOLLOWERS = "Follower";

    private HighFiveData highFiveData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pplayout);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        highFiveData = HighFiveDataSingleton.getInstance().getHighFiveData();
        if (highFiveData == null) {
            finish();
        } else {
            // Replacing under a fixed tag means a recreated activity puts a fresh fragment in the
            // container instead of adding a second one.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, HighFivesFragment.newInstance(highFiveData), FRAG_TAG).commitAllowingStateLoss();
            // The default title is hidden; the toolbar's own TextView shows the title from the
            // intent.
            actionBar.setDisplayShowTitleEnabled(false);

            String title = getIntent().getStringExtra(ARG_TITLE);
            ((TextView) toolbar.findViewById(R.id.toolbar_title)).setAllCaps(false);
            ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title);

            FontManager.setTypeface(toolbar, FontManager.OPENSANS_BOLD);

        }
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The up arrow just finishes, returning to whatever screen launched this one.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    public static void startActivity(Context context, HighFiveData highFiveData, String title) {
        Intent intent = new Intent(context, HighFivesActivity.class);
        // The data is stored before startActivity so that onCreate can find it.
        HighFiveDataSingleton.getInstance().setHighFiveData(highFiveData);
        intent.putExtra(ARG_TITLE, title);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            HighFiveDataSingleton.getInstance().setHighFiveData(null);
        }
        super.onDestroy();
    }
}
