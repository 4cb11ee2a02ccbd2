/*
 * Opens the More tab of TabsActivity and checks its rows, then each information screen a row leads
 * to, against the backend data and the app preferences. The helpers address More rows by their
 * visible title: rowTitles builds every row through the adapter, click finds the title's position
 * and performs the item click, and clickForIntent and lastStartedIntent read the activity launches
 * that follow. Launches collect in Robolectric's queue, so lastStartedIntent drains it before a
 * click and again after, returning only the newest. Dialog flows go through press, which checks
 * each button's label before clicking it.
 */
package com.syvator.SyvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.GoogleReviewsManager;
import com.syvator.SyvaTor.utilities.YelpReviewManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The More list and the information screens it opens: About, Menu, Offerings, Events, locations, referral code. */
public class InfoScreensTest extends AppTestBase {

    /**
     * Every row title More must show, in order, written as a list's toString so it can be compared
     * directly and also split back into titles.
     */
    private static final String MORE_ROWS = "[About Us, Snack Bar, Events, Detailing, Refer a Friend, Our Locations, Review Us, Facebook, "
            + "Instagram, Our Website, Change Car Wash, Messages, Rate This App, Tell a Friend, Contact Us, Settings]";

    @Test
    public void moreTabListsFeaturesAndStandardRowsWithIcons() throws Exception {
        TabsActivity tabs = startTabs();
        ListView list = openMore(tabs);

        List<String> rows = rowTitles(list);
        // Menu items 0-2 are the tabs, and the rows of other features come in between: these stand in this order, the standard rows last.
        List<String> expected = new ArrayList<>(Arrays.asList(MORE_ROWS.substring(1, MORE_ROWS.length() - 1).split(", ")));
        List<String> listed = new ArrayList<>(rows);
        // retainAll drops rows not in the expected list but keeps the list's own order, so this
        // checks order without forbidding other feature rows.
        listed.retainAll(expected);
        assertEquals(MORE_ROWS, listed.toString());
        // Indices 11 to 15, Messages through Settings, must be the very last five rows, with
        // nothing after them.
        assertEquals(expected.subList(11, 16), rows.subList(rows.size() - 5, rows.size()));
        for (int i = 0; i < rows.size(); i++) {
            // Every row, expected or not, must have an icon drawable; the row title is the failure
            // message.
            ImageView icon = row(list, i).findViewById(R.id.img_more_menu_item_icon);
            assertNotNull(rows.get(i), icon.getDrawable());
        }
    }

    @Test
    public void moreRowsOpenTheirScreensAndLinks() throws Exception {
        TabsActivity tabs = startTabs();
        ListView list = openMore(tabs);

        // Link rows are told apart by the exact address the started view intent carries.
        assertEquals("https://social.example/sudsyharbor", clickForIntent(list, "Facebook").getDataString());
        assertEquals("https://www.instagram.com/sudsyharbor", clickForIntent(list, "Instagram").getDataString());
        assertEquals("http://www.sudsyharbor.example", clickForIntent(list, "Our Website").getDataString());
        // Tell a Friend and Contact Us launch through a chooser, so chosen unwraps the inner
        // intent before its extras are read.
        Intent tellFriend = chosen(clickForIntent(list, "Tell a Friend"));
        assertEquals("Sudsy Harbor App", tellFriend.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(tellFriend.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("play.google.com"));
        Intent contact = chosen(clickForIntent(list, "Contact Us"));
        assertEquals("contact@carwash.example", contact.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body carries the signed-in user's address, the EMAIL constant.
        assertTrue(contact.getStringExtra(Intent.EXTRA_TEXT).contains("App User Email: " + EMAIL));
        // Change Car Wash starts an explicit activity rather than an address, so its component
        // class is compared.
        assertEquals("com.syvator.SyvaTor.activities.NetworkAppSummaryActivity", clickForIntent(list, "Change Car Wash").getComponent().getClassName());

        click(list, "Messages"); // not in this source set: TabsActivity stays on More
        assertEquals("MoreFragment", fragmentName(tabs));
        click(list, "Settings");
        assertEquals("SettingsFragment", fragmentName(tabs));
    }

    @Test
    public void rateThisAppLeadsAHappyUserToTheStoreAndAnotherToFeedback() throws Exception {
        TabsActivity tabs = startTabs();
        ListView list = openMore(tabs);

        // Answering "It's Great!" leads to a second prompt whose "Give Rating" opens the Play
        // Store page of the app's package.
        click(list, "Rate This App");
        assertEquals("How do you like this app so far?", title(latestAlert()));
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE, "It's Great!");
        assertEquals("Excellent", title(latestAlert()));
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE, "Give Rating");
        assertEquals("https://play.google.com/store/apps/details?id=com.syvator.SyvaTor", lastStartedIntent().getDataString());

        // A second run with the negative answer leads instead to a feedback prompt, which mails
        // the contact address through a chooser.
        click(list, "Rate This App");
        press(latestAlert(), AlertDialog.BUTTON_NEGATIVE, "It's OK");
        assertEquals("We'd love to hear more", title(latestAlert()));
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE, "Give Feedback");
        assertEquals("contact@carwash.example", chosen(lastStartedIntent()).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void reviewUsAsksFirstWithTheFilterAndOpensTheReviewsPageWithout() throws Exception {
        TabsActivity tabs = startTabs();
        ListView list = openMore(tabs);

        click(list, "Review Us");
        assertEquals("How do you like Sudsy Harbor so far?", title(latestAlert()));
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE, "It's Great!");
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE, "Give Rating");
        assertEquals("https://maps.example/sudsy-harbor/reviews", lastStartedIntent().getDataString());

        // Turning off the includeGoogleReviewsFilter style in the loaded content skips the
        // question, and the reviews page starts at once.
        AppManager.getInstance().appContent.getJSONObject("styles").put("includeGoogleReviewsFilter", "N");
        AlertDialog before = latestAlert();
        assertEquals("https://maps.example/sudsy-harbor/reviews", clickForIntent(list, "Review Us").getDataString());
        // assertSame shows that no new alert appeared after the click.
        assertSame(before, latestAlert());
    }

    @Test
    public void reviewPromptsAfterAWashComeOnlyWhenDueAndThenStartCountingAgain() throws Exception {
        TabsActivity tabs = startTabs();
        openMore(tabs);
        // Worked counts: the Google check at 2 shows no alert, at 3 it prompts; the Yelp counter
        // starts at 3, so its check prompts straight away.
        prefs().edit().putInt("com.syvator.SyvaTor.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 2)
                .putInt("com.syvator.SyvaTor.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 3).commit();

        new GoogleReviewsManager(currentFragment(tabs), tabs).checkDisplayGoogleReviewsRatingsPrompt();
        assertNull(latestAlert());
        prefs().edit().putInt("com.syvator.SyvaTor.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 3).commit();
        new GoogleReviewsManager(currentFragment(tabs), tabs).checkDisplayGoogleReviewsRatingsPrompt();
        assertEquals("How do you like Sudsy Harbor so far?", title(latestAlert()));
        // The counter is reset to 0 when the prompt shows, so counting toward the next prompt
        // starts again.
        assertEquals(0, prefs().getInt("com.syvator.SyvaTor.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", -1));

        new YelpReviewManager(currentFragment(tabs), tabs).checkDisplayYelpRatingsPrompt();
        assertEquals(0, prefs().getInt("com.syvator.SyvaTor.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", -1));
        // The Yelp prompt follows the same two steps, and its rating button opens the review page
        // from the content.
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE, "It's Great!");
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE, "Give Rating");
        assertEquals("https://reviews.example/biz/sudsy-harbor", lastStartedIntent().getDataString());
    }

    @Test
    public void aboutShowsTheCarWashStoryAndGoesBackToMore() throws Exception {
        TabsActivity tabs = startTabs();
        click(openMore(tabs), "About Us");

        View about = currentFragment(tabs).getView();
        assertEquals("About Us", text(about, R.id.top_toolbar_about_title));
        assertEquals("About Sudsy Harbor", text(about, R.id.text_about_title));
        assertTrue(text(about, R.id.text_about_body).startsWith("Sudsy Harbor has washed the cars of Bayview"));
        // The screen's own back image returns to More within the tabs.
        about.findViewById(R.id.img_about_back_button).performClick();
        settle();
        assertEquals("MoreFragment", fragmentName(tabs));
    }

    @Test
    public void menuListsCategoriesAndRebuildsOnItsRefresh() throws Exception {
        TabsActivity tabs = startTabs();
        click(openMore(tabs), "Snack Bar");

        View menu = currentFragment(tabs).getView();
        ListView list = menu.findViewById(R.id.listview_menu);
        assertEquals("[Coffee & Tea, Snacks, Cold Drinks]", titles(list, R.id.text_menu_category_title).toString());
        // Row 2's category icon view is hidden while its title still shows.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.img_menu_category_icon).getVisibility());
        assertEquals("Pier Road", text(menu, R.id.text_pickup_location));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.container_menu_shopping_cart).getVisibility());
        // The cart container shows without its item count badge.
        assertEquals(View.GONE, menu.findViewById(R.id.text_shopping_cart_item_count).getVisibility());

        // A fourth category is added to the backend, then content is requested with the menu
        // refresh source; the same ListView object is read again, so the shown list must be
        // rebuilt in place.
        backend.data.getJSONObject("content").getJSONArray("menu").put(new JSONObject().put("categoryId", "CAT-ICE").put("title", "Ice Cream").put("imageUrl", JSONObject.NULL));
        tabs.getAppContent("com.syvator.SyvaTor.SOURCE_MENU_REFRESH");
        settle();
        assertEquals("[Coffee & Tea, Snacks, Cold Drinks, Ice Cream]", titles(list, R.id.text_menu_category_title).toString());
    }

    @Test
    public void offeringsListTheDetailServicesWithPrices() throws Exception {
        TabsActivity tabs = startTabs();
        click(openMore(tabs), "Detailing");

        View offerings = currentFragment(tabs).getView();
        ListView list = offerings.findViewById(R.id.listview_offerings);
        assertEquals("[Interior Detail, Ceramic Coat, Headlight Restore]", titles(list, R.id.text_offering_title).toString());
        // Prices show behind a "Price: $" label with two decimals.
        assertEquals("[Price: $89.00, Price: $149.00, Price: $39.00]", titles(list, R.id.text_offering_price).toString());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.text_offering_description).getVisibility());
        assertEquals(View.VISIBLE, offerings.findViewById(R.id.img_offerings_shopping_cart).getVisibility());
    }

    @Test
    public void eventsRegisterTheUserAndShowItOnTheRow() throws Exception {
        TabsActivity tabs = startTabs();
        click(openMore(tabs), "Events");

        ListView list = currentFragment(tabs).getView().findViewById(R.id.listview_events);
        assertEquals("[Classic Car Morning, Charity Wash Day]", titles(list, R.id.text_event_title).toString());
        // Only the month and year are fixed; the day and the time are matched by pattern.
        assertTrue(text(row(list, 0), R.id.text_event_start_date_time).matches("Starts on \\d+ July 2026 at .*"));
        // register taps the row's button and confirms with Yes; the backend then records the event
        // id on the account's app entry.
        register(list, 0);
        assertEquals("Registration Successful", title(latestAlert()));
        assertEquals("[\"EVT-101\"]", account().getJSONObject("apps").getJSONObject(APP_ID).getJSONArray("registeredEvents").toString());
        // Rows are rebuilt through the adapter, so row 0 shows the registered state from its data
        // while row 1 keeps the plain label.
        Button button = row(list, 0).findViewById(R.id.button_event_register);
        assertEquals("You've Registered!", button.getText().toString());
        assertFalse(button.isEnabled());
        assertEquals("Register", text(row(list, 1), R.id.button_event_register));
    }

    @Test
    public void eventsSendASignedOutUserToTheAccountScreenAndRegisterAfterSignIn() throws Exception {
        TabsActivity tabs = startTabs();
        prefs().edit().putBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false).commit();
        click(openMore(tabs), "Events");

        // Registering while signed out stores the event id as pending and opens the account screen
        // with an event title instead of registering.
        register(currentFragment(tabs).getView().findViewById(R.id.listview_events), 1);
        assertEquals("AccountOverviewFragment", fragmentName(tabs));
        assertEquals("Event Registration", text(currentFragment(tabs).getView(), R.id.text_account_overview_title));
        assertEquals("EVT-102", prefs().getString("com.syvator.SyvaTor.KEY_PENDING_REGISTRATION_EVENT_ID", ""));

        signIn(); // as the sign-in screen leaves it, which then returns to Events
        // Showing Events again after sign-in finds the pending id, registers it and sets the
        // preference to an empty string.
        display(tabs, "Events", "Events", true, null);
        assertEquals("Registration Successful", title(latestAlert()));
        assertEquals("[\"EVT-102\"]", account().getJSONObject("apps").getJSONObject(APP_ID).getJSONArray("registeredEvents").toString());
        // Reading with default "x" tells a stored empty string apart from a missing key.
        assertEquals("", prefs().getString("com.syvator.SyvaTor.KEY_PENDING_REGISTRATION_EVENT_ID", "x"));
    }

    @Test
    public void ourLocationsListsTheLocationGroupsWithTheirCounts() throws Exception {
        TabsActivity tabs = startTabs();
        click(openMore(tabs), "Our Locations");

        assertEquals("LocationGroupsFragment", fragmentName(tabs));
        View groups = currentFragment(tabs).getView();
        ListView list = groups.findViewById(R.id.listview_location_groups);
        assertEquals(View.GONE, groups.findViewById(R.id.text_location_groups_info_message).getVisibility());
        assertEquals("[Coast, Hills]", titles(list, R.id.text_location_group_name).toString());
        assertEquals("[1 location, 1 location]", titles(list, R.id.text_location_group_count).toString());
    }

    @Test
    public void referralCodeShowsTheMembersCodeAndSharesIt() throws Exception {
        TabsActivity tabs = startTabs();
        click(openMore(tabs), "Refer a Friend");

        View referral = currentFragment(tabs).getView();
        String code = text(referral, R.id.text_referral_code);
        // The member's one code, the one that the referral calls accept from a friend.
        assertEquals(REFERRAL_CODE, code);
        assertTrue(text(referral, R.id.text_referral_incentive_description).startsWith("Give a friend $5"));

        referral.findViewById(R.id.text_referral_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds exactly the code as shown on the screen.
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied Referral Code to Clipboard!", ShadowToast.getTextOfLatestToast());
        referral.findViewById(R.id.button_referral_facebook_invite).performClick();
        // The location page address goes into the share link's u parameter percent-encoded.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fwww.sudsyharbor.example%2Fpier-road", lastStartedIntent().getDataString());
        referral.findViewById(R.id.button_referral_whatsapp_invite).performClick();
        // getQueryParameter decodes the text parameter, so the code is found in plain text.
        assertTrue(lastStartedIntent().getData().getQueryParameter("text").contains("enter '" + code + "'"));
        referral.findViewById(R.id.button_referral_email_invite).performClick();
        assertTrue(chosen(lastStartedIntent()).getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Jordan just gave you a FREE $5 credit"));

        // A messaging app that takes smsto: links, as phones have; granting the SMS permission sends the invite through it.
        ComponentName messages = new ComponentName("com.example.messages", "com.example.messages.Compose");
        IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
        smsto.addCategory(Intent.CATEGORY_DEFAULT);
        smsto.addDataScheme("smsto");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(messages);
        packages.addIntentFilterForActivity(messages, smsto);
        // Delivering the granted SEND_SMS result straight to the fragment skips the system
        // permission dialog and triggers the invite.
        currentFragment(tabs).onRequestPermissionsResult(40000, new String[] {Manifest.permission.SEND_SMS}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent sms = lastStartedIntent();
        // The data is the bare smsto: scheme with no number, leaving the recipient to the
        // messaging app.
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("enter my referral code '" + code + "'"));
    }

    @Test
    public void referralCodeSendsASignedOutUserToTheAccountScreen() throws Exception {
        TabsActivity tabs = startTabs();
        prefs().edit().putBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false).commit();
        click(openMore(tabs), "Refer a Friend");

        // The referral screen never opens; the account screen shows a bonus title in its place.
        assertEquals("AccountOverviewFragment", fragmentName(tabs));
        assertEquals("Your Bonus Awaits", text(currentFragment(tabs).getView(), R.id.text_account_overview_title));
    }

    // ----- helpers -----

    static ListView openMore(TabsActivity tabs) throws Exception {
        // The last child of the bottom bar is the More tab; idling the main looper lets the
        // fragment switch finish before its list is looked up.
        LinearLayout bar = tabs.findViewById(R.id.bottom_tabs_container);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return currentFragment(tabs).getView().findViewById(R.id.listview_more);
    }

    static View row(ListView list, int position) {
        // Builds the row through the adapter without a recycled view, so rows exist even when the
        // list has no laid-out children.
        return list.getAdapter().getView(position, null, list);
    }

    static List<String> titles(ListView list, int id) {
        List<String> titles = new ArrayList<>();
        // One text per row by view id, in adapter order; rows are built anew on each call, so the
        // titles follow the adapter's current data.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(text(row(list, i), id));
        }
        return titles;
    }

    static List<String> rowTitles(ListView list) {
        return titles(list, R.id.text_more_menu_item_title);
    }

    void click(ListView list, String title) {
        // A title missing from More fails the assertion with the title as its message instead of
        // clicking position -1.
        int position = rowTitles(list).indexOf(title);
        assertTrue(title, position >= 0);
        // performItemClick reaches the list's item click listener with the built row view, passing
        // the position as the id too.
        list.performItemClick(row(list, position), position, position);
        settle();
    }

    Intent clickForIntent(ListView list, String title) {
        // The first call empties the queue of earlier launches, so the intent read after the click
        // belongs to this row.
        lastStartedIntent();
        click(list, title);
        Intent intent = lastStartedIntent();
        assertNotNull(title, intent);
        return intent;
    }

    /** The last activity the app asked to start since the previous call, or null. */
    static Intent lastStartedIntent() {
        Intent last = null;
        // getNextStartedActivity takes one intent off the queue per call, so looping until null
        // drains it and keeps the newest.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    static Intent chosen(Intent chooser) {
        // Fails at once on a direct launch; only a chooser wraps its target in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    void press(AlertDialog dialog, int which, String label) {
        Button button = dialog.getButton(which);
        // Checking the label makes sure the intended button of this dialog is pressed, since
        // consecutive dialogs reuse the same button slots.
        assertEquals(label, button.getText().toString());
        button.performClick();
        settle();
    }

    private void register(ListView list, int position) {
        row(list, position).findViewById(R.id.button_event_register).performClick();
        // Each registration passes through a confirmation dialog answered Yes.
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE, "Yes");
    }

    private JSONObject account() throws Exception {
        // accounts[0] is the account whose app entry the registration tests read back.
        return backend.data.getJSONArray("accounts").getJSONObject(0);
    }
}
