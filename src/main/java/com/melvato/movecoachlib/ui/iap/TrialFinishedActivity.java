/*
 * Shows the subscription offer screen, either as a gate after the free trial ends or as a screen
 * the user can close. onCreate starts two loads at once, one that sets up the PurchaseManager and
 * one that fetches the product list, each stored in its own field. Whichever callback arrives
 * second finds the other field set and calls getInventoryAndSKUsThenUpdateUi, which adds store
 * prices and owned flags, sorts by price and lets updateUi bind up to three purchase buttons. A
 * button click runs makePurchase, which posts the receipt and shows a welcome dialog. Every Rx
 * subscription goes into one CompositeSubscription, which is cleared when the activity finishes.
 */
package com.melvato.movecoachlib.ui.iap;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.billing.Inventory;
import com.melvato.movecoachlib.billing.Purchase;
import com.melvato.movecoachlib.billing.PurchaseManager;
import com.melvato.movecoachlib.billing.SkuDetails;
import com.melvato.movecoachlib.model.RuncoachProduct;
import com.melvato.movecoachlib.repository.FetchProductList;
import com.melvato.movecoachlib.repository.PostSubscriptionReceipt;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class TrialFinishedActivity extends AppCompatActivity {

    private static final String TAG = TrialFinishedActivity.class.getSimpleName();

    /**
     * Intent extra key, written by startActivity and read once in onCreate.
     */
    private static final String ARG_CAN_NAV_AWAY = "ARG_CAN_NAV_AWAY";

    /**
     * When false, the screen acts as the trial-expired gate: the close button is GONE, the
     * trial-ended text is visible, a trial alert is shown, and startActivity launched it with
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    private boolean canNavAway = false;

    private TextView closeTextButton;
    private View loading;
    private Button subscriptionLow;
    private Button subscriptionMed;
    private Button subscriptionHigh;

    private FetchProductList fetchProductList = new FetchProductList();

    private CompositeSubscription subscriptions = new CompositeSubscription();

    private PostSubscriptionReceipt postSubscriptionReceipt = new PostSubscriptionReceipt();

    /**
     * These three stay null until their async loads deliver, so code that may run earlier, such as
     * onActivityResult and onPause, checks purchaseManager for null first.
     */
    private PurchaseManager purchaseManager = null;
    /**
     * Sorted in place by price once the inventory arrives, so indexes 0, 1 and 2 mean lowest,
     * middle and highest priced after that point.
     */
    private List<RuncoachProduct> runcoachProducts = null;
    private Inventory inventory = null;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with request code 1234 are forwarded, and only after the purchase manager
        // has been delivered; any other result is dropped.
        if (requestCode == 1234 && purchaseManager != null)
            purchaseManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();

        if (i != null) {
            canNavAway = i.getBooleanExtra(ARG_CAN_NAV_AWAY, false);
        }

        setContentView(R.layout.activity_trial_finished);

        View headerText = findViewById(R.id.header_text);
        View centerText = findViewById(R.id.center_text);
        View extraTextTitle = findViewById(R.id.extra_text_title);
        TextView extraText = (TextView) findViewById(R.id.extra_text);
        View trialEndedText = findViewById(R.id.trial_ended_text);
        // INVISIBLE rather than GONE keeps the text's space in the layout, so the rest of the
        // layout does not shift between the two modes.
        trialEndedText.setVisibility(canNavAway ? View.INVISIBLE : View.VISIBLE);

        // In this branch both texts are hidden whatever canNavAway is, and a trial line is
        // appended to the existing extra text.
        if (App.isRunnersWorld()) {
            trialEndedText.setVisibility(View.INVISIBLE);
            centerText.setVisibility(View.INVISIBLE);
            extraText.setText(extraText.getText() + "\n\n2-week free trial");
        }

        loading = findViewById(R.id.loading);
        this.closeTextButton = (TextView) findViewById(R.id.close_text_button);
        // GONE removes the close button from the layout entirely, so in gate mode the only way
        // onward is a purchase.
        this.closeTextButton.setVisibility(canNavAway ? View.VISIBLE : View.GONE);
        this.closeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final View dots = findViewById(R.id.dots);

        final View scrollView = findViewById(R.id.scrollView);

        subscriptionLow = (Button) findViewById(R.id.sub_button_low);
        subscriptionMed = (Button) findViewById(R.id.sub_button_med);
        subscriptionHigh = (Button) findViewById(R.id.sub_button_high);

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = scrollView.getScrollY();

                // Integer division makes the fade step by 0.1 for every 8 pixels scrolled: scrollY
                // 35 gives 35/8 = 4 and alpha 0.6, and scrollY 80 gives 0.
                float alpha = (float) (1 - (.1 * (scrollY / 8)));

                // Past 80 pixels the formula turns negative (scrollY 88 gives -0.1), so it is
                // clamped to 0.
                if (alpha < 0) {
                    alpha = 0;
                }

                dots.setAlpha(alpha);
            }
        });

        // The close button's text is drawn with the icon font, so its glyph only renders with this
        // typeface.
        FontManager.setTypeface(closeTextButton, FontManager.FONTAWESOME);

        FontManager.setTypeface(headerText, FontManager.OPENSANS_LIGHT);
        FontManager.setTypeface(centerText, FontManager.OPENSANS_LIGHT);
        FontManager.setTypeface(extraTextTitle, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(extraText, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(subscriptionLow, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(subscriptionMed, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(subscriptionHigh, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(trialEndedText, FontManager.OPENSANS_SEMIBOLD);

        RelativeLayout contentContainer = (RelativeLayout) findViewById(R.id.main_content_container);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        int screenHeight = size.y;

        // 132dp is reserved below the content for the bottom buttons and is converted to pixels
        // for this device, for example 396px at a density of 3.
        float bottomButtonHeights = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 132, getResources().getDisplayMetrics());

        ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
        // The container takes the screen height minus that reserve, for example 1920 - 396 = 1524
        // pixels. The params object is changed in place before the first layout pass.
        params.height = (int) (screenHeight - bottomButtonHeights);

        // Sets up billing off the main thread. If setup fails, the error dialog finishes the
        // activity when it is dismissed, because the screen cannot sell anything without it.
        subscriptions.add(
                PurchaseManager.getInstance(this)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Action1<PurchaseManager>() {
                                    @Override
                                    public void call(PurchaseManager purchaseManager) {
                                        TrialFinishedActivity.this.purchaseManager = purchaseManager;

                                        // If the product list came back first, this callback is
                                        // the second arrival and starts the inventory load itself.
                                        if (runcoachProducts != null) {
                                            getInventoryAndSKUsThenUpdateUi();
                                        }
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        throwable.printStackTrace();
                                        App.displayAlertDialog(TrialFinishedActivity.this, "Error setting up subscription information.", "Error", new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        });
                                    }
                                }
                        )
        );

        // Runs at the same time as the billing setup above; neither waits for the other, which is
        // why both callbacks check the other field.
        getRuncoachSubscriptionInformation();

        // alert about free trial ending, but only if it's the trial expiration activity and not just a regular view of subscription options
        if (!canNavAway && !App.isRunnersWorld())
            App.displayAlertDialog(
                    this,
                    "Your 1-time free trial has ended. Please review the available subscription options.",
                    "Trial Ended"
            );

        // show loading until we get inventory and updateUi is called
        showLoading();
    }

    /**
     * Requires both purchaseManager and runcoachProducts to be set. It asks the store for
     * inventory and SKU details for every product id from the server list.
     */
    private void getInventoryAndSKUsThenUpdateUi() {

        List<String> skuList = new ArrayList<>();

        for (RuncoachProduct product : runcoachProducts) {
            skuList.add(product.getProductId());
        }

        subscriptions.add(
                purchaseManager.getInventoryAndSkus(skuList)
                         .subscribeOn(Schedulers.io())
                        .doOnNext(new Action1<Inventory>() {
                            @Override
                            public void call(Inventory inventory) {
                                // Invalid items are removed from the inventory before any lookup,
                                // so only the SKU details and purchases it keeps are applied
                                // below.
                                inventory.removeInvalidItems();

                                for (Iterator<RuncoachProduct> i = runcoachProducts.iterator(); i.hasNext(); ) {

                                    RuncoachProduct p = i.next();

                                    SkuDetails d = inventory.getSkuDetails(p.getProductId());

                                    // A product with no SKU details keeps the price and owned flag
                                    // it came with. updateUi skips any product whose price as a
                                    // double is 0.0.
                                    if (d != null) {
                                        p.setPrice(d.getPrice());
                                        p.setOwned(inventory.hasPurchase(p.getProductId()));
                                    }
                                }

                                // sort by price, lowest to highest
                                Collections.sort(runcoachProducts, new Comparator<RuncoachProduct>() {
                                    @Override
                                    public int compare(RuncoachProduct lhs, RuncoachProduct rhs) {
                                        // The sign of the difference is mapped to -1, 0 or 1
                                        // rather than cast to int, which would turn a 0.5 gap into
                                        // 0. For example, 4.99 against 9.99 gives -5.0 and so -1.
                                        double compared = lhs.getPriceAsDouble() - rhs.getPriceAsDouble();
                                        return compared == 0 ? 0 : compared > 0 ? 1 : -1;
                                    }
                                });
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Action1<Inventory>() {
                                    @Override
                                    public void call(Inventory inventory) {
                                        // Kept for makePurchase, which passes it to the purchase
                                        // manager along with the chosen product id.
                                        TrialFinishedActivity.this.inventory = inventory;
                                        updateUi();
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        throwable.printStackTrace();
                                        App.displayAlertDialog(TrialFinishedActivity.this, "Error fetching subscription information.", "Error", new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        });
                                    }
                                }
                        )
        );
    }

    /**
     * Loads the server's product list. Once the list arrives and the purchase manager is ready,
     * the inventory fetch and the UI update follow.
     */
    private void getRuncoachSubscriptionInformation() {
        subscriptions.add(
                fetchProductList.execute()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Action1<List<RuncoachProduct>>() {
                                    @Override
                                    public void call(List<RuncoachProduct> runcoachProducts) {
                                        TrialFinishedActivity.this.runcoachProducts = runcoachProducts;

                                        // if IAP is already setup, then fetch inventory and update ui
                                        if (purchaseManager != null)
                                            getInventoryAndSKUsThenUpdateUi();
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        throwable.printStackTrace();
                                        App.displayAlertDialog(TrialFinishedActivity.this, "Error fetching purchase information.", "Error", new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        });
                                    }
                                }
                        )
        );
    }

    /**
     * Binds each of the three buttons to sorted index 0, 1 or 2. Products beyond the third are
     * never shown. If a slot is missing, null or has a 0.0 price, its click listener is removed,
     * but its text and visibility are left as they were.
     */
    private void updateUi() {
        if (runcoachProducts.size() > 0 && runcoachProducts.get(0) != null && runcoachProducts.get(0).getPriceAsDouble() != 0.0) {
            subscriptionLow.setText(runcoachProducts.get(0).getLabel() + " for " + runcoachProducts.get(0).getPrice());
            subscriptionLow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The product is read from the list at click time rather than when the
                    // listener is bound, so the button follows whatever item sits at that index.
                    makePurchase(runcoachProducts.get(0).getProductId());
                }
            });
        } else subscriptionLow.setOnClickListener(null);

        if (runcoachProducts.size() > 1 && runcoachProducts.get(1) != null && runcoachProducts.get(1).getPriceAsDouble() != 0.0) {
            subscriptionMed.setText(runcoachProducts.get(1).getLabel() + " for " + runcoachProducts.get(1).getPrice());
            subscriptionMed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makePurchase(runcoachProducts.get(1).getProductId());
                }
            });
        } else subscriptionMed.setOnClickListener(null);

        if (runcoachProducts.size() > 2 && runcoachProducts.get(2) != null && runcoachProducts.get(2).getPriceAsDouble() != 0.0) {
            subscriptionHigh.setText(runcoachProducts.get(2).getLabel() + " for " + runcoachProducts.get(2).getPrice());
            subscriptionHigh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makePurchase(runcoachProducts.get(2).getProductId());
                }
            });
        } else subscriptionHigh.setOnClickListener(null);

        hideLoading();
    }

    private void makePurchase(String productId) {
        subscriptions.add(
                purchaseManager.purchaseOrUpgradeSubscription(this, productId, inventory)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Action1<Purchase>() {
                                    @Override
                                    public void call(Purchase purchase) {
                                        // The receipt post runs on its own subscription, and the
                                        // welcome dialog is shown without waiting for it to
                                        // complete.
                                        postSubscriptionReceipt(purchase);

                                        //noinspection ConstantConditions
                                        App.displayAlertDialog(TrialFinishedActivity.this, "Welcome, " + SharedPrefs.getUser().firstName + "! Enjoy the personalization of a world-class coach for all runners.", "Welcome", new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                PPMainActivity.startActivityAndClearTop(TrialFinishedActivity.this);
                                            }
                                        });
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        throwable.printStackTrace();
                                        // This dialog has no dismiss listener, so the activity
                                        // stays open and the buttons stay bound, letting the user
                                        // try again.
                                        App.displayAlertDialog(TrialFinishedActivity.this, "Error making purchase.", "Error");
                                    }
                                }
                        )
        );
    }

    /**
     * Sends the purchase receipt to the server. A failure is only printed and never shown to the
     * user, and the purchase flow does not wait for it.
     */
    private void postSubscriptionReceipt(Purchase purchase) {
        subscriptions.add(
                postSubscriptionReceipt.execute(purchase)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Action1<Boolean>() {
                                    @Override
                                    public void call(Boolean aBoolean) {
                                        if (aBoolean) {
                                            // we got back a successful result from the server
                                        }
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }
                        )
        );
    }

    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loading.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        // Cleanup runs only when the activity is finishing, not on every pause, so subscriptions
        // survive a pause such as the one the store's purchase screen causes. clear() unsubscribes
        // every pending load, purchase and receipt post.
        if (isFinishing()) {
            subscriptions.clear();

            // The purchase manager may never have arrived if setup failed or is still running, so
            // dispose is called only when it exists.
            if (purchaseManager != null)
                purchaseManager.dispose();
        }

        super.onPause();
    }

    /**
     * Entry point for callers. Pass false for the trial-expired gate and true when the user is
     * only browsing options and may close the screen.
     */
    public static void startActivity(Context c, boolean canNavigateAway) {
        Intent intent = new Intent(c, TrialFinishedActivity.class);
        intent.putExtra(ARG_CAN_NAV_AWAY, canNavigateAway);

        // clear the top of the stack when there is no way to navigate away
        if (!canNavigateAway)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        c.startActivity(intent);
    }
}
