/*
 * Checks the AppManager rules the screens depend on: string lookup by the app content's language
 * code, colour parsing from "rgb(r,g,b)" text, choice of currency symbol, the
 * serialize/deserialize round trip of car wash extras, and counting location groups. Each test
 * writes directly into the singleton's appContent field. It therefore sets the content it needs
 * before asserting and does not rely on an earlier test.
 */
package com.syvator.SyvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.CarWashExtraItem;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

/** The AppManager rules the screens rest on. */
public class AppManagerTest extends AppTestBase {

    private static final String WELCOME = "com.syvator.SyvaTor.STRING_HOME_DASHBOARD_FRAGMENT_WELCOME";

    @Test
    public void localizedStringsFollowTheContentLanguage() throws Exception {
        // With no content at all, the lookup still returns the English text.
        AppManager.getInstance().appContent = null;
        assertEquals("Welcome", AppManager.getLocalizedString(WELCOME));
        AppManager.getInstance().appContent = new JSONObject().put("app", new JSONObject().put("languageCode", "it"));
        assertEquals("Benvenuto", AppManager.getLocalizedString(WELCOME));
        // The lookup returns null for a language code without a translation instead of falling
        // back to English.
        AppManager.getInstance().appContent = new JSONObject().put("app", new JSONObject().put("languageCode", "fr"));
        assertNull(AppManager.getLocalizedString(WELCOME));
    }

    @Test
    public void colorsAndCurrencySymbols() throws Exception {
        assertEquals(Color.rgb(12, 34, 56), AppManager.getInstance().getColorWithRGB("rgb(12,34,56)"));
        JSONObject app = new JSONObject().put("currencySymbol", "kr");
        AppManager.getInstance().appContent = new JSONObject().put("app", app);
        assertEquals("kr", AppManager.getInstance().getCurrencySymbol());
        // Once a currencyCode is present it decides the symbol over currencySymbol: "kr" plus GBP
        // gives the pound sign, and CAD gives "$".
        app.put("currencyCode", "GBP");
        assertEquals("\u00A3", AppManager.getInstance().getCurrencySymbol());
        app.put("currencyCode", "CAD");
        assertEquals("$", AppManager.getInstance().getCurrencySymbol());
    }

    @Test
    public void carWashExtrasSurviveSerializationAndIncompleteOnesAreDropped() {
        ArrayList<CarWashExtraItem> extras = new ArrayList<>();
        extras.add(new CarWashExtraItem("X1", "Tire Shine", "", "3.00", "rgb(0,0,0)", "rgb(1,1,1)", "rgb(2,2,2)", "N", "", "Y", "0.24"));
        extras.add(new CarWashExtraItem("X2", "Wax", "Hot wax", "5.50", "rgb(0,0,0)", "rgb(1,1,1)", "rgb(2,2,2)", "Y", "T1,T2", "N", "0.00"));
        // This item has an empty price, so it should not survive the round trip. X1 and X2 should
        // come back in their original order.
        extras.add(new CarWashExtraItem("X3", "No price", "", "", "rgb(0,0,0)", "rgb(1,1,1)", "rgb(2,2,2)", "N", "", "N", "0.00"));

        ArrayList<CarWashExtraItem> back = AppManager.getInstance().deserializeCarWashExtras(AppManager.getInstance().serializeCarWashExtras(extras));

        // The two remaining items keep their fields as strings, including the sales tax and the
        // comma-separated tag ids.
        assertEquals(2, back.size());
        assertEquals("Tire Shine", back.get(0).getExtraName());
        assertEquals("0.24", back.get(0).getSalesTaxAmount());
        assertEquals("T1,T2", back.get(1).getTagIds());
        assertEquals("Hot wax", back.get(1).getExtraDescription());
    }

    @Test
    public void locationGroupsCountDistinctGroups() throws Exception {
        AppManager.getInstance().appContent = backend.contentOf(APP_ID);
        assertEquals(2, AppManager.getInstance().getLocationGroupCount());
        // Setting the second location's groupId to GRP-COAST drops the count from 2 to 1, so
        // locations that share a groupId are counted once.
        AppManager.getInstance().appContent.getJSONArray("locations").getJSONObject(1).put("groupId", "GRP-COAST");
        assertEquals(1, AppManager.getInstance().getLocationGroupCount());
    }
}
