/*
 * Robolectric tests drive the wash-book and fleet screens inside a started TabsActivity and check
 * what each one shows and where it sends the user. A screen is opened either the way the More list
 * opens it, by looking up its menu item in AppManager, or directly through display with a
 * parameter map of the kind the previous screen would pass on. Each test then checks views, alert
 * dialogs, the last requested screen name, saved preferences, and the fake backend's stored data
 * and call log. Changes made to backend.data before startTabs shape what the app loads. Changes
 * made after it test whether a screen fetches fresh data when it opens.
 */
package com.syvator.SyvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;

/** Wash books (list, buying, programs, wash codes) and the fleet account, LPR and scan-QR screens. */
public class WashBooksFleetTest extends AppTestBase {

    /**
     * Prefix for every preference key and parameter-map key these tests read or write; a key
     * written without it would never match what the app stores.
     */
    private static final String KEY = "com.syvator.SyvaTor.";

    /**
     * There are five washes in the Ultimate book and three in the Express book, so 5 + 3 = 8 rows.
     * Row 0 is the first Ultimate wash and row 7 is the last Express one, which shows the rows run
     * book by book.
     */
    @Test
    public void washBooksListEveryWashAndRedeemTheChosenOne() throws Exception {
        TabsActivity tabs = startTabs();
        Fragment books = openFromMore(tabs, "carwashbooks");
        assertEquals("My Wash Books", text(books.getView(), R.id.top_toolbar_car_wash_books_title));
        ListView list = books.getView().findViewById(R.id.listview_wash_book_washes);
        assertEquals(8, list.getAdapter().getCount());
        List<String> used = texts(row(list, 0));
        assertEquals("[Ultimate 5-Wash Book 1 of 5, Order ID - ORD-58213, Purchase Date - 10 January 2026, Redemption Date - 13 January 2026]", used.toString());
        assertEquals("Express 3-Wash Book 3 of 3", texts(row(list, 7)).get(0));
        assertTrue(books.getView().findViewById(R.id.button_wash_book_wash_redeem).isEnabled());

        // row builds a new view on each call, so the checkmark is read from a second, freshly
        // built row. That shows the selection is kept by the adapter, not only drawn on the view
        // that was clicked.
        row(list, 2).performClick();
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.image_selected_checkmark).getVisibility());
        books.getView().findViewById(R.id.button_wash_book_wash_redeem).performClick();
        assertEquals("CarWashBooksCheckIn", lastRequestedScreen());
    }

    /**
     * With no wash selected, redeem shows an "Oops!" alert, and the last requested screen stays
     * the books list itself, so no navigation happens.
     */
    @Test
    public void redeemWithoutChoosingAWashAsksForOne() throws Exception {
        Fragment books = openFromMore(startTabs(), "carwashbooks");
        books.getView().findViewById(R.id.button_wash_book_wash_redeem).performClick();
        assertEquals("Oops!", shadowOf(latestAlert()).getTitle().toString());
        assertEquals("CarWashBooks", lastRequestedScreen());
    }

    /**
     * Continue stays disabled until a book for sale is tapped. After that, the chosen book's id,
     * price and tax appear in the same parameter map held in the select fragment's arguments. The
     * tax of 1.96 is 8% of the 24.50 price.
     */
    @Test
    public void buyingABookStartsFromTheBooksOnSaleHere() throws Exception {
        TabsActivity tabs = startTabs();
        openFromMore(tabs, "carwashbooks").getView().findViewById(R.id.top_toolbar_car_wash_books_add_book).performClick();
        settle();
        Fragment select = currentFragment(tabs);
        assertEquals("CarWashBooksSelectBookFragment", fragmentName(tabs));
        ListView list = select.getView().findViewById(R.id.listview_washbooks);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("[Express 3-Wash Book, $24.50, Three Express Clean washes.]", texts(row(list, 1)).toString());
        View proceed = select.getView().findViewById(R.id.button_select_wash_book_continue);
        assertFalse(proceed.isEnabled());

        row(list, 1).performClick();
        proceed.performClick();
        assertEquals("CarWashBooksPaymentStripe", lastRequestedScreen());
        // Proceeding writes the chosen book's id, price and tax into the same map that sits in the
        // select fragment's arguments. Reading the map back from there is enough to see what is
        // handed to the payment screen.
        HashMap<?, ?> map = (HashMap<?, ?>) select.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        assertEquals("WB-EXPRESS3", map.get(KEY + "KEY_SELECTED_WASH_BOOK_ID"));
        assertEquals("24.50", map.get(KEY + "KEY_SELECTED_WASH_BOOK_PRICE"));
        assertEquals("1.96", map.get(KEY + "KEY_SELECTED_WASH_BOOK_SALES_TAX_AMOUNT"));

        // Back returns to the books with the title they were shown under.
        select.getView().findViewById(R.id.img_car_wash_books_select_book_back_button).performClick();
        settle();
        assertEquals("CarWashBooksFragment", fragmentName(tabs));
        // The books screen that is rebuilt on back carries the title of the original menu entry in
        // its arguments, not a blank one.
        assertEquals("My Wash Books", currentFragment(tabs).getArguments().getString("MENU_ITEM_TITLE"));
    }

    /**
     * The program chosen decides the next screen. Here row 1 leads to the attendant QR code
     * screen. The next test shows that row 0 leads to a wash code screen.
     */
    @Test
    public void aBookListsTheProgramsItCoversAndAnAttendantWashShowsTheQrCode() throws Exception {
        TabsActivity tabs = startTabs();
        // The book and wash ids are the ones present in the fake backend's owned books, so the
        // programs screen can match the wash it was handed.
        Fragment programs = openPrograms(tabs, "WB-ULTIMATE5", "WSH-5821303");
        assertEquals("Pier Road", text(programs.getView(), R.id.text_car_wash_books_location_name));
        ListView list = programs.getView().findViewById(R.id.listview_car_wash_books_programs);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("[Express Clean, Wash and dry.]", texts(row(list, 1)).toString());

        row(list, 1).performClick();
        settle();
        assertEquals("CarWashScanQrCodeFragment", fragmentName(tabs));
        View qr = currentFragment(tabs).getView();
        assertEquals("Welcome, Jordan!", text(qr, R.id.text_car_wash_scan_qr_code_welcome));
        assertEquals("Show this code to the attendant at the pay station.", text(qr, R.id.text_car_wash_scan_qr_code_instructions));
        // The id shown is the signed-in account's user id from the backend settings, the same one
        // the fleet tests expect.
        assertEquals("SH-100042", text(qr, R.id.text_car_wash_scan_qr_code_id));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void aBookWashGivesAWashCodeUntilTheWashIsFinished() throws Exception {
        TabsActivity tabs = startTabs();
        Fragment programs = openPrograms(tabs, "WB-ULTIMATE5", "WSH-5821303");
        row(programs.getView().findViewById(R.id.listview_car_wash_books_programs), 0).performClick();
        settle();
        assertEquals("CarWashBooksWashCodeFragment", fragmentName(tabs));
        View code = currentFragment(tabs).getView();
        assertEquals("Ultimate Shine", text(code, R.id.text_car_wash_books_program_name));
        assertEquals("10001", text(code, R.id.text_car_wash_books_wash_code));
        assertEquals("Scan or enter this wash code", text(code, R.id.text_car_wash_books_instructions));
        assertTrue(text(code, R.id.text_car_wash_books_wash_code_timestamp).startsWith("Created on "));
        assertEquals(View.VISIBLE, code.findViewById(R.id.img_car_wash_books_barcode_top_screen).getVisibility());
        // The barcode view has to have an image actually loaded, not just be visible.
        loadedImage(code.findViewById(R.id.img_car_wash_books_barcode_top_screen));
        // 30 dp on a 3x screen.
        assertEquals(90f, ((TextView) code.findViewById(R.id.text_car_wash_books_wash_code)).getTextSize(), 0.5f);
        // The code is stored in three places: on the wash record in the backend (marked redeemed),
        // on screen, and in preferences. The preference is what lets an unfinished code come back
        // on a later visit.
        JSONObject wash = ownedWash("WSH-5821303");
        assertEquals("Y", wash.getString("redeemed"));
        assertEquals("10001", wash.getString("washCode"));
        assertEquals("10001", prefs().getString(KEY + "KEY_WASH_CODE_WASH_BOOK", ""));

        code.findViewById(R.id.button_car_wash_books_finished).performClick();
        assertEquals("Finished Your Wash?", shadowOf(latestAlert()).getTitle().toString());
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("CarWashBooksFragment", fragmentName(tabs));
        // The default here is "?" and not "", so the check only passes if finishing writes an
        // empty string into the key. A key that was simply left untouched would still hold the old
        // code and fail.
        assertEquals("", prefs().getString(KEY + "KEY_WASH_CODE_WASH_BOOK", "?"));
        ListView list = currentFragment(tabs).getView().findViewById(R.id.listview_wash_book_washes);
        // After finishing, the washes list is shown again, and row 2 (the wash just used) is now
        // marked with the cancelled cross.
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.image_cancelled_x).getVisibility());
    }

    @Test
    public void aWashCodeLeftFromEarlierIsShownAgainWithAWarningWhenOld() throws Exception {
        TabsActivity tabs = startTabs();
        // The seeded timestamp is 7 × 3600 × 1000 = 25,200,000 ms, or seven hours ago, which
        // counts as old enough to warn about.
        prefs().edit().putString(KEY + "KEY_WASH_CODE_WASH_BOOK", "10007").putString(KEY + "KEY_WASH_BARCODE_WASH_BOOK", "WB10007")
                .putLong(KEY + "KEY_WASH_CODE_WASH_BOOK_TIMESTAMP", System.currentTimeMillis() - 7 * 3600 * 1000L)
                .putString(KEY + "KEY_WASH_BOOK_WASH_PACKAGE_NAME", "Ultimate Shine").commit();
        // Opening the books with a saved code goes straight to the wash code screen instead of the
        // list.
        openFromMore(tabs, "carwashbooks");
        settle();
        assertEquals("CarWashBooksWashCodeFragment", fragmentName(tabs));
        assertEquals("10007", text(currentFragment(tabs).getView(), R.id.text_car_wash_books_wash_code));
        assertEquals("Old Wash Code Alert", shadowOf(latestAlert()).getTitle().toString());
        // The restored code comes from preferences alone: the backend is never asked for a new
        // one.
        assertFalse(backend.calls.contains("getcarwashcodewashbook"));
    }

    @Test
    public void usedUpBooksHaveNothingToRedeemAndTheirWashesGiveNoCode() throws Exception {
        // Every wash of the first owned book is marked used before startTabs, so the data the app
        // loads already shows that book as spent.
        JSONArray washes = ownedBooks().getJSONObject(0).getJSONArray("washes");
        for (int w = 0; w < washes.length(); w++) {
            washes.getJSONObject(w).put("redeemed", "Y");
        }
        TabsActivity tabs = startTabs();
        Fragment books = openFromMore(tabs, "carwashbooks");
        ListView list = books.getView().findViewById(R.id.listview_wash_book_washes);
        assertEquals(8, list.getAdapter().getCount());
        // With every wash used there is nothing to redeem, so the button starts disabled and
        // tapping a row selects nothing.
        assertFalse(books.getView().findViewById(R.id.button_wash_book_wash_redeem).isEnabled());
        row(list, 2).performClick();
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.image_selected_checkmark).getVisibility());

        // A wash used since it was chosen (e.g. from a second phone) is refused by the car wash.
        Fragment programs = openPrograms(tabs, "WB-ULTIMATE5", "WSH-5821303");
        row(programs.getView().findViewById(R.id.listview_car_wash_books_programs), 0).performClick();
        settle();
        AlertDialog alert = latestAlert();
        assertEquals("This wash has already been used.", shadowOf(alert).getMessage().toString());
        // The negative button of the refusal alert leads to the rain check screen. No wash code is
        // saved for the refused wash.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("CarWashRainCheck", lastRequestedScreen());
        assertEquals("", prefs().getString(KEY + "KEY_WASH_CODE_WASH_BOOK", ""));
    }

    @Test
    public void aNonFleetUserIsInvitedToContactTheCarWash() throws Exception {
        TabsActivity tabs = startTabs();
        // Calls are counted before and after, so the check proves that opening the fleet screen
        // makes exactly one more content request, even though the app already loaded content at
        // start.
        int loads = count("getappcontent");
        Fragment fleet = openFromMore(tabs, "carwashfleet");
        assertEquals("CarWashFleetFragment", fragmentName(tabs));
        assertTrue(text(fleet.getView(), R.id.text_car_wash_fleet_invitation).startsWith("Run a company fleet?"));
        assertEquals(loads + 1, count("getappcontent"));

        fleet.getView().findViewById(R.id.button_car_wash_fleet_contact_us).performClick();
        // The contact button starts a chooser. The e-mail intent sits inside it as EXTRA_INTENT,
        // and its first recipient is checked.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("fleet@sudsyharbor.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aFleetMemberEnrolledSinceStartIsSentToTheQrCode() throws Exception {
        TabsActivity tabs = startTabs();
        // Membership is switched on only after startTabs. The fleet screen therefore has to act on
        // content it fetches when opened, which is the extra request counted in the test above.
        backend.data.getJSONObject("content").getJSONObject("carwashfleet").put("activeMember", "Y");
        openFromMore(tabs, "carwashfleet");
        assertEquals("CarWashScanQrCodeFragment", fragmentName(tabs));
        assertEquals("SH-100042", text(currentFragment(tabs).getView(), R.id.text_car_wash_scan_qr_code_id));
    }

    @Test
    public void aFleetMemberAtAPlateReadingWashGetsTheLprInstructions() throws Exception {
        backend.data.getJSONObject("content").getJSONObject("carwashfleet").put("activeMember", "Y");
        // Both flags are set before start-up. The membership activation method "lpr" turns a fleet
        // member away from the QR code and toward the plate-reading instructions.
        backend.data.getJSONObject("content").getJSONObject("carwashmembership").put("memberActivationMethod", "lpr");
        TabsActivity tabs = startTabs();
        openFromMore(tabs, "carwashfleet");
        assertEquals("CarWashLprInstructionsFragment", fragmentName(tabs));
        View lpr = currentFragment(tabs).getView();
        assertEquals("Drive up to the pay station: the camera reads your licence plate and opens the gate.",
                text(lpr, R.id.text_car_wash_lpr_instructions_description));
        // Only the end of the welcome text is checked, so the greeting before the user's first
        // name can vary.
        assertTrue(text(lpr, R.id.text_car_wash_lpr_instructions_welcome).endsWith(", Jordan!"));
        lpr.findViewById(R.id.img_car_wash_lpr_back_button).performClick();
        // Back from the plate instructions goes to the member club summary, not back to the fleet
        // screen.
        assertEquals("CarWashMemberClubSummary", lastRequestedScreen());
    }

    @Test
    public void fleetRestrictionsAnswerTravelsOnToTheProgramQrCode() throws Exception {
        TabsActivity tabs = startTabs();
        // The fleet check-in that opens these screens is not in this source set.
        Fragment restrictions = display(tabs, "CarWashFleetRestrictions", "", false, new HashMap<String, String>());
        restrictions.getView().findViewById(R.id.text_car_wash_fleet_restrictions_help).performClick();
        assertEquals("Vehicle Accessories Warning", shadowOf(latestAlert()).getTitle().toString());
        restrictions.getView().findViewById(R.id.button_car_wash_fleet_restrictions_yes).performClick();
        assertEquals("CarWashFleetSelectProgram", lastRequestedScreen());
        @SuppressWarnings("unchecked")
        HashMap<String, String> map = (HashMap<String, String>) restrictions.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Answering yes is stored as "Y" in the map handed to program selection.
        assertEquals("Y", map.get(KEY + "KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS"));

        // The same map, with a program name added as selection would add it, is passed on so the
        // QR code screen can show that name.
        map.put(KEY + "KEY_SELECTED_PROGRAM_NAME", "Ultimate Shine");
        Fragment qr = display(tabs, "CarWashFleetQrCodeAutomatic", "", false, map);
        assertEquals("Ultimate Shine", text(qr.getView(), R.id.text_car_wash_fleet_program_name));
        qr.getView().findViewById(R.id.button_car_wash_fleet_scan_qr_code).performClick();
        assertEquals("CarWashFleetQrCodeAutomaticScan", lastRequestedScreen());
    }

    @Test
    public void theQrCodeIsAskedForWithTheSignedInEmailAndTheIdComesWhenIssued() throws Exception {
        // No user id is issued when the app starts. The real id is added only after start-up and
        // before the screen opens, so the id shown must come from a request made when the QR code
        // screen is displayed.
        backend.data.getJSONObject("content").getJSONObject("settings").put("userId", "null");
        TabsActivity tabs = startTabs();
        String email = "sam.ortiz+fleet@example.com";
        // The signed-in e-mail contains a "+" sign, and the access token and first name are stored
        // as sign-in would store them.
        prefs().edit().putString(KEY + "KEY_USER_EMAIL_ADDRESS", email).putString(KEY + "KEY_ACCESS_TOKEN", "tok-sam-7a91d0")
                .putString(KEY + "KEY_USER_FIRST_NAME", "Sam").commit();
        backend.data.getJSONObject("content").getJSONObject("settings").put("userId", "SH-100077");
        Fragment qr = display(tabs, "CarWashScanQrCode", "Scan QR Code", false, null);
        assertEquals("Scan QR Code", text(qr.getView(), R.id.top_toolbar_car_wash_scan_qr_code_title));
        assertEquals("SH-100077", text(qr.getView(), R.id.text_car_wash_scan_qr_code_id));
        // The image service draws the QR code of the account that the e-mail names: it has to arrive intact.
        loadedImage(qr.getView().findViewById(R.id.img_car_wash_scan_qr_code));
    }

    @Test
    public void signedOutUsersAreSentToSignInFirst() throws Exception {
        TabsActivity tabs = startTabs();
        // Only the logged-in flag is turned off. The other saved account values stay, so the
        // redirect must rest on that flag alone.
        prefs().edit().putBoolean(KEY + "KEY_USER_LOGGED_IN", false).commit();
        openFromMore(tabs, "carwashbooks");
        assertEquals("AccountOverview", lastRequestedScreen());
        // The books screen redirects before loading anything, so the washes request is never made.
        assertFalse(backend.calls.contains("getuserwashbookwashes"));
        openFromMore(tabs, "carwashfleet");
        // The fleet screen sends the user to sign-in, while the books, scan QR and plate screens
        // send the user to the account overview.
        assertEquals("AccountSignIn", lastRequestedScreen());
        display(tabs, "CarWashScanQrCode", "", false, null);
        assertEquals("AccountOverview", lastRequestedScreen());
        display(tabs, "CarWashLprInstructions", "", false, null);
        assertEquals("AccountOverview", lastRequestedScreen());
    }

    // ----- helpers -----

    /** Opens a feature of the More list as that list does: by its menu item's fragment id and name. */
    private Fragment openFromMore(TabsActivity tabs, String menuItemId) {
        // The search starts at index 3, so the first three menu items are never matched.
        JSONArray items = AppManager.getInstance().menuItems;
        for (int i = 3; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item.optString("id").equals(menuItemId)) {
                // The item's fragment id and feature name are handed to display, just as a tap in
                // the list would hand them.
                return display(tabs, item.optString("fragmentId"), item.optString("featureName"), true, null);
            }
        }
        // A menu id that is not in the loaded menu fails the test here, instead of returning null
        // and failing later.
        throw new AssertionError("no More item " + menuItemId);
    }

    /** The programs screen as the wash book check-in (not in this source set) hands a chosen wash on to it. */
    private Fragment openPrograms(TabsActivity tabs, String washBookId, String washId) {
        // The location name, book id and wash id are the only parameters set. Any other key the
        // programs screen reads will be missing.
        HashMap<String, String> map = new HashMap<>();
        map.put(KEY + "KEY_LOCATION_NAME", "Pier Road");
        map.put(KEY + "KEY_SELECTED_WASH_BOOK_ID", washBookId);
        map.put(KEY + "KEY_SELECTED_WASH_BOOK_WASH_ID", washId);
        return display(tabs, "CarWashBooksSelectProgram", "", false, map);
    }

    private static View row(ListView list, int position) {
        // Passing null as convertView makes the adapter build a new row. The row is not attached
        // to the ListView, so clicks on it run its own listeners only.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Counts how many times the fake backend received a call with this name. Because the log keeps
     * everything since start, callers compare against a count taken earlier.
     */
    private int count(String call) {
        int n = 0;
        for (String name : backend.calls) {
            n += name.equals(call) ? 1 : 0;
        }
        return n;
    }

    private JSONArray ownedBooks() throws Exception {
        // This is the washBooks array of the first account's record for this app. The used-up test
        // edits it in place and relies on those edits reaching the data the backend serves.
        return backend.accountApp(backend.data.getJSONArray("accounts").getJSONObject(0), APP_ID).getJSONArray("washBooks");
    }

    /**
     * Searches every book's washes in order and returns the first record with this wash id. A
     * missing id fails the test.
     */
    private JSONObject ownedWash(String washId) throws Exception {
        JSONArray owned = ownedBooks();
        for (int i = 0; i < owned.length(); i++) {
            JSONArray washes = owned.getJSONObject(i).getJSONArray("washes");
            for (int w = 0; w < washes.length(); w++) {
                if (washes.getJSONObject(w).getString("washId").equals(washId)) {
                    return washes.getJSONObject(w);
                }
            }
        }
        throw new AssertionError("no wash " + washId);
    }
}
