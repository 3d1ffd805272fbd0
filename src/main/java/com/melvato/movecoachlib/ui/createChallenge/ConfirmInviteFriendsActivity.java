/*
 * Shows the people picked for a challenge invitation, lets the user drop any of them, and posts
 * the remaining user ids for the challenge id passed in the Intent. The list comes from
 * InviteUserListSingleton when the activity is constructed. If it is empty, or every entry is
 * removed, the activity ends with RESULT_CODE_FAIL. A successful post ends it with
 * RESULT_CODE_SUCCESS, while a false result or an error re-enables the button and shows an error
 * dialog. Launch it through the static startActivity so the caller gets the result back under
 * REQUEST_CODE.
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
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.InviteList;
import com.melvato.movecoachlib.repository.InviteUserListSingleton;
import com.melvato.movecoachlib.repository.PostInvitedUsers;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ConfirmInviteFriendsActivity extends AppCompatActivity {
    private static final String TAG = ConfirmInviteFriendsActivity.class.getSimpleName();
    /**
     * The caller's onActivityResult matches REQUEST_CODE, then reads one of the two result codes
     * below.
     */
    public static final int REQUEST_CODE = 125;
    public static final int RESULT_CODE_SUCCESS = 123;
    public static final int RESULT_CODE_FAIL = 124;
    private static final String ARG_CHALLENGE_ID = "ARG_CHALLENGE_ID";
    private String challengeId;
    private InviteFriendsAdapter inviteFriendsAdapter;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerView recyclerView;
    /**
     * Read once at construction; removing a row in this screen removes the user from this list.
     */
    private List<InviteList.InviteUser> users = InviteUserListSingleton.getInstance().getInviteUsers();
    private PostInvitedUsers postInvitedUsers = new PostInvitedUsers();
    /**
     * Holds the in-flight post so onPause can drop it.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private Button nextButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_invite_friends);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because a toolbar was installed on the line above.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        FontManager.setTypeface(toolbar, FontManager.OPENSANS_BOLD);

        // With nothing to invite, finish right away, before any view in the else branch is looked
        // up; that is why nextButton can stay null.
        if (users.isEmpty()) {
            // abort
            setResult(RESULT_CODE_FAIL);
            finish();
        }
        else {
            challengeId = getIntent().getStringExtra(ARG_CHALLENGE_ID);
            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            nextButton = (Button) findViewById(R.id.next_button);
            // The label follows the count, e.g. 3 users gives INVITE 3 PEOPLE; exactly one user
            // uses the singular form.
            if (users.size() > 1) {
                nextButton.setText("INVITE " + users.size() + " PEOPLE");
            }
            else {
                nextButton.setText("INVITE 1 PERSON");
            }

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled until the post answers, so repeated taps cannot send the same
                    // invitation twice.
                    nextButton.setEnabled(false);

                    ArrayList<String> userIds = new ArrayList<>();
                    for (InviteList.InviteUser u : users) {
                        userIds.add(u.id);
                    }

                    // The request runs on an IO thread and its result is delivered on the main
                    // thread, where views, dialogs and setResult may be touched.
                    subscriptions.add(postInvitedUsers.execute(challengeId, userIds)
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Boolean>() {
                                @Override
                                public void call(Boolean success) {
                                    if (success) {
                                        setResult(RESULT_CODE_SUCCESS);
                                        finish();
                                    }
                                    else {
                                        nextButton.setEnabled(true);
                                        showInternetError();
                                    }
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    if (throwable != null) {
                                        throwable.printStackTrace();
                                    }
                                    // Any error is handled exactly like a false result: the button
                                    // comes back and the same generic dialog is shown.
                                    nextButton.setEnabled(true);
                                    showInternetError();
                                }
                            }));
                }
            });

            linearLayoutManager = new LinearLayoutManager(App.getContext());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
            recyclerView.setLayoutManager(linearLayoutManager);
            // Selection is off (last argument false), so rows show a remove button. Only
            // onItemRemoved does any work; the other callbacks stay empty.
            inviteFriendsAdapter = new InviteFriendsAdapter(users, this, new InviteFriendsAdapter.Callback() {
                @Override
                public void onItemSelected(InviteList.InviteUser user) {

                }

                @Override
                public void onItemDeselected(InviteList.InviteUser user) {

                }

                @Override
                public void onInviteClicked() {

                }

                @Override
                public void onItemRemoved(InviteList.InviteUser user) {
                    // Removing the last user ends the screen with RESULT_CODE_FAIL, the same as
                    // opening with none.
                    users.remove(user);
                    inviteFriendsAdapter.notifyDataSetChanged();

                    if (users.size() > 1) {
                        nextButton.setText("INVITE " + users.size() + " PEOPLE");
                    }
                    else if (users.size() == 1) {
                        nextButton.setText("INVITE 1 PERSON");
                    }
                    else if (users.size() == 0) {
                        setResult(RESULT_CODE_FAIL);
                        finish();
                    }
                }
            }, false);
            // After the adapter is set, change animations are turned off so the full refresh after
            // a removal does not crossfade every row.
            recyclerView.setAdapter(inviteFriendsAdapter);
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
    }

    @Override
    protected void onPause() {
        // Unsubscribing drops any pending post result, so no finish or dialog fires from it after
        // pausing. The button is re-enabled so the user can send again.
        subscriptions.clear();
        // nextButton is null when onCreate ended early for an empty list.
        if (nextButton != null) {
            nextButton.setEnabled(true);
        }
        super.onPause();
    }

    private void showInternetError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error").setMessage("Unable to invite users. Please try again later.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen without setting any result code.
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

    /**
     * The context must be an AppCompatActivity, since the result is requested through it; any
     * other Context fails the cast with a ClassCastException.
     */
    public static void startActivity(Context context, String challengeId) {
        Intent intent = new Intent(context, ConfirmInviteFriendsActivity.class);
        intent.putExtra(ARG_CHALLENGE_ID, challengeId);
        ((AppCompatActivity) context).startActivityForResult(intent, REQUEST_CODE);
    }
}
