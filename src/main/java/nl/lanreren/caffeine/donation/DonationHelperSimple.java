/*
 * Takes a single-product donation straight to the billing screen. show() displays a progress
 * dialog, starts IabHelper setup and, on success, launches the purchase flow for the coffee SKU
 * with no chooser in between. The purchase callback disposes the shared static mHelper and shows a
 * thank-you dialog (firing DonationSucceeded) or a failure message built from string resources.
 * checkHasDonationsAsync is a separate static path with its own IabHelper that reports whether the
 * coffee SKU is owned.
 */
package nl.lanreren.caffeine.donation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nl.lanreren.caffeine.Global;
import nl.lanreren.caffeine.R;
import nl.lanreren.caffeine.billing.util.IabHelper;
import nl.lanreren.caffeine.billing.util.IabResult;
import nl.lanreren.caffeine.billing.util.Inventory;
import nl.lanreren.caffeine.billing.util.Purchase;

public class DonationHelperSimple {

    /**
     * Passed to launchPurchaseFlow as the request code for the purchase activity.
     */
    public static final int DONATION_REQUEST_CODE = 1234;
    private static final String SKU_DONATION_COFFEE = "nl.lanreren.caffeine.donation.coffee";
    /**
     * A single-element array, so the ownership loop in checkHasDonationsAsync tests just this one
     * SKU.
     */
    private static final String[] DONATIONS_SKUS = new String[]{ SKU_DONATION_COFFEE };
    private final static List<String> DONATIONS_SKUS_LIST = new ArrayList<>();
    static {
        for (String DONATIONS_SKU : DONATIONS_SKUS) {
            DONATIONS_SKUS_LIST.add(DONATIONS_SKU);
        }
    }
    private static final boolean TESTING_INAPP_PURCHASE = false;
    private static final String TESTING_INAPP_PURCHASE_PRODUCTID = "android.test.purchased";

    /**
     * Static and replaced by every constructor, so all instances share whichever helper was built
     * last.
     */
    public static IabHelper mHelper;

    private final Activity activity;
    private final DonationSucceeded donationSucceededListener;



    /**
     * Only creates the billing helper; setup does not start until show() is called.
     */
    public DonationHelperSimple(Activity activity, DonationSucceeded donationSucceededListener) {
        this.activity = activity;
        this.donationSucceededListener = donationSucceededListener;
        mHelper = new IabHelper(activity, Global.KEY_LICENSE_PUBLIC_KEY_BASE64);
    }

    public interface HasDonationListener {
        void onFailure();
        void onResultHasPurchases(boolean hasPurchases);
    }
    /**
     * Does nothing for a null listener. A successful query that returns a null inventory calls
     * neither listener method; otherwise exactly one method is called.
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
                        // The true flag together with the SKU list asks for product details on the
                        // coffee SKU as well as owned purchases.
                        iabHelper.queryInventoryAsync(true, DONATIONS_SKUS_LIST, new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {

                                if (result.isFailure())
                                    hasDonationListener.onFailure();
                                else if (inv != null) {
                                    for (String DONATIONS_SKU : DONATIONS_SKUS) {
                                        if (inv.hasPurchase(DONATIONS_SKU)) {
                                            hasDonationListener.onResultHasPurchases(true);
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
     * Unlike the chooser, no inventory is queried here: setup success leads straight to the
     * purchase flow.
     */
    public void show() {

        final ProgressDialog dialog = ProgressDialog.show(activity, null, "Loading. Please wait...", true, false);
        dialog.show();

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                if (result.isSuccess()){

                    dialog.dismiss();
                    purchase(activity, SKU_DONATION_COFFEE);

                } else {

                    // On setup failure the helper is disposed here, because no purchase callback
                    // will run to do it.
                    unbind();
                    dialog.dismiss();
                    showFailure(activity, result);
                }
            }
        });
    }

    /**
     * The listener disposes mHelper before showing either outcome, so each setup pairs with
     * exactly one dispose.
     */
    private void purchase(final Activity activity, String sku) {

        mHelper.launchPurchaseFlow(activity, sku, DONATION_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                unbind();
                if (result.isSuccess()) {
                    showSuccess(activity, result, info);
                } else {
                    showFailure(activity, result);
                }
            }
        });
    }

    /**
     * Not cancelable, so the user must press the button. The success listener fires right after
     * the dialog is shown, without waiting for that press.
     */
    private void showSuccess(final Activity activity, final IabResult result, final Purchase info) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(R.string.thanks_for_donation_dialog );
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.thanks_exclamation,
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
     * Response -1005 shows only a toast. Response 7 shows an untitled dialog with the
     * already-donated text. Any other code shows a titled dialog with the billing message.
     */
    private void showFailure(final Activity activity, final IabResult result) {

        // -1005: user cancelled the purchase
        if (result.getResponse() == -1005) {

            Toast toast = Toast.makeText(activity, R.string.donation_was_cancelled, Toast.LENGTH_SHORT);
            toast.show();

        } else {

            String title, message;

            // 7: item already owned
            if(result.getResponse() == 7) {

                title = null;
                String alreadyDonatedText = activity.getString(R.string.thanks_but_already_donated);
                // Appends a space and a surrogate-pair character to the resource text.
                message = alreadyDonatedText + " \ud83d\ude04";

            } else {

                title = activity.getString(R.string.oops_sorry);
                String couldNotProcessText = activity.getString(R.string.could_not_process_donation_atm);
                String pleaseTryAgainLaterText = activity.getString(R.string.please_try_again_later);
                // For example, a billing message "Error" yields the could-not-process text, a
                // blank line, "Error", a blank line, and then the please-try-again text.
                message = couldNotProcessText + "\n\n" + result.getMessage() + "\n\n" + pleaseTryAgainLaterText;
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.close,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            alertDialogBuilder.show();
        }
    }

    /**
     * Only disposes the shared helper. The field still refers to the disposed object until the
     * next constructor call.
     */
    private void unbind() {
        mHelper.dispose();
    }


}
