/*
 * Lets the user pick a challenge type as the first step of filling in a ChallengeSetup that is
 * held in a shared singleton. onCreate makes sure a setup exists and restores the selected id,
 * either from saved state or from the setup. Each onResume fetches the ChallengeSpec on an IO
 * thread and delivers it on the main thread. That result fills the list and is stored in its own
 * singleton. Picking a row enables Next, which writes the type into the shared setup and opens
 * goal selection. When the activity finishes, onPause drops the shared setup, so a new flow starts
 * empty.
 */
package com.melvato.movecoachlib.ui.createChallenge;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.ChallengeSetup;
import com.melvato.movecoachlib.model.ChallengeSpec;
import com.melvato.movecoachlib.repository.ChallengeSetupSingleton;
import com.melvato.movecoachlib.repository.ChallengeSpecSingleton;
import com.melvato.movecoachlib.repository.FetchChallengeSpec;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SelectChallengeTypeActivity extends AppCompatActivity {

    private static final String TAG = SelectChallengeTypeActivity.class.getSimpleName();

    /**
     * Bundle key that keeps the selected id across activity recreation, such as rotation.
     */
    private static final String KEY_SELECTED_TYPE = "KEY_SELECTED_TYPE";

    private Button nextButton;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private ChallengeTypeAdapter challengeTypeAdapter;
    private View loading;

    /**
     * Holds the row picked on this screen, which is written to the setup only when Next is
     * pressed. Null and empty both mean no selection, because every check uses TextUtils.isEmpty.
     */
    private String selectedTypeId;

    private FetchChallengeSpec fetchChallengeSpec = new FetchChallengeSpec();
    /**
     * Clearing this in onPause stops a late fetch result from touching views. clear() rather than
     * unsubscribe() keeps it usable for the add in the next onResume.
     */
    private CompositeSubscription dataSubscription = new CompositeSubscription();
    private ChallengeSpecSingleton challengeSpecSingleton = ChallengeSpecSingleton.getInstance();
    private ChallengeSetupSingleton challengeSetupSingleton = ChallengeSetupSingleton.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_challenge_type);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        FontManager.setTypeface(toolbar, FontManager.OPENSANS_BOLD);


        // Reuses a setup already in the singleton and creates one only when none exists, so values
        // entered earlier survive.
        if (challengeSetupSingleton.getChallengeSetup() == null) {
            challengeSetupSingleton.setChallengeSetup(new ChallengeSetup());
        }

        // Saved state wins over the setup's type, so a row picked but not yet confirmed with Next
        // survives rotation. If the key is missing, the empty default leaves Next disabled.
        if (savedInstanceState != null) {
            selectedTypeId = savedInstanceState.getString(KEY_SELECTED_TYPE, "");
        } else if (!challengeSetupSingleton.getChallengeSetup().getTypeId().isEmpty()) {
            selectedTypeId = challengeSetupSingleton.getChallengeSetup().getTypeId();
        }

        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(linearLayoutManager);

        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTypeId != null &&
                        !TextUtils.isEmpty(selectedTypeId)) {
                    ChallengeSetup c = ChallengeSetupSingleton.getInstance().getChallengeSetup();
                    // Switching type invalidates the dates, goal, amount, unit and activity types
                    // chosen for the old type, so they are reset. Picking the same type again
                    // (case-insensitive) keeps what was already entered.
                    if (!c.getTypeId().equalsIgnoreCase(selectedTypeId)) {
                        //It's a different challenge type than before
                        c.setTypeId(selectedTypeId);
                        c.setStartMillis(0);
                        c.setEndMillis(0);
                        c.setGoalTypeId("");
                        c.setAmount(0);
                        c.setDistanceUnit(null);
                        c.getAllowedWorkoutTypeIds().clear();
                    }
                    // This activity is not finished here, so its onPause sees isFinishing() as
                    // false and keeps the shared setup for the goal screen.
                    SelectChallengeGoalActivity.startActivity(SelectChallengeTypeActivity.this);
                }
            }
        });

        loading = findViewById(R.id.loading);

    }

    private void loading(boolean show) {
        loading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sets the button state before the list arrives. Alpha 0.3 dims the disabled button, and
        // the adapter callback later restores 1.
        if (selectedTypeId != null &&
                !TextUtils.isEmpty(selectedTypeId)) {
            nextButton.setEnabled(true);
            nextButton.setAlpha(1f);
        } else {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.3f);
        }

        // The spec is fetched again on every resume, and the spinner shows until the success
        // callback hides it.
        loading(true);
        dataSubscription.add(
                fetchChallengeSpec.execute()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<ChallengeSpec>() {
                            @Override
                            public void call(ChallengeSpec challengeSpec) {
                                loading(false);
                                showChallengeTypes(challengeSpec);

                                // Stores the fetched spec in the shared singleton after the list
                                // is shown.
                                challengeSpecSingleton.setChallengeSpec(challengeSpec);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                if (throwable != null) {
                                    throwable.printStackTrace();
                                }
                                // On any fetch error the dialog is shown; its OK button finishes
                                // this screen.
                                showInternetError();
                            }
                        })
        );
    }

    /**
     * Builds a fresh adapter for each fetched spec, then reapplies the remembered id so the
     * restored or earlier choice is highlighted again.
     */
    private void showChallengeTypes(ChallengeSpec challengeSpec) {
        challengeTypeAdapter = new ChallengeTypeAdapter(challengeSpec.types,
                new ChallengeTypeAdapter.Callback() {
                    @Override
                    public void onTypeSelected(String typeId) {
                        nextButton.setAlpha(1f);
                        nextButton.setEnabled(true);
                        selectedTypeId = typeId;
                    }
                });
        recyclerView.setAdapter(challengeTypeAdapter);

        if (selectedTypeId != null &&
                !TextUtils.isEmpty(selectedTypeId)) {
            challengeTypeAdapter.setSelection(selectedTypeId);
        }
    }

    private void showInternetError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle("Error")
                .setMessage("Network error. Please try again later.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Finishing leads to onPause with isFinishing() true, which discards the
                        // shared setup.
                        finish();
                    }
                });
        builder.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // May store null when nothing was picked; onCreate then reads back the empty default.
        outState.putString(KEY_SELECTED_TYPE, selectedTypeId);
    }

    @Override
    protected void onPause() {
        dataSubscription.clear();
        // True only when the screen is leaving for good, through Up, back or the error dialog. It
        // is false when the goal screen covers this one.
        if (isFinishing()) {
            challengeSetupSingleton.setChallengeSetup(null);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            // The toolbar Up arrow finishes the screen, with the same cleanup in onPause as back.
            case android.R.id.home:
                finish();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    /**
     * Starts this screen with a plain intent and no extras; all state comes from the singletons.
     */
    public static void startActivity(Context context) {
        Intent startIntent = new Intent(context, SelectChallengeTypeActivity.class);
        context.startActivity(startIntent);
    }
}
