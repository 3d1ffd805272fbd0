/*
 * Goals screen. PPGoalsFragment requests the race list on every resume and swaps child fragments
 * in its container: a loading view first, then PPGoalsUIFragment on success,
 * PPDisconnectedFragment on failure, or a logout on code 91. PPGoalsUIFragment parses the JSON
 * string from its arguments and fills three sections: the current goal from the first "goalRace"
 * entry, upcoming races from "futureRace" and past races from "pastRace". It adds one GoalItemView
 * per upcoming or past entry. GoalItemView builds a row from a single goal object, and for past
 * goals it also loads a medal image. Taps in all three classes open PPWebViewActivity pages built
 * from RuncoachAPI URL templates and the stored user id.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.ui.PPBaseFragment;
import com.melvato.movecoachlib.ui.PPDisconnectedFragment;
import com.melvato.movecoachlib.ui.PPLoadingFragment;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PPGoalsFragment extends PPBaseFragment {

  private static String TAG = "PPGoalsFragment";

  /**
   * Holds the pending race-list request. clear() in onPause unsubscribes it but keeps the
   * composite usable, so the next onResume can add a new request.
   */
  private CompositeSubscription subscriptions = new CompositeSubscription();

  public PPGoalsFragment() {
    // Required empty public constructor
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_pplayout, container, false);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads on every resume, so changes made in the web pages this screen opens are shown when
    // the user returns.
    doGetGoals();
  }

  @Override
  public void onPause() {
    // Clearing before super.onPause drops the request so its callbacks do not run while the
    // fragment is paused.
    subscriptions.clear();
    super.onPause();
  }

  private void doGetGoals() {
    final UserProfile user = SharedPrefs.getUser();
    // Without a stored user nothing happens: no loading view and no request, and the container
    // keeps whatever it showed before.
    if (user != null) {
      // The loading placeholder fills the container until one of the callbacks below replaces it.
      getChildFragmentManager().beginTransaction().replace(R.id.container,
          new PPLoadingFragment()).commitAllowingStateLoss();

      RuncoachApiV2 api =
          RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);

      subscriptions.add(
          api.getRaceList()
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Action1<Response<JsonObject>>() {
                @Override
                public void call(final Response<JsonObject> jsonObjectResponse) {
                  // Responses that arrive while paused, and non-2xx HTTP responses, change
                  // nothing, so the loading view stays in place.
                  if (!isPaused() && jsonObjectResponse.isSuccessful()) {
                    final JsonObject result = jsonObjectResponse.body();
                    final SafeJsonObject json = new SafeJsonObject(result);
                    // On "success" the whole body is serialized back to a string and passed to the
                    // UI fragment, which parses it again with org.json.
                    if (json.getString("status").equals("success")) {
                      getChildFragmentManager().beginTransaction()
                          .setCustomAnimations(R.anim.support_fade_in, R.anim.support_fade_out)
                          .replace(R.id.container, PPGoalsUIFragment.newInstance(result.toString(), null))
                          .commitAllowingStateLoss();

                    } else {
                      final int code = json.getInt("code");
                      // Code 91 logs the user out. Any other code shows the disconnected view.
                      if (code == 91) {
                        Log.e(TAG, "Expired or invalid token");
                        App.logout(getActivity());

                      } else {
                        getChildFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.support_fade_in, R.anim.support_fade_out)
                            .replace(R.id.container, new PPDisconnectedFragment()).commitAllowingStateLoss();
                      }
                    }
                  }
                }
              }, new Action1<Throwable>() {
                @Override
                public void call(final Throwable throwable) {
                  // Any error the observable emits, such as a network failure, replaces the
                  // loading view with the disconnected view.
                  getChildFragmentManager().beginTransaction()
                      .setCustomAnimations(R.anim.support_fade_in, R.anim.support_fade_out)
                      .replace(R.id.container, new PPDisconnectedFragment()).commitAllowingStateLoss();
                }
              }));
    }
  }

  /**
   * Renders a goals payload that it receives as a JSON string argument. It builds everything in
   * onCreateView and keeps no fields.
   */
  public static class PPGoalsUIFragment extends PPBaseFragment {

    private static final String TAG = "PPGoalsUIFragment";
    private static final String ARG_JSON = "ARG_JSON";
    private static final String ARG_PATH = "ARG_PATH";

    public PPGoalsUIFragment() {
      // Required
    }

    /**
     * Stores both strings in the arguments so they survive when the system re-creates the
     * fragment.
     */
    public static PPGoalsUIFragment newInstance(final String json, final String path) {
      final PPGoalsUIFragment f = new PPGoalsUIFragment();
      final Bundle args = new Bundle();
      args.putString(ARG_JSON, json);
      args.putString(ARG_PATH, path);
      f.setArguments(args);
      return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {

      final View v = inflater.inflate(R.layout.fragment_ppgoals, container, false);

      final View currentGoalWrapper = v.findViewById(R.id.current_goal_wrapper);
      final View currentGoalLabel = v.findViewById(R.id.current_goal_label);
      final TextView currentGoalName = (TextView) v.findViewById(R.id.current_goal_name);
      final TextView currentGoalDetails = (TextView) v.findViewById(R.id.current_goal_details);
      final View editDetailsLabel = v.findViewById(R.id.edit_details_label);
      final Button setGoalButton = (Button) v.findViewById(R.id.set_goal_button);

      final View currentGoalStatsWrapper = v.findViewById(R.id.current_goal_stats_wrapper);
      final View goalCountdownLabel = v.findViewById(R.id.goal_countdown_label);
      final TextView goalCountdown = (TextView) v.findViewById(R.id.goal_countdown);
      final TextView goalCountdownDays = (TextView) v.findViewById(R.id.goal_countdown_days);
      final TextView goalTargetText = (TextView) v.findViewById(R.id.goal_target_text);
      final TextView goalTargetIcon = (TextView) v.findViewById(R.id.goal_target_icon);

      v.findViewById(R.id.upcoming_goals_wrapper);
      final View upcomingGoalsLabel = v.findViewById(R.id.upcoming_goals_label);
      final ViewGroup upcomingGoalsContainer = (ViewGroup) v.findViewById(R.id.upcoming_goals_container);
      final Button addRaceButton = (Button) v.findViewById(R.id.add_race_button);

      final View pastGoalsLabel = v.findViewById(R.id.past_goals_label);
      v.findViewById(R.id.past_goals_wrapper);
      final ViewGroup pastGoalsContainer = (ViewGroup) v.findViewById(R.id.past_goals_container);

      FontManager.setTypeface(currentGoalLabel, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(currentGoalName, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(currentGoalDetails, FontManager.OPENSANS_SEMIBOLD);
      FontManager.setTypeface(editDetailsLabel, FontManager.FONTAWESOME);
      FontManager.setTypeface(setGoalButton, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(goalCountdownLabel, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(goalCountdown, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(goalCountdownDays, FontManager.OPENSANS_SEMIBOLD);
      FontManager.setTypeface(goalTargetText, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(goalTargetIcon, FontManager.FONTAWESOME);
      FontManager.setTypeface(upcomingGoalsLabel, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(addRaceButton, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(pastGoalsLabel, FontManager.OPENSANS_BOLD);

      // If the string fails to parse, goalsJson stays null and all three sections keep their
      // layout defaults. The add-race button is still wired below.
      final String json = getArguments().getString(ARG_JSON);
      JSONObject goalsJson = null;
      try {
        goalsJson = new JSONObject(json);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      if (goalsJson != null) {
        final JSONArray curGoals = goalsJson.optJSONArray("goalRace");
        // Only the first entry counts as the current goal. For example, with [A, B] the screen
        // shows A and ignores B.
        if (curGoals != null && curGoals.length() > 0) {
          final JSONObject curGoal = curGoals.optJSONObject(0);
          if (curGoal != null) {
            // When a current goal exists, the set-goal button is hidden and the goal's fields fill
            // the header.
            setGoalButton.setVisibility(View.GONE);
            currentGoalName.setText(curGoal.optString("name"));
            currentGoalDetails.setText(curGoal.optString("dateFormatted"));
            goalCountdown.setText(curGoal.optString("countDown"));
            goalTargetText.setText(curGoal.optString("targetText"));
            editDetailsLabel.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(final View v) {
                navigateToEditGoalWebView(curGoal.optString("id"));
              }
            });
            // optString returns "" for a missing key. An empty or malformed colour makes
            // Color.parseColor throw, the catch handles it, and the icon keeps its default colour.
            final String hexColor = curGoal.optString("targetState");
            if (hexColor != null) {
              try {
                final int color = Color.parseColor(hexColor);
                goalTargetIcon.setTextColor(color);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
        } else {
          // An empty or missing "goalRace" array hides the current-goal blocks and leaves the
          // set-goal button to open the add-goal page.
          currentGoalWrapper.setVisibility(View.GONE);
          currentGoalStatsWrapper.setVisibility(View.GONE);

          setGoalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              final String url = String.format(RuncoachAPI.ADD_GOAL_URL, SharedPrefs.getUser().userId);
              final String title = getString(R.string.set_goal_button);
              PPWebViewActivity.startActivity(getActivity(), url, title, true, false);
            }
          });
        }

        final JSONArray futureGoals = goalsJson.optJSONArray("futureRace");
        if (futureGoals != null && futureGoals.length() > 0) {
          // Each entry that is a JSON object becomes one row in insertion order. Entries that are
          // not objects are skipped.
          for (int i = 0; i < futureGoals.length(); i ++) {
            final JSONObject futureGoal = futureGoals.optJSONObject(i);
            if (futureGoal != null) {
              final GoalItemView goalItem = new GoalItemView(getContext(), futureGoal);
              upcomingGoalsContainer.addView(goalItem);
            }
          }
        }

        final JSONArray pastGoals = goalsJson.optJSONArray("pastRace");
        if (pastGoals != null && pastGoals.length() > 0) {
          for (int i = 0; i < pastGoals.length(); i ++) {
            final JSONObject pastGoal = pastGoals.optJSONObject(i);
            if (pastGoal != null) {
              // isPast = true makes the row load a medal image instead of hiding it.
              final GoalItemView goalItem = new GoalItemView(getContext(), pastGoal, true);
              pastGoalsContainer.addView(goalItem);
            }
          }
        }
      }

      // This button is wired whether or not the JSON parsed.
      addRaceButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          final String url = String.format(RuncoachAPI.ADD_RACE_URL, SharedPrefs.getUser().userId);
          final String title = getString(R.string.add_race);
          PPWebViewActivity.startActivity(getContext(), url, title, true, false);
        }
      });

      return v;
    }

    /**
     * Formats the EDIT_GOAL_URL template with the stored user's id and the given goal id, then
     * opens it with the edit-goal title.
     */
    private void navigateToEditGoalWebView(final String goalId) {
      final String url = String.format(RuncoachAPI.EDIT_GOAL_URL, SharedPrefs.getUser().userId,
          goalId);
      final String title = getString(R.string.edit_goal);
      PPWebViewActivity.startActivity(getActivity(), url, title, true, false);
    }
  }

  /**
   * A single goal row. The constructor inflates the row layout into this LinearLayout and fills it
   * from one goal JSON object.
   */
  public static class GoalItemView extends LinearLayout {

    /**
     * Convenience constructor that builds an upcoming-goal row, which has no medal.
     */
    public GoalItemView(Context context, final JSONObject json) {
      this(context, json, false);
    }

    public GoalItemView(final Context context, final JSONObject goal, final boolean isPast) {
      super(context);
      // Passing this as the root attaches the inflated layout to this view, so the lookups below
      // find the row's children.
      final View item = inflate(context, R.layout.fragment_ppgoal_item, this);
      final View goalItemWrapper = item.findViewById(R.id.goal_item_wrapper);
      TextView goalItemName = (TextView) item.findViewById(R.id.goal_item_name);
      TextView goalItemDetails = (TextView) item.findViewById(R.id.goal_item_details);
      TextView goalItemStats = (TextView) item.findViewById(R.id.goal_item_stats);
      ImageView goalItemMedal = (ImageView) item.findViewById(R.id.goal_item_medal);

      FontManager.setTypeface(goalItemName, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(goalItemDetails, FontManager.OPENSANS_SEMIBOLD);
      FontManager.setTypeface(goalItemStats, FontManager.OPENSANS_SEMIBOLD);

      goalItemName.setText(goal.optString("name"));
      final String distance = goal.optString("distance");
      final String date = goal.optString("dateFormatted");
      // Missing distance or date fields become empty strings inside the goal_details format.
      String details = context.getString(R.string.goal_details, distance, date);
      goalItemDetails.setText(details);

      // Each non-empty stat is appended, and time and pace are each followed by four spaces. For
      // example, time "25:00", no pace and vo2 "45" give the time text, four spaces, then the vo2
      // text.
      String goalStats = "";
      final String time = goal.optString("timeFormatted");
      final String pace = goal.optString("pace");
      final String vv02 = goal.optString("vo2");

      if (time.length() > 0) {
        goalStats += context.getString(R.string.goal_time, time) + "    ";
      }
      if (pace.length() > 0) {
        goalStats += context.getString(R.string.goal_pace, pace) + "    ";
      }
      if (vv02.length() > 0) {
        goalStats += context.getString(R.string.goal_vv02, vv02);
      }
      // If time, pace and vo2 are all empty, the stats line is hidden.
      if (goalStats.length() > 0) {
        goalItemStats.setText(goalStats);
      } else {
        goalItemStats.setVisibility(View.GONE);
      }

      if (isPast) {
        String imageUrl = goal.optString("medalUrl");
        Log.i(TAG, imageUrl);
        if (imageUrl.length() > 0) {
          // Absolute http or https URLs are used as they are. A relative path such as "img.png"
          // gets API_BASE_URL put in front of it.
          if (!imageUrl.startsWith("http:") && !imageUrl.startsWith("https:")) {
            imageUrl = RuncoachAPI.API_BASE_URL + imageUrl;
          }
          Log.i(TAG, imageUrl);
          // Memory and disk caching are both off, so the medal is fetched from the network each
          // time a row is built. The placeholder shows until the image loads.
          Glide.with(getContext())
              .load(imageUrl)
              .placeholder(R.drawable.medal_placeholder_circle)
              .skipMemoryCache(true)
              .diskCacheStrategy(DiskCacheStrategy.NONE)
              .into(goalItemMedal);
        }
      } else {
        // Upcoming rows have no medal, so the image view is removed from the layout.
        goalItemMedal.setVisibility(View.GONE);
      }

      final String goalID = goal.optString("id");
      // Tapping any row, upcoming or past, opens the edit-race page for that goal's id.
      goalItemWrapper.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          final String url = String.format(RuncoachAPI.EDIT_RACE_URL, SharedPrefs.getUser().userId,
              goalID);
          final String title = context.getString(R.string.edit_race);
          PPWebViewActivity.startActivity(context, url, title, true, false);
        }
      });
    }
  }
}
