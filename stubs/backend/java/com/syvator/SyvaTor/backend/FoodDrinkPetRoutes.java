// Part of the stand-in for the car-wash platform's servers (see Backend.java): the food and drink
// membership plans and their cancellation. (The services a member's plan covers, the pet wash
// club's among them, are WashClubUseRoutes' getcarwashservicesmember.)
package com.syvator.SyvaTor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

final class FoodDrinkPetRoutes {

    private FoodDrinkPetRoutes() {
    }

    static void register(Backend backend) {
        // The food and drink plans a car wash sells at the location asked for.
        backend.route("getfooddrinkmemberplans", call ->
                offeredAt(backend.data.getJSONObject("foodDrinkPlans").optJSONArray(call.param("appid")), call.param("locationid")));

        // Cancels one of the account's food and drink plans; a cancelled plan stays cancelled.
        backend.route("cancelfooddrinkplan", call -> {
            JSONObject account = backend.accountFor(call);
            if (account == null) {
                return Backend.result(true, "There is no account for this e-mail address.");
            }
            JSONArray plans = backend.accountApp(account, call.param("appid")).optJSONArray("foodDrinkPlans");
            for (int i = 0; plans != null && i < plans.length(); i++) {
                JSONObject plan = plans.getJSONObject(i);
                if (plan.optString("foodDrinkPlanId").equals(call.param("fooddrinkplanid")) && plan.optString("planId").equals(call.param("planid"))) {
                    if ("cancelled".equals(plan.optString("status"))) {
                        return Backend.result(true, "This plan is already cancelled.");
                    }
                    plan.put("status", "cancelled");
                    return Backend.result(false, "Plan cancelled");
                }
            }
            return Backend.result(true, "This plan was not found on your account.");
        });
    }

    /** The entries without "locationIds" or whose "locationIds" hold the location, without that key. */
    static JSONArray offeredAt(JSONArray entries, String locationId) throws Exception {
        JSONArray offered = new JSONArray();
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = new JSONObject(entries.getJSONObject(i).toString());
            JSONArray locationIds = (JSONArray) entry.remove("locationIds");
            boolean here = locationIds == null;
            for (int j = 0; locationIds != null && j < locationIds.length(); j++) {
                here |= locationIds.getString(j).equals(locationId);
            }
            if (here) {
                offered.put(entry);
            }
        }
        return offered;
    }
}
