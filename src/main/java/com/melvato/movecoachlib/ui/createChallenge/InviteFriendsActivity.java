/*
 * Lets the user pick people to invite to a challenge from a paged, searchable and filterable list,
 * then hands the picks to a confirm screen. onCreate reads the challenge id, wires the views and
 * asks for the first page. subscribeToInviteList fetches pages on an IO thread and passes each
 * one, on the main thread, to handleInviteList, which appends to or replaces the list and shows or
 * hides filter rows from the response. Keyboard searches and the filter drawer both go through
 * onFiltersApplied, which marks a new search; a generation counter drops responses from older
 * searches. onPause cancels all requests, and onResume issues again a first or new-search request
 * that was lost.
 */
package com.melvato.movecoachlib.ui.createChallenge;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.InviteEmailValidation;
import com.melvato.movecoachlib.model.InviteList;
import com.melvato.movecoachlib.repository.FetchInviteEmailValidations;
import com.melvato.movecoachlib.repository.FetchInviteList;
import com.melvato.movecoachlib.repository.InviteUserListSingleton;
import com.melvato.movecoachlib.ui.dialogs.InviteUserDialog;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class InviteFriendsActivity extends AppCompatActivity {

    private Button nextButton;
    private EditText searchEditText;
    private RecyclerView recyclerView;
    private ImageView emptyViewImage;
    private TextView emptyViewText;
    private TextView emptyViewInviteText;
    private View emptyView;
    /**
     * Result code that onActivityResult looks for from the confirm screen; on a match it is passed
     * up to this activity's caller through setResult.
     */
    public static final int RESULT_CODE_SUCCESS = 123;
    public static final int RESULT_CODE_FAIL = 124;
    private static final String TAG = InviteFriendsActivity.class.getSimpleName();
    private FetchInviteList fetchInviteList;
    private FetchInviteEmailValidations fetchInviteEmailValidations;
    private LinearLayoutManager linearLayoutManager;
    private InviteFriendsAdapter inviteFriendsAdapter;
    private CompositeSubscription dataSubscription;
    /**
     * Scroll paging fires only once the adapter holds at least this many rows, so a first page
     * shorter than this never asks for more.
     */
    private static final int PAGE_SIZE = 20;
    private static final String ARG_CHALLENGE_ID = "ARG_CHALLENGE_ID";
    /**
     * The same list object is handed to the adapter, so adding to or clearing it and then calling
     * notifyDataSetChanged updates the rows. It holds every page loaded since the last new search.
     */
    private List<InviteList.InviteUser> users;
    /**
     * True while a list request is in flight, so the scroll listener does not start a second
     * request for the same offset. It is reset on response, on error and in onPause.
     */
    private boolean isLoading;
    /**
     * Set when the query or filters change. subscribeToInviteList then shows the spinner and bumps
     * searchGeneration, and the response replaces the list instead of being appended.
     */
    private boolean newSearch;
    private String searchText;
    private InviteList inviteList;
    private boolean isFollowing;
    private boolean isFollower;
    private String execId;
    private String teamId;
    private String athleteTypeId;
    /**
     * Guards the keyboard Done action, so a second Done while a search is in flight is ignored;
     * cleared on response, error and pause.
     */
    private boolean isSearching;
    /**
     * Each request captures the value current when it is made. Example: search A runs as
     * generation 1, then search B bumps it to 2; when A's response arrives with 1, that does not
     * match 2 and the response is ignored.
     */
    private int searchGeneration;
    private DrawerLayout drawerLayout;
    private TextView filterButton;
    private NavigationView navigationView;
    private Button applyButton;
    private Button clearButton;
    private TextView filterTitle;

    private View followingFilterContainer;
    private TextView followingFilterLabel;
    private TextView followingFilterCheckmark;

    private View followerFilterContainer;
    private TextView followerFilterLabel;
    private TextView followerFilterCheckmark;

    private View teamFilterContainer;
    private TextView teamFilterLabel;
    private TextView teamFilterValue;

    private View execFilterContainer;
    private TextView execFilterLabel;
    private TextView execFilterValue;

    private View athleteTypeFilterContainer;
    private TextView athleteTypeFilterLabel;
    private TextView athleteTypeFilterValue;
    /**
     * Users ticked in the adapter, in the order they were ticked. The next button is enabled only
     * while this holds at least one user, and it is emptied whenever a new search replaces the
     * list.
     */
    private ArrayList<InviteList.InviteUser> selectedUsers;
    private String challengeId;
    /**
     * Stays null until subscribeToEmailValidations delivers a result; handleEmailInvite can only
     * open the invite dialog once this is set.
     */
    private InviteEmailValidation inviteEmailValidation = null;

    /**
     * Filter ids start as empty strings, not null, because handleFilterDrawerClosing calls
     * equalsIgnoreCase on them and requests send an empty id to mean no filter.
     */
    public InviteFriendsActivity() {
        fetchInviteList = new FetchInviteList();
        fetchInviteEmailValidations = new FetchInviteEmailValidations();
        dataSubscription = new CompositeSubscription();
        users = new ArrayList<>();
        isLoading = false;
        newSearch = false;
        searchText = "";
        isFollowing = false;
        isFollower = false;
        execId = "";
        teamId = "";
        athleteTypeId = "";
        isSearching = false;
        selectedUsers = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The id is put there by startActivity. If it is missing, the activity finishes before
        // setContentView, and the return keeps the rest of onCreate from touching views that were
        // never inflated.
        if (getIntent() != null && getIntent().getExtras() != null) {
            challengeId = getIntent().getExtras().getString(ARG_CHALLENGE_ID);
        }
        if (challengeId == null) {
            Log.e(TAG, "ChallengeId was null! Aborting..");
            finish();
            return;
        }

        setContentView(R.layout.activity_invite_friends);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The home arrow is handled in onOptionsItemSelected, which simply finishes.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        FontManager.setTypeface(toolbar, FontManager.OPENSANS_BOLD);

        searchEditText = (EditText) findViewById(R.id.search);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        nextButton = (Button) findViewById(R.id.next_button);

        // Disabled and dimmed to 0.3 alpha until at least one user is ticked, the same state the
        // deselect callback and handleInviteList restore.
        nextButton.setEnabled(false);
        nextButton.setAlpha(0.3f);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A copy of the selected users reaches the confirm screen through the shared
                // singleton, not through the intent, so removals there leave the selection here.
                InviteUserListSingleton.getInstance().setInviteUsers(new ArrayList<>(selectedUsers));
                ConfirmInviteFriendsActivity.startActivity(InviteFriendsActivity.this, challengeId);
            }
        });
        // Keeps the keyboard from opening on its own when the search field is first focused.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        emptyView = findViewById(R.id.empty_view);
        emptyViewImage = (ImageView) findViewById(R.id.empty_image);
        emptyViewText = (TextView) findViewById(R.id.empty_text_title);
        emptyViewInviteText = (TextView) findViewById(R.id.empty_text_invite);
        emptyViewInviteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleEmailInvite();
            }
        });

        FontManager.setTypeface(emptyViewText, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(emptyViewInviteText, FontManager.OPENSANS_SEMIBOLD);

        linearLayoutManager = new LinearLayoutManager(App.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The callback keeps selectedUsers and the next button in step with taps on rows. The
        // invite row of the adapter leads to the same email invite path as the empty view.
        inviteFriendsAdapter = new InviteFriendsAdapter(users, this, new InviteFriendsAdapter.Callback() {
            @Override
            public void onItemSelected(InviteList.InviteUser inviteUser) {
                // Any tick enables the next button at full opacity.
                selectedUsers.add(inviteUser);
                nextButton.setAlpha(1.0f);
                nextButton.setEnabled(true);
            }

            @Override
            public void onItemDeselected(InviteList.InviteUser inviteUser) {
                selectedUsers.remove(inviteUser);
                // The button is dimmed again only when the last ticked user is removed.
                if (selectedUsers.isEmpty()) {
                    nextButton.setAlpha(0.3f);
                    nextButton.setEnabled(false);
                }
            }

            @Override
            public void onItemRemoved(InviteList.InviteUser inviteUser) {

            }

            @Override
            public void onInviteClicked() {
                handleEmailInvite();
            }

        }, true);
        recyclerView.setAdapter(inviteFriendsAdapter);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

                // Load the next page once the end of a full page has been reached
                if (!isLoading && users.size() != inviteList.totalPossible
                        && (visibleItemCount + firstVisibleItemPosition >= totalItemCount)
                        && firstVisibleItemPosition >= 0 && totalItemCount >= PAGE_SIZE) {
                    // The offset is the number of users already loaded. Example: 20 users loaded,
                    // first visible position 12 and 8 visible rows give 20 >= 20, so a request
                    // with skip 20 goes out. newSearch is false here, so the page is appended.
                    subscribeToInviteList(users.size(), searchText, isFollower, isFollowing, execId, teamId, athleteTypeId);
                }
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the Done action is handled; any other action returns false so the system
                // deals with it.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!isSearching) {
                        // The local copy shadows the field and is then stored in it, so later
                        // pages and filter changes reuse the same text.
                        String searchText = view.getText().toString();
                        InviteFriendsActivity.this.searchText = searchText;
                        isSearching = true;
                        // The current filter fields are passed back unchanged, so a text search
                        // keeps whatever filters are active.
                        onFiltersApplied(
                                searchText,
                                InviteFriendsActivity.this.execId,
                                InviteFriendsActivity.this.teamId,
                                InviteFriendsActivity.this.isFollower,
                                InviteFriendsActivity.this.isFollowing,
                                InviteFriendsActivity.this.athleteTypeId);
                        // Focus moves off the search field, and toggleSoftInput then closes the
                        // keyboard that was open while typing.
                        nextButton.requestFocus();
                        InputMethodManager inputManager =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.toggleSoftInput(0, 0);
                        handled = true;
                    }
                }
                return handled;
            }
        });

        setupNavDrawer();
        // newSearch is still false here, so subscribeToInviteList will not show the spinner
        // itself; it is shown directly for the first load, which has offset 0 and no filters.
        showLoading();
        subscribeToInviteList(0, "", false, false, "", "", "");
    }

    /**
     * Reached from the empty view's invite text and from the adapter's invite row. If the
     * validations have not arrived yet, a generic error is shown and they are requested again, so
     * a later tap can open the dialog.
     */
    private void handleEmailInvite() {
        if (inviteEmailValidation == null) {
            showError();
            subscribeToEmailValidations();
        } else {
            InviteUserDialog d = new InviteUserDialog(InviteFriendsActivity.this);
            d.setInviteEmailValidation(inviteEmailValidation);
            d.setChallengeId(challengeId);
            d.show();
        }
    }

    /**
     * Controls in the drawer only change view state: checkmark visibility, value text and tags.
     * Nothing is applied until the drawer closes, when handleFilterDrawerClosing reads that state
     * back; the apply button just closes the drawer.
     */
    private void setupNavDrawer() {

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Every close applies the filters, whether from the apply button, a swipe or the
                // filter button.
                handleFilterDrawerClosing();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        filterButton = (TextView) findViewById(R.id.filter_button);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter drawer sits on the right edge; the button opens it or closes it.
                if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                } else {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                }
            }
        });
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        applyButton = (Button) findViewById(R.id.apply_button);
        clearButton = (Button) findViewById(R.id.clear_button);
        filterTitle = (TextView) findViewById(R.id.filter_title);
        followingFilterContainer = findViewById(R.id.following_filter_container);
        followingFilterLabel = (TextView) findViewById(R.id.filter_following_label);
        followingFilterCheckmark = (TextView) findViewById(R.id.filter_following_checkmark);

        followerFilterContainer = findViewById(R.id.followers_filter_container);
        followerFilterLabel = (TextView) findViewById(R.id.filter_follower_label);
        followerFilterCheckmark = (TextView) findViewById(R.id.filter_follower_checkmark);

        teamFilterContainer = findViewById(R.id.team_filter_container);
        teamFilterLabel = (TextView) findViewById(R.id.filter_team_label);
        teamFilterValue = (TextView) findViewById(R.id.filter_team_value);

        execFilterContainer = findViewById(R.id.exec_filter_container);
        execFilterLabel = (TextView) findViewById(R.id.filter_exec_label);
        execFilterValue = (TextView) findViewById(R.id.filter_exec_value);

        athleteTypeFilterContainer = findViewById(R.id.athlete_type_filter_container);
        athleteTypeFilterLabel = (TextView) findViewById(R.id.filter_athlete_type_label);
        athleteTypeFilterValue = (TextView) findViewById(R.id.filter_athlete_type_value);

        FontManager.setTypeface(filterButton, FontManager.FONTAWESOME);
        FontManager.setTypeface(navigationView, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(followerFilterCheckmark, FontManager.FONTAWESOME);
        FontManager.setTypeface(followingFilterCheckmark, FontManager.FONTAWESOME);

        followingFilterContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkmark's visibility is the filter state itself and is read back when the
                // drawer closes.
                followingFilterCheckmark.setVisibility(followingFilterCheckmark.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        followerFilterContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followerFilterCheckmark.setVisibility(followerFilterCheckmark.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        teamFilterContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(InviteFriendsActivity.this);
                b.setTitle("Choose one");
                final ArrayList<String> teamNames = new ArrayList<>();
                // Choices come from the teams in the last loaded list, so the tapped index maps to
                // the same index in inviteTeams.
                for (InviteList.InviteTeam t : inviteList.inviteTeams) {
                    teamNames.add(t.name);
                }
                b.setItems(teamNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        teamFilterValue.setText(teamNames.get(which));
                        // The tag holds the chosen team object; handleFilterDrawerClosing reads
                        // its id from there.
                        teamFilterValue.setTag(inviteList.inviteTeams.get(which));
                    }
                });
                AlertDialog dialog = b.create();
                dialog.show();
                // Widens the dialog to full width and sets it to half the screen height. Example:
                // a 1920-pixel-tall display gives a 960-pixel dialog, centred.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                lp.height = displaymetrics.heightPixels / 2;
                lp.gravity = Gravity.CENTER;
                dialog.getWindow().setAttributes(lp);
            }
        });

        execFilterContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(InviteFriendsActivity.this);
                b.setTitle("Select an executive.");
                final ArrayList<String> execNames = new ArrayList<>();
                // Same pattern as teams: names by index, and the chosen exec object kept as the
                // value view's tag.
                for (InviteList.InviteExec t : inviteList.inviteExecs) {
                    execNames.add(t.name);
                }
                b.setItems(execNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        execFilterValue.setText(execNames.get(which));
                        execFilterValue.setTag(inviteList.inviteExecs.get(which));
                    }
                });
                // The exec and athlete type pickers keep the default dialog size.
                b.show();
            }
        });

        athleteTypeFilterContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(InviteFriendsActivity.this);
                b.setTitle("Select an athlete type.");
                final ArrayList<String> athleteTypes = new ArrayList<>();
                // Same pattern again; this row is only visible when the last response carried
                // athlete types.
                for (InviteList.InviteAthleteType t : inviteList.inviteAthleteTypes) {
                    athleteTypes.add(t.name);
                }
                b.setItems(athleteTypes.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        athleteTypeFilterValue.setText(athleteTypes.get(which));
                        athleteTypeFilterValue.setTag(inviteList.inviteAthleteTypes.get(which));
                    }
                });
                b.show();
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing resets only the drawer views; the active filters change when the drawer
                // closes.
                teamFilterValue.setText("");
                teamFilterValue.setTag(null);

                execFilterValue.setText("");
                execFilterValue.setTag(null);

                athleteTypeFilterValue.setText("");
                athleteTypeFilterValue.setTag(null);

                followerFilterCheckmark.setVisibility(View.GONE);
                followingFilterCheckmark.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Compares each drawer control with the matching field; a null tag maps to an empty id,
     * meaning no filter. Ids are compared ignoring case. onFiltersApplied then sets newSearch on
     * its own, so every close reloads from offset 0 and clears the selection, even when nothing
     * changed.
     */
    private void handleFilterDrawerClosing() {
        String newTeamId = (teamFilterValue.getTag() != null) ? ((InviteList.InviteTeam) teamFilterValue.getTag()).id : "";
        if (!teamId.equalsIgnoreCase(newTeamId)) {
            teamId = newTeamId;
            newSearch = true;
        }

        String newExecId = (execFilterValue.getTag() != null) ? ((InviteList.InviteExec) execFilterValue.getTag()).id : "";
        if (!execId.equalsIgnoreCase(newExecId)) {
            execId = newExecId;
            newSearch = true;
        }

        String newAthleteTypeID = (athleteTypeFilterValue.getTag() != null) ? ((InviteList.InviteAthleteType) athleteTypeFilterValue.getTag()).id : "";
        if (!athleteTypeId.equalsIgnoreCase(newAthleteTypeID)) {
            athleteTypeId = newAthleteTypeID;
            newSearch = true;
        }

        boolean newIsFollower = followerFilterCheckmark.getVisibility() == View.VISIBLE;
        if (isFollower != newIsFollower) {
            isFollower = newIsFollower;
            newSearch = true;
        }

        boolean newIsFollowing = followingFilterCheckmark.getVisibility() == View.VISIBLE;
        if (isFollowing != newIsFollowing) {
            isFollowing = newIsFollowing;
            newSearch = true;
        }

        // The filter button turns orange while any filter is set and white when none is. Example:
        // only the follower checkmark visible turns it orange.
        if (execId.isEmpty() && teamId.isEmpty() && athleteTypeId.isEmpty() && !newIsFollower && !newIsFollowing) {
            filterButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            filterButton.setTextColor(getResources().getColor(R.color.runcoach_orange));
        }

        onFiltersApplied(searchText, execId, teamId, isFollower, isFollowing, athleteTypeId);
    }

    /**
     * Paging calls come in with newSearch false and skip no spinner and no generation bump, so
     * they do not invalidate a request from the same search. newSearch is copied into a final
     * local because it may change before the response arrives.
     */
    private void subscribeToInviteList(int skip, String searchText, boolean isFollower, boolean isFollowing, String execId, String teamId, String athleteTypeId) {
        isLoading = true;
        if (newSearch) {
            showLoading();
            searchGeneration++;
        }
        final boolean isNewSearch = newSearch;
        final int generation = searchGeneration;
        // Adding the subscription to dataSubscription lets onPause cancel it.
        dataSubscription.add(
                fetchInviteList.execute(challengeId, skip, searchText, isFollower, isFollowing, execId, teamId, athleteTypeId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<InviteList>() {
                            @Override
                            public void call(final InviteList inviteList) {
                                if (generation != searchGeneration) {
                                    return;
                                }
                                // isLoading is cleared later, by handleInviteList.
                                hideLoading();
                                // newSearch is captured when the request is made, and responses
                                // from before the latest new search are dropped. handleInviteList
                                // then resets it to false, so later pages append instead of
                                // replacing.
                                handleInviteList(inviteList, isNewSearch);
                                isSearching = false;
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // The flags are reset so paging and the Done action work again.
                                // newSearch is left as it was, so a failed new search is tried
                                // again on the next onResume.
                                if (throwable != null) {
                                    throwable.printStackTrace();
                                }
                                hideLoading();
                                isLoading = false;
                                isSearching = false;
                                showError();
                            }
                        })
        );
    }

    /**
     * Stores the query and all filters as the current ones and asks for offset 0 as a new search.
     * Called from the keyboard Done action and from the drawer closing.
     */
    public void onFiltersApplied(String searchText, String execId, String teamId, boolean isFollower, boolean isFollowing, String athleteTypeId) {
        this.execId = execId;
        this.teamId = teamId;
        this.athleteTypeId = athleteTypeId;
        this.isFollower = isFollower;
        this.isFollowing = isFollowing;
        this.searchText = searchText;
        newSearch = true;
        subscribeToInviteList(0, searchText, isFollower, isFollowing, execId, teamId, athleteTypeId);
    }

    @Override
    protected void onResume() {
        // Asked for on every resume, because onPause cancels any fetch still running.
        subscribeToEmailValidations();
        // The first list request, or a new search, is issued again if a pause dropped it before it
        // returned.
        if ((inviteList == null || newSearch) && !isLoading) {
            subscribeToInviteList(0, searchText, isFollower, isFollowing, execId, teamId, athleteTypeId);
        }
        super.onResume();
    }

    /**
     * A result replaces the stored validations; an error leaves the field as it was, which may
     * still be null.
     */
    private void subscribeToEmailValidations() {
        dataSubscription.add(fetchInviteEmailValidations.execute()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<InviteEmailValidation>() {
                    @Override
                    public void call(InviteEmailValidation result) {
                        inviteEmailValidation = result;
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                }));
    }

    @Override
    protected void onPause() {
        // clear cancels the running requests but leaves the composite usable for onResume. The
        // flags are reset because the cancelled requests will never clear them.
        dataSubscription.clear();
        isLoading = false;
        isSearching = false;
        super.onPause();
    }

    /**
     * The response becomes the current inviteList, which the filter pickers and the scroll check
     * read. For a new search, the old rows, adapter selections, ticked users, next button state
     * and invite row are reset before the page is added.
     */
    private void handleInviteList(InviteList inviteList, boolean isNewSearch) {
        this.inviteList = inviteList;
        if (isNewSearch) {
            users.clear();
            inviteFriendsAdapter.clearSelections();
            selectedUsers.clear();
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.3f);
            inviteFriendsAdapter.setInviteRowVisible(false);
        }
        users.addAll(inviteList.inviteUsers);
        // A page with fewer than 20 users counts as the last one, and the invite row is shown.
        // Example: a search returning 7 users shows 7 rows followed by the invite row.
        if (inviteList.inviteUsers.size() < 20) {
            inviteFriendsAdapter.setInviteRowVisible(true);
        }
        inviteFriendsAdapter.notifyDataSetChanged();
        // Cleared so that pages fetched by scrolling are appended to this list.
        newSearch = false;
        isLoading = false;

        // Filter rows appear only when the response provides them; the team and exec rows take
        // their label from the response, followed by a colon.
        if (inviteList.teamLabel == null) {
            teamFilterContainer.setVisibility(View.GONE);
        } else {
            teamFilterContainer.setVisibility(View.VISIBLE);
            teamFilterLabel.setText(inviteList.teamLabel + ":");
        }
        if (inviteList.execLabel == null) {
            execFilterContainer.setVisibility(View.GONE);
        } else {
            execFilterContainer.setVisibility(View.VISIBLE);
            execFilterLabel.setText(inviteList.execLabel + ":");
        }

        if (inviteList.inviteAthleteTypes == null) {
            athleteTypeFilterContainer.setVisibility(View.GONE);
        } else {
            athleteTypeFilterContainer.setVisibility(View.VISIBLE);
            athleteTypeFilterLabel.setText("Athlete Type:");
        }

        // The empty view is shown when the merged list has no users.
        if (users != null && !users.isEmpty()) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Generic dialog used both for failed list requests and for email invites tapped before the
     * validations arrive.
     */
    private void showError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle("Error")
                .setMessage("Something went wrong. Please try again.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }


    /**
     * The spinner view is looked up by id on each call.
     */
    private void showLoading() {
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.loading).setVisibility(View.GONE);
    }

    /**
     * Handle clicks on toolbar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // back button
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the challenge id where onCreate reads it; without it, onCreate finishes at once.
     */
    public static void startActivity(Context context, String challengeId) {
        Intent intent = new Intent(context, InviteFriendsActivity.class);
        intent.putExtra(ARG_CHALLENGE_ID, challengeId);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a success from the confirm screen is handled: the result is passed up, the shared
        // list is emptied so a later screen does not see these picks, and this screen closes. Any
        // other result keeps the screen and its selection as they are.
        if (requestCode == ConfirmInviteFriendsActivity.REQUEST_CODE && resultCode == RESULT_CODE_SUCCESS) {
            setResult(InviteFriendsActivity.RESULT_CODE_SUCCESS);
            InviteUserListSingleton.getInstance().setInviteUsers(new ArrayList<InviteList.InviteUser>());
            finish();
        }
    }
}
