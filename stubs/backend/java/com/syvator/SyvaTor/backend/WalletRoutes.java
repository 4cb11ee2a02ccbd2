// Stand-in for the car-wash platform's wallet, loyalty and payment-service calls (part of the
// backend stand-in, see Backend.java): OpenEdge's card form page and saved card, wallet reloads
// charged to that card and their orders, loyalty rewards, and the kickback loyalty platform's
// cards (balance, punch cards, redemptions). Every answer is computed from the call and the state.
package com.syvator.SyvaTor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

final class WalletRoutes {

    private WalletRoutes() {
    }

    /**
     * The OpenEdge payment service's card form (https://mobile-backend.example/tmp/index.html): the
     * service tokenizes the card and the page logs the result as JSON on the console, which the
     * app reads in its WebChromeClient. Under Robolectric no page runs: the tests hand the app that
     * console message.
     */
    static final String CARD_FORM_PAGE = "<!DOCTYPE html>\n<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>\n"
            + "<form onsubmit=\"tokenize(); return false;\">\n"
            + "<p><label>Card number <input id=\"number\" inputmode=\"numeric\" autocomplete=\"cc-number\"></label></p>\n"
            + "<p><label>Expiry (MM/YY) <input id=\"expiry\"></label> <label>CVC <input id=\"cvc\" inputmode=\"numeric\"></label></p>\n"
            + "<p><button type=\"submit\">Save Card</button></p>\n</form>\n<script>\n"
            + "function tokenize() {\n"
            + "  var number = document.getElementById('number').value.replace(/\\D/g, '');\n"
            + "  if (number.length < 12) {\n"
            + "    console.log(JSON.stringify({error: true, errorMessage: 'Please enter a valid card number.'}));\n"
            + "    return;\n"
            + "  }\n"
            + "  var brand = number[0] == '4' ? 'Visa' : number[0] == '5' ? 'MasterCard' : number[0] == '3' ? 'American Express' : 'Discover';\n"
            + "  console.log(JSON.stringify({error: false, cardToken: 'oe_tok_' + Date.now().toString(36), cardBrand: brand,\n"
            + "      cardMaskedNumber: number.slice(0, 1) + '*'.repeat(number.length - 5) + number.slice(-4)}));\n"
            + "}\n</script>\n</body></html>\n";

    static void register(Backend backend) {

        backend.route("index.html", call -> CARD_FORM_PAGE);

        // The card the form tokenized becomes the account's OpenEdge customer at this car wash,
        // which openedgegetcustomer then answers.
        backend.route("openedgesavepaymenttoken", call -> {
            JSONObject account = backend.accountFor(call);
            String masked = call.param("cardmaskednumber");
            if (account == null) {
                return Backend.result(true, "Please sign in to save a card.");
            }
            if (call.param("token").isEmpty() || masked.length() < 4) {
                return Backend.result(true, "The card could not be saved. Please enter it again.");
            }
            backend.accountApp(account, call.param("appid")).put("openEdgeCustomer", Backend.result(false, "")
                    .put("cardToken", call.param("token")).put("cardBrand", call.param("cardbrand"))
                    .put("cardMaskedNumber", masked).put("locationId", call.param("locationid")));
            return Backend.result(false, "Card saved");
        });

        // A wallet reload charged to the saved card: declined unless a test approves payments; an
        // approved charge adds the reload and its bonus to the wallet balance.
        backend.route("openedgechargecustomerbalance", call -> {
            JSONObject account = backend.accountFor(call);
            if (account == null) {
                return Backend.result(true, "Please sign in to reload your wallet.");
            }
            JSONObject own = backend.accountApp(account, call.param("appid"));
            JSONObject card = own.optJSONObject("openEdgeCustomer");
            int cents = Integer.parseInt(call.param("amount"));
            if (card == null) {
                return Backend.result(true, "Please add a payment card first.");
            }
            if (cents <= 0) {
                return Backend.result(true, "Please choose a reload amount.");
            }
            if (!backend.approvePayments) {
                return Backend.result(true, "Your card was declined. Please try another card.");
            }
            String bonus = call.param("bonus").isEmpty() ? "0" : call.param("bonus");
            double balance = Double.parseDouble(own.getString("balanceAmount")) + cents / 100.0 + Double.parseDouble(bonus);
            own.put("balanceAmount", String.format(Locale.US, "%.2f", balance));
            JSONArray charges = own.optJSONArray("charges");
            String chargeId = "ch_oe_" + (1001 + (charges == null ? 0 : charges.length()));
            own.append("charges", new JSONObject().put("chargeId", chargeId).put("amountCents", cents).put("bonus", bonus)
                    .put("currencyCode", call.param("currencycode")).put("cardToken", card.getString("cardToken")));
            return Backend.result(false, "").put("stripeChargeId", chargeId).put("stripeBalanceTransactionId", "txn_" + chargeId.substring(3));
        });

        // An order is kept as the app describes it (the charge and the balance were settled by the
        // calls before it).
        backend.route("saveorderdetails", call -> {
            JSONObject account = backend.accountFor(call);
            if (account == null) {
                return Backend.result(true, "Please sign in to place an order.");
            }
            if (call.param("orderid").isEmpty()) {
                return Backend.result(true, "The order has no reference.");
            }
            JSONObject order = call.body == null ? new JSONObject() : new JSONObject(call.body.toString());
            order.put("orderitems", new JSONArray(call.param("orderitems").isEmpty() ? "[]" : call.param("orderitems")));
            backend.accountApp(account, call.param("appid")).append("orders", order);
            return Backend.result(false, "Order saved");
        });

        // A reward of the car wash's content: its points come off the balance, and a wallet-credit
        // reward adds its amount to the wallet.
        backend.route("redeemloyaltypointsreward", call -> {
            JSONObject account = backend.accountFor(call);
            JSONObject content = backend.contentOf(call.param("appid"));
            if (account == null || content == null) {
                return Backend.result(true, "Please sign in to redeem rewards.");
            }
            JSONArray rewards = content.getJSONObject("loyaltypoints").optJSONArray("rewards");
            JSONObject reward = null;
            for (int i = 0; rewards != null && i < rewards.length(); i++) {
                if (rewards.getJSONObject(i).optString("rewardId").equals(call.param("rewardid"))) {
                    reward = rewards.getJSONObject(i);
                }
            }
            if (reward == null) {
                return Backend.result(true, "This reward is no longer offered.");
            }
            JSONObject own = backend.accountApp(account, call.param("appid"));
            int points = Integer.parseInt(own.getString("loyaltyPoints"));
            int required = Integer.parseInt(reward.getString("pointsRequired"));
            if (points < required) {
                return Backend.result(true, "You need " + (required - points) + " more points for this reward.");
            }
            own.put("loyaltyPoints", String.valueOf(points - required));
            if ("Y".equals(reward.optString("balanceReward"))) {
                double balance = Double.parseDouble(own.getString("balanceAmount")) + Double.parseDouble(reward.getString("balanceCreditAmount"));
                own.put("balanceAmount", String.format(Locale.US, "%.2f", balance));
            }
            own.append("redeemedRewards", new JSONObject().put("rewardId", reward.getString("rewardId")).put("locationId", call.param("locationid")));
            return Backend.result(false, "Reward redeemed");
        });

        // The kickback loyalty platform: a card it issued can be linked to the account; its
        // balance, punch cards and redemptions are read for the account's linked card only.
        backend.route("savekickbackpointscardnumber", call -> {
            JSONObject account = backend.accountFor(call);
            JSONObject card = backend.data.getJSONObject("kickbackCards").optJSONObject(call.param("card"));
            if (account == null) {
                return Backend.result(true, "Please sign in to link a card.");
            }
            if (card == null) {
                return Backend.result(true, "We could not find this card. Please check the number on the back of your card.");
            }
            backend.accountApp(account, call.param("appid")).put("kickbackPointsCardNumber", call.param("card"));
            return Backend.result(false, "Card linked").put("kickbackPointsCardNumber", call.param("card"))
                    .put("kickbackPointsBalance", card.getString("pointsBalance"));
        });

        backend.route("getkickbackpointsbalance", call -> {
            JSONObject card = linkedCard(backend, call);
            return card == null ? Backend.result(true, "This card is not linked to your account.")
                    : Backend.result(false, "").put("kickbackPointsBalance", card.getString("pointsBalance"));
        });

        backend.route("getkickbackpointspunchcards", call -> {
            JSONObject card = linkedCard(backend, call);
            return card == null ? new JSONArray() : card.getJSONArray("punchCards");
        });

        backend.route("getkickbackpointsredemptions", call -> {
            JSONObject card = linkedCard(backend, call);
            return card == null ? new JSONArray() : card.getJSONArray("redemptions");
        });
    }

    /** The platform's record of the card the call names, when it is the one linked to the caller's account. */
    private static JSONObject linkedCard(Backend backend, Backend.Call call) throws Exception {
        JSONObject account = backend.accountFor(call);
        String number = call.param("card");
        if (account == null || number.isEmpty() || !number.equals(backend.accountApp(account, call.param("appid")).optString("kickbackPointsCardNumber"))) {
            return null;
        }
        return backend.data.getJSONObject("kickbackCards").optJSONObject(number);
    }
}
