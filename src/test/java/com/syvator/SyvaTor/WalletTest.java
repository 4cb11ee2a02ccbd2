/*
 * Tests for the wallet screens. openWalletTab starts the tabs and taps the second tab, which for a
 * signed-in user shows the OpenEdge balance screen. Reload tiles are tapped by position, the pay
 * button and card form are driven directly, and the card form's answer arrives as a console
 * message from its page. own() reads the account's entry for APP_ID from backend.data, so tests
 * seed a saved card there before starting and check balances, orders and charges after paying. The
 * Moneris and Realex screens are opened by fragment id through one shared helper.
 */
package com.syvator.SyvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.syvator.SyvaTor.activities.LoadingActivity;
import com.syvator.SyvaTor.activities.TabsActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** The wallet: balance and reload amounts, the OpenEdge card form, paying a reload; Moneris and Realex balance screens. */
public class WalletTest extends AppTestBase {

    /**
     * The URL the card form's WebView must load; it is also given as the source of the console
     * messages handed to its chrome client.
     */
    static final String CARD_FORM = "https://mobile-backend.example/tmp/index.html?v=1";

    /** What the account holds at the chosen car wash in the backend stand-in. */
    JSONObject own() throws Exception {
        return backend.accountApp(backend.data.getJSONArray("accounts").getJSONObject(0), APP_ID);
    }

    /** A card saved on an earlier visit to the card form. */
    void cardSavedEarlier() throws Exception {
        // Has the same fields as the page's success answer in
        // cardFormResultIsSavedAndTheWalletPaysWithThatCard, so the screen starts with a card and
        // Pay can enable once a reload is chosen.
        own().put("openEdgeCustomer", new JSONObject().put("error", false).put("cardToken", "oe_tok_earlier")
                .put("cardBrand", "Visa").put("cardMaskedNumber", "4***********4242"));
    }

    TabsActivity openWalletTab() throws Exception {
        TabsActivity tabs = startTabs();
        ((LinearLayout) tabs.findViewById(R.id.bottom_tabs_container)).getChildAt(1).performClick();
        settle();
        return tabs;
    }

    void tap(TabsActivity tabs, int id) {
        currentFragment(tabs).getView().findViewById(id).performClick();
        settle();
    }

    /** Taps the reload tile at this position of the row. */
    void chooseReload(TabsActivity tabs, int position) {
        ((ViewGroup) currentFragment(tabs).getView().findViewById(R.id.reload_buttons_container)).getChildAt(position).performClick();
        settle();
    }

    static String message(AlertDialog alert) {
        return shadowOf(alert).getMessage().toString();
    }

    @Test
    public void walletTabShowsBalanceAndReloadAmountsAndAsksForACard() throws Exception {
        TabsActivity tabs = openWalletTab();
        assertEquals("BalanceOpenEdgeFragment", fragmentName(tabs));
        View view = currentFragment(tabs).getView();
        List<String> shown = texts(view);
        // The tiles read $10, $25 with a $5 bonus and $50 with a $10 bonus; while no card is
        // saved, Pay stays disabled.
        assertTrue(shown.toString(), shown.containsAll(List.of("Wash Wallet", "$25.00", "$10", "$25", "+ $5 BONUS", "$50", "+ $10 BONUS", "Please select a card")));
        assertFalse(view.findViewById(R.id.button_balance_openedge_pay).isEnabled());

        // Position 2 is the $50 tile; the amount line joins its price and bonus.
        chooseReload(tabs, 2);
        assertEquals("$50 (+ $10 BONUS)", text(view, R.id.text_balance_openedge_payment_amount));
        assertFalse("no card to pay with", view.findViewById(R.id.button_balance_openedge_pay).isEnabled());

        // Tapping the payment method text opens the card form screen.
        tap(tabs, R.id.text_balance_openedge_payment_method);
        assertEquals("OpenEdgeSavePaymentTokenFragment", fragmentName(tabs));
    }

    @Test
    public void cardFormResultIsSavedAndTheWalletPaysWithThatCard() throws Exception {
        TabsActivity tabs = openWalletTab();
        tap(tabs, R.id.img_select_payment_method);
        WebView form = currentFragment(tabs).getView().findViewById(R.id.webview_openedge_payment);
        assertEquals(CARD_FORM, shadowOf(form).getLastLoadedUrl());

        // An error answer shows its errorMessage and saves nothing; OK leaves the form open for
        // another try.
        pageLogs(form, "{\"error\":true,\"errorMessage\":\"Please enter a valid card number.\"}");
        assertEquals("Please enter a valid card number.", message(latestAlert()));
        latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("OpenEdgeSavePaymentTokenFragment", fragmentName(tabs));
        assertFalse(own().has("openEdgeCustomer"));

        form = currentFragment(tabs).getView().findViewById(R.id.webview_openedge_payment);
        // A success answer is saved under openEdgeCustomer; its brand and last four digits then
        // label the payment method.
        pageLogs(form, "{\"error\":false,\"cardToken\":\"oe_tok_k3x9\",\"cardBrand\":\"MasterCard\",\"cardMaskedNumber\":\"5***********4444\"}");
        assertEquals("Success!", shadowOf(latestAlert()).getTitle().toString());
        assertEquals("oe_tok_k3x9", own().getJSONObject("openEdgeCustomer").getString("cardToken"));

        latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals("BalanceOpenEdgeFragment", fragmentName(tabs));
        chooseReload(tabs, 0);
        View view = currentFragment(tabs).getView();
        assertEquals("MasterCard (**** 4444)", text(view, R.id.text_balance_openedge_payment_method));
        assertTrue(view.findViewById(R.id.button_balance_openedge_pay).isEnabled());
    }

    /** The console message the card form page logs once the payment service has answered. */
    void pageLogs(WebView form, String json) {
        // Calls the WebChromeClient's onConsoleMessage directly, as a console.log from the page
        // would reach it, with the JSON as the message text.
        shadowOf(form).getWebChromeClient().onConsoleMessage(new ConsoleMessage(json, CARD_FORM, 1, ConsoleMessage.MessageLevel.LOG));
        settle();
    }

    @Test
    public void declinedOrFailedChargeKeepsBalanceAndGivesThePayButtonBack() throws Exception {
        cardSavedEarlier();
        TabsActivity tabs = openWalletTab();
        // Position 1 is $25 with a $5 bonus. With approvePayments left unset the charge is
        // declined; the button's text is kept so the test can check it comes back after each
        // failure.
        chooseReload(tabs, 1);
        Button pay = currentFragment(tabs).getView().findViewById(R.id.button_balance_openedge_pay);
        String payText = pay.getText().toString();

        pay.performClick();
        settle();
        assertEquals("Your card was declined. Please try another card.", message(latestAlert()));
        assertTrue(pay.isEnabled());
        assertEquals(payText, pay.getText().toString());

        // the server no longer accepts the session: the charge fails as a network error
        prefs().edit().putString("com.syvator.SyvaTor.KEY_ACCESS_TOKEN", "tok-revoked").commit();
        pay.performClick();
        settle();
        assertTrue(message(latestAlert()).startsWith("An unexpected error occurred when processing your payment."));
        assertTrue("Pay is usable again", pay.isEnabled());
        assertEquals(payText, pay.getText().toString());

        // Neither failure changes the 25.00 balance or records a charge or an order.
        assertEquals("$25.00", text(currentFragment(tabs).getView(), R.id.text_virtual_card_balance));
        assertEquals("25.00", own().getString("balanceAmount"));
        assertFalse(own().has("charges") || own().has("orders"));
    }

    @Test
    public void approvedReloadRaisesTheBalanceAndRecordsTheOrder() throws Exception {
        cardSavedEarlier();
        // With approvals on, the $25 tile charges 25.00 and adds the $5 bonus: 25.00 + 25.00 + 5 =
        // 55.00.
        backend.approvePayments = true;
        TabsActivity tabs = openWalletTab();
        chooseReload(tabs, 1);
        tap(tabs, R.id.button_balance_openedge_pay);

        JSONObject order = own().getJSONArray("orders").getJSONObject(0);
        assertEquals("Order Complete!", shadowOf(latestAlert()).getTitle().toString());
        // The success message ends with the order id the backend recorded.
        assertTrue(message(latestAlert()).endsWith(order.getString("orderid") + "."));
        assertEquals("$55.00", text(currentFragment(tabs).getView(), R.id.text_virtual_card_balance));
        assertEquals("55.00", own().getString("balanceAmount"));
        assertEquals("25.00", order.getString("chargeamount"));
        assertEquals("5", order.getString("bonus"));
        assertEquals("Reload Wallet", order.getJSONArray("orderitems").getJSONObject(0).getString("itemtitle"));
        // The order's stripechargeid ties it to the charge entry for the same payment.
        assertEquals(order.getString("stripechargeid"), own().getJSONArray("charges").getJSONObject(0).getString("chargeId"));
    }

    @Test
    public void signedOutWalletAsksToSignIn() throws Exception {
        // There is no signIn, so the tabs open signed out. The wallet tab then asks for the
        // Welcome screen and never fetches an OpenEdge customer.
        chooseCarWash(APP_ID, LOCATION_ID);
        start(LoadingActivity.class, new Intent());
        TabsActivity tabs = (TabsActivity) followStartedActivity();
        ((LinearLayout) tabs.findViewById(R.id.bottom_tabs_container)).getChildAt(1).performClick();
        settle();
        assertTrue(requestedScreens().toString(), requestedScreens().contains("AccountOverview / Welcome"));
        assertFalse(backend.calls.contains("openedgegetcustomer"));
    }

    @Test
    public void monerisBalanceHandsTheChosenAmountToPaymentDetails() throws Exception {
        // Moneris words its bonus as FREE and moves on to Payment Details.
        handsChosenAmountOn("BalanceMoneris", R.id.button_balance_moneris_select_payment_method, "+ $10 FREE", "BalanceMonerisPayment / Payment Details");
    }

    @Test
    public void realexBalanceHandsTheChosenAmountToTheHostedPaymentPage() throws Exception {
        // Realex's next screen has an empty title, so nothing follows the slash.
        handsChosenAmountOn("BalanceRealex", R.id.button_balance_realex_pay, "+ $10 BONUS", "BalanceRealexHostedPaymentPage / ");
    }

    /** Opened by id (another payment processor's build), the screen lists the reloads and hands the chosen one on. */
    void handsChosenAmountOn(String fragmentId, int buttonId, String bonusText, String nextScreen) throws Exception {
        TabsActivity tabs = startTabs();
        display(tabs, fragmentId, "Wallet", false, null);
        assertEquals(fragmentId + "Fragment", fragmentName(tabs));
        View view = currentFragment(tabs).getView();
        assertTrue(texts(view).toString(), texts(view).containsAll(List.of("Wash Wallet", "$25.00", "$10", "$25", "$50", bonusText, "Select reload amount above")));
        // The screen's action button stays disabled until a reload is chosen.
        assertFalse(view.findViewById(buttonId).isEnabled());

        chooseReload(tabs, 2);
        // Choosing the $50 tile shows its amount with the bonus in brackets.
        assertTrue(texts(view).toString(), texts(view).contains("$50 (" + bonusText + ")"));
        tap(tabs, buttonId);
        assertTrue(requestedScreens().toString(), requestedScreens().contains(nextScreen));
    }
}
