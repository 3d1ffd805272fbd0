/*
 * Hosts the milestones list for one user inside a toolbar layout. The user id comes from the
 * launching intent and is passed to PPSeeAllMilestonesFragment. The toolbar's up arrow closes the
 * screen, and onWebViewSave closes it with an OK result.
 */
package com.melvato.movecoachlib.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.FontManager;

public class PPSeeAllMilestonesActivity extends AppCompatActivity {
    public static final String ARG_USER_ID = "USER_ID";

    private static final String TAG = "PPSeeAllMilestonesActivity";
    private static final String FRAG_TAG = "FRAG_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pplayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // If the extra is absent the id stays null and is still passed on to the fragment.
        String userId = null;
        if(getIntent() != null) {
            userId = getIntent().getStringExtra(ARG_USER_ID);
        }

        // Runs on every onCreate, so after recreation the restored fragment is replaced by a new
        // one; commitAllowingStateLoss avoids the exception commit throws once state has been
        // saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, PPSeeAllMilestonesFragment.newInstance(userId), FRAG_TAG).commitAllowingStateLoss();

        // The built-in title is turned off so the custom toolbar_title view shows the fixed text
        // instead.
        actionBar.setDisplayShowTitleEnabled(false);
        String title = "Milestones";
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);
        FontManager.setTypeface(toolbar, FontManager.OPENSANS_BOLD);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rval;
        switch(item.getItemId()) {
            // The up arrow arrives as android.R.id.home; it finishes the activity, and every other
            // item goes to the superclass.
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

    public static void startActivity(Context context, String userId) {
        // The intent is built with the application context, while the caller's context is what
        // starts the activity.
        final Intent intent = new Intent(App.getContext(), PPSeeAllMilestonesActivity.class);
        intent.putExtra(ARG_USER_ID, userId);
        context.startActivity(intent);
    }
    public void onWebViewSave() {
        // Returns the intent that launched the activity as result data, then plays the push-right
        // transition for the exit.
        setResult(RESULT_OK, getIntent());
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
}
