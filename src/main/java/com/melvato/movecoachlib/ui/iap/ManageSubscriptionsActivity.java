/*
 * Shows up to three subscription plans with store prices and which one is owned, and starts a
 * purchase or upgrade when a plan is tapped. onCreate starts two independent background loads: the
 * PurchaseManager and the product list from FetchProductList. Each load stores its result in a
 * field, and whichever arrives second calls getInventoryAndSKUsThenUpdateUi. That method asks the
 * store for inventory and SKU details, drops products the store has no details for, fills in
 * prices and ownership, and sorts by price; updateUi then fills the low, medium and high slots. A
 * successful purchase posts the receipt and reloads the list. All Rx work is tracked in one
 * CompositeSubscription that is cleared when the activity finishes.
 */
package com.melvato.movecoachlib.ui.iap;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.billing.Inventory;
import com.melvato.movecoachlib.billing.Purchase;
import com.melvato.movecoachlib.billing.PurchaseManager;
import com.melvato.movecoachlib.billing.SkuDetails;
import com.melvato.movecoachlib.model.RuncoachProduct;
import com.melvato.movecoachlib.repository.FetchProductList;
import com.melvato.movecoachlib.repository.PostSubscriptionReceipt;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ManageSubscriptionsActivity extends AppCompatActivity {

    private static final String TAG = ManageSubscriptionsActivity.class.getSimpleName();

    private RelativeLayout manageSubscriptionContainer;
    /**
     * Three fixed slots; updateUi fills slot n from the nth entry of the price-sorted product
     * list, so the low slot holds the cheapest plan.
     */
    private RelativeLayout lowContainer;
    private TextView lowTitle;
    private TextView lowPrice;
    private RelativeLayout medContainer;
    private TextView medTitle;
    private TextView medPrice;
    private RelativeLayout highContainer;
    private TextView highTitle;
    private TextView highPrice;
    private View loading;
    private FetchProductList fetchProductList = new FetchProductList();
    /**
     * Holds every Rx subscription started here, so onPause can cancel them all at once when the
     * activity is finishing.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private PostSubscriptionReceipt postSubscriptionReceipt = new PostSubscriptionReceipt();

    /**
     * Null until PurchaseManager.getInstance emits; both this and runcoachProducts must be set
     * before inventory is requested.
     */
    private PurchaseManager purchaseManager = null;
    /**
     * Null until the product list arrives; it is later trimmed and sorted in place by
     * getInventoryAndSKUsThenUpdateUi, and replaced on each reload.
     */
    private List<RuncoachProduct> runcoachProducts = null;

    /**
     * Null until the inventory load succeeds; it is passed to purchaseOrUpgradeSubscription. The
     * plan click handlers that use it are attached only in updateUi, which runs after this is set.
     */
    private Inventory inventory = null;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with request code 1234 are forwarded, and only once the manager exists; all
        // other results are ignored.
        if(requestCode == 1234 && purchaseManager != null) {
            purchaseManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_subscriptions);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        manageSubscriptionContainer = (RelativeLayout) findViewById(R.id.sub_manage_container);

        lowContainer = (RelativeLayout) findViewById(R.id.sub_low_container);
        medContainer = (RelativeLayout) findViewById(R.id.sub_med_container);
        highContainer = (RelativeLayout) findViewById(R.id.sub_high_container);
        lowTitle = (TextView) findViewById(R.id.sub_low_title);
        medTitle = (TextView) findViewById(R.id.sub_med_title);
        highTitle = (TextView) findViewById(R.id.sub_high_title);
        lowPrice = (TextView) findViewById(R.id.sub_low_price);
        medPrice = (TextView) findViewById(R.id.sub_med_price);
        highPrice = (TextView) findViewById(R.id.sub_high_price);
        loading = findViewById(R.id.loading);
        TextView extraTitle = (TextView) findViewById(R.id.extra_title);
        TextView extraContent = (TextView) findViewById(R.id.extra_content);


        FontManager.setTypeface(manageSubscriptionContainer, FontManager.OPENSANS_REGULAR);
        // Opens the app's store listing through the market scheme; if no app handles that scheme,
        // the ActivityNotFoundException is caught and the web listing is opened instead.
        manageSubscriptionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        FontManager.setTypeface(lowTitle, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(medTitle, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(highTitle, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(lowPrice, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(medPrice, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(highPrice, FontManager.OPENSANS_REGULAR);

        FontManager.setTypeface(extraTitle, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(extraContent, FontManager.OPENSANS_REGULAR);

        // Gets the PurchaseManager off the main thread. If the product list has already arrived,
        // this is the second load to finish, so it triggers the inventory step; otherwise the
        // product callback will.
        subscriptions.add(
            PurchaseManager.getInstance(this)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<PurchaseManager>() {
                @Override
                public void call(PurchaseManager purchaseManager) {
                    ManageSubscriptionsActivity.this.purchaseManager = purchaseManager;
                    if(runcoachProducts != null) {
                        getInventoryAndSKUsThenUpdateUi();
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                    // Without a manager no plan can be shown or bought, so dismissing the alert
                    // closes the screen.
                    App.displayAlertDialog(ManageSubscriptionsActivity.this, "Error setting up subscription information.", "Error",
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            }
                    );
                }
            }));

        // Runs alongside the manager load. The order in which the two finish does not matter,
        // because both callbacks run on the main thread and each checks the other's field.
        getRuncoachSubscriptionInformation();

        if(App.isRunnersWorld()) {
            // Adds a trial line to the existing text when App.isRunnersWorld() returns true.
            extraContent.setText(extraContent.getText() + "\n\n- 2-week free trial");
        }

        // The spinner stays up until updateUi runs; on a load error the activity finishes from the
        // alert instead.
        showLoading();
    }

    /**
     * Loads the product list and stores it. It is also called after a purchase; purchaseManager is
     * already set then, so the callback directly re-runs the inventory step and redraws the slots.
     */
    private void getRuncoachSubscriptionInformation() {
        subscriptions.add(
                fetchProductList.execute()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<List<RuncoachProduct>>() {
                            @Override
                            public void call(List<RuncoachProduct> runcoachProducts) {
                                ManageSubscriptionsActivity.this.runcoachProducts = runcoachProducts;
                                if(ManageSubscriptionsActivity.this.purchaseManager != null) {
                                    ManageSubscriptionsActivity.this.getInventoryAndSKUsThenUpdateUi();
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                throwable.printStackTrace();
                                App.displayAlertDialog(ManageSubscriptionsActivity.this, "Error fetching purchase information.", "Error",
                                        new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        }
                                );
                            }
                        }));
    }

    @Override
    protected void onPause() {
        // Cleanup happens only when the activity is finishing. An ordinary pause, such as while
        // another activity is in front, keeps the loads and the manager alive so their results
        // still arrive.
        if(isFinishing()) {
            subscriptions.clear();
            if(purchaseManager != null) {
                purchaseManager.dispose();
            }
        }
        super.onPause();
    }

    /**
     * Sends the purchase to PostSubscriptionReceipt in the background; errors are only printed, so
     * a failed post leaves the screen unchanged.
     */
    private void postSubscriptionReceipt(Purchase purchase) {
        subscriptions.add(
            postSubscriptionReceipt.execute(purchase)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                        if(aBoolean) {
                        }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                }
            })
        );
    }



    /**
     * Starts a purchase or upgrade for productId using the stored inventory. The only callers are
     * the slot click handlers, so purchaseManager and inventory are already set.
     */
    private void makePurchase(String productId) {
        subscriptions.add(
                purchaseManager.purchaseOrUpgradeSubscription(this, productId, inventory)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Purchase>() {
                    @Override
                    public void call(Purchase purchase) {
                        // After a purchase, the receipt is posted and the product list is
                        // reloaded, which re-runs the inventory step so prices and ownership
                        // markers are recomputed.
                        postSubscriptionReceipt(purchase);
                        getRuncoachSubscriptionInformation();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        // This alert has no dismiss handler, unlike the load errors, so the screen
                        // stays open and the plans can be tapped again.
                        App.displayAlertDialog(ManageSubscriptionsActivity.this, "Error making purchase.", "Error");
                    }
                })
        );
    }

    /**
     * Fills each slot from the list entry with the same index; a slot is hidden when its index is
     * past the end of the list or its entry is null. For example, if the store knows only two of
     * three products, the list has size 2 and the high slot is hidden.
     */
    private void updateUi() {
        NumberFormat.getCurrencyInstance();

        if (runcoachProducts.size() > 0 && runcoachProducts.get(0) != null) {
            lowContainer.setVisibility(View.VISIBLE);
            lowTitle.setText(runcoachProducts.get(0).getLabel());
            lowPrice.setText(runcoachProducts.get(0).getPrice());


            if (runcoachProducts.get(0).isOwned()) {
                // The label is set first and the marker appended after it, so each redraw starts
                // from the plain label and adds the marker once.
                lowTitle.setText(lowTitle.getText() + " " + "(Current)");
            }

            lowContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the tapped slot as selected, including its child views via
                    // dispatchSetSelected, before the purchase starts.
                    lowContainer.setSelected(true);
                    lowContainer.dispatchSetSelected(true);
                    // The product is read from the list when tapped, so it reflects the list as it
                    // is at that moment.
                    makePurchase(runcoachProducts.get(0).getProductId());
                }
            });
        } else {
            lowContainer.setVisibility(View.GONE);
        }

        if (runcoachProducts.size() > 1 && runcoachProducts.get(1) != null) {
            medContainer.setVisibility(View.VISIBLE);
            medTitle.setText(runcoachProducts.get(1).getLabel());
            medPrice.setText(runcoachProducts.get(1).getPrice());
            if (runcoachProducts.get(1).isOwned()) {
                medTitle.setText(medTitle.getText() + " " + "(Current)");
            }

            medContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    medContainer.setSelected(true);
                    medContainer.dispatchSetSelected(true);
                    makePurchase(runcoachProducts.get(1).getProductId());
                }
            });
        } else {
            medContainer.setVisibility(View.GONE);
        }

        if (runcoachProducts.size() > 2 && runcoachProducts.get(2) != null) {
            highContainer.setVisibility(View.VISIBLE);
            highTitle.setText(runcoachProducts.get(2).getLabel());
            highPrice.setText(runcoachProducts.get(2).getPrice());
            if (runcoachProducts.get(2).isOwned()) {
                highTitle.setText(highTitle.getText() + " " + "(Current)");
            }
            highContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    highContainer.setSelected(true);
                    highContainer.dispatchSetSelected(true);
                    makePurchase(runcoachProducts.get(2).getProductId());
                }
            });
        } else {
            highContainer.setVisibility(View.GONE);
        }
        // Runs on every call, so the spinner hides even when all three slots end up hidden.
        hideLoading();
    }

    /**
     * Collects the product ids, in list order, as the SKUs to query; requires both purchaseManager
     * and runcoachProducts to be non-null.
     */
    private void getInventoryAndSKUsThenUpdateUi() {
        List<String> skuList = new ArrayList<>();
        for(RuncoachProduct p : runcoachProducts) {
            skuList.add(p.getProductId());
        }
        subscriptions.add(
        purchaseManager.getInventoryAndSkus(skuList)
                .subscribeOn(Schedulers.io())
                 .doOnNext(new Action1<Inventory>() {
                     @Override
                     public void call(Inventory inventory) {
                         inventory.removeInvalidItems();

                         // drop products the store has no details for
                         Iterator<RuncoachProduct> i = runcoachProducts.iterator();
                         while(i.hasNext()) {
                             RuncoachProduct p = i.next();
                             SkuDetails d = inventory.getSkuDetails(p.getProductId());
                             if(d != null) {
                                 p.setPrice(d.getPrice());
                                 p.setOwned(inventory.hasPurchase(p.getProductId()));
                             } else {
                                 // Removing through the iterator avoids a
                                 // ConcurrentModificationException while walking the list.
                                 i.remove();
                             }
                         }
                         // Sorts ascending by price, so the cheapest plan lands in the low slot.
                         // The difference is mapped to -1, 0 or 1 instead of being cast to int:
                         // for 9.99 and 4.99, the difference 5.0 gives 1, whereas a difference of
                         // 0.5 cast to int would be 0 and count as equal.
                         Collections.sort(runcoachProducts, new Comparator<RuncoachProduct>() {
                             @Override
                             public int compare(RuncoachProduct lhs, RuncoachProduct rhs) {
                                 double compared = lhs.getPriceAsDouble() - rhs.getPriceAsDouble();
                                 return compared == 0 ? 0 : compared > 0 ? 1 : -1;
                             }
                         });

                     }
                 })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Inventory>() {
                    @Override
                    public void call(Inventory inventory) {
                        // Stored before updateUi, so purchases made through the newly attached
                        // click handlers use this inventory.
                        ManageSubscriptionsActivity.this.inventory = inventory;
                        updateUi();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        // Dismissing closes the screen, since without inventory no plan can be
                        // drawn or bought.
                        App.displayAlertDialog(ManageSubscriptionsActivity.this, "Error fetching subscription information.", "Error",
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                });
                    }
                }));

    }


    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loading.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
        // The toolbar's up arrow, enabled in onCreate, closes this screen.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Launches this screen from the given context with a plain explicit intent and no extras.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, ManageSubscriptionsActivity.class);
        context.startActivity(intent);
    }
}
