package com.melvato.movecoachlib.ui.createChallenge;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.Challenge;
import com.melvato.movecoachlib.model.ChallengeSetup;
import com.melvato.movecoachlib.model.ChallengeSpec;
import com.melvato.movecoachlib.repository.AcceptChallengeInvite;
import com.melvato.movecoachlib.repository.ChallengeSetupSingleton;
import com.melvato.movecoachlib.repository.ChallengeSingleton;
import com.melvato.movecoachlib.repository.ChallengeSpecSingleton;
import com.melvato.movecoachlib.repository.DeclineChallengeInvite;
import com.melvato.movecoachlib.repository.FetchChallengeById;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.CustomTypefaceSpan;
import com.melvato.movecoachlib.util.FontManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.joda.time.DateTime;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ChallengeDashboardFragment extends Fragment {

    private static final String ARG_CHALLENGE_ID = "ARG_CHALLENGE_ID";
    private static final String TAG = ChallengeDashboardFragment.class.getSimpleName();
    private static final String TAG_RULES_FRAGMENT = "TAG_RULES_FRAGMENT";
    private ChallengeSpec challengeSpec;
    private ChallengeSpecSingleton challengeSpecSingleton = ChallengeSpecSingleton.getInstance();
    private ChallengeSetup challengeSetup;
    private ChallengeSetupSingleton challengeSetupSingleton = ChallengeSetupSingleton.getInstance();
    private RecyclerView dashboardRecycler;
    private ChallengeDashboardAdapter challengeDashboardAdapter;
    private TextView dashboardLeftTitle;
    private TextView dashboardLeftRanking;
    private TextView dashboardLeftSubtitle;
    private TextView dashboardCenterTitle;
    private TextView dashboardCenterRanking;
    private TextView dashboardCenterSubtitle;
    private AcceptChallengeInvite acceptChallengeInvite = new AcceptChallengeInvite();
    private FetchChallengeById fetchChallengeById = new FetchChallengeById();
    private DeclineChallengeInvite declineChallengeInvite = new DeclineChallengeInvite();
    private CompositeSubscription dataSubscription = new CompositeSubscription();
    private TextView challengeText;
    private String challengeId = null;
    private ChallengeCountdownView challengeCountdownView;
    private TextView inviteIcon;
    private TextView inviteLabel;
    private View inviteContainer;
    private Button joinButton;
    private Button declineButton;
    private TextView invitationPendingText;
    private NumberFormat nf = new DecimalFormat("##.#");
    private View challengeWinnerGoalView;
    private View unacceptedGoalView;
    private View pendingChallengeView;
    private View joinedChallengeView;
    private TextView unacceptedLeftSubtitle;
    private TextView unacceptedLeftValue;
    private TextView unacceptedLeftTitle;
    private View unnaceptedChallengeCountdownViewContainer;
    private ChallengeCountdownView unacceptedChallengeCountdownView;

    public static ChallengeDashboardFragment newInstance(final String challengeId) {
        ChallengeDashboardFragment fragment = new ChallengeDashboardFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_CHALLENGE_ID, challengeId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (getArguments() != null) {
            challengeId = getArguments().getString(ARG_CHALLENGE_ID);
        }

        if (challengeId == null) {
            getParentFragment().getChildFragmentManager().popBackStack();
        }

        View view = inflater.inflate(R.layout.activity_challenge_dashboard, container, false);


        challengeText = (TextView) view.findViewById(R.id.challenge_text);
        FontManager.setTypeface(challengeText, FontManager.OPENSANS_SEMIBOLD);

        {//joined challenge
            joinedChallengeView = view.findViewById(R.id.joined_challenge_header);

            challengeCountdownView = (ChallengeCountdownView) view.findViewById(R.id.challenge_countdown_view);

            challengeWinnerGoalView = view.findViewById(R.id.challenge_winner_goal_container);

            dashboardLeftTitle = (TextView) view.findViewById(R.id.left_title);
            dashboardLeftRanking = (TextView) view.findViewById(R.id.left_ranking);
            dashboardLeftSubtitle = (TextView) view.findViewById(R.id.left_subtitle);
            dashboardCenterTitle = (TextView) view.findViewById(R.id.center_title);
            dashboardCenterRanking = (TextView) view.findViewById(R.id.center_ranking);
            dashboardCenterSubtitle = (TextView) view.findViewById(R.id.center_subtitle);

            inviteContainer = view.findViewById(R.id.invite_container);
            inviteIcon = (TextView) view.findViewById(R.id.invite_icon);
            inviteLabel = (TextView) view.findViewById(R.id.invite_text);


            FontManager.setTypeface(inviteIcon, FontManager.FONTAWESOME);
            FontManager.setTypeface(inviteLabel, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(dashboardCenterTitle, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(dashboardCenterSubtitle, FontManager.OPENSANS_REGULAR);
            FontManager.setTypeface(dashboardCenterRanking, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(dashboardLeftTitle, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(dashboardLeftRanking, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(dashboardLeftSubtitle, FontManager.OPENSANS_REGULAR);
        }

        {//pending
            pendingChallengeView = view.findViewById(R.id.pending_challenge_header);
            unacceptedChallengeCountdownView = (ChallengeCountdownView) view.findViewById(R.id.unaccepted_challenge_countdown_view);
            unacceptedGoalView = view.findViewById(R.id.unaccepted_goal_container);
            unacceptedLeftTitle = (TextView) view.findViewById(R.id.unaccepted_left_title);
            unacceptedLeftValue = (TextView) view.findViewById(R.id.unaccepted_left_ranking);
            unacceptedLeftSubtitle = (TextView) view.findViewById(R.id.unaccepted_left_subtitle);
            invitationPendingText = (TextView) view.findViewById(R.id.invitation_title);
            joinButton = (Button) view.findViewById(R.id.join_button);
            declineButton = (Button) view.findViewById(R.id.decline_button);
            unnaceptedChallengeCountdownViewContainer = view.findViewById(R.id.unaccepted_challenge_countdown_view_container);

            FontManager.setTypeface(unacceptedLeftSubtitle, FontManager.OPENSANS_REGULAR);
            FontManager.setTypeface(unacceptedLeftValue, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(unacceptedLeftTitle, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(invitationPendingText, FontManager.OPENSANS_BOLD);
        }

        dashboardRecycler = (RecyclerView) view.findViewById(R.id.recycler_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        dashboardRecycler.setLayoutManager(linearLayoutManager);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        showLoading();
        // A join or decline cut off by onPause never answers, so its buttons are enabled again.
        joinButton.setEnabled(true);
        declineButton.setEnabled(true);

        getData();

    }

    private void getData() {
        dataSubscription.add(fetchChallengeById.execute(challengeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Challenge>() {
                    @Override
                    public void call(Challenge challenge) {

                        hideLoading();
                        handleChallengeData(challenge);

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                        if (throwable != null) throwable.printStackTrace();

                        showInternetError();
                    }
                }));
    }

    private void handleChallengeData(Challenge challenge) {

        ((PPMainActivity) getActivity()).setTabTitle(challenge.name);


        ArrayList<Challenge.Participant> participantArrayList = new ArrayList<>();
        participantArrayList.addAll(challenge.participantsList);

        boolean showRank = true;
        if (challenge.type.name.equalsIgnoreCase("race against the clock")) {
            showRank = false;
        }

        challengeDashboardAdapter = new ChallengeDashboardAdapter(participantArrayList, getContext(), showRank);
        dashboardRecycler.setAdapter(challengeDashboardAdapter);

        setupViewForUser(challenge);
    }


    private void setupViewForUser(final Challenge challenge) {

        SpannableStringBuilder ssb = new SpannableStringBuilder(challenge.type.detailDescription + " | See Details");
        Typeface pkFont = FontManager.getTypeface(FontManager.OPENSANS_SEMIBOLD);
        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("", pkFont);
        ssb.setSpan(typefaceSpan, 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ForegroundColorSpan greenForegroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.runcoach_light_blue));
        ssb.setSpan(greenForegroundColorSpan, ssb.toString().indexOf("See Details"), ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                ChallengeSingleton.getInstance().setChallenge(challenge);
                FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(R.id.root_frame, new ChallengeRulesFragment(), TAG_RULES_FRAGMENT);
                fragmentTransaction.commit();
            }
        };

        ssb.setSpan(clickableSpan, ssb.toString().indexOf("See Details"), ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        challengeText.setText(ssb, TextView.BufferType.SPANNABLE);
        challengeText.setMovementMethod(LinkMovementMethod.getInstance());

        //1----------------Challenge is or is not accepted
        if (challenge.self.status.equalsIgnoreCase("pending")) {//challenge has not been accepted

            //Hide joined view and show pending view
            joinedChallengeView.setVisibility(View.GONE);
            pendingChallengeView.setVisibility(View.VISIBLE);


            //Join button
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    joinButton.setEnabled(false);
                    declineButton.setEnabled(false);

                    dataSubscription.add(acceptChallengeInvite.execute(challengeId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Boolean>() {
                                @Override
                                public void call(Boolean challengeReceived) {

                                    if (challengeReceived) {
                                        getData();
                                    } else {
                                        hideLoading();
                                        showInternetError(true);
                                        joinButton.setEnabled(true);
                                        declineButton.setEnabled(true);
                                    }
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {

                                    if (throwable != null) throwable.printStackTrace();

                                    hideLoading();
                                    showInternetError(true);

                                    joinButton.setEnabled(true);
                                    declineButton.setEnabled(true);
                                }
                            }));
                }
            });


            //Decline Button
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showDeclineMessage();


                }
            });


            //Challenge Description
            if (challenge.startMillis > DateTime.now().getMillis()) {//hasn't started yet
                unacceptedGoalView.setVisibility(View.GONE);

                unnaceptedChallengeCountdownViewContainer.setVisibility(View.VISIBLE);
                unacceptedChallengeCountdownView.setVisibility(View.VISIBLE);
                unacceptedChallengeCountdownView.setStartTime(challenge.startMillis);
            } else if (challenge.type.showTimer) {//countdown
                unacceptedGoalView.setVisibility(View.GONE);
                unnaceptedChallengeCountdownViewContainer.setVisibility(View.VISIBLE);
                unacceptedChallengeCountdownView.setVisibility(View.VISIBLE);
                unacceptedChallengeCountdownView.setStartTime(challenge.endMillis);
                unacceptedChallengeCountdownView.setTitle("COUNTDOWN");
            } else {
                unnaceptedChallengeCountdownViewContainer.setVisibility(View.GONE);
                unacceptedChallengeCountdownView.setVisibility(View.GONE);
                unacceptedGoalView.setVisibility(View.VISIBLE);
                unacceptedLeftTitle.setText(challenge.label + " TO GO");
                if (challenge.remaining != 0) {
                    unacceptedLeftValue.setText("" + nf.format(challenge.remaining));
                } else {
                    unacceptedLeftValue.setText("0");
                }

            }

            FontManager.setTypeface(invitationPendingText, FontManager.OPENSANS_BOLD);

        } else {//challenge is accepted

            //Show joined view and hide pending view
            joinedChallengeView.setVisibility(View.VISIBLE);
            pendingChallengeView.setVisibility(View.GONE);


            //Invite Friends Button
            if ((challenge.openInvite || challenge.self.isOwner) && !challenge.status.equalsIgnoreCase("completed")) {//challenge allows participant invites and is not completed
                inviteContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InviteFriendsActivity.startActivity(getContext(), challengeId);
                    }
                });
            } else {//invites are off for this participant or the challenge is completed

                if (!challenge.status.equalsIgnoreCase("completed")) {
                    inviteContainer.setEnabled(true);
                    inviteContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showNoInvitesMessage(challenge.owner.name);
                        }
                    });
                } else
                    inviteContainer.setEnabled(false);

                inviteIcon.setTextColor(getResources().getColor(R.color.runcoach_mid_light_gray));
                inviteLabel.setTextColor(getResources().getColor(R.color.runcoach_mid_light_gray));
            }


            //Challenge Description
            if (challenge.startMillis > DateTime.now().getMillis()) {//hasn't started yet
                challengeWinnerGoalView.setVisibility(View.GONE);
                //set countdown value
                challengeCountdownView.setVisibility(View.VISIBLE);
                challengeCountdownView.setStartTime(challenge.startMillis);
                challengeCountdownView.setTitle("STARTS IN");
            } else if (challenge.type.showTimer) {//countdown
                challengeWinnerGoalView.setVisibility(View.GONE);
                challengeCountdownView.setVisibility(View.VISIBLE);
                challengeCountdownView.setStartTime(challenge.endMillis);
                challengeCountdownView.setTitle("COUNTDOWN");
            } else {
                challengeCountdownView.setVisibility(View.GONE);
                challengeWinnerGoalView.setVisibility(View.VISIBLE);
                if (challenge.remaining > 0) {
                    dashboardLeftRanking.setText("" + nf.format(challenge.remaining));
                } else {
                    dashboardLeftRanking.setText("0");
                }
                dashboardLeftTitle.setText(challenge.label + " to go");
            }

            dashboardCenterSubtitle.setText(challenge.label.toLowerCase() + " completed: " + nf.format(challenge.self.currentValue));

            if (challenge.self.position == 0) {
                dashboardCenterRanking.setText("-");

            } else {

                String challengePositionString = String.valueOf(challenge.self.position);
                char lastCharacter = challengePositionString.charAt(challengePositionString.length() - 1);

                String positionSuffix;
                switch (lastCharacter) {
                    case '0':
                        positionSuffix = "th";
                        break;
                    case '1':
                        positionSuffix = "st";
                        break;
                    case '2':
                        positionSuffix = "nd";
                        break;
                    case '3':
                        positionSuffix = "rd";
                        break;
                    default:
                        positionSuffix = "th";
                }

                // 11th, 12th and 13th take "th" despite their last digit
                int lastTwoDigits = challenge.self.position % 100;
                if (lastTwoDigits >= 11 && lastTwoDigits <= 13) {
                    positionSuffix = "th";
                }

                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(challenge.self.position + positionSuffix);
                spannableStringBuilder.setSpan(new SuperscriptSpan(), spannableStringBuilder.length() - 2, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new RelativeSizeSpan(0.5f), spannableStringBuilder.length() - 2, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dashboardCenterRanking.setText(spannableStringBuilder);
            }
        }
    }


    private String getUnitsToDisplay(String challengeUnits) {

        String unitsToDisplay = "";

        switch (challengeUnits.toLowerCase()) {
            case "kms":
                unitsToDisplay = "KMs";
                break;
            case "mi":
                unitsToDisplay = "Miles";
                break;
            case "workouts":
                unitsToDisplay = "WO";
                break;
            case "points":
                unitsToDisplay = "PTS";
                break;
        }
        return unitsToDisplay;
    }

    @Override
    public void onPause() {
        dataSubscription.clear();
        super.onPause();
    }

    private void showInternetError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle("Error")
                .setMessage("Unable to fetch challenge. Please try again later.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getParentFragment().getChildFragmentManager().popBackStack();
                    }
                });
        builder.show();
    }

    private void showInternetError(final boolean acceptedInvite) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle("Error")
                .setMessage("Unable to " + ((acceptedInvite) ? "join" : "decline") + " challenge. Please try again later.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private void showNoInvitesMessage(String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle("Invites Disabled")
                .setMessage("The invite feature for participants has been turned off by " + name + ", the administrator.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private void showDeclineMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setMessage("Are you sure you want to decline this challenge?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        declineButton.setEnabled(false);
                        joinButton.setEnabled(false);
                        dataSubscription.add(declineChallengeInvite.execute(challengeId)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<Boolean>() {
                                    @Override
                                    public void call(Boolean challengeReceived) {

                                        if (challengeReceived) {
                                            getParentFragment().getChildFragmentManager().popBackStack();
                                        } else {
                                            hideLoading();
                                            showInternetError(false);
                                            joinButton.setEnabled(true);
                                            declineButton.setEnabled(true);
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {

                                        if (throwable != null) throwable.printStackTrace();

                                        hideLoading();
                                        showInternetError(false);
                                        joinButton.setEnabled(true);
                                        declineButton.setEnabled(true);
                                    }
                                }));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private void showLoading() {
        getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        getView().findViewById(R.id.loading).setVisibility(View.GONE);
    }

}
