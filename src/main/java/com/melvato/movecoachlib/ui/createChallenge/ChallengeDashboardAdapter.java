/*
 * Feeds a RecyclerView with a challenge leaderboard: one header row at position 0, followed by a
 * row for each participant in list order. View types are the two layout resource ids, so
 * onCreateViewHolder inflates by type, and onBindViewHolder shifts the position by one to index
 * the participant list. The header holder sets its fonts and column layout once when created,
 * based on whether rankings are shown. Participant rows show rank, photo, name, office, a total or
 * a trophy, and a pending-request tag.
 */
package com.melvato.movecoachlib.ui.createChallenge;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.Challenge;
import com.melvato.movecoachlib.util.FontManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * The participant list is held as passed, not copied.
 */
public class ChallengeDashboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String TAG = ChallengeDashboardAdapter.class.getSimpleName();

    private List<Challenge.Participant> items;
    private Context context;
    /**
     * Keeps at most one fractional digit and drops a trailing zero: 12.34 becomes "12.3" and 5.0
     * becomes "5".
     */
    private NumberFormat nf = new DecimalFormat("##.#");
    /**
     * Shared by both holder types: hides the rank column in items and the place label in the
     * header.
     */
    private boolean showRanking = true;

    public ChallengeDashboardAdapter(List<Challenge.Participant> items, Context context, boolean showRanking) {
        this.items = items;
        this.context = context;
        this.showRanking = showRanking;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type so onCreateViewHolder can inflate straight from
        // it.
        return (position == 0) ? R.layout.row_challenge_dashboard_header : R.layout.row_challenge_dashboard_item;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty participant list still shows the header.
        return items.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        if (viewType == R.layout.row_challenge_dashboard_header) {
            View v = inflater.inflate(R.layout.row_challenge_dashboard_header, viewGroup, false);
            viewHolder = new DashboardHeaderViewHolder(v);
        } else {
            View v = inflater.inflate(R.layout.row_challenge_dashboard_item, viewGroup, false);
            viewHolder = new DashboardItemViewHolder(v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The header has no bound data; its content is fixed in its constructor.
        if (viewHolder instanceof DashboardHeaderViewHolder) {

            DashboardHeaderViewHolder vh = (DashboardHeaderViewHolder) viewHolder;


        }

        if (viewHolder instanceof DashboardItemViewHolder) {
            DashboardItemViewHolder vh = (DashboardItemViewHolder) viewHolder;
            // Position 1 maps to participant 0 because the header takes position 0.
            vh.setData(items.get(position - 1));
        }
    }


    public class DashboardItemViewHolder extends RecyclerView.ViewHolder {
        private TextView ranking;
        private ImageView image;
        private TextView name;
        private TextView location;
        private TextView total;
        private View divider;
        private TextView capsule;

        public DashboardItemViewHolder(View v) {
            super(v);
            ranking = (TextView) v.findViewById(R.id.ranking);
            image = (ImageView) v.findViewById(R.id.user_image);
            name = (TextView) v.findViewById(R.id.name);
            location = (TextView) v.findViewById(R.id.location);
            total = (TextView) v.findViewById(R.id.total);
            divider = v.findViewById(R.id.horizontal_divider);
            capsule = (TextView) v.findViewById(R.id.capsule);

        }

        /**
         * Every branch sets visibility, text, size, colour and font again because recycled holders
         * keep values from the previous participant.
         */
        public void setData(Challenge.Participant item) {
            if (showRanking) {
                ranking.setVisibility(View.VISIBLE);
                // A position of 0 is shown as " -" instead of a rank, such as "3." for position 3.
                if (item.position != 0) {
                    ranking.setText(item.position + ".");
                } else {
                    ranking.setText(" -");
                }
            } else {
                ranking.setVisibility(View.GONE);
            }

            // Memory and disk caching are both off, so the photo is fetched again on every bind.
            Glide.with(context)
                    .load(item.imageUrl)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(image);

            name.setText(item.name);
            location.setText(item.office);

            // Winners get a gold trophy glyph drawn with the FontAwesome font in place of their
            // total; the others show the formatted value and its label, such as "12.3 mi".
            if (item.isWinner) {
                total.setText(context.getString(R.string.fa_trophy));
                total.setTextSize(32);
                total.setTextColor(Color.parseColor("#D4AF37"));
                FontManager.setTypeface(total, FontManager.FONTAWESOME);
            } else {
                total.setText(nf.format(item.currentValue) + " " + item.valueLabel);
                total.setTextSize(12);
                total.setTextColor(context.getResources().getColor(R.color.runcoach_dark_gray));
                FontManager.setTypeface(total, FontManager.OPENSANS_REGULAR);
            }

            // A join time of 0 marks a participant whose request has not been accepted, shown with
            // the pending tag.
            if (item.joinedMillis == 0) {
                capsule.setText("request pending");
                capsule.setVisibility(View.VISIBLE);
            } else {
                capsule.setVisibility(View.GONE);
            }
            FontManager.setTypeface(capsule, FontManager.OPENSANS_SEMIBOLD);

            FontManager.setTypeface(ranking, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(name, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(location, FontManager.OPENSANS_REGULAR);

        }
    }

    public class DashboardHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView place;
        private TextView total;
        private TextView team;

        public DashboardHeaderViewHolder(View v) {
            super(v);
            place = (TextView) v.findViewById(R.id.place_label);
            total = (TextView) v.findViewById(R.id.total_label);
            team = (TextView) v.findViewById(R.id.team_label);

            FontManager.setTypeface(place, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(team, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(total, FontManager.OPENSANS_BOLD);

            // The adapter's context must be an AppCompatActivity; any other context makes this
            // cast throw ClassCastException.
            DisplayMetrics metrics = new DisplayMetrics();
            ((AppCompatActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Density converts dp to pixels: 86 dp at density 2.0 is 172 px, and 12 dp at density
            // 1.5 is 18 px, rounded up by ceil.
            float logicalDensity = metrics.density;

            // With rankings shown, the team label moves right to leave room for the place column;
            // without them it sits near the left edge.
            if (showRanking) {
                place.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) team.getLayoutParams();
                params.leftMargin = (int) Math.ceil(86 * logicalDensity);
                team.setLayoutParams(params);
            } else {
                place.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) team.getLayoutParams();
                params.leftMargin = (int) Math.ceil(12 * logicalDensity);
                team.setLayoutParams(params);
            }

        }
    }
}
