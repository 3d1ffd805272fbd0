package com.melvato.movecoachlib.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SubSettingsFragment;
import com.melvato.movecoachlib.util.FontManager;

/**
 * Hosts SubSettingsFragment. The optional "PATH" extra put by PPSettingsFragment is passed on as
 * the fragment's path argument.
 */
public class SubSettingsActivity extends AppCompatActivity {
    private static final String EXTRA_PATH = "PATH";

    private static final String TAG = "SubSettingsActivity";
    private static final String FRAG_TAG = "FRAG_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pplayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Stays null when the extra is absent, and the fragment then opens no page by itself.
        String path = null;
        if (getIntent() != null) {
            path = getIntent().getStringExtra(EXTRA_PATH);
        }

        // Committing allowing state loss avoids an exception if state was already saved.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, SubSettingsFragment.newInstance(path), FRAG_TAG).commitAllowingStateLoss();
        }

        actionBar.setDisplayShowTitleEnabled(false);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.tab_settings);
        FontManager.setTypeface(toolbar, FontManager.OPENSANS_BOLD);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rval;
        switch(item.getItemId()) {
            // The up arrow just finishes this screen.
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
}
