/*
 * Shows the app's settings screen: it wires each row to a mail app, browser page, web view,
 * sub-settings screen, logout prompt or invite dialog, and fills in the coach and subscription
 * rows from the network. On every resume, getData zips the user profile request with the coach
 * request and swaps a loading fragment for the settings view, while getSubscriptionInfo fills the
 * subscription row when purchases are allowed. Both requests, and the invite-validation fetch, go
 * into one CompositeSubscription that onPause clears, so nothing delivered after a pause touches
 * the views. An optional path argument from newInstance can jump straight to a sub-screen when the
 * view is created.
 */
package com.melvato.movecoachlib.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.Coach;
import com.melvato.movecoachlib.model.InviteEmailValidation;
import com.melvato.movecoachlib.model.SubscriptionInfo;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.repository.FetchInviteEmailValidations;
import com.melvato.movecoachlib.repository.FetchSubscriptionInfo;
import com.melvato.movecoachlib.repository.coach.CoachRepository;
import com.melvato.movecoachlib.repository.userAppScreen;
import com.melvato.movecoachlib.ui.dialogs.InviteUserDialog;
import com.melvato.movecoachlib.ui.iap.ManageSubscriptionsActivity;
import com.melvato.movecoachlib.ui.iap.TrialFinishedActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import retrofit2.Response;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Either network load failing puts PPDisconnectedFragment into the settings container and shows
 * the disconnected view; a later resume starts both loads again.
 */
public class PPSettingsFragment extends PPBaseFragment {
    private static final String TAG = PPSettingsFragment.class.getSimpleName();
    private static final String ARG_PATH = "ARG_PATH";
    /**
     * Both URL constants are built once when the class loads, from the app_type string plus a .com
     * host and a fixed path, so App.getContext() must already be usable by then.
     */
    private static final String URL_PRIVACY_POLICY = "https://" + App.getContext().getString(R.string.app_type) + ".com/privacy";
    private static final String URL_TERMS_AND_CONDITIONS = "https://" + App.getContext().getString(R.string.app_type) +  ".com/toc";
    private String _path;
    /**
     * Each fragment instance owns its own fetchers, and getData, getSubscriptionInfo and
     * getEmailValidations call them again on every resume or tap rather than caching results.
     */
    private FetchSubscriptionInfo fetchSubscriptionInfo = new FetchSubscriptionInfo();
    private FetchInviteEmailValidations fetchInviteEmailValidations = new FetchInviteEmailValidations();
    private CoachRepository coachRepository = new CoachRepository();

    private View mSettingsView;
    private View disconnectedView;
    private TextView coachTitle;
    private TextView coachSubtitle;
    private ImageView coachImage;
    private View coachContainer;
    private View coachArrow;
    private View subscriptionDivider;

    private View subscriptionSettingsContainer;
    private View subscriptionSettingsTextTop;
    private TextView subscriptionSettingsTextBottom;
    private Button subscriptionSettingsManageButton;
    private TextView subscriptionName;
    private TextView subscriptionEndDate;

    private String STATE_PATH = "PATH";
    /**
     * Set on the first invite tap and cleared on dialog dismiss, fetch error, or a pause that
     * drops a pending fetch. Repeated taps in between start no second fetch and no second dialog.
     */
    private boolean inviteDialogShowing = false;
    /**
     * Kept apart from the composite so onPause can tell whether the invite fetch is still pending,
     * the one case in which no dialog will ever reset inviteDialogShowing.
     */
    private Subscription inviteSubscription;
    /**
     * Holds every network subscription. clear() unsubscribes and empties it but leaves it usable,
     * so the next onResume can add to it again.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Its execute call reports the "settings" screen when the top-level settings row is tapped.
     */
    userAppScreen UserAppScreen  = new userAppScreen ();

    public PPSettingsFragment(){ }
    /**
     * The only constructor path that sets the arguments bundle, and onCreateView calls
     * getArguments() without a null check, so instances must be created here.
     */
    public static PPSettingsFragment newInstance(String path) {
        PPSettingsFragment fragment = new PPSettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ppsettings, container, false);

        // Kept as a field because getData hides it on each load and crossfades it back in once
        // data arrives.
        mSettingsView = view.findViewById(R.id.settings);

        View sync_device = view.findViewById(R.id.sync_device);
        View sync_device_text = view.findViewById(R.id.sync_device_text);
        View sync_device_arrow = view.findViewById(R.id.sync_device_arrow);
        View top_level_settings = view.findViewById(R.id.top_level_settings);
        View top_level_settings_text = view.findViewById(R.id.top_level_settings_text);
        View top_level_settings_arrow = view.findViewById(R.id.top_level_settings_arrow);
        View logout = view.findViewById(R.id.logout);
        subscriptionSettingsContainer = view.findViewById(R.id.subscription_settings);
        subscriptionSettingsTextTop = view.findViewById(R.id.subscription_text);
        subscriptionSettingsTextBottom = (TextView)view.findViewById(R.id.ends_or_renews_text);
        subscriptionSettingsManageButton = (Button)view.findViewById(R.id.subscriptions_manage);
        subscriptionEndDate = (TextView)view.findViewById(R.id.subscription_end_date);
        subscriptionName = (TextView)view.findViewById(R.id.subscription_name);

        View invite = view.findViewById(R.id.invite);
        View invite_divider = view.findViewById(R.id.invite_divider);

        // When App.isRunnersWorld() is true, the invite row and its divider are removed from
        // layout.
        if(App.isRunnersWorld()) {
            invite_divider.setVisibility(View.GONE);
            invite.setVisibility(View.GONE);
        }
        disconnectedView = view.findViewById(R.id.disconnected);
        coachTitle = (TextView) view.findViewById(R.id.coach_title);
        coachSubtitle = (TextView) view.findViewById(R.id.coach_subtitle);
        coachImage = (ImageView) view.findViewById(R.id.coach_image);
        coachContainer = view.findViewById(R.id.coach_container);
        coachArrow = view.findViewById (R.id.coach_arrow);
        subscriptionDivider = view.findViewById(R.id.subscription_divider);
        View blog = view.findViewById(R.id.blog);
        View blog_text = view.findViewById(R.id.blog_text);
        View blog_arrow = view.findViewById(R.id.blog_arrow);
        View workout_videos = view.findViewById(R.id.workout_videos);
        View workout_videos_text = view.findViewById(R.id.workout_videos_text);
        View workout_videos_arrow = view.findViewById(R.id.workout_videos_arrow);
        View privacy_policy = view.findViewById(R.id.privacy_policy);
        View terms_and_conditions = view.findViewById(R.id.terms_and_conditions);

        // Text labels get the OPENSANS faces, and the arrow views get FONTAWESOME so their
        // characters draw with that typeface.
        FontManager.setTypeface(sync_device_text, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(top_level_settings_text, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(workout_videos_text, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(blog_text, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(logout, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(sync_device_arrow, FontManager.FONTAWESOME);
        FontManager.setTypeface(blog_arrow, FontManager.FONTAWESOME);
        FontManager.setTypeface(workout_videos_arrow, FontManager.FONTAWESOME);
        FontManager.setTypeface(top_level_settings_arrow, FontManager.FONTAWESOME);
        FontManager.setTypeface(invite,FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(coachTitle, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(coachSubtitle, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(coachArrow, FontManager.FONTAWESOME);
        FontManager.setTypeface(privacy_policy, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(terms_and_conditions, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(subscriptionSettingsTextBottom, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(subscriptionSettingsTextTop, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(subscriptionSettingsManageButton, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(subscriptionEndDate, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(subscriptionName, FontManager.OPENSANS_SEMIBOLD);

        coachContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The support address comes from a string resource formatted with the app_type
                // string, and App.isRunnersWorld() replaces it with a fixed address.
                String email = getString(R.string.settings_email_address, getString(R.string.app_type));

                if (App.isRunnersWorld()) {
                    email = "support@fitness-app.example";
                }

                String[] addresses = {email};
                // ACTION_SENDTO with the address passed in EXTRA_EMAIL opens a compose screen
                // already addressed.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
                // Checking resolveActivity first avoids the exception startActivity throws when no
                // app can handle the intent; without a mail app, the address is shown in a Toast
                // instead.
                if (emailIntent.resolveActivity(App.getContext().getPackageManager()) != null) {
                    startActivity(emailIntent);
                } else {
                    Toast.makeText(getActivity(), email, Toast.LENGTH_SHORT).show();
                }
            }
        });

        sync_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToSyncDevice();
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation first: only the positive button calls App.logout, and the
                // negative button just lets the dialog close.
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.settings_log_out_confirm))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                App.logout(getActivity());
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show();
            }
        });

        blog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens RuncoachAPI.BLOG_URL, or a partner page when App.isRunnersWorld() is true,
                // in whatever app handles ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK starts it in a
                // separate task.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(RuncoachAPI.BLOG_URL));
                if (App.isRunnersWorld()) {
                    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://partner-magazine.example"));
                }
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(browserIntent);
            }
        });

        workout_videos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent;

                // The isRuncoach check picks one of two video channels. The isRunnersWorld check
                // runs after it, so its page wins whenever both flags are true.
                if (App.isRuncoach()) {
                    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/exampletraining"));
                } else {
                    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/CHANNEL_ID"));
                }

                if (App.isRunnersWorld()) {
                    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://partner-magazine.example/videos"));
                }

                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(browserIntent);
            }
        });


        top_level_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen report and its callbacks run without blocking, so navigation on the
                // next line happens at once whatever the report's outcome.
                UserAppScreen.execute("settings",new userAppScreen.Callback() {
                    @Override
                    public void onSuccess() {
                    }
                    @Override
                    public void onFail() {
                    }
                });
                // When an ARG_PATH was supplied, the sub-settings intent still carries it on later
                // taps, because _path persists on the fragment.
                navigateToSubSettings();
            }
        });

        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the fetch starts, so a second tap while the request is in
                // flight does nothing.
                if (!inviteDialogShowing) {
                    inviteDialogShowing = true;
                    getEmailValidations();
                }
            }
        });

        privacy_policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the app_type-based constant, and App.isRunnersWorld() swaps in a
                // partner host instead. Terms and conditions below follow the same pattern with
                // the /toc path.
                String url = URL_PRIVACY_POLICY;
                if (App.isRunnersWorld()) {
                    String releaseType = "";

                    if (releaseType.equals("dev")) {
                        url = "https://plandev.partner-magazine.example/privacy";
                    }
                    else {
                        url = "https://plan.partner-magazine.example/privacy";
                    }
                }

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        terms_and_conditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = URL_TERMS_AND_CONDITIONS;
                if (App.isRunnersWorld()) {
                    String releaseType = "";

                    if (releaseType.equals("dev")) {
                        url = "https://plandev.partner-magazine.example/toc";
                    }
                    else {
                        url = "https://plan.partner-magazine.example/toc";
                    }
                }

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        // A non-null path is stored in _path and matched without regard to case against three
        // string resources. An unmatched path only sets _path and opens nothing.
        String path = getArguments().getString(ARG_PATH);
        if (path != null) {
            _path = path;
            // Account settings and schedule history both end at navigateToSubSettings; only the
            // sync-service path opens a different screen.
            if (path.equalsIgnoreCase(getString(R.string.path_account_settings))) {
                navigateToAccountSettings();
            } else if (path.equalsIgnoreCase(getString(R.string.path_sync_service))) {
                navigateToSyncDevice();
            } else if (path.equalsIgnoreCase(getString(R.string.path_schedule_history))) {
                navigateToSubSettings();
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so returning from a sub-screen or another app
        // reloads the coach and subscription rows.
        getData();
        getSubscriptionInfo();
    }

    private void getData() {
        // The settings view is hidden and PPLoadingFragment placed in the container before the
        // requests start. commitAllowingStateLoss lets the swap go through even if the state has
        // already been saved.
        mSettingsView.setVisibility(View.GONE);
        getChildFragmentManager().beginTransaction().replace(R.id.settings_container,new PPLoadingFragment()).commitAllowingStateLoss();

        // The profile request goes to the io scheduler, with results observed on the main thread.
        // The coach observable's threading is left to CoachRepository.
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);

        Observable<Response<JsonObject>> userInfoObservable = api.getUserProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        Observable<Coach> coachObservable = coachRepository.getCoach();

        // zip waits for one value from each source and passes both to the function below. Any
        // exception thrown there, or an error from either source, goes to the error handler
        // instead of the success handler.
        Observable<CombinedSettingsPageData> combinedDataObservable = Observable.zip(userInfoObservable,
                coachObservable, new Func2<Response<JsonObject>, Coach, CombinedSettingsPageData>() {
                    @Override
                    public CombinedSettingsPageData call(Response<JsonObject> jsonObjectResponse, Coach coach) {
                        CombinedSettingsPageData combinedSettingsPageData = new CombinedSettingsPageData();

                        // An HTTP status outside 2xx fails the whole page before the body is
                        // parsed.
                        if (!jsonObjectResponse.isSuccessful()) {
                            throw new RuntimeException("Unsuccessful response for movecoachapi/v3/user/profile/");
                        }

                        JsonObject result = jsonObjectResponse.body();
                        SafeJsonObject json = new SafeJsonObject(result);
                        // The body must have status "success" and a "response" object. For
                        // example, a body whose status is "error" throws here, so the user is not
                        // stored and the disconnected view is shown.
                        String status = json.getString("status");
                        SafeJsonObject response = json.getSafeJsonObject("response");
                        if (!status.equals("success") || response == null) {
                            throw new RuntimeException("Unsuccessful response for /movecoachapi/v3/user/profile/");
                        }

                        JsonObject jsonUser = SafeJsonObject.getJsonObject(result, "response");
                        // The parsed profile is paired with the last saved token and written to
                        // SharedPrefs as a side effect of loading the page, which
                        // navigateToSyncDevice later reads.
                        UserProfile user = new UserProfile(SharedPrefs.getLastUserToken(), jsonUser);
                        SharedPrefs.setUser(user);

                        combinedSettingsPageData.userProfile = user;

                        // A null coach is treated like a failed request, so the page never shows a
                        // coach row without a name.
                        if (coach == null) {
                            throw new RuntimeException("Unsuccessful response for /coach");
                        }
                        combinedSettingsPageData.coach = coach;

                        return combinedSettingsPageData;
                    }
                });

        // Added to the composite so onPause's clear() cancels it and no result reaches views of a
        // paused fragment.
        subscriptions.add(combinedDataObservable
                .subscribe(new Action1<CombinedSettingsPageData>() {
                    @Override
                    public void call(CombinedSettingsPageData combinedSettingsPageData) {
                        Coach coach = combinedSettingsPageData.coach;
                        // Only the coach is read here: the contact text is formatted with the
                        // coach's name.
                        coachSubtitle.setText(getResources().getString(R.string.settings_contact, coach.name));
                        // Memory and disk caching are both off, so the coach image is fetched
                        // again on every load. The placeholder shows until the image arrives or if
                        // it fails.
                        Glide.with(PPSettingsFragment.this.getContext())
                                .load(coach.image)
                                .placeholder(R.drawable.coach_image)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(coachImage);

                        // The loading icon is searched for from the fragment's root view. The
                        // crossfade, and hiding of the disconnected view, happen only when that
                        // icon is found.
                        View loadingView = getView().findViewById(R.id.loading_icon);
                        if (null != loadingView) {
                            disconnectedView.setVisibility(View.GONE);
                            App.crossfadeViews(mSettingsView, loadingView);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Same fallback as the subscription error handler: the disconnected
                        // fragment fades in over the loading one and the disconnected view is
                        // shown.
                        throwable.printStackTrace();
                        getChildFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.support_fade_in, R.anim.support_fade_out)
                                .replace(R.id.settings_container, new PPDisconnectedFragment())
                                .commitAllowingStateLoss();
                        disconnectedView.setVisibility(View.VISIBLE);
                    }
                }));
    }

    private void getEmailValidations() {
        // Stored in its own field before being added to the composite, so onPause can check
        // whether it is still running.
        inviteSubscription =
                fetchInviteEmailValidations.execute()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<InviteEmailValidation>() {
                            @Override
                            public void call(InviteEmailValidation inviteEmailValidation) {
                                // The dismiss listener is set on the dialog's first show, and
                                // clears the flag so a later tap can start a new fetch.
                                InviteUserDialog inviteUserDialog = new InviteUserDialog(getContext());
                                inviteUserDialog.setInviteEmailValidation(inviteEmailValidation);
                                inviteUserDialog.show();
                                inviteUserDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        inviteDialogShowing = false;
                                    }
                                });
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // no dialog will be dismissed, so allow inviting again
                                inviteDialogShowing = false;
                                // Any failure shows the same generic alert with no detail,
                                // whatever the cause.
                                App.displayAlertDialog(getActivity(), "Unexpected Error", "");
                            }
                        });
        subscriptions.add(inviteSubscription);
    }

    private void getSubscriptionInfo() {
        // With the allow_purchases resource set to false, no request is made and the subscription
        // row keeps the visibility the layout gives it.
        if (getContext().getResources().getBoolean(R.bool.allow_purchases)) {
            subscriptions.add(
                    fetchSubscriptionInfo.execute()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<SubscriptionInfo>() {
                                @Override
                                public void call(final SubscriptionInfo subscriptionInfo) {
                                    // A trial shows "Ends" and a "Buy" button. Anything else shows
                                    // "Renews" and "Manage".
                                    subscriptionSettingsTextBottom.setText(subscriptionInfo.isTrial() ? "Ends" : "Renews");
                                    subscriptionSettingsManageButton.setText(subscriptionInfo.isTrial() ? "Buy" : "Manage");
                                    subscriptionName.setText(subscriptionInfo.getSubscriptionName());
                                    subscriptionEndDate.setText(subscriptionInfo.getExpirationDate());

                                    // The listener captures this call's subscriptionInfo, so each
                                    // resume replaces it with one bound to the latest fetched
                                    // state. A trial opens TrialFinishedActivity with true, and
                                    // otherwise ManageSubscriptionsActivity.
                                    subscriptionSettingsManageButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (subscriptionInfo.isTrial()) {
                                                TrialFinishedActivity.startActivity(PPSettingsFragment.this.getContext(), true);
                                            } else {
                                                ManageSubscriptionsActivity.startActivity(PPSettingsFragment.this.getContext());
                                            }
                                        }
                                    });
                                    // The divider and container become visible only after data has
                                    // been filled in, so a failed fetch never shows empty fields.
                                    subscriptionDivider.setVisibility(View.VISIBLE);
                                    subscriptionSettingsContainer.setVisibility(View.VISIBLE);
                                }
                            },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    throwable.printStackTrace();
                                    getChildFragmentManager().beginTransaction()
                                            .setCustomAnimations(R.anim.support_fade_in, R.anim.support_fade_out)
                                            .replace(R.id.settings_container, new PPDisconnectedFragment())
                                            .commitAllowingStateLoss();
                                    disconnectedView.setVisibility(View.VISIBLE);
                                }
                            }));
        }
    }

    /**
     * Tries the market: scheme for this app's package first, and on ActivityNotFoundException
     * opens the same store page over https.
     */
    private void navigateToPlayStore() {
        final String appPackageName = getContext().getPackageName(); // getPackageName() from Context or Activity object
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    @Override
    public void onPause() {
        // A pending invite fetch is about to be cancelled, so no dialog will come to reset the
        // flag. If the fetch has finished, the subscription is already unsubscribed and the open
        // dialog's dismiss still owns the flag.
        if (inviteSubscription != null && !inviteSubscription.isUnsubscribed()) {
            inviteDialogShowing = false;
        }
        // Cancels the profile, coach, subscription and invite requests together. Their handlers
        // never run after this, so onResume's reload is the only way the rows refresh.
        subscriptions.clear();
        super.onPause();
    }

    /**
     * Account settings has no screen of its own; it opens the same sub-settings activity, with
     * _path already set by onCreateView.
     */
    private void navigateToAccountSettings() {
        navigateToSubSettings();
    }

    private void navigateToSyncDevice() {
        // SharedPrefs must already hold a user. When reached through the path argument, this runs
        // from onCreateView, before onResume's getData has stored a fresh profile. The user id
        // fills the format placeholder in SYNC_DEVICE_URL.
        String url = String.format(RuncoachAPI.SYNC_DEVICE_URL, SharedPrefs.getUser().userId);
        String title = getString(R.string.settings_sync_device);
        PPWebViewActivity.startActivity(getActivity(), url, title, false, true);
    }

    private void navigateToSubSettings() {
        Intent intent = new Intent(getActivity(),SubSettingsActivity.class);
        // The path is passed under the STATE_PATH key only when one was supplied, so
        // SubSettingsActivity receives no extra for a plain tap.
        if (_path!=null) intent.putExtra(STATE_PATH, _path);
        startActivity(intent);
    }

    /**
     * Lets zip emit the parsed profile and the coach as one value, so the success handler gets
     * both at once.
     */
    private static class CombinedSettingsPageData {
        public UserProfile userProfile;
        public Coach coach;
    }
}
