/*
 * Challenges tab. On each onResume it fetches leaderboard data on an IO thread and handles it on
 * the main thread; only when that reply allows creating challenges does it also fetch challenges
 * and show the create button. Both results feed one ChallengesAdapter built from the shared
 * leaderboards, challenges and challengeName fields, and the adapter is rebuilt on each reply.
 * Both subscriptions live in one CompositeSubscription that onPause clears, so replies that arrive
 * after a pause are dropped. Navigation goes through the parent fragment's child manager, so the
 * fragment must sit inside a parent that owns R.id.root_frame.
 */
package com.melvato.movecoachlib.ui.leaderboard;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.ChallengeData;
import com.melvato.movecoachlib.model.PPLeaderboardData;
import com.melvato.movecoachlib.repository.FetchChallengeData;
import com.melvato.movecoachlib.repository.FetchLeaderboardData;
import com.melvato.movecoachlib.ui.createChallenge.ChallengeDashboardFragment;
import com.melvato.movecoachlib.ui.createChallenge.ChallengesAdapter;
import com.melvato.movecoachlib.ui.createChallenge.SelectChallengeTypeActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import java.util.ArrayList;

import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PPChallengesFragment extends Fragment {

    private static final String TAG = "PPChallengesFragment";

    private FetchLeaderboardData fetchLeaderboardData = new FetchLeaderboardData();
    /**
     * Holds both fetch subscriptions. clear() in onPause unsubscribes them but, unlike
     * unsubscribe(), leaves the container usable for the next onResume.
     */
    private CompositeSubscription challengeDataSubscription = new CompositeSubscription();
    private FetchChallengeData fetchChallengeData = new FetchChallengeData();

    private RecyclerView recyclerView;
    private View createChallengeView;
    private TextView createChallengePlusSign;
    private TextView createChallengeText;
    /**
     * Filled by handleLeaderBoardData and reused when the challenge reply rebuilds the adapter, so
     * both lists show together.
     */
    private ArrayList<PPLeaderboardData.Leaderboard> leaderboards = new ArrayList<>();
    /**
     * Flat list that the adapter renders: real challenges mixed with section marker entries made
     * by getNewDummyChallenge.
     */
    private ArrayList<ChallengeData.Challenge> challenges = new ArrayList<>();
    private ChallengesAdapter challengesAdapter;
    private String challengeName = "";

    /**
     * Casts the host activity to PPMainActivity to set the tab title, so hosting in any other
     * activity throws ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((PPMainActivity) getActivity()).setTabTitle("Challenges");

        View view = inflater.inflate(R.layout.fragment_challenges, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(linearLayoutManager);

        createChallengeView = view.findViewById(R.id.create_challenge_container);
        createChallengePlusSign = (TextView) view.findViewById(R.id.create_challenge_plus_sign);
        createChallengeText = (TextView) view.findViewById(R.id.create_challenge_text);

        // Only the text, not the plus sign or the container, opens the challenge type selection.
        createChallengeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectChallengeTypeActivity.startActivity(getContext());
            }
        });

        FontManager.setTypeface(createChallengePlusSign, FontManager.FONTAWESOME);
        FontManager.setTypeface(createChallengeText, FontManager.OPENSANS_BOLD);

        return view;
    }

    /**
     * Rebuilds the leaderboards in a fixed order (company, subcompany, subcomp, office, exec),
     * skipping null levels. It then installs a new adapter with the current challenges, which are
     * empty on the first load or still hold those from an earlier resume.
     */
    private void handleLeaderBoardData(PPLeaderboardData leaderBoardData) {
        leaderboards.clear();
        challengeName = leaderBoardData.challengeName;

        if (leaderBoardData.company != null) {
            leaderboards.add(leaderBoardData.company);
        }
        if (leaderBoardData.subcompany != null) {
            leaderboards.add(leaderBoardData.subcompany);
        }
        if (leaderBoardData.subcomp != null) {
            leaderboards.add(leaderBoardData.subcomp);
        }
        if (leaderBoardData.office != null) {
            leaderboards.add(leaderBoardData.office);
        }
        if (leaderBoardData.exec != null) {
            leaderboards.add(leaderBoardData.exec);
        }

        // A new adapter is built per reply, so it always holds the current name and lists.
        // getParentFragment() must not be null here.
        ChallengesAdapter challengesAdapter = new ChallengesAdapter(challengeName, leaderboards, challenges, getContext(), getParentFragment().getChildFragmentManager());
        recyclerView.setAdapter(challengesAdapter);
        challengesAdapter.notifyDataSetChanged();
    }

    /**
     * Makes a placeholder entry marked with id SPECIAL, with the section title as its name, which
     * serves as a header in the flat list.
     */
    private ChallengeData.Challenge getNewDummyChallenge(String titleName){
        ChallengeData data = new ChallengeData();
        ChallengeData.Challenge c = data.new Challenge();
        c.id = "SPECIAL";
        c.name = titleName;
        return c;
    }
    /**
     * Active challenges come first with no header, then pending, unstarted and completed, each
     * preceded by its header only when the group is non-empty. Example: 2 active, 0 pending, 1
     * unstarted and 0 completed give [a1, a2, unstarted header, u1].
     */
    private void handleChallengeData(ChallengeData.Challenges challengeData) {
        challenges.clear();

        challenges.addAll(challengeData.active);

        if (challengeData.pending.size() > 0) {
            challenges.add(getNewDummyChallenge("pending"));
        }
        challenges.addAll(challengeData.pending);

        if (challengeData.unstarted.size() > 0) {
            challenges.add(getNewDummyChallenge("unstarted"));
        }
        challenges.addAll(challengeData.unstarted);

        if (challengeData.completed.size() > 0) {
            challenges.add(getNewDummyChallenge("completed"));
        }
        challenges.addAll(challengeData.completed);

        ChallengesAdapter challengesAdapter = new ChallengesAdapter(challengeName, leaderboards, challenges, getContext(), getParentFragment().getChildFragmentManager());
        recyclerView.setAdapter(challengesAdapter);
        challengesAdapter.notifyDataSetChanged();
    }

    /**
     * Data is refetched on every resume, so returning to the tab shows fresh results.
     */
    @Override
    public void onResume() {
        super.onResume();
        subscribeToLeaderboardData();
    }

    @Override
    public void onPause() {
        super.onPause();
        challengeDataSubscription.clear();
    }

    /**
     * The loading spinner shows until the leaderboard reply or error arrives; the challenge fetch
     * that follows has no spinner. Challenges are requested only after the leaderboard data is
     * handled, so the challenge adapter includes the leaderboards from this reply.
     */
    private void subscribeToLeaderboardData() {
        loading(true);
        challengeDataSubscription.add(fetchLeaderboardData.execute().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<PPLeaderboardData>() {
            @Override
            public void call(PPLeaderboardData ppLeaderBoardData) {
                loading(false);
                handleLeaderBoardData(ppLeaderBoardData);
                // One flag controls both the challenge fetch and the create button; when it is
                // false, challenges are not refetched and the button is hidden.
                if(ppLeaderBoardData.showCreateChallenges){
                    subscribeToChallengeData();
                    showCreateChallenges();
                } else {
                    hideCreateChallenges();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (throwable != null) throwable.printStackTrace();
                loading(false);
                showInternetError();
            }
        }, Actions.empty()));

    }

    private void showCreateChallenges() {
        createChallengeView.setVisibility(View.VISIBLE);
    }

    private void hideCreateChallenges() {
        createChallengeView.setVisibility(View.GONE);
    }

    private void subscribeToChallengeData() {
        challengeDataSubscription.add(fetchChallengeData.execute().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ChallengeData>() {
            @Override
            public void call(ChallengeData challengeData) {
                handleChallengeData(challengeData.challenges);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (throwable != null) throwable.printStackTrace();
                showChallengeError();
            }
        }));
    }

    /**
     * Uses getView(), so it may only run while the view exists; the subscriptions are cleared in
     * onPause, which runs before the view is destroyed.
     */
    private void loading(boolean loading) {
        if (loading) {
            getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.loading).setVisibility(View.GONE);
        }
    }

    private void showInternetError() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Error").setMessage("Unable to fetch leaderboard. Please try again later.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showChallengeError() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Error").setMessage("Unable to fetch challenges. Please try again later.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    /**
     * Opens the dashboard for a linked challenge on top of the list in the parent's root frame,
     * with a back-stack entry; a null id does nothing.
     */
    public void checkForLinkToChallenge(String challengeId){
        if(challengeId != null ){
            FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.replace(R.id.root_frame, ChallengeDashboardFragment.newInstance(challengeId), TAG);
            transaction.commit();
        }
    }
}
