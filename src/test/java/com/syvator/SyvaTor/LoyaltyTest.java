/*
 * Robolectric tests for the points rewards screen and the linked loyalty card screens. They drive
 * the UI through taps and check both what is shown and what the backend records. Helpers open a
 * screen from Home or by fragment id, tap a row's button or link a card, and each click is
 * followed by settle() before anything is read. own() reads the first account's entry for APP_ID
 * from backend.data, so a test can seed it before starting the app or check it after a redemption.
 */
package com.syvator.SyvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvator.SyvaTor.activities.TabsActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** Loyalty points and their rewards; the kickback loyalty card, its punch cards and redemptions. */
public class LoyaltyTest extends AppTestBase {

    /**
     * Typed into the link dialog and later expected back unchanged, both on screen and in the
     * account record; one test also writes it straight into the account so the app starts with a
     * card already linked.
     */
    static final String KICKBACK_CARD = "6012345678901234";

    /**
     * Returns the record the app loads from, so a put made before the app starts, as in
     * linkedCardListsItsPunchCardsAndRedemptions, is what the screens then show.
     */
    JSONObject own() throws Exception {
        return backend.accountApp(backend.data.getJSONArray("accounts").getJSONObject(0), APP_ID);
    }

    /**
     * Reads the dialog's message through its Robolectric shadow; toString fails if the dialog has
     * no message.
     */
    static String message(AlertDialog alert) {
        return shadowOf(alert).getMessage().toString();
    }

    /** The rows a list shows, each as its visible texts. */
    static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        // Rows are built fresh from the adapter with getView(i, null, list) rather than read from
        // on-screen children, so rows outside the visible area are included too. Each row's text
        // list ends with a newline, which is why the exact-match assertions below end every row
        // with \n.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return rows.toString();
    }

    TabsActivity openRewardsFromHome() throws Exception {
        TabsActivity tabs = startTabs();
        // The right part of Home's summary is the way into the rewards; the test then checks which
        // fragment it opened.
        currentFragment(tabs).getView().findViewById(R.id.container_summary_right).performClick();
        settle();
        return tabs;
    }

    void tapRedeem(TabsActivity tabs, int row) {
        ListView list = currentFragment(tabs).getView().findViewById(R.id.listview_loyalty_points_rewards);
        // Builds a fresh row view from the adapter and clicks its redeem button, so the click
        // handler bound in getView is what runs. In the list the summary test checks, row 0 is the
        // 100-point reward and row 1 the 150-point one.
        list.getAdapter().getView(row, null, list).findViewById(R.id.button_loyalty_points_reward_redeem).performClick();
        settle();
    }

    @Test
    public void homeRewardsSummaryOpensPointsAndRewards() throws Exception {
        TabsActivity tabs = openRewardsFromHome();
        assertEquals("LoyaltyPointsFragment", fragmentName(tabs));
        View view = currentFragment(tabs).getView();
        assertEquals("120", text(view, R.id.text_loyalty_points_balance));
        // The balance of 120 sits between the rewards' costs: enough for the 100-point credit but
        // short of the 150- and 300-point washes, which the redeem test relies on.
        String rows = rows(view.findViewById(R.id.listview_loyalty_points_rewards));
        assertTrue(rows, rows.contains("$5 Wallet Credit, 100 Points"));
        assertTrue(rows, rows.contains("Free Basic Wash, 150 Points"));
        assertTrue(rows, rows.contains("Free Deluxe Wash, 300 Points"));
    }

    @Test
    public void redeemingTakesPointsOffAndCreditsTheWallet() throws Exception {
        TabsActivity tabs = openRewardsFromHome();
        // Row 1 costs 150 against 120 points, so the app refuses on the device: the message names
        // the 30 points still missing, and no redeem call reaches the backend.
        tapRedeem(tabs, 1);
        assertEquals("Oops!", shadowOf(latestAlert()).getTitle().toString());
        assertTrue(message(latestAlert()), message(latestAlert()).contains("30"));
        assertFalse(backend.calls.contains("redeemloyaltypointsreward"));

        // Row 0 costs 100. After confirming with the positive button, the balance drops to 120 −
        // 100 = 20 both on screen and in the account, and the $5 credit brings the wallet to
        // 30.00.
        tapRedeem(tabs, 0);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Congratulations, Jordan!", shadowOf(latestAlert()).getTitle().toString());
        assertEquals("You just added $5.00 to your account balance (wallet). Enjoy!", message(latestAlert()));
        assertEquals("20", text(currentFragment(tabs).getView(), R.id.text_loyalty_points_balance));
        assertEquals("20", own().getString("loyaltyPoints"));
        assertEquals("30.00", own().getString("balanceAmount"));
    }

    TabsActivity openKickback() throws Exception {
        TabsActivity tabs = startTabs();
        // Opens the card screen directly by fragment id and title, not through a menu.
        display(tabs, "KickbackPoints", "Points Balance", true, null);
        return tabs;
    }

    /** Link Card, type a number, Done. */
    void linkCard(TabsActivity tabs, String number) {
        currentFragment(tabs).getView().findViewById(R.id.text_kickback_points_link_card).performClick();
        // latestAlert() is the dialog the Link Card tap just opened; the number is typed into its
        // field and Done submits it.
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.input_kickback_points_card_number)).setText(number);
        dialog.findViewById(R.id.button_kickback_points_card_number_done).performClick();
        settle();
    }

    @Test
    public void linkingACardShowsItsBalanceAndBarcode() throws Exception {
        TabsActivity tabs = openKickback();
        View view = currentFragment(tabs).getView();
        TextView number = view.findViewById(R.id.text_kickback_points_card_number);
        assertEquals("Harbor Kickback Card", text(view, R.id.top_toolbar_kickback_points_title));
        assertEquals("Not Yet Linked, Please Link Below", number.getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.img_kickback_points_barcode).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.text_kickback_points_punch_cards).getVisibility());

        // An empty number is rejected with a message before any save, so
        // savekickbackpointscardnumber is never recorded.
        linkCard(tabs, "");
        assertEquals("Please enter a valid loyalty card number to proceed.", message(latestAlert()));
        assertFalse(backend.calls.contains("savekickbackpointscardnumber"));

        // A valid number is saved to the account and shown in black in place of the not-linked
        // text, along with the balance of 340, the barcode and the redemptions link.
        linkCard(tabs, KICKBACK_CARD);
        assertEquals(KICKBACK_CARD, number.getText().toString());
        assertEquals("a linked number is not shown as a warning", Color.rgb(0, 0, 0), number.getCurrentTextColor());
        assertEquals("340", text(view, R.id.text_kickback_points_balance));
        assertEquals(View.VISIBLE, view.findViewById(R.id.img_kickback_points_barcode).getVisibility());
        loadedImage(view.findViewById(R.id.img_kickback_points_barcode));
        assertEquals(View.VISIBLE, view.findViewById(R.id.text_kickback_points_redemptions).getVisibility());
        assertEquals(KICKBACK_CARD, own().getString("kickbackPointsCardNumber"));
    }

    @Test
    public void linkedCardListsItsPunchCardsAndRedemptions() throws Exception {
        // Seeding the number before the start makes the screen load as already linked, with no
        // link dialog.
        own().put("kickbackPointsCardNumber", KICKBACK_CARD);
        TabsActivity tabs = openKickback();
        assertEquals("340", text(currentFragment(tabs).getView(), R.id.text_kickback_points_balance));

        currentFragment(tabs).getView().findViewById(R.id.text_kickback_points_punch_cards).performClick();
        settle();
        assertEquals("KickbackPointsPunchCardsFragment", fragmentName(tabs));
        String punchCards = rows(currentFragment(tabs).getView().findViewById(R.id.listview_kickback_points_punch_cards));
        // The punch cards are expected in this order: one at 3 of 5 punches with its remaining
        // count, then one complete at 4 of 4 with its extra reward line.
        assertEquals("[2 more to go!, Buy 5 Deluxe Washes, get 1 free, Current Punch Count: 3, Total Punches Needed: 5]\n"
                + "[Card complete, Buy 4 coffees, get 1 free, Current Punch Count: 4, Total Punches Needed: 4, Your free coffee is waiting]\n", punchCards);

        // Going back from the punch cards returns to the card screen, so its redemptions link can
        // be tapped next.
        currentFragment(tabs).getView().findViewById(R.id.img_kickback_points_punch_cards_back_button).performClick();
        settle();
        currentFragment(tabs).getView().findViewById(R.id.text_kickback_points_redemptions).performClick();
        settle();
        assertEquals("KickbackPointsRedemptionsFragment", fragmentName(tabs));
        String redemptions = rows(currentFragment(tabs).getView().findViewById(R.id.listview_kickback_points_redemptions));
        assertEquals("[Free Deluxe Wash, Pier Road, 2026-03-02 at 10:15 AM]\n[Free Coffee, Hilltop, 2026-04-11 at 4:40 PM]\n", redemptions);
    }
}
