// Stand-in for the car-wash platform's wash club calls (see Backend.java): the plans on sale, the
// vehicle and plan check, sales tax by billing ZIP code, subscribing and changing a plan, and the
// coupon and referral codes. What a call saves sits in the account's state at the car wash
// ("subscriptions", "orders", "vehiclePlans"); a subscription is declined unless
// backend.approvePayments, and an approved one makes the account's app content report the
// membership (activeSubscription). Plans, tax rates and codes come from the data file.
package com.syvator.SyvaTor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class MembershipRoutes {

    private MembershipRoutes() {
    }

    static void register(Backend backend) {
        backend.route("getcarwashmemberplans", call -> plans(backend, call));
        backend.route("verifywashclubvehicleplan", call -> verifyVehiclePlan(backend, call));
        backend.route("processbillingzipcode", call -> salesTax(backend, call));
        backend.route("stripesubscribecustomer", call -> subscribe(backend, call));
        backend.route("savesubscriptiondetails", call -> saveOrder(backend, call, false));
        backend.route("savevehicleplan", call -> saveVehiclePlan(backend, call));
        backend.route("stripesubscribecustomerupdate", call -> subscribeUpdate(backend, call));
        backend.route("savesubscriptiondetailsupdate", call -> saveOrder(backend, call, true));
        backend.route("updatevehicleplan", call -> updateVehiclePlan(backend, call));
        backend.route("validatecouponcode", call -> coupon(backend, call, false));
        backend.route("processcouponcode", call -> coupon(backend, call, true));
        backend.route("validatereferralcode", call -> referral(backend, call, false));
        backend.route("processreferralcode", call -> referral(backend, call, true));
    }

    // ----- plans -----

    /** The car wash's plans sold at the location (and in the group, when one is asked for), in the data's order. */
    private static JSONArray plans(Backend backend, Backend.Call call) throws Exception {
        String groupId = call.param("groupid");
        boolean anyGroup = groupId.isEmpty() || groupId.equals("null");
        JSONArray answer = new JSONArray();
        JSONArray plans = backend.data.getJSONArray("washClubPlans");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (plan.getString("appId").equals(call.param("appid")) && soldAt(plan, call.param("locationid"))
                    && (anyGroup || plan.getString("groupId").equals(groupId))) {
                JSONObject shown = new JSONObject();
                for (String key : new String[]{"planId", "planName", "planMonthlyPrice", "planDescription", "gradientTopColor",
                        "gradientBottomColor", "textColor", "applySalesTax", "frequency", "imageUrl"}) {
                    shown.put(key, plan.getString(key));
                }
                answer.put(shown);
            }
        }
        return answer;
    }

    private static boolean soldAt(JSONObject plan, String locationId) throws Exception {
        JSONArray locations = plan.getJSONArray("locationIds");
        for (int i = 0; i < locations.length(); i++) {
            if (locations.getString(i).equals(locationId)) {
                return true;
            }
        }
        return locations.length() == 0;
    }

    private static JSONObject plan(Backend backend, String appId, String planId) throws Exception {
        JSONArray plans = backend.data.getJSONArray("washClubPlans");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (plan.getString("appId").equals(appId) && plan.getString("planId").equals(planId)) {
                return plan;
            }
        }
        return null;
    }

    // ----- vehicle check and sales tax -----

    /** A vehicle of the account that has no plan yet at this car wash may join. */
    private static JSONObject verifyVehiclePlan(Backend backend, Backend.Call call) throws Exception {
        JSONObject account = backend.accountFor(call);
        if (account == null) {
            return Backend.result(true, "Please sign in to join the wash club.");
        }
        JSONObject vehicle = find(account.optJSONArray("vehicles"), "vehicleId", call.param("vehicleid"));
        if (vehicle == null) {
            return Backend.result(true, "This vehicle is not on your account.");
        }
        if (plan(backend, call.param("appid"), call.param("planid")) == null) {
            return Backend.result(true, "This plan is not available.");
        }
        JSONObject vehiclePlan = activeVehiclePlan(backend.accountApp(account, call.param("appid")), call.param("vehicleid"));
        if (vehiclePlan != null) {
            return Backend.result(true, "Your " + vehicle.getString("make") + " " + vehicle.getString("model")
                    + " is already on the " + vehiclePlan.getString("planName") + " plan. Choose another vehicle or change its plan.");
        }
        return Backend.result(false, "OK");
    }

    /** The tax on one period of the plan (or on the amount given) at the rate of the billing ZIP code's area; none outside them. */
    private static JSONObject salesTax(Backend backend, Backend.Call call) throws Exception {
        String zipCode = call.param("zipcode");
        if (!zipCode.matches("\\d{5}")) {
            return Backend.result(true, "\"" + zipCode + "\" is not a ZIP code. Please enter the 5 digits of your billing ZIP code.");
        }
        JSONObject plan = plan(backend, call.param("appid"), call.param("planid"));
        if (plan == null) {
            return Backend.result(true, "This plan is not available.");
        }
        String rate = backend.data.getJSONObject("salesTaxRates").optString(zipCode.substring(0, 3), "0.000");
        BigDecimal amount = new BigDecimal(call.param("amount").isEmpty() ? plan.getString("planMonthlyPrice") : call.param("amount"));
        BigDecimal tax = amount.multiply(new BigDecimal(rate)).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
        return Backend.result(false, "OK").put("salesTaxRate", rate).put("salesTaxAmount", tax.toPlainString())
                .put("stripeSubscriptionPlanIdSalesTax", plan.getString("planId") + "-TAX-" + rate);
    }

    // ----- subscriptions -----

    /** Subscribes the account to a plan with a new card token or a card it saved; declined unless payments are approved. */
    private static JSONObject subscribe(Backend backend, Backend.Call call) throws Exception {
        JSONObject account = backend.accountFor(call);
        if (account == null) {
            return Backend.result(true, "Please sign in to join the wash club.");
        }
        JSONObject own = backend.accountApp(account, call.param("appid"));
        JSONObject plan = plan(backend, call.param("appid"), call.param("planid"));
        if (plan == null) {
            return Backend.result(true, "This plan is not available.");
        }
        JSONObject refused = refuseCard(backend, own, call.param("source"));
        if (refused != null) {
            return refused;
        }
        JSONArray subscriptions = list(own, "subscriptions");
        // The subscription id is built from the e-mail's hash and the count of the account's
        // subscriptions rather than issued by Stripe, so it repeats across runs for the same
        // account and count.
        String subscriptionId = "sub_" + Math.abs(account.getString("email").hashCode() % 10000) + "_" + (subscriptions.length() + 1);
        subscriptions.put(new JSONObject().put("stripeSubscriptionId", subscriptionId).put("planId", plan.getString("planId"))
                .put("locationId", call.param("locationid")).put("source", call.param("source"))
                .put("transactionId", call.param("transactionid")).put("salesTaxRate", call.param("salestaxrate"))
                .put("billingZipCode", call.param("billingzipcode")).put("discount", call.param("discount"))
                .put("couponCode", couponOf(backend, call.param("transactionid"))).put("status", "active"));
        own.put("activeSubscription", "Y");
        return Backend.result(false, "Subscribed").put("stripeSubscriptionId", subscriptionId)
                .put("displayTagPickup", plan.getString("displayTagPickup"));
    }

    /** Moves a vehicle's subscription to another plan, paid with a new card token or a saved card. */
    private static JSONObject subscribeUpdate(Backend backend, Backend.Call call) throws Exception {
        JSONObject account = backend.accountFor(call);
        if (account == null) {
            return Backend.result(true, "Please sign in to change your plan.");
        }
        JSONObject own = backend.accountApp(account, call.param("appid"));
        JSONObject vehiclePlan = find(own.optJSONArray("vehiclePlans"), "vehiclePlanId", call.param("vehicleplanid"));
        JSONObject plan = plan(backend, call.param("appid"), call.param("planid"));
        if (vehiclePlan == null || !vehiclePlan.getString("status").equals("active")) {
            return Backend.result(true, "This membership was not found.");
        }
        if (plan == null) {
            return Backend.result(true, "This plan is not available.");
        }
        JSONObject refused = refuseCard(backend, own, call.param("source"));
        if (refused != null) {
            return refused;
        }
        JSONObject subscription = find(own.optJSONArray("subscriptions"), "stripeSubscriptionId", vehiclePlan.getString("stripeSubscriptionId"));
        subscription.put("planId", plan.getString("planId")).put("source", call.param("source")).put("locationId", call.param("locationid"));
        return Backend.result(false, "Plan changed").put("stripeSubscriptionId", subscription.getString("stripeSubscriptionId"));
    }

    /** Why a card cannot pay (none given, not the account's, declined), or null. */
    private static JSONObject refuseCard(Backend backend, JSONObject own, String source) throws Exception {
        if (source.isEmpty()) {
            return Backend.result(true, "Please choose a card to pay with.");
        }
        JSONObject stripeCustomer = own.optJSONObject("stripeCustomer");
        JSONObject openEdgeCustomer = own.optJSONObject("openEdgeCustomer");
        boolean savedCard = (stripeCustomer != null && stripeCustomer.optJSONObject("sources") != null
                && find(stripeCustomer.getJSONObject("sources").optJSONArray("data"), "id", source) != null)
                || (openEdgeCustomer != null && source.equals(openEdgeCustomer.optString("cardToken")));
        // Any source beginning with "tok_" passes here as a new card token without being checked
        // with Stripe, which would reject a token it never issued.
        if (!source.startsWith("tok_") && !savedCard) {
            return Backend.result(true, "This card is not on file. Please enter your card again.");
        }
        // Whether a card is declined depends only on backend.approvePayments and not on the card
        // itself. An approved subscription is only recorded in the account's state; no charge is
        // made.
        if (!backend.approvePayments) {
            return Backend.result(true, "Your card was declined. Please try another card.");
        }
        return null;
    }

    /** The order of a subscription that was made (or changed) for this account. */
    private static JSONObject saveOrder(Backend backend, Backend.Call call, boolean update) throws Exception {
        JSONObject account = backend.accountFor(call);
        JSONObject own = account == null ? null : backend.accountApp(account, call.param("appid"));
        if (own == null || find(own.optJSONArray("subscriptions"), "stripeSubscriptionId", call.param("stripesubscriptionid")) == null) {
            return Backend.result(true, "Unknown subscription.");
        }
        JSONObject order = new JSONObject().put("update", update);
        for (String key : new String[]{"orderid", "planid", "locationid", "discount", "stripesubscriptionid", "couponcode",
                "transactionid", "salestaxrate", "salestaxamount", "billingzipcode"}) {
            order.put(key, call.param(key));
        }
        list(own, "orders").put(order);
        return Backend.result(false, "Order saved");
    }

    /** The vehicle that a new subscription covers ("" when the car wash does not ask for one). */
    private static JSONObject saveVehiclePlan(Backend backend, Backend.Call call) throws Exception {
        JSONObject account = backend.accountFor(call);
        JSONObject own = account == null ? null : backend.accountApp(account, call.param("appid"));
        if (own == null || find(own.optJSONArray("subscriptions"), "stripeSubscriptionId", call.param("stripesubscriptionid")) == null) {
            return Backend.result(true, "Unknown subscription.");
        }
        JSONArray vehiclePlans = list(own, "vehiclePlans");
        String vehiclePlanId = "VP-" + (vehiclePlans.length() + 1);
        vehiclePlans.put(new JSONObject().put("vehiclePlanId", vehiclePlanId).put("vehicleId", call.param("vehicleid"))
                .put("planId", call.param("planid")).put("planName", call.param("planname")).put("locationId", call.param("locationid"))
                .put("stripeSubscriptionId", call.param("stripesubscriptionid")).put("discount", call.param("discount"))
                .put("rfid", call.param("rfid")).put("status", "active"));
        return Backend.result(false, "Vehicle plan saved").put("vehiclePlanId", vehiclePlanId);
    }

    /** A vehicle moves to the plan its subscription was changed to. */
    private static JSONObject updateVehiclePlan(Backend backend, Backend.Call call) throws Exception {
        JSONObject account = backend.accountFor(call);
        JSONObject own = account == null ? null : backend.accountApp(account, call.param("appid"));
        JSONObject vehiclePlan = own == null ? null : find(own.optJSONArray("vehiclePlans"), "vehiclePlanId", call.param("vehicleplanid"));
        if (vehiclePlan == null || !vehiclePlan.getString("vehicleId").equals(call.param("vehicleid"))) {
            return Backend.result(true, "This membership was not found.");
        }
        JSONObject subscription = find(own.optJSONArray("subscriptions"), "stripeSubscriptionId", vehiclePlan.getString("stripeSubscriptionId"));
        if (!subscription.getString("planId").equals(call.param("planid"))) {
            return Backend.result(true, "The change to this plan has not been paid.");
        }
        vehiclePlan.put("planId", call.param("planid")).put("planName", call.param("planname"));
        return Backend.result(false, "Vehicle plan updated");
    }

    private static JSONObject activeVehiclePlan(JSONObject own, String vehicleId) throws Exception {
        JSONArray vehiclePlans = own.optJSONArray("vehiclePlans");
        for (int i = 0; vehiclePlans != null && i < vehiclePlans.length(); i++) {
            JSONObject vehiclePlan = vehiclePlans.getJSONObject(i);
            if (vehiclePlan.getString("vehicleId").equals(vehicleId) && vehiclePlan.getString("status").equals("active")) {
                return vehiclePlan;
            }
        }
        return null;
    }

    // ----- coupon and referral codes -----

    /**
     * A car wash's coupon code, for the purchase it names ("source": MEMBER, SINGLE...), once per
     * account when single use. Validating answers the amount it takes off "total"; processing
     * redeems it for the transaction.
     */
    private static JSONObject coupon(Backend backend, Backend.Call call, boolean process) throws Exception {
        String code = call.param("couponcode");
        JSONObject coupon = null;
        JSONArray coupons = backend.data.getJSONArray("couponCodes");
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject candidate = coupons.getJSONObject(i);
            if (candidate.getString("appId").equals(call.param("appid")) && candidate.getString("code").equalsIgnoreCase(code)) {
                coupon = candidate;
            }
        }
        if (coupon == null) {
            return Backend.result(true, "The coupon code " + code + " is not valid.");
        }
        boolean forThisPurchase = false;
        for (int i = 0; i < coupon.getJSONArray("sources").length(); i++) {
            forThisPurchase |= coupon.getJSONArray("sources").getString(i).equals(call.param("source"));
        }
        if (!forThisPurchase) {
            return Backend.result(true, "The coupon code " + code + " cannot be used for this purchase.");
        }
        JSONArray redeemedBy = coupon.getJSONArray("redeemedBy");
        boolean redeemed = false;
        for (int i = 0; i < redeemedBy.length(); i++) {
            redeemed |= redeemedBy.getJSONObject(i).getString("email").equalsIgnoreCase(call.param("email"));
        }
        if (redeemed && coupon.getString("singleUse").equals("Y")) {
            return Backend.result(true, "You have already used the coupon code " + code + ".");
        }
        if (process) {
            redeemedBy.put(new JSONObject().put("email", call.param("email")).put("transactionId", call.param("transactionid"))
                    .put("planId", call.param("planid")).put("source", call.param("source")));
            return Backend.result(false, "Coupon code processed");
        }
        BigDecimal total = new BigDecimal(call.param("total").isEmpty() ? "0" : call.param("total"));
        BigDecimal amountOff = coupon.getString("amountOff").isEmpty()
                ? total.multiply(new BigDecimal(coupon.getString("percentOff"))).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP)
                : new BigDecimal(coupon.getString("amountOff")).min(total);
        return Backend.result(false, "Coupon code accepted").put("amountOff", amountOff.setScale(2, RoundingMode.HALF_UP).toPlainString());
    }

    /** The coupon redeemed for a transaction, or "". */
    private static String couponOf(Backend backend, String transactionId) throws Exception {
        JSONArray coupons = backend.data.getJSONArray("couponCodes");
        for (int i = 0; i < coupons.length(); i++) {
            if (find(coupons.getJSONObject(i).getJSONArray("redeemedBy"), "transactionId", transactionId) != null) {
                return coupons.getJSONObject(i).getString("code");
            }
        }
        return "";
    }

    /** Another account's referral code at the car wash; processing records who it referred. */
    static JSONObject referral(Backend backend, Backend.Call call, boolean process) throws Exception {
        String code = call.param("referralcode");
        JSONObject referral = null;
        JSONArray codes = backend.data.getJSONArray("referralCodes");
        for (int i = 0; i < codes.length(); i++) {
            JSONObject candidate = codes.getJSONObject(i);
            if (candidate.getString("appId").equals(call.param("appid")) && candidate.getString("code").equalsIgnoreCase(code)) {
                referral = candidate;
            }
        }
        if (referral == null) {
            return Backend.result(true, "The referral code " + code + " was not found.");
        }
        if (referral.getString("ownerEmail").equalsIgnoreCase(call.param("email"))) {
            return Backend.result(true, "This is your own referral code. Please enter the code of the friend who referred you.");
        }
        if (find(referral.getJSONArray("referrals"), "email", call.param("email")) != null) {
            return Backend.result(true, "You have already used a referral code from this friend.");
        }
        if (process) {
            referral.getJSONArray("referrals").put(new JSONObject().put("email", call.param("email")).put("locationId", call.param("locationid")));
            return Backend.result(false, "Referral recorded");
        }
        return Backend.result(false, "Referral code accepted");
    }

    // ----- helpers -----

    private static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray list(JSONObject object, String key) throws Exception {
        if (object.optJSONArray(key) == null) {
            object.put(key, new JSONArray());
        }
        return object.getJSONArray(key);
    }
}
