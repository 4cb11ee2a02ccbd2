/*
 * Drives a single-wash purchase through TabsActivity against the test backend and checks both the
 * screens and the records the backend stores (orders, charges, holds, balances, coupon and
 * referral entries). A test opens the program list for a service, picks a row, optionally picks a
 * light show, enters coupon or referral codes, presses pay, and reads the alerts that follow. The
 * tabs field is shared by the helpers and is filled lazily by programs(), unless a test signs in
 * as another account and starts the tabs itself first. okAlert both reads and dismisses an alert
 * and then settles, so tests consume the alerts in the order the app shows them.
 */
package com.syvator.SyvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.stripe.android.Stripe;
import com.syvator.SyvaTor.activities.LoadingActivity;
import com.syvator.SyvaTor.activities.TabsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;

/** Buying a single wash: a program, a light show where it offers one, payment, and the wash started. */
public class BuyWashTest extends AppTestBase {

    /**
     * Prefix shared by the preference keys and the fragment parameter keys.
     */
    private static final String KEY = "com.syvator.SyvaTor.";
    /**
     * Null until programs() or the test itself starts the activity. JUnit builds a new test object
     * per method, so each test starts fresh.
     */
    private TabsActivity tabs;

    @Test
    public void choosesProgramOfTheService() throws Exception {
        // With no restriction flag, SVC-TUNNEL lists three programs. Row 0 shows the discount
        // price next to the regular one.
        View screen = programs("SVC-TUNNEL", null);
        assertEquals("Pier Road", text(screen, R.id.text_car_wash_services_location_name));
        ListView list = screen.findViewById(R.id.listview_car_wash_services_programs);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("[$7, Express Wash, Discount Price $7 (Regular Price $9), Soft wash and spot-free rinse]", row(list, 0).toString());

        // Row 1 (Deluxe Wash) offers no light show, so payment opens directly, and the $25.00
        // wallet covers all of $19.99.
        chooseProgram(1);
        assertEquals("CarWashServicesPaymentStripeFragment", fragmentName(tabs));
        assertEquals("Deluxe Wash", text(payment(), R.id.text_car_wash_services_item_description));
        assertEquals("$19.99 (Use $19.99 Balance)", text(payment(), R.id.text_car_wash_services_payment_amount));
    }

    @Test
    public void vehicleWithAccessoriesSeesOnlyProgramsThatAllowThem() throws Exception {
        // The restriction flag "Y" removes Ultimate Shine, leaving 2 of the 3 rows, and shows the
        // restrictions message.
        View screen = programs("SVC-TUNNEL", "Y");
        ListView list = screen.findViewById(R.id.listview_car_wash_services_programs);
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(row(list, 1).contains("Ultimate Shine"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.text_car_wash_services_select_program_restrictions_message).getVisibility());
    }

    @Test
    public void walletCoversWholeOrderAndWashIsReadyToStart() throws Exception {
        programs("SVC-TUNNEL", null);
        chooseProgram(1);
        assertEquals("Buy Using Wallet", payButton().getText().toString());
        // Two alerts follow in order: the wallet coverage message, then the thank-you. 25.00 −
        // 19.99 leaves 5.01.
        payButton().performClick();
        settle();
        assertEquals("Your account balance of $25.00 was enough to fully cover this $19.99 order, so no additional payment is needed."
                + " Your new app wallet balance is $5.01.", okAlert());
        assertTrue(okAlert().startsWith("Thank you for your purchase!"));

        assertEquals("CarWashServicesQrCodeTimerFragment", fragmentName(tabs));
        assertEquals("Deluxe Wash", text(currentFragment(tabs).getView(), R.id.text_car_wash_services_program_name));
        // The order stores the full amount with 0.00 charged. Because no card is charged, no
        // charges array is ever created.
        JSONObject order = jordan().getJSONArray("orders").getJSONObject(0);
        assertEquals("PRG-DELUXE 19.99 0.00", order.getString("programid") + " " + order.getString("orderamount") + " " + order.getString("chargeamount"));
        // The QR timer screen finds the order through this saved reference id.
        assertEquals(order.getString("orderid"), prefs().getString(KEY + "KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", ""));
        assertEquals("5.01", jordan().getString("balanceAmount"));
        assertFalse(jordan().has("charges"));
    }

    @Test
    public void lightShowChosenThenWalletAndTypedCardPay() throws Exception {
        // Both switches make typed-card tokens and charges succeed. closeAll in the base class
        // resets approveTokens after the test.
        Stripe.approveTokens = true;
        backend.approvePayments = true;
        programs("SVC-TUNNEL", null);
        // Row 2 offers light shows, so the light show list comes before payment.
        chooseProgram(2);
        assertEquals("CarWashServicesLightShowsFragment", fragmentName(tabs));
        ListView shows = currentFragment(tabs).getView().findViewById(R.id.listview_light_shows);
        assertEquals(2, shows.getAdapter().getCount());
        assertEquals("[Neon Surf, Fast pink and blue sweeps to the beat]", texts(shows.getAdapter().getView(1, null, shows)).toString());
        // Clicks the row view built by the adapter, the same way chooseProgram does.
        shows.getAdapter().getView(1, null, shows).performClick();
        settle();

        // 32.09 includes 2.10 of tax, and the wallet covers 25.00 of it. Pay stays disabled until
        // a card is entered because the saved data has none.
        assertEquals("$32.09 (Use $25.00 Balance) (Includes $2.10 Tax)", text(payment(), R.id.text_car_wash_services_payment_amount));
        assertFalse(payButton().isEnabled());
        typeCard("4000056655665556");
        assertEquals("Pay with Visa (**** 5556)", payButton().getText().toString());
        payButton().performClick();
        settle();
        // 32.09 − 25.00 = 7.09, so the card is charged 709 cents. The second okAlert dismisses the
        // thank-you.
        assertEquals("We were able to apply $25.00 from your app wallet to this order. The remaining payment amount is $7.09"
                + " and your new wallet balance is $0.00.", okAlert());
        okAlert();

        assertEquals("CarWashServicesQrCodeTimerFragment", fragmentName(tabs));
        assertEquals("709", charge().getString("amount"));
        assertTrue(charge().getString("source").startsWith("tok_5556"));
        assertEquals("LS-NEON", jordan().getJSONArray("orders").getJSONObject(0).getString("lightshowid"));
        assertEquals("0.00", jordan().getString("balanceAmount"));
    }

    @Test
    public void approvedSavedCardIsChargedToTheCent() throws Exception {
        backend.approvePayments = true;
        // With an empty wallet, the whole 19.99 goes to the saved default card, charged as 1999
        // cents against the card id.
        emptyWalletWithSavedCard();
        programs("SVC-TUNNEL", null);
        chooseProgram(1);
        assertEquals("Visa (**** 4242)", text(payment(), R.id.text_car_wash_services_payment_method));
        payButton().performClick();
        settle();
        assertTrue(okAlert().startsWith("Thank you for your purchase!"));

        assertEquals("CarWashServicesQrCodeTimerFragment", fragmentName(tabs));
        assertEquals("1999 card_jordan_visa", charge().getString("amount") + " " + charge().getString("source"));
        // The order is linked to its charge through the charge id.
        assertEquals(charge().getString("chargeId"), jordan().getJSONArray("orders").getJSONObject(0).getString("stripechargeid"));
    }

    @Test
    public void declinedCardLeavesOrderUnpaid() throws Exception {
        // approvePayments is left off here, so the backend declines the charge.
        emptyWalletWithSavedCard();
        programs("SVC-TUNNEL", null);
        chooseProgram(1);
        payButton().performClick();
        settle();
        assertEquals("Your card was declined.", okAlert());

        // After the decline the screen stays on payment, the pay button is enabled again, and
        // neither an order nor a charge is stored.
        assertEquals("CarWashServicesPaymentStripeFragment", fragmentName(tabs));
        assertTrue(payButton().isEnabled());
        assertEquals("Pay with Visa (**** 4242)", payButton().getText().toString());
        assertFalse(jordan().has("charges"));
        assertFalse(jordan().has("orders"));
    }

    @Test
    public void couponTakesItsAmountOffAndIsUsedUp() throws Exception {
        backend.approvePayments = true;
        emptyWalletWithSavedCard();
        programs("SVC-TUNNEL", null);
        chooseProgram(1);
        // "splash5" is entered in lower case yet matches SPLASH5. The order keeps the code exactly
        // as typed.
        enterCode(R.id.text_coupon_code_value, R.id.input_coupon_code, R.id.button_coupon_code_done, "splash5");
        assertEquals("$19.99 (Use $5.00 Coupon)", text(payment(), R.id.text_car_wash_services_payment_amount));
        payButton().performClick();
        settle();
        okAlert();

        // 19.99 − 5.00 = 14.99, charged as 1499 cents, and SPLASH5 records the buyer as having
        // redeemed it.
        assertEquals("1499", charge().getString("amount"));
        JSONObject order = jordan().getJSONArray("orders").getJSONObject(0);
        assertEquals("splash5 5.00", order.getString("couponcode") + " " + order.getString("couponamount"));
        assertEquals(EMAIL, coupon("SPLASH5").getJSONArray("redeemedBy").getJSONObject(0).getString("email"));
    }

    @Test
    public void aFreeWashCouponLeavesTheSalesTaxToTheWallet() throws Exception {
        // Adds a single-use 100% coupon for single-wash orders and gives program 1 a sales tax of
        // 1.60.
        backend.data.getJSONArray("couponCodes").put(new JSONObject().put("appId", APP_ID).put("code", "FREEWASH")
                .put("sources", new JSONArray().put("SINGLE")).put("percentOff", "100").put("amountOff", "")
                .put("singleUse", "Y").put("redeemedBy", new JSONArray()));
        backend.data.getJSONArray("washPrograms").getJSONObject(1).put("applySalesTax", "Y").put("salesTaxAmount", "1.60");
        programs("SVC-TUNNEL", null);
        chooseProgram(1);
        enterCode(R.id.text_coupon_code_value, R.id.input_coupon_code, R.id.button_coupon_code_done, "FREEWASH");
        payButton().performClick();
        settle();
        okAlert();

        // 25.00 − 1.60 = 23.40: the coupon covers only the program price, and the tax is still
        // taken from the wallet.
        assertEquals("23.40", jordan().getString("balanceAmount"));
    }

    @Test
    public void emptyWrongOrUsedCouponCodeIsRefused() throws Exception {
        // Marks SPLASH5 as already used by the signed-in account, so the third attempt below is
        // refused.
        coupon("SPLASH5").getJSONArray("redeemedBy").put(new JSONObject().put("email", EMAIL));
        programs("SVC-TUNNEL", null);
        chooseProgram(1);
        // A blank code, an unknown code and a used code each raise their own alert.
        enterCode(R.id.text_coupon_code_value, R.id.input_coupon_code, R.id.button_coupon_code_done, "  ");
        assertEquals("Please be sure to enter a coupon code in order to save it.", okAlert());
        enterCode(R.id.text_coupon_code_value, R.id.input_coupon_code, R.id.button_coupon_code_done, "NOPE");
        assertEquals("The coupon code NOPE is not valid.", okAlert());
        enterCode(R.id.text_coupon_code_value, R.id.input_coupon_code, R.id.button_coupon_code_done, "SPLASH5");
        assertEquals("You have already used the coupon code SPLASH5.", okAlert());

        // After the three refusals, the coupon row still shows its placeholder and the amount is
        // unchanged.
        assertEquals("Enter to save", text(payment(), R.id.text_coupon_code_value));
        assertEquals("$19.99 (Use $19.99 Balance)", text(payment(), R.id.text_car_wash_services_payment_amount));
    }

    @Test
    public void autoAppliedCouponIsCheckedAgainstTheOrderTotal() throws Exception {
        // An auto-apply code fills the coupon row as soon as the payment screen opens.
        backend.data.getJSONObject("content").getJSONObject("coupons").put("couponCodeAutoApplySingle", "WELCOME20");
        emptyWalletWithSavedCard();
        programs("SVC-TUNNEL", null);
        chooseProgram(1);
        assertEquals("WELCOME20", text(payment(), R.id.text_coupon_code_value));
        // The coupon's value is worked out against the 19.99 order total and shown as $4.00.
        assertEquals("$19.99 (Use $4.00 Coupon)", text(payment(), R.id.text_car_wash_services_payment_amount));
    }

    @Test
    public void friendsReferralCodeIsCreditedToItsOwnerWhenTheOrderIsPaid() throws Exception {
        // Another account buys, with the code that Refer a Friend shows Jordan.
        String email = "sam.ortiz+fleet@example.com";
        // The second account gets a 25.00 wallet in this app. Its login preferences then overwrite
        // the ones signIn wrote.
        backend.accountApp(backend.data.getJSONArray("accounts").getJSONObject(1), APP_ID).put("balanceAmount", "25.00");
        signIn();
        prefs().edit().putString(KEY + "KEY_USER_EMAIL_ADDRESS", email).putString(KEY + "KEY_ACCESS_TOKEN", "tok-sam-7a91d0")
                .putString(KEY + "KEY_USER_FIRST_NAME", "Sam").commit();
        chooseCarWash(APP_ID, LOCATION_ID);
        // The tabs are started here so that programs() does not call startTabs, which would sign
        // back in as the first account.
        start(LoadingActivity.class, new Intent());
        tabs = (TabsActivity) followStartedActivity();
        programs("SVC-TUNNEL", null);
        chooseProgram(1);
        // An unknown referral code is refused with an alert. The known code is accepted and shown
        // on its row.
        enterCode(R.id.text_referral_code_value, R.id.input_referral_code, R.id.button_referral_code_done, "NOBODY-1");
        assertEquals("The referral code NOBODY-1 was not found.", okAlert());
        enterCode(R.id.text_referral_code_value, R.id.input_referral_code, R.id.button_referral_code_done, REFERRAL_CODE);
        assertEquals(REFERRAL_CODE, text(payment(), R.id.text_referral_code_value));
        payButton().performClick();
        settle();
        // Dismisses the wallet coverage alert and then the thank-you alert.
        okAlert();
        okAlert();

        // Scans every referral code and keeps the one matching REFERRAL_CODE.
        JSONObject jordansCode = null;
        JSONArray codes = backend.data.getJSONArray("referralCodes");
        for (int i = 0; i < codes.length(); i++) {
            jordansCode = codes.getJSONObject(i).getString("code").equals(REFERRAL_CODE) ? codes.getJSONObject(i) : jordansCode;
        }
        assertEquals(EMAIL, jordansCode.getString("ownerEmail"));
        JSONObject referral = jordansCode.getJSONArray("referrals").getJSONObject(0);
        // The referral is credited to the code's owner and records the buyer's email and the
        // location.
        assertEquals(email + " LOC-HARBOR", referral.getString("email") + " " + referral.getString("locationId"));
    }

    @Test
    public void timedBayIsPreAuthorizedAndHandsTheScanItsHold() throws Exception {
        Stripe.approveTokens = true;
        backend.approvePayments = true;
        // Zeroes the wallet so the card must carry the hold. SVC-BAY row 0 is priced per minute.
        jordan().put("balanceAmount", "0.00");
        programs("SVC-BAY", null);
        chooseProgram(0);
        assertEquals("$0.50 per minute", text(payment(), R.id.text_car_wash_services_payment_amount));
        typeCard("4242424242424242");
        payButton().performClick();
        settle();
        // A timed service shows a pre-authorization notice instead of a thank-you.
        assertEquals("You will be pre-authorized up to $10.00 to use this service. Your total amount due will be based on the amount of time you used.", okAlert());

        assertEquals("CarWashServicesQrCodeTimerFragment", fragmentName(tabs));
        JSONObject hold = jordan().getJSONArray("preAuthorizations").getJSONObject(0);
        // The 10.00 hold lies wholly on the card. Its transaction id and the program name are
        // saved for the timer screen.
        assertEquals("10.00 10.00", hold.getString("amount") + " " + hold.getString("onCard"));
        assertEquals(hold.getString("transactionId"), prefs().getString(KEY + "KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", ""));
        assertEquals("Self-Serve Bay", prefs().getString(KEY + "KEY_QR_CODE_TIMER_PROGRAM_NAME", ""));
        // Pressing scan leaves the app on the timer screen.
        currentFragment(tabs).getView().findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        settle();
        assertEquals("CarWashServicesQrCodeTimerFragment", fragmentName(tabs));
    }

    @Test
    public void outOfServiceWashCannotBePaid() throws Exception {
        // Once the location is listed as out of service, choosing a program raises an alert and
        // pay stays disabled.
        backend.data.getJSONArray("outOfServiceLocationIds").put(LOCATION_ID);
        programs("SVC-TUNNEL", null);
        chooseProgram(1);
        assertTrue(okAlert().contains("temporarily out of service"));
        assertFalse(payButton().isEnabled());
    }

    @Test
    public void lightShowsLoadForAnAddressWithPlus() throws Exception {
        // Uses an account email containing "+" for the light show request.
        String email = "jordan.lee+wash@example.com";
        backend.data.getJSONArray("accounts").getJSONObject(0).put("email", email);
        signIn();
        prefs().edit().putString(KEY + "KEY_USER_EMAIL_ADDRESS", email).commit();
        chooseCarWash(APP_ID, LOCATION_ID);
        start(LoadingActivity.class, new Intent());
        tabs = (TabsActivity) followStartedActivity();
        programs("SVC-TUNNEL", null);
        chooseProgram(2);
        View screen = currentFragment(tabs).getView();
        // The info message's own text is the assertion message, so a failure shows what the app
        // reported. Success means the message is hidden and both shows are listed.
        assertEquals(text(screen, R.id.text_car_wash_services_light_shows_info_message), View.GONE,
                screen.findViewById(R.id.text_car_wash_services_light_shows_info_message).getVisibility());
        assertEquals(2, ((ListView) screen.findViewById(R.id.listview_light_shows)).getAdapter().getCount());
    }

    // ----- helpers -----

    /** The programs screen as the service chooser (CarWashServices, not in this source set) opens it. */
    private View programs(String serviceId, String hasRestrictions) throws Exception {
        // Starts the tabs only once per test, so a test that started them as another account keeps
        // that session.
        if (tabs == null) {
            tabs = startTabs();
        }
        // Fills the parameters the service chooser would pass. The restriction key is added only
        // when a value is given.
        HashMap<String, String> map = new HashMap<>();
        map.put(KEY + "KEY_LOCATION_NAME", "Pier Road");
        map.put(KEY + "KEY_SELECTED_SERVICE_ID", serviceId);
        if (hasRestrictions != null) {
            map.put(KEY + "KEY_CAR_WASH_SERVICES_HAS_RESTRICTIONS", hasRestrictions);
        }
        // display settles before returning, so the list is already filled.
        return display(tabs, "CarWashServicesSelectProgram", "", false, map).getView();
    }

    private static List<String> row(ListView list, int position) {
        // Builds a fresh row view and collects its visible texts in layout order.
        return texts(list.getAdapter().getView(position, null, list));
    }

    private void chooseProgram(int position) {
        ListView list = currentFragment(tabs).getView().findViewById(R.id.listview_car_wash_services_programs);
        // Clicking the built row triggers the program choice. settle lets the next screen appear.
        list.getAdapter().getView(position, null, list).performClick();
        settle();
    }

    private View payment() {
        return currentFragment(tabs).getView();
    }

    private TextView payButton() {
        return payment().findViewById(R.id.button_car_wash_services_pay);
    }

    /** Opens the card form from the card row, types a card (expiry 12/34, CVC 123) and presses its done text. */
    private void typeCard(String number) {
        // Tapping the payment method row opens the card widget. Its children 0, 1 and 2 are the
        // number, expiry and CVC fields.
        payment().findViewById(R.id.text_car_wash_services_payment_method).performClick();
        LinearLayout widget = payment().findViewById(R.id.card_input_widget);
        ((EditText) widget.getChildAt(0)).setText(number);
        ((EditText) widget.getChildAt(1)).setText("12/34");
        ((EditText) widget.getChildAt(2)).setText("123");
        payment().findViewById(R.id.text_stripe_card_widget_done).performClick();
        settle();
    }

    /** Taps a code row, types the code into its dialog and presses Done. */
    private void enterCode(int rowId, int inputId, int doneId, String code) {
        payment().findViewById(rowId).performClick();
        // The dialog just opened by tapping the row.
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(inputId)).setText(code);
        dialog.findViewById(doneId).performClick();
        settle();
    }

    /** The message of the alert on screen, which is then closed with its OK button. */
    private String okAlert() {
        AlertDialog alert = latestAlert();
        // Fails if nothing is showing. The neutral button is the alert's OK, and settling
        // afterwards lets the next alert or screen appear.
        assertTrue("no alert showing", alert != null && alert.isShowing());
        String message = shadowOf(alert).getMessage().toString();
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        return message;
    }

    private JSONObject jordan() throws Exception {
        // Returns the first account's record for this app inside the backend's data. Changes made
        // to it change the backend's state directly.
        return backend.accountApp(backend.data.getJSONArray("accounts").getJSONObject(0), APP_ID);
    }

    private JSONObject charge() throws Exception {
        JSONArray charges = jordan().getJSONArray("charges");
        // Exactly one charge is expected per purchase.
        assertEquals(1, charges.length());
        return charges.getJSONObject(0);
    }

    private JSONObject coupon(String code) throws Exception {
        JSONArray coupons = backend.data.getJSONArray("couponCodes");
        for (int i = 0; i < coupons.length(); i++) {
            if (coupons.getJSONObject(i).getString("code").equals(code)) {
                return coupons.getJSONObject(i);
            }
        }
        // Fails the test with the missing code as the message.
        throw new AssertionError(code);
    }

    /** An empty wallet, and a Visa card saved with the car wash's payment customer on an earlier visit. */
    private void emptyWalletWithSavedCard() throws Exception {
        // Stores a payment customer whose default source is this card, so the payment row shows
        // "Visa (**** 4242)".
        JSONObject card = new JSONObject().put("id", "card_jordan_visa").put("brand", "Visa").put("last4", "4242");
        jordan().put("balanceAmount", "0.00").put("stripeCustomer", new JSONObject().put("id", "cus_jordan")
                .put("default_source", "card_jordan_visa").put("sources", new JSONObject().put("data", new JSONArray().put(card))));
    }
}
