/*
 * Fills a RecyclerView with one title header, then the leaderboard rows, then the challenge rows,
 * all from lists passed in at construction. getItemViewType and onBindViewHolder share one
 * position scheme. Position 0 is the header, positions 1 to the leaderboard count map to
 * leaderboard entries, and later positions map to challenges offset by the leaderboard count plus
 * one. A challenge whose id is SPECIAL, in any case, is drawn as a separator title rather than a
 * tappable row. Tapping a leaderboard or challenge row replaces the root_frame container through
 * the supplied FragmentManager and adds that step to the back stack, so Back returns to this list.
 */
package com.melvato.movecoachlib.ui.createChallenge;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.model.ChallengeData;
import com.melvato.movecoachlib.model.PPLeaderboardData;
import com.melvato.movecoachlib.repository.userAppScreen;
import com.melvato.movecoachlib.ui.leaderboard.company.PPChallengesCompanyFragment;
import com.melvato.movecoachlib.ui.leaderboard.exec.PPChallengesExecFragment;
import com.melvato.movecoachlib.ui.leaderboard.office.PPChallengesOfficeFragment;
import com.melvato.movecoachlib.ui.leaderboard.subcomp.PPChallengesSubcompFragment;
import com.melvato.movecoachlib.ui.leaderboard.subcompany.PPChallengesSubcompanyFragment;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.Log;

import java.util.List;

public class ChallengesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    private static final String TAG = ChallengesAdapter.class.getSimpleName();
    userAppScreen UserAppScreen = new userAppScreen();


    /**
     * Holds one tappable row; the same holder binds either a leaderboard entry or a challenge,
     * depending on which setData overload onBindViewHolder calls.
     */
    public class ChallengesItemViewHolder extends RecyclerView.ViewHolder {
        private TextView name, participants, participantsTitle;
        private Button rightArrow;
        private View root, divider;
        private ImageView image;

        public ChallengesItemViewHolder(View v) {
            super(v);
            root = v;
            name = (TextView) v.findViewById(R.id.leaderboard_name);
            participants = (TextView) v.findViewById(R.id.leaderboard_participants_value);
            image =  (ImageView) v.findViewById(R.id.leaderboard_image);
            rightArrow = (Button) v.findViewById(R.id.right_arrow);
            participantsTitle = (TextView) v.findViewById(R.id.leaderboard_participants_title);
            divider = v.findViewById(R.id.horizontal_divider);
        }

        /**
         * Picks the destination fragment and the image from the leaderboard type. Remote images
         * skip Glide's memory and disk caches, so each bind fetches API_BASE_URL plus the entry's
         * relative imageUrl again.
         */
        public void setData(final PPLeaderboardData.Leaderboard leaderboard) {
            name.setText(leaderboard.name);
            participants.setText(leaderboard.participants + "");
            setFonts();
            // Hides the divider only under the very last row of the whole list, where the count
            // includes the header.
            showDivider(isEndOfLists(getAdapterPosition()));

                // leaderboard type
                Log.i(TAG, "leaderboard");
                // The fragment is built at bind time and captured by the click listener, so the
                // same instance serves every tap until the row is bound again.
                Fragment f;
                switch (leaderboard.leaderboardType) {
                    case COMPANY:
                        f = new PPChallengesCompanyFragment();
                        Glide.with(context).load(RuncoachAPI.API_BASE_URL + leaderboard.imageUrl).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
                        break;
                    case OFFICE:
                        f = PPChallengesOfficeFragment.newInstance(leaderboard.id);
                        // Clearing cancels any pending load left on this recycled ImageView, so a
                        // late remote image cannot overwrite the local icon set below.
                        Glide.clear(image);
                        if (App.isSalesforce()) {
                            image.setImageResource(R.drawable.fa_building);
                        }
                        else {
                            image.setImageResource(R.drawable.fa_users);
                        }
                        break;
                    case EXEC:
                        f = PPChallengesExecFragment.newInstance(leaderboard.id);
                        Glide.with(context).load(RuncoachAPI.API_BASE_URL + leaderboard.imageUrl).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
                        break;
                    case SUBCOMP:
                        f = PPChallengesSubcompFragment.newInstance(leaderboard.id);
                        Glide.with(context).load(RuncoachAPI.API_BASE_URL + leaderboard.imageUrl).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
                        break;
                    case SUBCOMPANY:
                        f = new PPChallengesSubcompanyFragment();
                        Glide.with(context).load(RuncoachAPI.API_BASE_URL + leaderboard.imageUrl).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
                        break;
                    default:
                        // Unknown types get no destination fragment, and the block below then sets
                        // no new click listener.
                        f = null;
                }

                if (f != null) {
                    final Fragment fragment = f;
                    root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Replace plus addToBackStack means Back pops the leaderboard screen
                            // and restores this list inside root_frame.
                            FragmentTransaction transaction = fm.beginTransaction();
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            transaction.addToBackStack(null);
                            transaction.replace(R.id.root_frame, fragment, TAG);
                            transaction.commit();
                        }
                    });
                }
        }

        /**
         * Unlike leaderboards, the challenge image loads from the challenge's own image value
         * without the API base prefix. The dashboard fragment is created only when the row is
         * tapped.
         */
        public void setData(final ChallengeData.Challenge challenge) {
            name.setText(challenge.name);
            participants.setText(challenge.participants + "");
            Glide.with(context).load(challenge.image).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
            setFonts();

            showDivider(isEndOfLists(getAdapterPosition()));

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.root_frame, ChallengeDashboardFragment.newInstance(challenge.id), TAG);
                    transaction.commit();
                }
            });
        }


        /**
         * GONE rather than INVISIBLE, so the last row does not keep the divider's space.
         */
        private void showDivider(boolean isEnd) {
            if (isEnd) {
                divider.setVisibility(View.GONE);
            }
            else {
                divider.setVisibility(View.VISIBLE);
            }
        }

        private void setFonts() {
            FontManager.setTypeface(rightArrow, FontManager.FONTAWESOME);

            FontManager.setTypeface(participantsTitle, FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(name, FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(participants, FontManager.OPENSANS_REGULAR);

        }
    }

    public class ChallengesHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView title;

        public ChallengesHeaderViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
        }

        public void setData(String s) {
            title.setText(s);
            FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
        }
    }

    /**
     * Draws a SPECIAL challenge as a plain title line instead of a navigable row.
     */
    public class ChallengesSeparatorViewHolder extends RecyclerView.ViewHolder {
        private TextView title;

        public ChallengesSeparatorViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            // The listener does nothing; registering it makes the row clickable, so taps land on
            // it without opening anything.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        public void setData(String s) {
            title.setText(s);
            FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
        }
    }

    /**
     * The constructor stores these list references as given, and counts and bindings read their
     * sizes live, so the owner must notify the adapter after changing them.
     */
    private List<ChallengeData.Challenge> challenges;
    private List<PPLeaderboardData.Leaderboard> leaderboardItems;
    private String title;
    /**
     * Used by both row click listeners to swap fragments in root_frame.
     */
    private FragmentManager fm;
    /**
     * Context handed to Glide for every image load.
     */
    private Context context;

    public ChallengesAdapter(String title, List<PPLeaderboardData.Leaderboard> leaderboardItems, List<ChallengeData.Challenge> challenges, Context c, FragmentManager fm) {
        this.title = title;
        this.challenges = challenges;
        this.leaderboardItems = leaderboardItems;
        this.fm = fm;
        context = c;
    }

    @Override
    public int getItemViewType(int position) {
        // Worked example with 2 leaderboards and 3 challenges: position 0 is the header and 1 and
        // 2 are ordinary rows. Positions 3 to 5 check challenges 0 to 2 (position minus 2 minus
        // 1), and one whose id equals SPECIAL ignoring case becomes a separator. Layout ids double
        // as view-type keys, so onCreateViewHolder inflates the id it receives.
        return position == 0 ? R.layout.challenges_row_header : (position > leaderboardItems.size() && challenges.get(position - leaderboardItems.size() - 1).id.equalsIgnoreCase("SPECIAL")) ? R.layout.challenges_row_separator :  R.layout.challenges_row;
    }

    @Override
    public int getItemCount() {
        // Header plus both lists, so with both lists empty the adapter still shows one row, the
        // title.
        return leaderboardItems.size() + 1 + challenges.size();
    }

    private boolean isEndOfLists(int position) {
        // With 2 leaderboards and 3 challenges the count is 6, so only position 5 counts as the
        // end.
        return (position == getItemCount()-1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Stays null only for a view type outside the three layouts, which getItemViewType never
        // returns.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View v;

        if (viewType == R.layout.challenges_row_header) {
            v = inflater.inflate(R.layout.challenges_row_header, viewGroup, false);
            viewHolder = new ChallengesHeaderViewHolder(v);

        } else if (viewType == R.layout.challenges_row) {
            v = inflater.inflate(R.layout.challenges_row, viewGroup, false);
            viewHolder = new ChallengesItemViewHolder(v);
        }
        else if (viewType == R.layout.challenges_row_separator) {
            v = inflater.inflate(R.layout.challenges_row_separator, viewGroup, false);
            viewHolder = new ChallengesSeparatorViewHolder(v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ChallengesHeaderViewHolder) {
            ChallengesHeaderViewHolder vh = (ChallengesHeaderViewHolder) viewHolder;
            vh.setData(title);
        }
        if (viewHolder instanceof ChallengesItemViewHolder) {
            ChallengesItemViewHolder vh = (ChallengesItemViewHolder) viewHolder;
            // Position 0 always gets a header holder, so here position is at least 1 and position
            // minus 1 is a valid leaderboard index.
            if (position <= leaderboardItems.size()) {
                vh.setData(leaderboardItems.get(position - 1));
            }

            else if (position > leaderboardItems.size()) {
                vh.setData(challenges.get(position - leaderboardItems.size() - 1));
            }

        }
        if (viewHolder instanceof ChallengesSeparatorViewHolder) {
            ChallengesSeparatorViewHolder vh = (ChallengesSeparatorViewHolder) viewHolder;
            // Separators use the challenge's name as their title text, indexed the same way as
            // ordinary challenge rows.
            vh.setData(challenges.get(position - leaderboardItems.size() - 1).name);
        }
    }

}
