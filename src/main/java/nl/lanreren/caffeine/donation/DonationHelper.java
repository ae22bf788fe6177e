/*
 * Runs a donation chooser on top of in-app billing. show() puts up a progress dialog, starts
 * IabHelper setup, then queries the inventory with details for three donation SKUs. From the
 * result it builds a list dialog of PurchaseItem rows, and tapping a row launches the purchase
 * flow. The outcome leads either to a thank-you dialog plus the DonationSucceeded callback, or to
 * a toast or error dialog. checkHasDonationsAsync is a separate static path with its own IabHelper
 * that only reports whether any donation SKU is owned. The instance path shares the static
 * mHelper, which each constructor replaces and each purchase callback disposes.
 */
package nl.lanreren.caffeine.donation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nl.lanreren.caffeine.Global;
import nl.lanreren.caffeine.R;
import nl.lanreren.caffeine.billing.util.IabHelper;
import nl.lanreren.caffeine.billing.util.IabResult;
import nl.lanreren.caffeine.billing.util.Inventory;
import nl.lanreren.caffeine.billing.util.Purchase;
import nl.lanreren.caffeine.billing.util.SkuDetails;

public class DonationHelper {

    /**
     * Passed to launchPurchaseFlow as the request code for the purchase activity.
     */
    public static final int DONATION_REQUEST_CODE = 1234;

    private static final String SKU_DONATION_1 = "donation_1";
    private static final String SKU_DONATION_2 = "donation_2";
    private static final String SKU_DONATION_3 = "donation_3";

    /**
     * The order here is the order in which checkHasDonationsAsync tests ownership, so it stops at
     * the first owned SKU.
     */
    private static final String[] DONATIONS_SKUS = new String[]{
            SKU_DONATION_1,
            SKU_DONATION_2,
            SKU_DONATION_3
    };
    /**
     * The static block below copies the array into a List because queryInventoryAsync takes the
     * SKUs as a List.
     */
    private final static List<String> DONATIONS_SKUS_LIST = new ArrayList<>();
    static {
        for (String DONATIONS_SKU : DONATIONS_SKUS) {
            DONATIONS_SKUS_LIST.add(DONATIONS_SKU);
        }
    }

    private static final boolean TESTING_INAPP_PURCHASE = false;
    private static final String TESTING_INAPP_PURCHASE_PRODUCTID = "android.test.purchased";

    /**
     * Static, so every new DonationHelper overwrites it. show(), purchase() and unbind() all go
     * through this field, so an older instance ends up using the newest instance's helper.
     */
    public static IabHelper mHelper;

    private final Activity activity;
    private final DonationSucceeded donationSucceededListener;

    /**
     * Only creates the billing helper; setup does not start until show() is called.
     */
    public DonationHelper(Activity activity, DonationSucceeded donationSucceededListener) {
        this.activity = activity;
        this.donationSucceededListener = donationSucceededListener;
        mHelper = new IabHelper(activity, Global.KEY_LICENSE_PUBLIC_KEY_BASE64);
    }

    /**
     * Receives the result of checkHasDonationsAsync: onFailure when setup or the query fails,
     * otherwise onResultHasPurchases. A successful query that returns a null inventory calls
     * neither method.
     */
    public interface HasDonationListener {
        void onFailure();
        void onResultHasPurchases(boolean hasPurchases);
    }
    /**
     * With a null listener nothing happens, not even billing setup. It uses a local IabHelper
     * rather than mHelper, so it does not interfere with a dialog that is open. For example, if
     * only donation_2 is owned, the loop skips donation_1, finds donation_2 and reports true.
     */
    public static void checkHasDonationsAsync(Context context, final HasDonationListener hasDonationListener) {
        if(hasDonationListener != null) {
            final IabHelper iabHelper = new IabHelper(context, Global.KEY_LICENSE_PUBLIC_KEY_BASE64);
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isFailure())
                        hasDonationListener.onFailure();
                    else {
                        // The true flag together with the SKU list asks for product details on
                        // these SKUs as well as the owned purchases.
                        iabHelper.queryInventoryAsync(true, DONATIONS_SKUS_LIST, new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {

                                if (result.isFailure())
                                    hasDonationListener.onFailure();
                                else if (inv != null) {
                                    for (String DONATIONS_SKU : DONATIONS_SKUS) {
                                        if (inv.hasPurchase(DONATIONS_SKU)) {
                                            hasDonationListener.onResultHasPurchases(true);
                                            // Returning here ensures only one result is reported
                                            // even when several SKUs are owned.
                                            return;
                                        }
                                    }
                                    hasDonationListener.onResultHasPurchases(false);
                                }

                            }
                        });
                    }
                }
            });
        }
    }

    public interface DonationSucceeded {
        // fired when donation was succeeded.
        void onDonationSucceeded();
    }

    /**
     * The progress dialog is indeterminate and not cancelable (last two arguments), and it is
     * dismissed on every path before any result dialog appears.
     */
    public void show() {

        final ProgressDialog dialog = ProgressDialog.show(activity, null, "Loading. Please wait...", true, false);
        dialog.show();

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // The inventory can only be queried after setup succeeds, so the query is nested
                // inside this callback.
                if (result.isSuccess()){
                    // Querying for donations and prices can be done only after service is up.
                    mHelper.queryInventoryAsync(true, DONATIONS_SKUS_LIST, new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            // Dismissed before branching, so the progress dialog is gone whether
                            // the chooser or the error appears.
                            dialog.dismiss();
                            if (result.isSuccess()) {
                                showDonation(activity, result, inv);
                            } else {
                                showFailure(activity, result, null);
                            }
                        }
                    });
                } else {
                    dialog.dismiss();
                    showFailure(activity, result, null);
                }
            }
        });
    }

    /**
     * Collects details in the fixed order 1, 2, 3 and skips any SKU the inventory has no details
     * for. For example, if only donation_1 and donation_3 have details, the chooser shows two rows
     * in that order.
     */
    private void showDonation(final Activity activity, final IabResult result, final Inventory inv) {

        final List<SkuDetails> skus = new ArrayList<>();
        if(inv.hasDetails(SKU_DONATION_1)){
            skus.add(inv.getSkuDetails(SKU_DONATION_1));
        }
        if(inv.hasDetails(SKU_DONATION_2)){
            skus.add(inv.getSkuDetails(SKU_DONATION_2));
        }
        if(inv.hasDetails(SKU_DONATION_3)){
            skus.add(inv.getSkuDetails(SKU_DONATION_3));
        }

        ListAdapter listAdapter = purchaseItemsAdapter(activity, skus);
        showDonation(activity, listAdapter);
    }
    
    /**
     * The tapped position is mapped back to its PurchaseItem through the adapter's getItem, so
     * rows and purchases stay aligned only as long as the adapter holds PurchaseItem objects.
     */
    public void showDonation(final Activity activity, final ListAdapter listAdapter) {
    	AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
        builderSingle.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PurchaseItem item = (PurchaseItem) listAdapter.getItem(which);
                purchase(activity, item);
            }
        });
        builderSingle.show();
    }

    /**
     * The callback disposes mHelper before showing either outcome. A new helper only comes from
     * the constructor.
     */
    private void purchase(final Activity activity, final PurchaseItem item) {

        String sku = item.getSku().getSku();

        mHelper.launchPurchaseFlow(activity, sku, DONATION_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                unbind();
                if (result.isSuccess()) {
                	showSuccess(activity, item, result, info);
                } else {
                	showFailure(activity, result, item);
                }
            }
        });
    }

    /**
     * The dialog is not cancelable, so the user must press the button. The success listener fires
     * right after the dialog is shown, without waiting for that press.
     */
    private void showSuccess(final Activity activity, final PurchaseItem item, final IabResult result, final Purchase info) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage("Thank you for your donation!\n\nI really appreciate it.");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Thanks!",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.show();

        if(donationSucceededListener != null)
            donationSucceededListener.onDonationSucceeded();
    }

    /**
     * Response -1005 (user cancelled) only shows a short toast. Response 7 (already owned) shows
     * an untitled dialog naming the item. Any other code shows the billing message between two
     * fixed lines.
     */
    private void showFailure(final Activity activity, final IabResult result, final PurchaseItem item) {
        // -1005: user cancelled the purchase
        if (result.getResponse() == -1005) {
            Toast toast = Toast.makeText(activity, "Donation was cancelled.", Toast.LENGTH_SHORT);
            toast.show();
        }
        else {

            String title, message;

            // 7: item already owned
            if(result.getResponse() == 7) {

                title = null;
                // The title is lowercased for the sentence. For example, a title "Coffee" gives
                // "...you already donated coffee once."
                message = "I really appreciate it, but you already donated " + item.getTitle().toLowerCase() + " once.";

            } else {

                title = "Oops, Sorry";
                message = "Couldn't process donation at the moment.\n\n" + result.getMessage() + "\n\nPlease try again later.";
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("Close",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            alertDialogBuilder.show();
        }
    }

    /**
     * Only disposes the shared helper. The field keeps pointing at the disposed object until the
     * next constructor call.
     */
    private void unbind() {
        mHelper.dispose();
    }

    /**
     * Each row's icon is looked up by name, so SKU "donation_2" maps to drawable
     * "ic_preference_donate_donation_2". Resources.getIdentifier returns 0 when no such drawable
     * exists.
     */
    private static ListAdapter purchaseItemsAdapter(final Context context, final List<SkuDetails> skus) {

        final PurchaseItem[] items = new PurchaseItem[skus.size()];

        for(int i = 0; i < skus.size(); i++){

            SkuDetails sku = skus.get(i);
            String skuString = sku.getSku();

            int skuIcon = context.getResources().getIdentifier("ic_preference_donate_" + skuString, "drawable", context.getPackageName());
            items[i] = new PurchaseItem(sku, skuIcon);
        }

        // super.getView first fills the title view with toString (title plus price). getView then
        // overwrites that view with the bare title and puts the price in its own view.
        return new ArrayAdapter<PurchaseItem>(context, R.layout.donation_item, R.id.donation_item_title, items) {
            public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
                ImageView ivIcon = (ImageView) v.findViewById(R.id.donation_item_icon);
                TextView tvTitle = (TextView) v.findViewById(R.id.donation_item_title);
				TextView tvSubtitle = (TextView) v.findViewById(R.id.donation_item_subtitle);
				TextView tvPrice = (TextView) v.findViewById(R.id.donation_item_price);
                // Guards against positions outside the array captured when the adapter was built.
                if (position < items.length) {
                    PurchaseItem item = items[position];
                    ivIcon.setImageResource(item.getIcon());
                    tvTitle.setText(item.getTitle());
					tvSubtitle.setText(item.getSku().getDescription());
					tvPrice.setText(item.getSku().getPrice());
                }
				return v;
            }
        };
    }

    /**
     * Pairs one SKU's billing details with its drawable id and a display title.
     */
    public static class PurchaseItem {
        private final SkuDetails sku;
        private int icon;
        private final String title;

        public PurchaseItem(final SkuDetails sku, final int icon) {
            this.sku = sku;
            this.icon = icon;
            // Strips a trailing parenthesised suffix. For example, "Small donation (Caffeine)"
            // becomes "Small donation". Because the first group is greedy, "A (b) (c)" becomes "A
            // (b)". Titles without that shape stay unchanged.
            this.title = sku.getTitle().replaceAll("^(.*)\\s\\(.*\\)$", "$1");
        }

        public String getTitle() {
            return title;
        }

        public int getIcon() { return this.icon; }

        public SkuDetails getSku() { return this.sku; }

        /**
         * ArrayAdapter uses this text for the title view before getView replaces it.
         */
        public String toString() { return this.title + " " + this.sku.getPrice(); }
    }

}
