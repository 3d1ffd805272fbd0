/*
 * Shows a settings screen with two rows that open web pages (account settings, schedule and
 * history), an audio-feedback switch and a profile-privacy switch. onCreateView wires the views,
 * and it may at once open a page chosen by the path argument given to newInstance. onResume
 * fetches the user profile and the coach together. A loading child fragment is shown until both
 * arrive; then the privacy switch is set and the settings view crossfades in, or on any error a
 * disconnected fragment replaces the loader. Every subscription goes into one
 * CompositeSubscription that onPause clears, so callbacks stop touching views after the fragment
 * is paused.
 */
package com.melvato.movecoachlib;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melvato.movecoachlib.model.Coach;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.repository.coach.CoachRepository;
import com.melvato.movecoachlib.ui.PPBaseFragment;
import com.melvato.movecoachlib.ui.PPDisconnectedFragment;
import com.melvato.movecoachlib.ui.PPLoadingFragment;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SubSettingsFragment extends PPBaseFragment {
    /**
     * Argument key for the optional path, which selects a page to open right away.
     */
    private static final String ARG_PATH = "ARG_PATH";
    private static final String TAG = "SubSettingsFragment";

    private View mSettingsView;
    private View disconnectedView;
    private TextView mProfilePrivacyLabel;
    private SwitchCompat mProfilePrivacySwitch;
    private CoachRepository coachRepository = new CoachRepository();
    /**
     * onPause calls clear rather than unsubscribe, so this same composite accepts new
     * subscriptions on the next resume.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * path may be null, in which case onCreateView opens nothing.
     */
    public static SubSettingsFragment newInstance(String path) {
        SubSettingsFragment fragment = new SubSettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ppsubsettings, container, false);

        mSettingsView = view.findViewById(R.id.settings);

        View accountSettings = view.findViewById(R.id.account_settings);
        View accountSettingsText = view.findViewById(R.id.account_settings_text);
        View accountSettingsArrow = view.findViewById(R.id.account_settings_arrow);

        View scheduleHistory = view.findViewById(R.id.schedule_history);
        View scheduleHistoryText = view.findViewById(R.id.schedule_history_text);
        View scheduleHistoryArrow = view.findViewById(R.id.schedule_history_arrow);

        View audioFeedbackText = view.findViewById(R.id.audio_feedback_text);
        final TextView audioFeedbackLabel = (TextView) view.findViewById(R.id.audio_feedback_label);
        final SwitchCompat audioFeedbackSwitch = (SwitchCompat) view.findViewById(R.id.audio_feedback_switch);

        View profilePrivacyText = view.findViewById(R.id.profile_privacy_text);
        mProfilePrivacyLabel = (TextView) view.findViewById(R.id.profile_privacy_label);
        mProfilePrivacySwitch = (SwitchCompat) view.findViewById(R.id.profile_privacy_switch);

        FontManager.setTypeface(accountSettingsText, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(scheduleHistoryText, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(audioFeedbackText, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(profilePrivacyText, FontManager.OPENSANS_SEMIBOLD);

        FontManager.setTypeface(accountSettingsArrow, FontManager.FONTAWESOME);
        FontManager.setTypeface(scheduleHistoryArrow, FontManager.FONTAWESOME);

        accountSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToAccountSettings();
            }
        });
        scheduleHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToScheduleAndHistory();
            }
        });

        // The saved value is applied before the listener is attached, so this initial setChecked
        // does not write the preference back.
        audioFeedbackSwitch.setChecked(SharedPrefs.enableAudio());
        audioFeedbackLabel.setText(SharedPrefs.enableAudio() ? R.string.settings_enabled : R.string.settings_disabled);
        audioFeedbackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                audioFeedbackLabel.setText(isChecked ? R.string.settings_enabled : R.string.settings_disabled);
                SharedPrefs.enableAudio(isChecked);
            }
        });

        // This listener is set before getData calls setChecked. When a loaded profile flips the
        // switch, it runs too: it saves the user and sends the value to the server again.
        mProfilePrivacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mProfilePrivacyLabel.setText(isChecked ? R.string.settings_private : R.string.settings_public);

                UserProfile user = SharedPrefs.getUser();
                // The privacy state is stored on the user as the string "Private" or "Public" and
                // saved locally before the request is sent.
                user.showProfile = isChecked ? "Private" : "Public";
                SharedPrefs.setUser(user);

                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
                // Both the response and any error are ignored, so the local preference stays
                // changed even if the server call fails.
                subscriptions.add(api.setUserProfile(user.showProfile)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Response<JsonObject>>() {
                            @Override
                            public void call(Response<JsonObject> jsonObjectResponse) {

                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {

                            }
                        }));
            }
        });

        // The path is compared case-insensitively with string resources, and an unmatched path
        // opens nothing.
        String path = getArguments().getString(ARG_PATH);
        if (path != null) {
            if (path.equalsIgnoreCase(getString(R.string.path_account_settings))) {
                navigateToAccountSettings();
            } else if (path.equalsIgnoreCase(getString(R.string.path_sync_service))) {
                navigateToSyncDevice();
            } else if (path.equalsIgnoreCase(getString(R.string.path_schedule_history))) {
                navigateToScheduleAndHistory();
            }
            // The argument is removed after use, so recreating the view does not navigate again.
            getArguments().remove(ARG_PATH);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getData();
    }

    private void getData() {
        // The settings view stays hidden and a loading fragment fills the container until data
        // arrives; commitAllowingStateLoss lets this run even after state has been saved.
        mSettingsView.setVisibility(View.GONE);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.settings_container, new PPLoadingFragment())
                .commitAllowingStateLoss();

        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);

        // The profile request runs on the io scheduler and its result is observed on the scheduler
        // named mainThread.
        Observable<Response<JsonObject>> userInfoObservable =
                api.getUserProfile().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        // zip waits for one item from each source. The coach value is not put into the result, but
        // it must still arrive, and an error from either source goes to the error callback below.
        Observable<Coach> coachObservable = coachRepository.getCoach();

        Observable<CombinedSettingsPageData> combinedDataObservable = Observable.zip(
                userInfoObservable,
                coachObservable,
                new Func2<Response<JsonObject>, Coach, CombinedSettingsPageData>() {
                    @Override
                    public CombinedSettingsPageData call(Response<JsonObject> jsonObjectResponse, Coach coach) {
                        CombinedSettingsPageData combinedSettingsPageData = new CombinedSettingsPageData();
                        // Two checks must pass: the HTTP response must be successful, and then the
                        // body status must be "success" with a non-null "response" object. A throw
                        // in either check reaches the subscriber as an error, which shows the
                        // disconnected fragment.
                        if (!jsonObjectResponse.isSuccessful()) {
                            throw new RuntimeException("Unsuccessful response for movecoachapi/v3/user/profile/");
                        }

                        JsonObject result = jsonObjectResponse.body();

                        SafeJsonObject json = new SafeJsonObject(result);
                        String status = json.getString("status");
                        SafeJsonObject response = json.getSafeJsonObject("response");

                        if (!status.equals("success") || response == null) {
                            throw new RuntimeException("Unsuccessful response for /movecoachapi/v3/user/profile/");
                        }

                        JsonObject jsonUser = SafeJsonObject.getJsonObject(result, "response");
                        // The user is rebuilt from the raw "response" object with the last saved
                        // token and stored, and the navigate methods read userId from that stored
                        // user.
                        UserProfile user = new UserProfile(SharedPrefs.getLastUserToken(), jsonUser);
                        SharedPrefs.setUser(user);

                        combinedSettingsPageData.userProfile = user;

                        return combinedSettingsPageData;
                    }
                }
        );

        subscriptions.add(combinedDataObservable.subscribe(new Action1<CombinedSettingsPageData>() {
            @Override
            public void call(CombinedSettingsPageData combinedSettingsPageData) {
                // Handle community profile privacy setting
                UserProfile user = combinedSettingsPageData.userProfile;
                mProfilePrivacySwitch.setChecked(user.isPrivateProfile());
                mProfilePrivacyLabel.setText(user.isPrivateProfile() ? R.string.settings_private : R.string.settings_public);

                // Fade-Out progress loader, and Fade-In container
                View loadingView = getView().findViewById(R.id.loading_icon);
                if (loadingView != null) {
                    App.crossfadeViews(mSettingsView, loadingView);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.support_fade_in, R.anim.support_fade_out)
                        .replace(R.id.settings_container, new PPDisconnectedFragment())
                        .commitAllowingStateLoss();

                if (disconnectedView != null) {
                    disconnectedView.setVisibility(View.VISIBLE);
                }
            }
        }));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing here drops an in-flight profile fetch and any pending privacy upload; onResume
        // fetches the data again.
        subscriptions.clear();
    }

    private void navigateToScheduleAndHistory() {
        // The user id is formatted into the URL pattern. The two boolean flags passed to the web
        // activity are (true, false) here and for account settings, and (false, true) for device
        // sync.
        String url = String.format(RuncoachAPI.SCHEDULE_HISTORY_URL, SharedPrefs.getUser().userId);
        String title = getString(R.string.settings_schedule_history);
        PPWebViewActivity.startActivity(getActivity(), url, title, true, false);
    }

    private void navigateToAccountSettings() {
        String url = String.format(RuncoachAPI.ACCOUNT_SETTINGS_URL, SharedPrefs.getUser().userId);
        String title = getString(R.string.settings_account_settings);
        PPWebViewActivity.startActivity(getActivity(), url, title, true, false);
    }

    private void navigateToSyncDevice() {
        String url = String.format(RuncoachAPI.SYNC_DEVICE_URL, SharedPrefs.getUser().userId);
        String title = getString(R.string.settings_sync_device);
        PPWebViewActivity.startActivity(getActivity(), url, title, false, true);
    }

    /**
     * Holds the zipped result handed to the subscriber; only the user profile is filled.
     */
    private static class CombinedSettingsPageData {
        public UserProfile userProfile;
    }
}
