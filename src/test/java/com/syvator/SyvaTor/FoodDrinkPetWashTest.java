/*
 * Drives the food and drink club and pet wash club screens through TabsActivity against the
 * backend the base class provides, checking rendered views, alerts, the argument maps the screens
 * write into, and the backend's recorded calls and stored JSON. Each test starts the tabs, shows
 * one screen by its id with display, acts on rows, buttons or dialogs, and then checks which
 * screens were requested through opened. The cancel tests share openCancelPlan and enterEmail,
 * called in that order because the email dialog is opened from the view openCancelPlan returns.
 * plan() reads the same backend JSON the cancel call changes, so it reflects the cancel's result.
 */
package com.syvator.SyvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class FoodDrinkPetWashTest extends AppTestBase {

    /**
     * Prefix of every argument and preference key, so KEY + "KEY_SELECTED_PLAN_ID" is the full key
     * the screens read and write in the maps and preferences.
     */
    private static final String KEY = "com.syvator.SyvaTor.";

    @Test
    public void foodDrinkPlansOfTheLocationAreListedAndOneIsChosen() throws Exception {
        TabsActivity tabs = startTabs();
        // The screen writes the chosen plan into this same map, which is why it is kept in a
        // variable and read after the row click.
        HashMap<String, String> club = new HashMap<>();
        View screen = display(tabs, "FoodDrinkMemberClubSelectPlan", "", false, club).getView();

        ListView list = screen.findViewById(R.id.listview_membership_plans);
        assertEquals(View.GONE, screen.findViewById(R.id.text_food_drink_member_club_info_message).getVisibility());
        // texts gives every text of a row in view order: name, description, price and period.
        assertEquals("[Coffee Club, One hot drink on every visit, $12, per month]", texts(row(list, 0)).toString());
        assertEquals("[Snack & Sip, A drink and a snack with every wash, $19.50, per month]", texts(row(list, 1)).toString());
        // Exactly two rows, so a duplicate load that repeated the plans would fail here.
        assertEquals(2, list.getAdapter().getCount());

        row(list, 1).performClick();
        settle();
        // The price is stored as the plain string "19.50", not as the "$19.50" shown on the row.
        assertEquals("FD-SNACK", club.get(KEY + "KEY_SELECTED_PLAN_ID"));
        assertEquals("19.50", club.get(KEY + "KEY_SELECTED_PLAN_MONTHLY_PRICE"));
        assertTrue(opened("FoodDrinkMemberClubPaymentStripe"));

        // Plans that come in after the user left for More are dropped.
        CountDownLatch left = new CountDownLatch(1);
        // plans holds the Route that route(..., null) returns, and the replacement below answers
        // through it once it stops waiting.
        Backend.Route plans = backend.route("getfooddrinkmemberplans", null);
        // The replacement blocks on the latch, so the plan reply cannot arrive until the test has
        // already switched to More.
        backend.route("getfooddrinkmemberplans", call -> {
            left.await();
            return plans.answer(call);
        });
        tabs.displayFragment("FoodDrinkMemberClubSelectPlan", "", false, club);
        // Idling the main looper lets the plan screen start and send its request, while the reply
        // stays held by the latch.
        shadowOf(Looper.getMainLooper()).idle();
        tabs.displayFragment("More", "", false, new HashMap<>());
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the latch only now makes the reply land after the plan screen has been
        // replaced by More.
        left.countDown();
        settle();
        // Had the late reply brought the plan screen back or opened another one, the current
        // fragment would no longer be More.
        assertEquals("MoreFragment", fragmentName(tabs));
    }

    /**
     * NATIVE graphics mode draws real pixels, so the alpha of single pixels in the rounded bitmap
     * can be read; under xxhdpi each dp is three pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "xxhdpi")
    public void planImageCornersAreRoundedByEightDp() throws Exception {
        TabsActivity tabs = startTabs();
        View row = row(display(tabs, "FoodDrinkMemberClubSelectPlan", "", false, new HashMap<>()).getView()
                .findViewById(R.id.listview_membership_plans), 0);
        Bitmap bitmap = loadedImage(row.findViewById(R.id.img_food_drink_member_plan_image));
        // 8 dp is 24 px here: the corner pixel is cut away, one 10 px in from it is kept.
        assertEquals(144, bitmap.getWidth());
        // Pixel (0,0) lies outside the corner arc, whose centre is at (24,24), so rounding leaves
        // it fully transparent.
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));
        // (10,10) is about 19.8 px from the arc centre (14 px along each axis), inside the 24 px
        // radius, so it stays opaque.
        assertEquals(255, Color.alpha(bitmap.getPixel(10, 10)));
    }

    @Test
    public void cancellingTheFoodDrinkPlanAfterConfirmingTheEmail() throws Exception {
        // Before any email is confirmed the screen shows the plan by name, a placeholder instead
        // of the address, and a disabled cancel button.
        View screen = openCancelPlan();
        Button cancelPlan = screen.findViewById(R.id.button_food_drink_member_club_cancel_plan);
        assertEquals("Coffee Club", text(screen, R.id.text_food_drink_membership_plan_name));
        assertEquals("Enter account email", text(screen, R.id.text_food_drink_membership_email));
        assertFalse(cancelPlan.isEnabled());

        enterEmail(screen, "Jordan.Lee@example.com");
        // A matching address opens a confirmation alert; the email text and the button only change
        // after its positive button is pressed.
        AlertDialog confirm = latestAlert();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Jordan.Lee@example.com", text(screen, R.id.text_food_drink_membership_email));
        assertTrue(cancelPlan.isEnabled());

        // The cancel click changes the plan stored in the backend, which plan() then reads, and
        // leaves the button disabled with a success label.
        cancelPlan.performClick();
        settle();
        assertEquals("cancelled", plan().getString("status"));
        assertEquals("Cancellation Successful", cancelPlan.getText().toString());
        assertFalse(cancelPlan.isEnabled());
        AlertDialog done = latestAlert();
        assertEquals("Your Coffee Club plan is now cancelled and billing has stopped.", shadowMessage(done));
        // The neutral button of the success alert leads back to the club screen.
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertTrue(opened("FoodDrinkMemberClub"));
    }

    @Test
    public void aWrongEmailInTheCancelDialogIsRefused() throws Exception {
        View screen = openCancelPlan();
        // An address that does not match brings an error alert, and neither the email text nor the
        // button change.
        enterEmail(screen, "someone.else@example.com");

        assertEquals("Oops!", shadowTitle(latestAlert()));
        assertEquals("Enter account email", text(screen, R.id.text_food_drink_membership_email));
        assertFalse(screen.findViewById(R.id.button_food_drink_member_club_cancel_plan).isEnabled());
        // backend.calls records each call by name; the cancel call must not appear at all.
        assertFalse(backend.calls.contains("cancelfooddrinkplan"));
    }

    @Test
    public void aPlanAlreadyCancelledIsReportedAndTheButtonComesBack() throws Exception {
        View screen = openCancelPlan();
        // Marking the plan cancelled in the backend before confirming lets the email step pass, so
        // only the cancel call itself meets the cancelled status.
        plan().put("status", "cancelled");
        enterEmail(screen, EMAIL);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Button cancelPlan = screen.findViewById(R.id.button_food_drink_member_club_cancel_plan);
        assertTrue(cancelPlan.isEnabled());
        cancelPlan.performClick();
        settle();

        assertEquals("This plan is already cancelled.", shadowMessage(latestAlert()));
        // After that reply the button is back to its first label and enabled, so the user can
        // press it again.
        assertEquals("Cancel My Plan", cancelPlan.getText().toString());
        assertTrue(cancelPlan.isEnabled());
    }

    @Test
    public void petWashClubInvitesANonMemberOnceFreshContentSaysSo() throws Exception {
        TabsActivity tabs = startTabs();
        // Counting before the screen opens isolates the content requests the pet wash screen makes
        // itself: exactly one more.
        int contentCalls = count("getappcontent");
        View screen = display(tabs, "PetWashMemberClub", "Pet Wash Club", true, null).getView();

        assertEquals(contentCalls + 1, count("getappcontent"));
        assertTrue(texts(screen).toString(), texts(screen).contains(
                "Join the Pet Wash Club: unlimited self-serve pet baths, warm water and a gentle dryer, every day."));
        Button next = screen.findViewById(R.id.button_pet_wash_member_club_continue);
        // A non-member gets the continue button enabled, and it leads to plan selection and never
        // to the summary.
        assertTrue(next.isEnabled());
        next.performClick();
        settle();
        assertTrue(opened("PetWashMemberClubSelectPlan"));
        assertFalse(opened("PetWashMemberClubSummary"));
    }

    @Test
    public void petWashClubSendsAMemberToTheSummary() throws Exception {
        TabsActivity tabs = startTabs();
        // Joined elsewhere after the content was loaded: the screen's refresh finds it.
        backend.accountApp(backend.data.getJSONArray("accounts").getJSONObject(0), APP_ID).put("activeSubscription", "Y");
        display(tabs, "PetWashMemberClub", "Pet Wash Club", true, null);
        assertTrue(opened("PetWashMemberClubSummary"));

        // Now the loaded content says so: straight to the summary, without asking again.
        ShadowLog.reset();
        int contentCalls = count("getappcontent");
        display(tabs, "PetWashMemberClub", "Pet Wash Club", true, null);
        assertTrue(opened("PetWashMemberClubSummary"));
        // An unchanged count shows the second visit decided from the content already loaded,
        // without another request.
        assertEquals(contentCalls, count("getappcontent"));
    }

    @Test
    public void petWashClubSendsASignedOutUserToAccountOverview() throws Exception {
        TabsActivity tabs = startTabs();
        // commit writes the preference synchronously, so the screen shown next already sees the
        // user signed out.
        prefs().edit().putBoolean(KEY + "KEY_USER_LOGGED_IN", false).commit();
        display(tabs, "PetWashMemberClub", "Pet Wash Club", true, null);
        assertTrue(opened("AccountOverview"));
    }

    @Test
    public void petWashServicesOfThePlanAreListedAndOneIsChosen() throws Exception {
        TabsActivity tabs = startTabs();
        HashMap<String, String> summary = new HashMap<>();
        // The location name and plan id arrive as arguments; the screen shows the name and lists
        // the services for that plan.
        summary.put(KEY + "KEY_LOCATION_NAME", "Pier Road");
        summary.put(KEY + "KEY_SELECTED_PLAN_ID", "PW-PAWS");
        View screen = display(tabs, "PetWashMemberClubSelectService", "", false, summary).getView();

        assertEquals("Pier Road", text(screen, R.id.text_pet_wash_member_club_location_name));
        ListView list = screen.findViewById(R.id.listview_pet_wash_member_club_services);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.addAll(texts(row(list, i)));
        }
        // Each row yields only one text, the service name, so the joined list shows names in
        // adapter order.
        assertEquals("[Full Bath & Dry, Quick Rinse, Coat Spa]", names.toString());

        // The third service only raises a Coming Soon alert, so the second tap alone decides the
        // keys checked below.
        row(list, 2).performClick();
        assertEquals("Coming Soon!", shadowTitle(latestAlert()));
        row(list, 1).performClick();
        settle();
        assertEquals("PWP-RINSE", summary.get(KEY + "KEY_SELECTED_PROGRAM_ID"));
        // The chosen service puts both its program id and the machine id for the next screen into
        // the same map it was given.
        assertEquals("NX-HARBOR-02", summary.get(KEY + "KEY_NAYAX_MACHINE_ID"));
        assertTrue(opened("PetWashMemberClubNayax"));
    }

    // ----- helpers -----

    private View openCancelPlan() throws Exception {
        // Passes the plan name and both ids through the arguments and returns the cancel screen's
        // view, on which enterEmail and the assertions work.
        TabsActivity tabs = startTabs();
        HashMap<String, String> club = new HashMap<>();
        club.put(KEY + "KEY_FOOD_DRINK_CLUB_PLAN_NAME", "Coffee Club");
        club.put(KEY + "KEY_FOOD_DRINK_CLUB_PLAN_ID", "FD-COFFEE");
        club.put(KEY + "KEY_FOOD_DRINK_CLUB_FOOD_DRINK_PLAN_ID", "FDM-3051");
        Fragment fragment = display(tabs, "FoodDrinkMemberClubCancelPlan", "", false, club);
        return fragment.getView();
    }

    /** Opens the e-mail dialog from the screen, types the address and presses Done. */
    private void enterEmail(View screen, String email) {
        screen.findViewById(R.id.text_food_drink_membership_email).performClick();
        settle();
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.input_cancel_plan_member_email)).setText(email);
        dialog.findViewById(R.id.button_cancel_plan_member_done).performClick();
        settle();
    }

    /** The account's food and drink plan the cancel screen is about, as the backend holds it. */
    private JSONObject plan() throws Exception {
        // accounts[0].apps[APP_ID].foodDrinkPlans[0] is the one plan these tests act on; its
        // status is what the cancel call sets and what the already-cancelled test presets.
        return backend.data.getJSONArray("accounts").getJSONObject(0).getJSONObject("apps")
                .getJSONObject(APP_ID).getJSONArray("foodDrinkPlans").getJSONObject(0);
    }

    private static View row(ListView list, int position) {
        // Asks the adapter for a row without a recycled view, so rows are built even when the list
        // has laid out no children.
        return list.getAdapter().getView(position, null, list);
    }

    private int count(String call) {
        int n = 0;
        // Locked on the list itself because calls can be recorded off the main thread, as with the
        // latch-blocked route in the first test.
        synchronized (backend.calls) {
            for (String name : backend.calls) {
                n += name.equals(call) ? 1 : 0;
            }
        }
        return n;
    }

    /** Whether the app asked TabsActivity for the screen with this id. */
    private static boolean opened(String fragmentId) {
        // Entries start with the fragment id and " / ", so matching that prefix keeps
        // "FoodDrinkMemberClub" from matching "FoodDrinkMemberClubSelectPlan".
        return requestedScreens().stream().anyMatch(screen -> screen.startsWith(fragmentId + " / "));
    }

    private static String shadowTitle(AlertDialog dialog) {
        // The title comes from the dialog's Robolectric shadow, since AlertDialog has no public
        // getter for it.
        return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
    }

    private static String shadowMessage(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }
}
