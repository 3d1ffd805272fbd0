/*
 * Shows another user's profile: the static startActivity helper puts the user id into an Intent,
 * and onCreate reads it back and hosts a PPOtherUsersProfileFragment built from that id in
 * R.id.fragment_container under FRAG_TAG. The toolbar becomes the support action bar with an up
 * arrow, and a fixed text in a custom title view replaces its default title.
 */
package com.melvato.movecoachlib.ui.profile;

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

public class PPOtherUsersProfileActivity extends AppCompatActivity {
    private static final String TAG = "PPSeeAllMilestonesActivity";
    private static final String FRAG_TAG = "FRAG_TAG";
    public static final String ARG_USER_ID = "USER_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pplayout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // userId stays null when there is no intent or no USER_ID extra, and the fragment receives
        // that null unchanged.
        String userId = null;
        if (getIntent() != null) {
            userId = getIntent().getStringExtra(ARG_USER_ID);
        }

        // replace runs on every onCreate, including recreation after rotation, so a fresh fragment
        // takes the place of a restored one; commitAllowingStateLoss commits without throwing if
        // state was already saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, PPOtherUsersProfileFragment.newInstance(userId), FRAG_TAG).commitAllowingStateLoss();

        // The built-in title is hidden so only the custom toolbar_title view shows text.
        actionBar.setDisplayShowTitleEnabled(false);
        String title = "Profile";
        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(title);
        FontManager.setTypeface(toolbar, FontManager.OPENSANS_BOLD);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // The up arrow finishes this activity and returns to the screen that launched it,
            // rather than navigating to a declared parent.
            case android.R.id.home:
                finish();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    public static void startActivity(Context context, String userId) {
        Intent i = new Intent(App.getContext(), PPOtherUsersProfileActivity.class);
        i.putExtra(ARG_USER_ID, userId);
        context.startActivity(i);
    }
}
