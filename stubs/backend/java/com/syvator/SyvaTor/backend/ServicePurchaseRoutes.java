// Part of the stand-in for the car-wash platform's servers (see Backend.java): buying a single
// wash. Programs and light shows come from the data file by car wash, location and service; coupon
// and referral codes are checked against it and marked used; charges and pre-authorizations are
// declined unless the test approved payments, and each one made is kept with the account, as are
// the saved orders and the wallet balance the app leaves.
package com.syvator.SyvaTor.backend;


import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;


final class ServicePurchaseRoutes {

    private ServicePurchaseRoutes() {
    }

    static void register(Backend backend) {

        // The programs of one service at one location of a car wash.
        backend.route("getcarwashprogramspurchase", call -> forPlace(backend, "washPrograms", call, call.param("serviceid")));

        backend.route("getcarwashoutofservicestatus", call -> {
            boolean outOfService = contains(backend.data.optJSONArray("outOfServiceLocationIds"), call.param("locationid"));
            return Backend.result(false, "").put("washOpen", outOfService ? "N" : "Y");
        });

        // The order is paid: the code's owner is credited with this account's purchase.
        backend.route("processreferralcodepurchase", call -> MembershipRoutes.referral(backend, call, true));

        // A charge in the currency's smallest unit, to a card token or a card saved with the account's customer.
        backend.route("stripechargecustomer", call -> {
            JSONObject own = accountAppFor(backend, call);
            String refusal = cardRefusal(backend, own, call.param("source"));
            if (refusal != null) {
                return Backend.result(true, refusal);
            }
            JSONArray charges = list(own, "charges");
            String chargeId = "ch_" + (charges.length() + 1) + "_" + Math.abs(call.param("source").hashCode());
            String balanceTransactionId = "txn_" + (charges.length() + 1);
            charges.put(new JSONObject().put("chargeId", chargeId).put("amount", call.param("amount"))
                    .put("currency", call.param("currencycode")).put("source", call.param("source"))
                    .put("locationId", call.param("locationid")));
            return Backend.result(false, "").put("stripeChargeId", chargeId).put("stripeBalanceTransactionId", balanceTransactionId);
        });

        // A hold for a timed wash: what the wallet and coupon do not cover is held on the card.
        backend.route("stripechargecustomerpreauthorize", call -> {
            JSONObject own = accountAppFor(backend, call);
            if (own == null) {
                return Backend.result(true, "Please sign in again.");
            }
            BigDecimal onCard = money(call.param("preauthamount")).subtract(money(call.param("balance"))).subtract(money(call.param("couponamount")));
            if (onCard.signum() > 0) {
                String refusal = cardRefusal(backend, own, call.param("source"));
                if (refusal != null) {
                    return Backend.result(true, refusal);
                }
            }
            JSONArray holds = list(own, "preAuthorizations");
            String transactionId = "pa_" + (holds.length() + 1) + "_" + call.param("programid");
            holds.put(new JSONObject().put("transactionId", transactionId).put("programId", call.param("programid"))
                    .put("amount", call.param("preauthamount")).put("onCard", onCard.max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP).toPlainString())
                    .put("source", call.param("source")).put("locationId", call.param("locationid")));
            return Backend.result(false, "").put("transactionId", transactionId);
        });

        // Every field the app sends is kept as the order, under its order id.
    }

    /** The entries of a data list for the call's car wash and location (and key, when given), without those fields. */
    private static JSONArray forPlace(Backend backend, String listName, Backend.Call call, String serviceId) throws Exception {
        JSONArray answer = new JSONArray();
        JSONArray all = backend.data.optJSONArray(listName);
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            if (entry.optString("appId").equals(call.param("appid")) && contains(entry.optJSONArray("locationIds"), call.param("locationid"))
                    && (serviceId == null || entry.optString("serviceId").equals(serviceId))) {
                JSONObject shown = new JSONObject(entry.toString());
                shown.remove("appId");
                shown.remove("locationIds");
                shown.remove("serviceId");
                answer.put(shown);
            }
        }
        return answer;
    }

    /** Why a card payment cannot be taken, or null: a token from the card form or a card saved with the customer, and payments approved. */
    private static String cardRefusal(Backend backend, JSONObject own, String source) {
        if (own == null) {
            return "Please sign in again.";
        }
        boolean savedCard = false;
        JSONObject customer = own.optJSONObject("stripeCustomer");
        JSONArray cards = customer == null || customer.optJSONObject("sources") == null ? null : customer.optJSONObject("sources").optJSONArray("data");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            savedCard |= cards.optJSONObject(i).optString("id").equals(source);
        }
        if (!source.startsWith("tok_") && !savedCard) {
            return "No card was given for this payment.";
        }
        return backend.approvePayments ? null : "Your card was declined.";
    }

    private static JSONObject accountAppFor(Backend backend, Backend.Call call) throws Exception {
        JSONObject account = backend.accountFor(call);
        return account == null ? null : backend.accountApp(account, call.param("appid"));
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.optString(i).equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray list(JSONObject owner, String key) throws Exception {
        if (owner.optJSONArray(key) == null) {
            owner.put(key, new JSONArray());
        }
        return owner.getJSONArray(key);
    }

    private static BigDecimal money(String value) {
        return value == null || value.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.trim());
    }
}
