/*
 * Shows the details of the challenge held by ChallengeSingleton and, depending on whether the
 * current user owns it, offers either a quit action or an invite switch and a cancel action.
 * onCreateView binds and fills the views once, then attaches click and check handlers. Each
 * handler starts a repository request on the io scheduler and handles its Boolean result on the
 * main thread. Pending requests share one CompositeSubscription, which onPause clears; onResume
 * then re-enables the controls and hides the loading view so an interrupted action can be retried.
 * A successful quit or cancel pops two entries from the parent fragment's child back stack, while
 * a failure restores the control and shows an alert dialog.
 */
package com.melvato.movecoachlib.ui.createChallenge;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.Challenge;
import com.melvato.movecoachlib.model.ChallengeSpec;
import com.melvato.movecoachlib.repository.CancelChallenge;
import com.melvato.movecoachlib.repository.ChallengeSingleton;
import com.melvato.movecoachlib.repository.QuitChallenge;
import com.melvato.movecoachlib.repository.UpdateChallengeInviteSetting;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ChallengeRulesFragment extends Fragment {
  private static final String TAG = ChallengeRulesFragment.class.getSimpleName();
  private TextView title;
  private TextView typeLabel;
  private TextView typeValue;
  private TextView descriptionLabel;
  private TextView descriptionValue;
  private TextView activitiesLabel;
  private TextView activitiesValue;
  private TextView startLabel;
  private TextView startValue;
  private TextView endLabel;
  private TextView endValue;
  private TextView participantsLabel;
  private TextView participantsValue;
  private LinearLayout adminContainer;
  private TextView adminLabel;
  private TextView adminValue;
  private LinearLayout inviteContainer;
  private TextView inviteLabel;
  private SwitchCompat inviteSwitch;
  private LinearLayout cancelContainer;
  private TextView cancelIcon;
  private TextView cancelLabel;
  private LinearLayout quitContainer;
  private TextView quitIcon;
  private TextView quitLabel;
  private TextView rulesLabel;
  private TextView rulesValue;

  private View horizontalDividerAdmin;
  private View horizontalDividerInvite;
  private View horizontalDividerCancel;
  private View horizontalDividerQuit;

  /**
   * Read once when the fragment is constructed, not on each onCreateView, so a later replacement
   * of the singleton's challenge is not seen by this instance; a null here makes onCreateView
   * return no view.
   */
  private Challenge challenge = ChallengeSingleton.getInstance().getChallenge();
  private QuitChallenge quitChallenge = new QuitChallenge();
  private CancelChallenge cancelChallenge = new CancelChallenge();
  private UpdateChallengeInviteSetting updateChallengeInviteSetting = new UpdateChallengeInviteSetting();
  /**
   * Holds the pending quit, cancel and invite requests so onPause can unsubscribe them all in one
   * call.
   */
  private CompositeSubscription dataSubscription = new CompositeSubscription();


  @Nullable
  @Override
  public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
    View view = null;

    // With no challenge the method pops the parent's child back stack and returns a null view, so
    // every view field below stays null.
    if (challenge == null) {
      // Escape! This shouldn't happen.
      getParentFragment().getChildFragmentManager().popBackStack();
    } else {
      // Set the title of the tab.
      ((PPMainActivity) getActivity()).setTabTitle(challenge.name);

      view = inflater.inflate(R.layout.fragment_challenge_details, container, false);

      // Fill out the challenge details
      title = (TextView) view.findViewById(R.id.title);
      typeLabel = (TextView) view.findViewById(R.id.type_label);
      typeValue = (TextView) view.findViewById(R.id.type_value);
      descriptionLabel = (TextView) view.findViewById(R.id.description_label);
      descriptionValue = (TextView) view.findViewById(R.id.description_value);
      activitiesLabel = (TextView) view.findViewById(R.id.activities_label);
      activitiesValue = (TextView) view.findViewById(R.id.activities_value);
      startLabel = (TextView) view.findViewById(R.id.start_label);
      startValue = (TextView) view.findViewById(R.id.start_value);
      endLabel = (TextView) view.findViewById(R.id.end_label);
      endValue = (TextView) view.findViewById(R.id.end_value);
      participantsLabel = (TextView) view.findViewById(R.id.participants_label);
      participantsValue = (TextView) view.findViewById(R.id.participants_value);
      adminContainer = (LinearLayout) view.findViewById(R.id.admin_container);
      adminLabel = (TextView) view.findViewById(R.id.admin_label);
      adminValue = (TextView) view.findViewById(R.id.admin_value);
      inviteContainer = (LinearLayout) view.findViewById(R.id.invite_container);
      inviteLabel = (TextView) view.findViewById(R.id.invite_label);
      inviteSwitch = (SwitchCompat) view.findViewById(R.id.invite_switch);
      cancelContainer = (LinearLayout) view.findViewById(R.id.cancel_container);
      cancelIcon = (TextView) view.findViewById(R.id.cancel_icon);
      cancelLabel = (TextView) view.findViewById(R.id.cancel_label);
      quitContainer = (LinearLayout) view.findViewById(R.id.quit_container);
      quitIcon = (TextView) view.findViewById(R.id.quit_icon);
      quitLabel = (TextView) view.findViewById(R.id.quit_label);
      rulesLabel = (TextView) view.findViewById(R.id.rules_label);
      rulesValue = (TextView) view.findViewById(R.id.rules_value);

      // Dividers are plain Views, so no cast is needed; they are hidden together with the sections
      // they separate.
      horizontalDividerAdmin = view.findViewById(R.id.horizontal_divider_admin);
      horizontalDividerInvite = view.findViewById(R.id.horizontal_divider_invite);
      horizontalDividerCancel = view.findViewById(R.id.horizontal_divider_cancel);
      horizontalDividerQuit = view.findViewById(R.id.horizontal_divider_quit);

      // Set fonts
      FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
      FontManager.setTypeface(typeLabel, FontManager.OPENSANS_SEMIBOLD);
      FontManager.setTypeface(descriptionLabel, FontManager.OPENSANS_SEMIBOLD);
      FontManager.setTypeface(activitiesLabel, FontManager.OPENSANS_SEMIBOLD);
      FontManager.setTypeface(startLabel, FontManager.OPENSANS_SEMIBOLD);
      FontManager.setTypeface(endLabel, FontManager.OPENSANS_SEMIBOLD);
      FontManager.setTypeface(participantsLabel, FontManager.OPENSANS_SEMIBOLD);
      FontManager.setTypeface(adminLabel, FontManager.OPENSANS_SEMIBOLD);
      FontManager.setTypeface(inviteLabel, FontManager.OPENSANS_SEMIBOLD);
      FontManager.setTypeface(cancelLabel, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(quitLabel, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(rulesLabel, FontManager.OPENSANS_SEMIBOLD);
      FontManager.setTypeface(typeValue, FontManager.OPENSANS_REGULAR);
      FontManager.setTypeface(descriptionValue, FontManager.OPENSANS_REGULAR);
      FontManager.setTypeface(activitiesValue, FontManager.OPENSANS_REGULAR);
      FontManager.setTypeface(startValue, FontManager.OPENSANS_REGULAR);
      FontManager.setTypeface(endValue, FontManager.OPENSANS_REGULAR);
      FontManager.setTypeface(participantsValue, FontManager.OPENSANS_REGULAR);
      FontManager.setTypeface(adminValue, FontManager.OPENSANS_REGULAR);
      FontManager.setTypeface(rulesValue, FontManager.OPENSANS_SEMIBOLD);
      FontManager.setTypeface(cancelIcon, FontManager.FONTAWESOME);
      FontManager.setTypeface(quitIcon, FontManager.FONTAWESOME);

      // Fill in the values
      typeValue.setText(challenge.type.name);
      descriptionValue.setText(challenge.type.detailDescription);
      StringBuilder workoutNames = new StringBuilder();
      for (ChallengeSpec.Type.WorkoutType workoutType : challenge.workoutTypes) {
        workoutNames.append(workoutType.name);
        workoutNames.append(", ");
      }
      // Guards the empty list: with no workout types the builder is empty and length-2 would be a
      // negative index; the delete removes one character, the comma of the final ", " separator.
      if (workoutNames.length() > 0) {
        workoutNames.delete(workoutNames.length()-2, workoutNames.length()-1);
      }
      activitiesValue.setText(workoutNames);

      // Full month name, day without padding and four-digit year; new DateTime(millis) renders in
      // the default time zone.
      DateTimeFormatter dtf = DateTimeFormat.forPattern("MMMM d, yyyy");
      DateTime startDate = new DateTime(challenge.startMillis);
      // The time suffix is fixed text, so the actual time of day in startMillis is not shown.
      startValue.setText(startDate.toString(dtf) + " at 12:00 AM");

      // An endMillis of 0 means there is no end timestamp, so the challenge's duration text is
      // shown instead of a date.
      if (challenge.endMillis != 0) {
        DateTime endDate = new DateTime(challenge.endMillis);
        endValue.setText(endDate.toString(dtf) + " at 11:59 PM");
      } else {
        endValue.setText(challenge.duration);
      }

      // Concatenated into a String so setText receives text rather than a number.
      participantsValue.setText("" + challenge.participants);

      // The converted text is written back into the shared challenge type, so other readers of the
      // same object also see newlines instead of carriage returns; a null rules string throws
      // here.
      challenge.type.rules = challenge.type.rules.replace("\r", "\n");
      rulesValue.setText(challenge.type.rules);

      // Quick test for whether we are the admin.
      if (!challenge.self.isOwner) {
        adminContainer.setVisibility(View.VISIBLE);
        adminValue.setText(challenge.owner.name);
        inviteContainer.setVisibility(View.GONE);
        horizontalDividerInvite.setVisibility(View.GONE);
        cancelContainer.setVisibility(View.GONE);
        horizontalDividerCancel.setVisibility(View.GONE);

        // Set up the "Quit Challenge" handler.
        if (challengeIsNotOver() && challenge.self.status.equalsIgnoreCase("joined")) {
          quitContainer.setVisibility(View.VISIBLE);
          quitLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Disabling the label before the request stops a second tap from starting a
              // duplicate quit while the first is pending.
              quitLabel.setEnabled(false);
              showLoading();

              // Actually quit the challenge.
              dataSubscription.add(quitChallenge
                  .execute(challenge.id)
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(new Action1<Boolean>() {
                                 @Override
                                 public void call(Boolean success) {
                                   if (success) {
                                     // Bring us back to the list of challenges
                                     getParentFragment().getChildFragmentManager().popBackStack();
                                     getParentFragment().getChildFragmentManager().popBackStack();
                                   } else {
                                     hideLoading();
                                     showInternetError("quit");
                                     quitLabel.setEnabled(true);
                                   }
                                 }
                               },
                      new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                          // The stack trace is printed only when a Throwable is present; the
                          // recovery steps run either way.
                          if (throwable != null) {
                            throwable.printStackTrace();
                          }
                          hideLoading();
                          showInternetError("quit");
                          quitLabel.setEnabled(true);
                        }
                      }));
            }
          });
        } else {
          quitContainer.setVisibility(View.GONE);
        }
      } else {
        // Owners never see the admin or quit rows; invite and cancel appear only while the
        // challenge is not over.
        adminContainer.setVisibility(View.GONE);
        horizontalDividerAdmin.setVisibility(View.GONE);
        quitContainer.setVisibility(View.GONE);
        horizontalDividerQuit.setVisibility(View.GONE);

        // Show the invite switch and cancel button if the challenge hasn't finished yet.
        if (challengeIsNotOver()) {
          inviteContainer.setVisibility(View.VISIBLE);
          // The switch is set to the stored openInvite value before the listener is attached, so
          // this initial setChecked sends no update request.
          inviteSwitch.setChecked(challenge.openInvite);
          inviteSwitch.setOnCheckedChangeListener(checkedChangeListener);
          cancelContainer.setVisibility(View.VISIBLE);

          // Set up the "cancel" challenge handler.
          cancelLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Disable button and show loading cursor
              showLoading();
              cancelLabel.setEnabled(false);
              // Follows the same shape as quit: success pops two entries, while a false result or
              // an error restores the label and alerts with the verb "cancel".
              dataSubscription.add(cancelChallenge.execute(challenge.id)
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(new Action1<Boolean>() {
                               @Override
                               public void call(Boolean success) {
                                 if (success) {
                                   // Bring us back to the list of challenges
                                   getParentFragment().getChildFragmentManager().popBackStack();
                                   getParentFragment().getChildFragmentManager().popBackStack();
                                 } else {
                                   hideLoading();
                                   showInternetError("cancel");
                                   cancelLabel.setEnabled(true);
                                 }
                               }
                             },
                      new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                          if (throwable != null) {
                            throwable.printStackTrace();
                          }
                          hideLoading();
                          showInternetError("cancel");
                          cancelLabel.setEnabled(true);
                        }
                      }));
            }
          });
        } else {
          // Once the challenge is over, owners get no action rows at all.
          inviteContainer.setVisibility(View.GONE);
          cancelContainer.setVisibility(View.GONE);
        }
      }
    }

    return view;
  }

  /**
   * True unless status equals "completed" or "disbanded", ignoring case; any other status,
   * including an unknown one, counts as not over, and a null status throws.
   */
  private boolean challengeIsNotOver() {
    return !challenge.status.equalsIgnoreCase("completed") && !challenge.status.equalsIgnoreCase("disbanded");
  }

  /**
   * Inserts verb into a fixed sentence; for example "cancel" gives "Unable to cancel challenge.
   * Please try again later." The dialog is built from getContext, so the fragment must be
   * attached.
   */
  private void showInternetError(String verb) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle("Error")
        .setMessage("Unable to " + verb + " challenge. Please try again later.")
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                  }
                }
        );

    builder.show();
  }

  /**
   * Sends the new switch state as the invite setting and disables the switch until the request
   * finishes; on failure it flips the switch back so it shows the value it had before the tap.
   */
  private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(final CompoundButton buttonView,
                                 final boolean isChecked) {

      inviteSwitch.setEnabled(false);
      // Send it out to the network.
      dataSubscription.add(updateChallengeInviteSetting
          .execute(challenge.id, isChecked)
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Action1<Boolean>() {
                           @Override
                           public void call(Boolean success) {
                              inviteSwitch.setEnabled(true);
                             if (!success) {
                               // The listener is detached while reverting; otherwise setChecked
                               // would fire this listener again and send the old value as a new
                               // request.
                               inviteSwitch.setOnCheckedChangeListener(null);
                               inviteSwitch.setChecked(!isChecked);
                               inviteSwitch.setOnCheckedChangeListener(checkedChangeListener);
                               showInternetError("change invite setting for");
                             }
                           }
                         },
              new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                  // The error path reverts the same way as a false result but alerts first, and it
                  // does not print the throwable.
                  showInternetError("change invite setting for");
                  inviteSwitch.setOnCheckedChangeListener(null);
                  inviteSwitch.setChecked(!isChecked);
                  inviteSwitch.setOnCheckedChangeListener(checkedChangeListener);
                  inviteSwitch.setEnabled(true);
                }
              }));
    }
  };

  @Override
  public void onResume() {
    super.onResume();
    // A request cut off by onPause never answers, so its control and the loading view are reset
    // here and the user can try again.
    if (getView() != null) {
      // These fields are set only in onCreateView; getView() is null when that method returned no
      // view, which skips this block.
      hideLoading();
      quitLabel.setEnabled(true);
      cancelLabel.setEnabled(true);
      inviteSwitch.setEnabled(true);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // clear() unsubscribes pending requests, so their callbacks never run after pause, but the
    // composite stays usable for later adds. onResume re-enables what a request cut off here
    // disabled.
    dataSubscription.clear();
  }

  /**
   * Looks up the loading view in the fragment's root on each call; calling it while getView() is
   * null throws NullPointerException.
   */
  private void showLoading() {
    getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
  }

  private void hideLoading() {
    getView().findViewById(R.id.loading).setVisibility(View.GONE);
  }
}
