/*
 * Tests for the basket screen. Items are added straight to AppManager's shared shoppingCartItems
 * list, then the screen is displayed as if opened from the Menu. The tests read the rows, the
 * title count and the total line while tapping quantity buttons and Continue. The total line shows
 * the basket sum and, in brackets, how much of the wallet balance goes toward it, which depends on
 * the balance written into the account before the start. Continue asks for the pickup-time screen
 * unless the app's styles turn pickup time off, in which case it asks for checkout.
 */
package com.syvator.SyvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.ShoppingCartItem;
import com.syvator.SyvaTor.utilities.ShoppingCartItemOptionValue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The basket: items with options and comments, quantities, what the wallet pays, and on to checkout. */
public class ShoppingCartTest extends AppTestBase {

    /**
     * An image URI the rows can load; no test checks images.
     */
    static final String IMAGE = "android.resource://com.syvator.SyvaTor/drawable/info_content_image";

    /** As the menu's item screens (not in this source set) fill the basket, then the menu's basket button opens it. */
    TabsActivity openBasket(String walletBalance) throws Exception {
        // The wallet balance must be in the account before startTabs so the app loads it with the
        // rest of the account.
        backend.accountApp(backend.data.getJSONArray("accounts").getJSONObject(0), APP_ID).put("balanceAmount", walletBalance);
        TabsActivity tabs = startTabs();
        ArrayList<ShoppingCartItemOptionValue> cheese = new ArrayList<>(List.of(new ShoppingCartItemOptionValue("Extra Cheese", "1.00")));
        // The burger costs 8.50 plus a 1.00 option, so its row comes to 9.50; with the 3.25 coffee
        // the basket totals 12.75.
        AppManager.getInstance().shoppingCartItems.add(new ShoppingCartItem(IMAGE, "Harbor Burger", "Grilled beef burger", "8.50", "No onions", cheese));
        AppManager.getInstance().shoppingCartItems.add(new ShoppingCartItem(IMAGE, "Iced Coffee", "Cold brew", "3.25", "", new ArrayList<>()));
        HashMap<String, String> fromMenu = new HashMap<>();
        // These extras tell the basket it was reached from the Menu with no back button, the way
        // the menu's basket button opens it.
        fromMenu.put("com.syvator.SyvaTor.KEY_PREVIOUS_FRAGMENT_ID", "Menu");
        fromMenu.put("com.syvator.SyvaTor.KEY_PREVIOUS_MENU_ITEM_TITLE", "Menu");
        fromMenu.put("com.syvator.SyvaTor.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", "N");
        display(tabs, "ShoppingCart", "My Basket", true, fromMenu);
        return tabs;
    }

    static ListView list(TabsActivity tabs) {
        return currentFragment(tabs).getView().findViewById(R.id.listview_shopping_cart_items);
    }

    /** Taps the + or − of a basket row. */
    static void tapRow(TabsActivity tabs, int row, int buttonId) {
        ListView list = list(tabs);
        // Clicks on a row view made fresh from the adapter, so the handler bound in getView is
        // what runs; no settle follows, and the tests read the title and total right after.
        list.getAdapter().getView(row, null, list).findViewById(buttonId).performClick();
    }

    static String total(TabsActivity tabs) {
        return text(currentFragment(tabs).getView(), R.id.text_shopping_cart_total_amount);
    }

    @Test
    public void basketShowsItemsWithOptionsAndTheTotalTheWalletCovers() throws Exception {
        // A balance of 25.00 covers the whole 12.75, so the brackets show the full sum.
        TabsActivity tabs = openBasket("25.00");
        assertEquals("ShoppingCartFragment", fragmentName(tabs));
        View view = currentFragment(tabs).getView();
        assertEquals("My Basket (2)", text(view, R.id.top_toolbar_shopping_cart_title));
        assertEquals("Pier Road", text(view, R.id.text_pickup_location));
        ListView list = list(tabs);
        assertEquals("[Harbor Burger, $8.50, \u2022 Extra Cheese - $1.00, No onions]", texts(list.getAdapter().getView(0, null, list)).toString());
        assertEquals("[Iced Coffee, $3.25]", texts(list.getAdapter().getView(1, null, list)).toString());
        assertEquals("$12.75 (Use $12.75 Balance)", total(tabs));

        // With items in the basket and pickup time enabled, Continue asks for the pickup-time
        // screen, checked by its id and title.
        view.findViewById(R.id.button_continue).performClick();
        settle();
        assertTrue(requestedScreens().toString(), requestedScreens().contains("PickupTime / Set Pickup Time"));
    }

    @Test
    public void quantityButtonsRecomputeWhatTheWalletPays() throws Exception {
        // With 12.50 against 12.75, the card must pay at least 0.50, so the wallet gives 12.75 −
        // 0.50 = 12.25 rather than all it holds.
        TabsActivity tabs = openBasket("12.50");
        assertEquals("card pays its minimum 0.50", "$12.75 (Use $12.25 Balance)", total(tabs));

        // A second burger raises the sum to 9.50 × 2 + 3.25 = 22.25. The card's share is now above
        // its minimum, so the wallet gives all of its 12.50.
        tapRow(tabs, 0, R.id.button_increment_quantity);
        assertEquals("My Basket (3)", text(currentFragment(tabs).getView(), R.id.top_toolbar_shopping_cart_title));
        assertEquals("card pays the rest", "$22.25 (Use $12.50 Balance)", total(tabs));

        // The basket now has three rows. After these two taps only the 3.25 coffee is left, which
        // the wallet covers in full.
        tapRow(tabs, 2, R.id.button_decrement_quantity);
        tapRow(tabs, 0, R.id.button_decrement_quantity);
        assertEquals("wallet pays all", "$3.25 (Use $3.25 Balance)", total(tabs));

        // Taking out the last item empties the shared list, zeroes the total, shows the
        // empty-basket message and disables Continue.
        tapRow(tabs, 0, R.id.button_decrement_quantity);
        View view = currentFragment(tabs).getView();
        assertTrue(AppManager.getInstance().shoppingCartItems.isEmpty());
        assertEquals("$0.00", total(tabs));
        assertEquals(View.VISIBLE, view.findViewById(R.id.text_shopping_cart_information_message).getVisibility());
        assertFalse(view.findViewById(R.id.button_continue).isEnabled());
    }

    @Test
    public void withPickupTimeOffContinueGoesStraightToCheckout() throws Exception {
        // The styles are set on the app entry before the start, so the loaded content carries
        // pickupTimeDisabled = Y.
        backend.data.getJSONObject("apps").getJSONObject(APP_ID).put("styles", new JSONObject().put("pickupTimeDisabled", "Y"));
        TabsActivity tabs = openBasket("25.00");
        currentFragment(tabs).getView().findViewById(R.id.button_continue).performClick();
        settle();
        assertTrue(requestedScreens().toString(), requestedScreens().contains("CheckoutStripe / Confirm Order"));
        // Moving on to checkout leaves both items in the basket.
        assertEquals(2, AppManager.getInstance().shoppingCartItems.size());
    }
}
