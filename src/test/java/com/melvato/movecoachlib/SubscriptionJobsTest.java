package com.melvato.movecoachlib;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.android.vending.billing.PurchaseScreenStandIn;
import com.melvato.movecoachlib.ui.iap.ManageSubscriptionsActivity;
import com.melvato.movecoachlib.ui.iap.TrialFinishedActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The subscription gate, buying a subscription on the trial-ended screen,
 * managing one, and a refunded purchase taken off the server. The billing stand-in answers unpaid;
 * where a test plays a user who paid, it says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SubscriptionJobsTest {

    /**
     * Bob's trial has ended: the main screen sends him to the trial-ended screen and closes. Alice's
     * trial runs: she stays, and her check is not repeated until its two minutes have passed.
     */
    @Test
    public void gateSendsEndedTrialToSubscriptionScreenAndRechecksAfterInterval() throws Exception {
        final PPMainActivity bob = Device.signIn("bob@example.com", "bob123");
        Intent gate = started(bob, TrialFinishedActivity.class);
        Device.waitFor("bob's main screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bob.isFinishing();
            }
        });
        TrialFinishedActivity trial = Robolectric.buildActivity(TrialFinishedActivity.class, gate).setup().get();
        assertEquals("Your 1-time free trial has ended. Please review the available subscription options.", dialogMessage(trial));
        assertFalse(trial.findViewById(R.id.close_text_button).isShown());

        final PPMainActivity alice = Device.signIn("alice@example.com", "alice123");
        Device.waitFor("alice's check recorded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SharedPrefs.getSubscriptionCheckTimestamp() > 1;
            }
        });
        final long checked = SharedPrefs.getSubscriptionCheckTimestamp();
        assertEquals(System.currentTimeMillis() / 1000.0, checked, 60);
        alice.onClickMenuBarTrainingCalendar(alice.findViewById(R.id.menubar_training_calendar));
        Device.settle(1500);
        assertEquals(checked, SharedPrefs.getSubscriptionCheckTimestamp());
        try {
            DateTimeUtils.setCurrentMillisOffset(3 * 60 * 1000);
            alice.onClickMenuBarProfile(alice.findViewById(R.id.menubar_profile));
            Device.waitFor("alice's check made again", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return SharedPrefs.getSubscriptionCheckTimestamp() >= checked + 180;
                }
            });
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
        assertFalse(alice.isFinishing());
        for (Intent i; (i = shadowOf(alice).getNextStartedActivity()) != null; ) {
            assertFalse(i.toString(), TrialFinishedActivity.class.getName().equals(i.getComponent().getClassName()));
        }
    }

    /**
     * Bob on the trial-ended screen: the three plans and their prices as buttons; buying the dearest
     * goes to Play, which comes back unpaid, and the screen says so.
     */
    @Test
    public void trialEndedScreenShowsPlansAndUnpaidPurchaseFails() throws Exception {
        TrialFinishedActivity trial = gate("bob@example.com", "bob123");
        final TextView low = (TextView) trial.findViewById(R.id.sub_button_low);
        final TextView med = (TextView) trial.findViewById(R.id.sub_button_med);
        Device.waitFor("the plans", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return low.getText().toString().equals("Monthly plan for $9.99");
            }
        });
        assertEquals("Yearly plan for $79.99", med.getText().toString());
        TextView high = (TextView) trial.findViewById(R.id.sub_button_high);
        assertEquals("Two-year plan for $139.99", high.getText().toString());
        assertFalse(trial.findViewById(R.id.loading).isShown());

        high.performClick();
        payInPlay(trial);
        assertEquals("Error making purchase.", dialogMessage(trial));
        assertFalse(trial.isFinishing());
    }

    /**
     * Bob, played as having paid in Play (the test adds the purchase to the billing stand-in): the
     * app posts the receipt, the server refuses it, so he is still sent to the trial-ended screen
     * and the app keeps the receipt to post again. Later Play no longer has it (refunded): the
     * next check deletes the subscription on the server and forgets the receipt.
     */
    @Test
    public void receiptOfPlayPurchaseIsRefusedAndRefundedOneIsDeleted() throws Exception {
        final InAppBillingServiceStandIn play = InAppBillingServiceStandIn.getInstance(RuntimeEnvironment.getApplication());
        play.ownedPurchases.add(purchase("monthly", "bob@example.com"));
        gate("bob@example.com", "bob123");
        Device.waitFor("the refused receipt kept", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SharedPrefs.getLastPurchase() != null;
            }
        });
        assertTrue(SharedPrefs.getLastPurchase().getSku().endsWith(".monthly"));

        play.ownedPurchases.clear();
        gate("bob@example.com", "bob123");
        Device.waitFor("the refunded receipt forgotten", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SharedPrefs.getLastPurchase() == null;
            }
        });
        Device.settle(1500);
        assertNull(SharedPrefs.getLastPurchase());
    }

    /**
     * Carol (paid: the test gives her a yearly plan on the server and in the billing stand-in)
     * opens Manage from Settings: the plans with prices, the yearly one current; picking the
     * monthly one goes to Play as a change of plan, which comes back unpaid. Closing the screen
     * lets Play's billing service go.
     */
    @Test
    public void manageShowsPlansAndCurrentOneAndChangeGoesToPlay() throws Exception {
        Device.pay("carol@example.com");
        InAppBillingServiceStandIn.getInstance(RuntimeEnvironment.getApplication()).ownedPurchases.add(purchase("yearly", "carol@example.com"));
        final PPMainActivity main = Device.signIn("carol@example.com", "carol123");
        main.onClickMenuBarProfile(main.findViewById(R.id.menubar_profile));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        Device.waitFor("the Manage button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView b = (TextView) main.findViewById(R.id.subscriptions_manage);
                return b != null && b.isShown() && b.getText().toString().equals("Manage");
            }
        });
        main.findViewById(R.id.subscriptions_manage).performClick();
        ActivityController<ManageSubscriptionsActivity> screen = Robolectric.buildActivity(ManageSubscriptionsActivity.class, Device.nextStarted(main)).setup();
        final ManageSubscriptionsActivity manage = screen.get();
        Device.waitFor("the plans", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !manage.findViewById(R.id.loading).isShown();
            }
        });
        assertEquals("Monthly plan", text(manage, R.id.sub_low_title));
        assertEquals("$9.99", text(manage, R.id.sub_low_price));
        assertEquals("Yearly plan (Current)", text(manage, R.id.sub_med_title));
        assertEquals("$79.99", text(manage, R.id.sub_med_price));
        assertEquals("Two-year plan", text(manage, R.id.sub_high_title));

        manage.findViewById(R.id.sub_low_container).performClick();
        payInPlay(manage);
        assertEquals("Error making purchase.", dialogMessage(manage));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        manage.finish();
        screen.pause();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    /** The main screen of a user whose trial ended, and the trial-ended screen it sends them to. */
    private static TrialFinishedActivity gate(String email, String password) throws Exception {
        PPMainActivity main = Device.signIn(email, password);
        Intent gate = started(main, TrialFinishedActivity.class);
        return Robolectric.buildActivity(TrialFinishedActivity.class, gate).setup().get();
    }

    /** Waits for the activity to start the given screen, passing over others it starts first. */
    private static Intent started(final Activity activity, final Class<?> screen) throws Exception {
        final Intent[] found = new Intent[1];
        Device.waitFor(screen.getSimpleName() + " started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                        found[0] = i;
                    }
                }
                return found[0] != null;
            }
        });
        assertFalse(found[0].getBooleanExtra("ARG_CAN_NAV_AWAY", true));
        return found[0];
    }

    /**
     * Play's part of a purchase started from the activity: its purchase screen opens and its result
     * goes back to the activity.
     */
    private static void payInPlay(final Activity activity) throws Exception {
        final ShadowActivity shadow = shadowOf(activity);
        Device.waitFor("Play's purchase screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadow.getLastIntentSenderRequest() != null;
            }
        });
        Intent opened = Device.nextStarted(activity);
        assertEquals(PurchaseScreenStandIn.class.getName(), opened.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(PurchaseScreenStandIn.class, opened).setup().get();
        assertTrue(screen.isFinishing());
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Device.settle(500);
    }

    private static InAppBillingServiceStandIn.OwnedPurchase purchase(String plan, String payload) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String data = new JSONObject()
                .put("packageName", app.getPackageName())
                .put("productId", (app.getPackageName() + "." + plan).toLowerCase())
                .put("purchaseToken", "token-" + payload)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", payload)
                .toString();
        return new InAppBillingServiceStandIn.OwnedPurchase("subs", data, "signature-" + payload);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog the screen shows (a screen behind it may show one of its own). */
    private static String dialogMessage(final Activity screen) throws Exception {
        final TextView[] message = new TextView[1];
        Device.waitFor("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                message[0] = null;
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d.getOwnerActivity() == screen && d.isShowing() && d.findViewById(android.R.id.message) != null) {
                        message[0] = (TextView) d.findViewById(android.R.id.message);
                    }
                }
                return message[0] != null;
            }
        });
        return message[0].getText().toString();
    }
}
