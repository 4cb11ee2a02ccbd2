/*
 * Drives the settings, sign-out, account overview and delete-account screens inside a started
 * TabsActivity. It checks each result in the views, in the fake backend's stored data and in
 * shared preferences. Setup and lookups come from AppTestBase (startTabs, prefs, latestAlert,
 * currentFragment, fragmentName, text, backend) and InfoScreensTest (openMore, row helpers, title,
 * lastStartedIntent). Each click that starts a request or a fragment change is followed by settle
 * before anything is asserted.
 */
package com.syvator.SyvaTor;

import static com.syvator.SyvaTor.InfoScreensTest.lastStartedIntent;
import static com.syvator.SyvaTor.InfoScreensTest.openMore;
import static com.syvator.SyvaTor.InfoScreensTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.android.volley.NoConnectionError;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.backend.Backend;
import com.syvator.SyvaTor.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Test;

/** Settings, signing out, the account screen offered to a signed-out user, and deleting the account. */
public class AccountScreensTest extends AppTestBase {

    @Test
    public void settingsShowTheUserAndSaveThePushSwitch() throws Exception {
        // The signed-in test account fills the settings header, and its push switch starts
        // checked.
        TabsActivity tabs = startTabs();
        View settings = openSettings(tabs);

        assertEquals("Jordan", text(settings, R.id.text_settings_account_header_firstname));
        assertEquals(EMAIL, text(settings, R.id.text_settings_account_header_email));
        assertEquals("Phone 555-0100", text(settings, R.id.text_settings_account_phone_number));
        Switch push = settings.findViewById(R.id.switch_settings_row_push_notifications);
        assertTrue(push.isChecked());

        // Turning the switch off must show in three places: the backend's device record under the
        // stored device id, the cached appContent settings, and the switch when Settings is opened
        // again.
        push.performClick();
        settle();
        String deviceId = prefs().getString("com.syvator.SyvaTor.KEY_DEVICE_ID", "");
        assertEquals("N", backend.data.getJSONObject("devices").getJSONObject(deviceId).getString("enablePushNotifications"));
        assertEquals("N", AppManager.getInstance().appContent.getJSONObject("settings").getString("enablePushNotifications"));
        Switch reopened = openSettings(tabs).findViewById(R.id.switch_settings_row_push_notifications);
        assertFalse(reopened.isChecked());
    }

    @Test
    public void signOutLeavesTheSignInRowWhichOffersTheAccountScreen() throws Exception {
        TabsActivity tabs = startTabs();
        View settings = openSettings(tabs);

        settings.findViewById(R.id.button_settings_sign_out).performClick();
        assertEquals("Sign Out?", title(latestAlert()));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The defaults passed here (true, "x") are the opposite of the expected values, so a
        // missing key fails the check instead of passing it.
        assertFalse(prefs().getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", true));
        assertEquals("", prefs().getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "x"));
        // The same settings view is checked without reopening it, so the header, sign-out button
        // and delete row must hide as soon as the sign-out is confirmed.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_account_header_container).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.button_settings_sign_out).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_row_delete_account).getVisibility());

        // With the user signed out, this row leads to AccountOverviewFragment.
        settings.findViewById(R.id.settings_row_account_sign_up_sign_in).performClick();
        settle();
        assertEquals("AccountOverviewFragment", fragmentName(tabs));
        View overview = currentFragment(tabs).getView();
        assertEquals("Your Account", text(overview, R.id.text_account_overview_title));
        assertEquals("Create New Account", text(overview, R.id.button_account_overview_join_now));
    }

    @Test
    public void accountScreenButtonsLeadToSignUpSignInBenefitsAndBack() throws Exception {
        TabsActivity tabs = startTabs();
        // The user is signed out straight in preferences rather than through the dialog; Settings,
        // opened next, has to read that state.
        prefs().edit().putBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false).commit();
        openSettings(tabs).findViewById(R.id.settings_row_account_sign_up_sign_in).performClick();
        settle();
        View overview = currentFragment(tabs).getView();

        // Sign-up and sign-in are not in this source set: TabsActivity logs and stays.
        overview.findViewById(R.id.button_account_overview_join_now).performClick();
        overview.findViewById(R.id.button_account_overview_sign_in).performClick();
        settle();
        assertEquals("AccountOverviewFragment", fragmentName(tabs));
        overview.findViewById(R.id.button_account_overview_benefits).performClick();
        // Benefits opens a web page through an intent, so it is checked by the last started intent
        // and not by a fragment change.
        assertEquals("https://www.sudsyharbor.example/benefits", lastStartedIntent().getDataString());
        overview.findViewById(R.id.img_account_overview_back_button).performClick();
        settle();
        assertEquals("MoreFragment", fragmentName(tabs));
    }

    @Test
    public void deleteAccountChecksTheEmailThenDeletesAndSignsOut() throws Exception {
        TabsActivity tabs = startTabs();
        openSettings(tabs).findViewById(R.id.settings_row_delete_account).performClick();
        settle();
        View delete = currentFragment(tabs).getView();
        Button button = delete.findViewById(R.id.button_delete_account);
        // Before an email is confirmed, the label shows its prompt and the delete button stays
        // disabled.
        assertEquals("Enter account email", text(delete, R.id.text_delete_account_email));
        assertFalse(button.isEnabled());

        // Three rejected entries: empty, another account's address and one without a domain. Each
        // raises "Oops!" while the input dialog stays open for another try.
        for (String mistake : new String[]{"", "someone.else@example.com", "jordan.lee"}) {
            AlertDialog emailDialog = enterEmail(delete, mistake);
            assertEquals("Oops!", title(latestAlert()));
            assertTrue(emailDialog.isShowing());
            emailDialog.dismiss();
        }
        // The account's address with spaces around it and different letter case is accepted; the
        // label then shows it trimmed, with the case kept.
        AlertDialog emailDialog = enterEmail(delete, " JORDAN.Lee@example.com ");
        assertEquals("Is This Email Correct?", title(latestAlert()));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(emailDialog.isShowing());
        assertEquals("JORDAN.Lee@example.com", text(delete, R.id.text_delete_account_email));
        assertTrue(button.isEnabled());

        // Swaps the deleteaccount handler for one that fails as if there were no connection, and
        // keeps what route returns so the earlier handler can be put back.
        Backend.Route deleteAccount = backend.route("deleteaccount", call -> {
            throw new NoConnectionError();
        });
        button.performClick();
        settle();
        // A failed request shows an Error alert and leaves the button enabled with its original
        // label, so the user can try again.
        assertEquals("Error", title(latestAlert()));
        latestAlert().dismiss();
        assertEquals("Delete Account", button.getText().toString());
        assertTrue(button.isEnabled());
        backend.route("deleteaccount", deleteAccount);

        // With the earlier handler back, the account is flagged deleted in the backend data and
        // the user is already signed out while the completion alert is still showing.
        button.performClick();
        settle();
        assertEquals("Account Deletion Complete!", title(latestAlert()));
        JSONObject account = backend.data.getJSONArray("accounts").getJSONObject(0);
        assertTrue(account.getBoolean("deleted"));
        assertFalse(prefs().getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", true));
        // The completion alert's neutral button returns to Settings, which now shows the
        // sign-up/sign-in row.
        latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals("SettingsFragment", fragmentName(tabs));
        assertEquals(View.VISIBLE, currentFragment(tabs).getView().findViewById(R.id.settings_row_account_sign_up_sign_in).getVisibility());
    }

    /**
     * The Settings row is found by its title rather than a fixed position, so a change in the
     * order of the More list doesn't break these tests.
     */
    private View openSettings(TabsActivity tabs) throws Exception {
        ListView more = openMore(tabs);
        int position = InfoScreensTest.rowTitles(more).indexOf("Settings");
        more.performItemClick(InfoScreensTest.row(more, position), position, position);
        settle();
        assertEquals("SettingsFragment", fragmentName(tabs));
        return currentFragment(tabs).getView();
    }

    /** Opens the e-mail dialog from the e-mail label, types the text and presses Done; returns the dialog. */
    private AlertDialog enterEmail(View delete, String email) {
        delete.findViewById(R.id.text_delete_account_email).performClick();
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.input_delete_account_email)).setText(email);
        dialog.findViewById(R.id.button_delete_account_email_done).performClick();
        // Runs the main looper's pending tasks so that any alert raised by Done is showing before
        // the caller reads latestAlert.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return dialog;
    }
}
