/*
 * Robolectric tests that drive the wash club screens of TabsActivity as a user would, then check
 * both what is on screen and what the backend data holds afterwards. Each test first seeds the
 * signed-in account through own(), savedStripeCard(), member() or askForTheVehicle(), then starts
 * the tabs. It moves through the screens with tab(), click(), billing(), enterInDialog() and
 * register(), and calls settle() after every tap so that queued work has run before any assertion.
 * Dialog helpers act on ShadowDialog.getLatestDialog(), so each must run while the dialog it
 * expects is the newest one shown.
 */
package com.syvator.SyvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.stripe.android.Stripe;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;

/** The wash club: joining (plans, billing with Stripe or OpenEdge) and changing a member's plan. */
public class WashClubMembershipTest extends AppTestBase {

    /**
     * Prefix for every preference key and every map key given to a screen, built as KEY + "KEY_" +
     * name; for example the wash code lives under "com.syvator.SyvaTor.KEY_WASH_CODE".
     */
    private static final String KEY = "com.syvator.SyvaTor.";
    /**
     * Color.rgb sets alpha to 0xFF, so this equals a pixel read from an ARGB_8888 bitmap only
     * where the border is drawn fully opaque.
     */
    private static final int BORDER = Color.rgb(255, 210, 0);

    /**
     * A user with no subscription sees the intro screen, and Continue leads on to plan selection.
     */
    @Test
    public void washClubTabInvitesANewMemberToThePlans() throws Exception {
        TabsActivity tabs = startTabs();
        tab(tabs, "Wash Club");

        assertEquals("CarWashMemberClubFragment", fragmentName(tabs));
        // The whole text list is compared, so any text added, removed or reordered on the intro
        // screen fails this check.
        assertEquals(Arrays.asList("Sudsy Club", "Wash as often as you like for one monthly price. Choose a plan, add your card and drive straight in.",
                "Continue"), texts(screen(tabs)));
        click(tabs, R.id.button_car_wash_member_club_continue);
        assertEquals("CarWashMemberClubSelectPlanFragment", fragmentName(tabs));
    }

    /**
     * Each case keeps the state of the one before it, so the order shows precedence: a wash code
     * wins over the summary, and being signed out wins over both.
     */
    @Test
    public void membersWaitingWashCodesAndSignedOutUsersAreSentOn() throws Exception {
        own().put("activeSubscription", "Y");
        TabsActivity tabs = startTabs();

        // The screens asked for here may not be in this source set; the request is what counts.
        tab(tabs, "Wash Club");
        assertEquals("CarWashMemberClubSummary", lastRequestedScreen());
        // commit() writes synchronously, so the next tap on the tab already sees the wash code.
        prefs().edit().putString(KEY + "KEY_WASH_CODE", "48213").commit();
        tab(tabs, "Wash Club");
        assertEquals("CarWashMemberClubWashCode", lastRequestedScreen());
        prefs().edit().putBoolean(KEY + "KEY_USER_LOGGED_IN", false).commit();
        tab(tabs, "Wash Club");
        assertEquals("AccountOverview", lastRequestedScreen());
    }

    /**
     * NATIVE graphics mode is needed because edgeColor() reads real drawn pixels, and these would
     * not exist otherwise.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void choosingAPlanMarksItAndTakesItToBilling() throws Exception {
        TabsActivity tabs = startTabs();
        tab(tabs, "Wash Club");
        click(tabs, R.id.button_car_wash_member_club_continue);

        View plans = screen(tabs);
        assertEquals(Arrays.asList("Select Plan", "Basic Shine", "$19.99", "Monthly", "Exterior wash and spot-free rinse, every day.",
                "Ultimate Gloss", "$34", "Monthly", "Basic Shine plus wax, tire shine and underbody rinse.", "Continue"), texts(plans));
        // Continue stays disabled until a plan row has been picked.
        assertFalse(plans.findViewById(R.id.button_select_plan_continue).isEnabled());
        ListView list = plans.findViewById(R.id.listview_membership_plans);
        // Row 1 is Ultimate Gloss, the second plan in the text list above.
        list.getChildAt(1).performClick();
        settle();
        assertEquals(BORDER, edgeColor(list.getChildAt(1))); // a plan without colours of its own shows the border too
        click(tabs, R.id.button_select_plan_continue);
        assertEquals("CarWashMemberClubAddBillingStripeFragment", fragmentName(tabs));
        assertEquals("Ultimate Gloss", text(screen(tabs), R.id.text_car_wash_membership_plan_name));
        // The amount line joins the plan's price and its billing frequency with a single space.
        assertEquals("$34 Monthly", text(screen(tabs), R.id.text_car_wash_membership_plan_amount));
    }

    /**
     * A saved Stripe card plus approved payments gives the full path from joining to a completed
     * subscription.
     */
    @Test
    public void joiningWithTheSavedCardSubscribesAndMakesAMember() throws Exception {
        savedStripeCard();
        backend.approvePayments = true;
        TabsActivity tabs = startTabs();
        View billing = billing(tabs, 0);

        // Basic Shine carries sales tax: the billing ZIP code is asked for once the saved card is known.
        enterInDialog(R.id.input_zip_code, "94107", R.id.button_zip_code_done);
        // The tax comes from the rate stored on the subscription below: 19.99 × 8.625% = 1.7241,
        // shown as $1.72.
        assertEquals("$19.99 Monthly (+ $1.72 Sales Tax)", text(billing, R.id.text_car_wash_membership_plan_amount));
        assertEquals("Visa (**** 4242)", text(billing, R.id.text_car_wash_membership_payment_method));
        // The coupon dialog is opened by tapping its value text, while the referral dialog is
        // opened by its image, so both ways in are covered.
        billing.findViewById(R.id.text_coupon_code_value).performClick();
        enterInDialog(R.id.input_coupon_code, "CLUB10", R.id.button_coupon_code_done);
        billing.findViewById(R.id.img_enter_referral_code).performClick();
        enterInDialog(R.id.input_referral_code, "SAMR-7Q2", R.id.button_referral_code_done);
        assertEquals("CLUB10", text(billing, R.id.text_coupon_code_value));
        assertEquals("SAMR-7Q2", text(billing, R.id.text_referral_code_value));

        register(billing);
        assertEquals("Registration Complete!", shadowOf(latestAlert()).getTitle());
        JSONObject order = own().getJSONArray("orders").getJSONObject(0);
        assertTrue(shadowOf(latestAlert()).getMessage().toString().endsWith(
                "you are now subscribed to Basic Shine. Your order ID is " + order.getString("orderid") + "."));
        JSONObject subscription = own().getJSONArray("subscriptions").getJSONObject(0);
        // The subscription records the plan, the card's id as its source, the coupon, and the tax
        // rate and ZIP code used for the tax.
        assertEquals(Arrays.asList("PLAN-BASIC", "card_4242", "CLUB10", "8.625", "94107"), Arrays.asList(subscription.getString("planId"),
                subscription.getString("source"), subscription.getString("couponCode"), subscription.getString("salesTaxRate"),
                subscription.getString("billingZipCode")));
        assertEquals("1.72", order.getString("salestaxamount"));
        assertEquals("Basic Shine", own().getJSONArray("vehiclePlans").getJSONObject(0).getString("planName"));
        // The referral entry is looked up by its code, and its first referral must carry the
        // signed-in user's email.
        JSONArray codes = backend.data.getJSONArray("referralCodes");
        for (int i = 0; i < codes.length(); i++) {
            if (codes.getJSONObject(i).getString("code").equals("SAMR-7Q2")) {
                assertEquals(EMAIL, codes.getJSONObject(i).getJSONArray("referrals").getJSONObject(0).getString("email"));
            }
        }
        // Joining also updates the app content held in memory, not only the backend.
        assertEquals("Y", AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("purchased"));
        assertEquals("Y", AppManager.getInstance().appContent.getJSONObject("settings").getString("activeSubscription"));

        // After the alert is dismissed the summary is asked for, and because the account now holds
        // a subscription the Wash Club tab leads there as well.
        latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals("CarWashMemberClubSummary", lastRequestedScreen());
        tab(tabs, "Wash Club");
        assertEquals("CarWashMemberClubSummary", lastRequestedScreen());
    }

    @Test
    public void aDeclinedSubscriptionLeavesTheUserOutOfTheClub() throws Exception {
        Stripe.approveTokens = true; // the typed card gets a token; the subscription itself is declined
        TabsActivity tabs = startTabs();
        View billing = billing(tabs, 1);
        // With no saved card, the payment line shows a prompt and Register stays disabled.
        assertEquals("Please select a card", text(billing, R.id.text_car_wash_membership_payment_method));
        assertFalse(billing.findViewById(R.id.button_car_wash_member_club_register).isEnabled());

        billing.findViewById(R.id.img_select_payment_method).performClick();
        // The card widget's first three children are filled as number, expiry and CVC, so this
        // relies on that child order.
        ViewGroup card = billing.findViewById(R.id.card_input_widget);
        ((EditText) card.getChildAt(0)).setText("4111111111111111");
        ((EditText) card.getChildAt(1)).setText("09/29");
        ((EditText) card.getChildAt(2)).setText("321");
        assertEquals("Save Card", text(billing, R.id.text_stripe_card_widget_done));
        billing.findViewById(R.id.text_stripe_card_widget_done).performClick();
        settle();
        // The typed number ends in 1111, and the saved card is shown as Visa with those last four
        // digits.
        assertEquals("Visa (**** 1111)", text(billing, R.id.text_car_wash_membership_payment_method));

        register(billing);
        assertEquals("Error", shadowOf(latestAlert()).getTitle());
        assertEquals("Your card was declined. Please try another card.", shadowOf(latestAlert()).getMessage());
        // After the decline Register is enabled again so the user can retry, no subscription is
        // written, and purchased stays "N".
        assertTrue(billing.findViewById(R.id.button_car_wash_member_club_register).isEnabled());
        assertFalse(own().has("subscriptions"));
        assertEquals("N", AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("purchased"));
    }

    @Test
    public void emptyZipAndCouponCodesAreCaughtOnTheSpot() throws Exception {
        savedStripeCard();
        TabsActivity tabs = startTabs();
        View billing = billing(tabs, 0);
        // The ZIP dialog is kept in a variable here, because later alerts become the latest dialog
        // and the retry below must reach this one.
        Dialog zip = ShadowDialog.getLatestDialog();

        enterInDialog(R.id.input_zip_code, "", R.id.button_zip_code_done);
        assertEquals("Please be sure to enter a valid 5 digit ZIP code in order to save it.", shadowOf(latestAlert()).getMessage());
        // An empty entry raises an alert and leaves the ZIP dialog open for another try.
        assertTrue(zip.isShowing());
        latestAlert().dismiss();
        ((EditText) zip.findViewById(R.id.input_zip_code)).setText("9410O");
        zip.findViewById(R.id.button_zip_code_done).performClick();
        settle();
        assertEquals("\"9410O\" is not a ZIP code. Please enter the 5 digits of your billing ZIP code.", shadowOf(latestAlert()).getMessage());
        // No ZIP code was accepted, so no sales tax part is added to the amount.
        assertEquals("$19.99 Monthly", text(billing, R.id.text_car_wash_membership_plan_amount));

        billing.findViewById(R.id.img_enter_coupon_code).performClick();
        // A single space is treated the same as an empty coupon code.
        enterInDialog(R.id.input_coupon_code, " ", R.id.button_coupon_code_done);
        assertEquals("Please be sure to enter a coupon code in order to save it.", shadowOf(latestAlert()).getMessage());
        billing.findViewById(R.id.img_enter_coupon_code).performClick();
        enterInDialog(R.id.input_coupon_code, "WASH5", R.id.button_coupon_code_done);
        assertEquals("The coupon code WASH5 cannot be used for this purchase.", shadowOf(latestAlert()).getMessage());
        // A coupon the backend rejects is not kept, and the field goes back to its placeholder.
        assertEquals("Enter to save", text(billing, R.id.text_coupon_code_value));
    }

    /**
     * The vehicle check is answered only after settle(), and Register is held disabled until then.
     */
    @Test
    public void theVehicleCheckHoldsRegisterUntilItAnswers() throws Exception {
        askForTheVehicle();
        savedStripeCard();
        // VEH-1002 already belongs to Basic Shine, which sets up the rejection later in this test.
        member("VEH-1002", "PLAN-BASIC", "Basic Shine");
        TabsActivity tabs = startTabs();
        // Billing as the vehicles screen (not in this source set) returns to it with a vehicle chosen.
        HashMap<String, String> chosen = chosen("PLAN-ULTIMATE", "VEH-1001", "Subaru Outback Green");
        View billing = display(tabs, "CarWashMemberClubAddBillingStripe", "", true, chosen).getView();
        assertEquals("Subaru Outback Green", text(billing, R.id.text_car_wash_membership_vehicle_description));
        assertTrue(billing.findViewById(R.id.button_car_wash_member_club_register).isEnabled());
        billing.findViewById(R.id.img_select_vehicle).performClick();
        settle();
        assertEquals("CarWashVehicles", lastRequestedScreen());
        // The billing screen records its own id in the very map it was opened with, under this
        // key, before it asks for the vehicles screen.
        assertEquals("CarWashMemberClubAddBillingStripe", chosen.get(KEY + "KEY_PRE_VEHICLES_FRAGMENT_ID"));
        // Back with a vehicle that is already a member: the saved card is known, the check not yet answered.
        tabs.displayFragment("CarWashMemberClubAddBillingStripe", "", true, chosen("PLAN-ULTIMATE", "VEH-1002", "Honda Civic Silver"));
        // executePendingTransactions() attaches the new fragment at once, so screen() returns it
        // and not the old one.
        tabs.getFragmentManager().executePendingTransactions();
        billing = screen(tabs);
        // Before settle() the membership check has not answered, so Register is disabled.
        assertFalse(billing.findViewById(R.id.button_car_wash_member_club_register).isEnabled());
        settle();
        assertEquals("Invalid Selection", shadowOf(latestAlert()).getTitle());
        assertEquals("Your Honda Civic is already on the Basic Shine plan. Choose another vehicle or change its plan.",
                shadowOf(latestAlert()).getMessage());
        // A vehicle that is already a member is cleared back to the prompt, and Register stays
        // disabled.
        assertEquals("Select your vehicle", text(billing, R.id.text_car_wash_membership_vehicle_description));
        assertFalse(billing.findViewById(R.id.button_car_wash_member_club_register).isEnabled());
    }

    @Test
    public void openEdgeBillingPaysWithTheSavedOpenEdgeCard() throws Exception {
        askForTheVehicle();
        // The saved OpenEdge card is shown by its brand and the last four digits of its masked
        // number.
        own().put("openEdgeCustomer", new JSONObject().put("cardToken", "oe_tok_5151").put("cardBrand", "MasterCard")
                .put("cardMaskedNumber", "************5151"));
        backend.approvePayments = true;
        TabsActivity tabs = startTabs();
        // Nothing in this source set opens the OpenEdge billing screen: it is opened by its id.
        HashMap<String, String> chosen = chosen("PLAN-ULTIMATE", "VEH-1001", "Subaru Outback Green");
        View billing = display(tabs, "CarWashMemberClubAddBillingOpenEdge", "", true, chosen).getView();
        assertEquals("MasterCard (**** 5151)", text(billing, R.id.text_car_wash_membership_payment_method));

        // On this screen the vehicle text itself opens the vehicles screen, unlike the image used
        // on Stripe billing.
        billing.findViewById(R.id.text_car_wash_membership_vehicle_description).performClick();
        settle();
        assertEquals("CarWashVehicles", lastRequestedScreen());
        assertEquals("CarWashMemberClubAddBillingOpenEdge", chosen.get(KEY + "KEY_PRE_VEHICLES_FRAGMENT_ID"));
        // It is reopened with the same map, whose VEH-1001 is not a member, so once the check
        // answers register() finds the button enabled.
        tabs.displayFragment("CarWashMemberClubAddBillingOpenEdge", "", true, chosen);
        tabs.getFragmentManager().executePendingTransactions();
        billing = screen(tabs);
        assertFalse(billing.findViewById(R.id.button_car_wash_member_club_register).isEnabled());
        settle();

        register(billing);
        assertEquals("Registration Complete!", shadowOf(latestAlert()).getTitle());
        // The subscription's source is the OpenEdge card token, not a Stripe card id.
        assertEquals("oe_tok_5151", own().getJSONArray("subscriptions").getJSONObject(0).getString("source"));
        assertEquals("VEH-1001", own().getJSONArray("vehiclePlans").getJSONObject(0).getString("vehicleId"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changingThePlanPaysForItAndMovesTheVehicle() throws Exception {
        savedStripeCard();
        String vehiclePlanId = member("VEH-1001", "PLAN-BASIC", "Basic Shine");
        backend.approvePayments = true;
        TabsActivity tabs = startTabs();
        // The member summary (not in this source set) opens the change of plan with the membership's details.
        HashMap<String, String> membership = new HashMap<>();
        // The array alternates key and value, and the loop below steps through it two at a time to
        // fill the map.
        String[] fields = {"VEHICLE_ID", "VEH-1001", "VEHICLE_MAKE", "Subaru", "VEHICLE_MODEL", "Outback", "VEHICLE_COLOR", "Green",
                "LICENSE_PLATE_NUMBER", "7KLM204", "SELECTED_PLAN_ID", "PLAN-BASIC", "SELECTED_PLAN_NAME", "Basic Shine",
                "DISCOUNTED_PLANS", "N", "SELECTED_PLAN_LOCATION_ID", LOCATION_ID, "VEHICLE_PLAN_ID", vehiclePlanId};
        for (int i = 0; i < fields.length; i += 2) {
            membership.put(KEY + "KEY_" + fields[i], fields[i + 1]);
        }
        View plans = display(tabs, "CarWashMemberClubUpdatePlan", "", true, membership).getView();
        assertEquals("Subaru Outback Green (7KLM204)", text(plans, R.id.text_car_wash_member_club_vehicle_description));
        ListView list = plans.findViewById(R.id.listview_membership_plans);
        // The current plan, row 0, is bordered from the start, and Continue stays disabled until
        // another plan is chosen.
        assertEquals(BORDER, edgeColor(list.getChildAt(0)));
        assertFalse(plans.findViewById(R.id.button_update_plan_continue).isEnabled());
        list.getChildAt(1).performClick();
        settle();
        assertEquals(BORDER, edgeColor(list.getChildAt(1)));

        click(tabs, R.id.button_update_plan_continue);
        View billing = screen(tabs);
        assertEquals(Arrays.asList("Subaru Outback Green (7KLM204)", "Ultimate Gloss", "$34 Monthly", "Visa (**** 4242)"), Arrays.asList(
                text(billing, R.id.text_car_wash_membership_vehicle_description), text(billing, R.id.text_car_wash_membership_plan_name),
                text(billing, R.id.text_car_wash_membership_plan_amount), text(billing, R.id.text_car_wash_membership_payment_method)));
        // A plan change goes straight to its result with no terms dialog, which is why tap() is
        // used here and not register().
        tap(billing.findViewById(R.id.button_car_wash_member_club_register));
        assertEquals("Update Complete!", shadowOf(latestAlert()).getTitle());
        assertEquals("PLAN-ULTIMATE", own().getJSONArray("subscriptions").getJSONObject(0).getString("planId"));
        assertEquals("Ultimate Gloss", own().getJSONArray("vehiclePlans").getJSONObject(0).getString("planName"));
        JSONObject order = own().getJSONArray("orders").getJSONObject(0);
        // The order is flagged as an update and carries the new plan's id.
        assertTrue(order.getBoolean("update") && order.getString("planid").equals("PLAN-ULTIMATE"));
        latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals("CarWashMemberClubSummary", lastRequestedScreen());
    }

    // ----- the user's steps -----

    private void tab(TabsActivity tabs, String name) {
        // The tab is found by scanning the bottom bar for a child whose texts include the name,
        // and an unknown name throws AssertionError.
        ViewGroup bar = tabs.findViewById(R.id.bottom_tabs_container);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (texts(bar.getChildAt(i)).contains(name)) {
                bar.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no tab " + name);
    }

    private static View screen(TabsActivity tabs) {
        // The current fragment's root view, read again on each call so that it always reflects the
        // latest screen change.
        return currentFragment(tabs).getView();
    }

    private void click(TabsActivity tabs, int id) {
        tap(screen(tabs).findViewById(id));
    }

    /** A tap on a button, which must be enabled (performClick alone would not check). */
    private void tap(View button) {
        // A disabled button would still run performClick(), so this assert stops a test from
        // passing through a button the user cannot tap.
        assertTrue(button.isEnabled());
        button.performClick();
        settle();
    }

    /** From the Wash Club tab to the billing screen of the plan at this row. */
    private View billing(TabsActivity tabs, int planRow) {
        tab(tabs, "Wash Club");
        click(tabs, R.id.button_car_wash_member_club_continue);
        ((ListView) screen(tabs).findViewById(R.id.listview_membership_plans)).getChildAt(planRow).performClick();
        settle();
        click(tabs, R.id.button_select_plan_continue);
        return screen(tabs);
    }

    private void enterInDialog(int inputId, String text, int doneId) {
        // The newest dialog must be the one holding inputId, so this is called right after the
        // step that opens it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(inputId)).setText(text);
        dialog.findViewById(doneId).performClick();
        settle();
    }

    /** Register, then accept the terms. */
    private void register(View billing) {
        // The terms dialog has to be the latest dialog, and its text is checked before Accept is
        // tapped so that a different dialog fails here.
        tap(billing.findViewById(R.id.button_car_wash_member_club_register));
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) terms.findViewById(R.id.wash_club_term_conditions_text)).getText().toString().startsWith("Your membership renews"));
        terms.findViewById(R.id.button_wash_club_term_conditions_accept).performClick();
        settle();
    }

    /** The colour at the middle of a row's left edge, where the selected plan's border is drawn. */
    private static int edgeColor(View row) {
        // The row must already be laid out, because createBitmap throws IllegalArgumentException
        // for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        // The pixel is read 2 px in from the left edge at half the height; for example, a 120 px
        // row is sampled at (2, 60).
        return bitmap.getPixel(2, row.getHeight() / 2);
    }

    // ----- what the backend holds -----

    /** What the signed-in account holds at the car wash. */
    private JSONObject own() throws Exception {
        // The first account in the backend data, narrowed to this app's part of it through APP_ID.
        return backend.accountApp(backend.data.getJSONArray("accounts").getJSONObject(0), APP_ID);
    }

    /** A Visa saved with Stripe on an earlier purchase. */
    private void savedStripeCard() throws Exception {
        // The default source matches the only card in the list, so billing shows it as Visa (****
        // 4242).
        own().put("stripeCustomer", new JSONObject().put("id", "cus_jordan").put("default_source", "card_4242").put("sources",
                new JSONObject().put("data", new JSONArray().put(new JSONObject().put("id", "card_4242").put("brand", "Visa").put("last4", "4242")))));
    }

    /** A membership of this vehicle as joining leaves it; answers its vehicle plan id. */
    private String member(String vehicleId, String planId, String planName) throws Exception {
        // Both the subscription and the vehicle plan point to "sub_1", and the returned id is
        // always "VP-1".
        own().put("activeSubscription", "Y");
        own().put("subscriptions", new JSONArray().put(new JSONObject().put("stripeSubscriptionId", "sub_1").put("planId", planId)
                .put("source", "card_4242").put("status", "active")));
        own().put("vehiclePlans", new JSONArray().put(new JSONObject().put("vehiclePlanId", "VP-1").put("vehicleId", vehicleId)
                .put("planId", planId).put("planName", planName).put("stripeSubscriptionId", "sub_1").put("status", "active")));
        return "VP-1";
    }

    /** The car wash asks which vehicle joins (the vehicles screen is not in this source set). */
    private void askForTheVehicle() throws Exception {
        JSONObject app = backend.data.getJSONObject("apps").getJSONObject(APP_ID);
        // optJSONObject returns null when styles is missing, so an empty object is put first and
        // the next line always has one to write into.
        app.put("styles", app.optJSONObject("styles") == null ? new JSONObject() : app.getJSONObject("styles"));
        // With "N" the flow does not skip the vehicle step, which makes the billing screens ask
        // which vehicle joins.
        app.getJSONObject("styles").put("skipWashClubVehicleInformationView", "N");
    }

    /** The map billing is opened with: the plan as the plan list puts it, the vehicle as the vehicles screen returns it. */
    private HashMap<String, String> chosen(String planId, String vehicleId, String vehicleDescription) throws Exception {
        // The loop keeps the last plan whose id matches; an unknown planId leaves plan null, and
        // the first getString below then throws NullPointerException.
        JSONArray plans = backend.data.getJSONArray("washClubPlans");
        JSONObject plan = null;
        for (int i = 0; i < plans.length(); i++) {
            plan = plans.getJSONObject(i).getString("planId").equals(planId) ? plans.getJSONObject(i) : plan;
        }
        HashMap<String, String> map = new HashMap<>();
        // Key and value pairs for the billing screen: the plan fields are copied from the backend
        // plan, the RFID tag is empty, and the previous screen is the club intro.
        String[] fields = {"PREVIOUS_FRAGMENT_ID", "CarWashMemberClub", "DISCOUNTED_PLANS", "N", "RFID_TAG_NUMBER", "",
                "SELECTED_PLAN_ID", planId, "SELECTED_PLAN_NAME", plan.getString("planName"), "SELECTED_PLAN_MONTHLY_PRICE",
                plan.getString("planMonthlyPrice"), "SELECTED_PLAN_BILLING_FREQUENCY", plan.getString("frequency"),
                "SELECTED_PLAN_APPLY_SALES_TAX", plan.getString("applySalesTax"), "VEHICLE_ID", vehicleId, "VEHICLE_DESCRIPTION", vehicleDescription};
        for (int i = 0; i < fields.length; i += 2) {
            map.put(KEY + "KEY_" + fields[i], fields[i + 1]);
        }
        return map;
    }
}
