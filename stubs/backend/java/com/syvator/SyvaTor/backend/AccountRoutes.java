// Stand-in for the platform's account and information calls (see Backend): the push setting,
// account deletion, location groups, event registration, and the parts of the app content that
// belong to the caller (their push setting, referral code and event registrations).
package com.syvator.SyvaTor.backend;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Five routes are added to Backend. getappcontent wraps whichever getappcontent route was
 * registered before it: route() returns that earlier route, and the one-element array lets the new
 * lambda call it. When the earlier answer has "settings", this route lays the device's saved push
 * setting, the caller's referral code and a "Y" or "N" "registered" flag on each event over it.
 * The other routes change the shared data, which getappcontent then reads back:
 * updatepushnotificationsetting stores the push setting, and registerevent adds the event to the
 * account's list for that app. A member without a code gets one on first request, made as
 * FIRSTNAME-NNN, with NNN between 100 and 999 taken from the e-mail's hash.
 */
class AccountRoutes {

    static void register(Backend backend) {
        // The content answered so far, with the caller's own parts laid over it.
        Backend.Route[] content = new Backend.Route[1];
        content[0] = backend.route("getappcontent", call -> {
            Object answer = content[0].answer(call);
            if (!(answer instanceof JSONObject) || !((JSONObject) answer).has("settings")) {
                return answer;
            }
            JSONObject appContent = (JSONObject) answer;
            JSONObject device = device(backend, call.param("deviceid"));
            if (device != null && device.has("enablePushNotifications")) {
                appContent.getJSONObject("settings").put("enablePushNotifications", device.getString("enablePushNotifications"));
            }
            JSONObject account = backend.accountFor(call);
            if (account != null) {
                JSONObject own = backend.accountApp(account, call.param("appid"));
                appContent.getJSONObject("referralcode").put("referralCode", referralCode(backend, account, call.param("appid")));
                JSONArray registered = own.optJSONArray("registeredEvents");
                JSONArray events = appContent.optJSONArray("events");
                for (int i = 0; events != null && registered != null && i < events.length(); i++) {
                    events.getJSONObject(i).put("registered", contains(registered, events.getJSONObject(i).optString("id")) ? "Y" : "N");
                }
            }
            return appContent;
        });

        backend.route("updatepushnotificationsetting", call -> {
            JSONObject device = device(backend, call.param("deviceid"));
            String enabled = call.param("enabled");
            if (device == null || !(enabled.equals("Y") || enabled.equals("N"))) {
                return Backend.result(true, device == null ? "Unknown device" : "The setting must be Y or N");
            }
            device.put("enablePushNotifications", enabled);
            return Backend.result(false, "Push notification setting saved");
        });

        backend.route("deleteaccount", call -> {
            JSONObject account = backend.accountFor(call);
            if (account == null || call.param("email").isEmpty()) {
                return Backend.result(true, "No account was found for this e-mail address.");
            }
            account.put("deleted", true);
            return Backend.result(false, "Account deleted");
        });

        backend.route("getlocationgroups", call -> {
            JSONObject appContent = backend.contentOf(call.param("appid"));
            JSONArray groups = new JSONArray();
            if (appContent == null) {
                return groups;
            }
            JSONArray locations = appContent.getJSONArray("locations");
            JSONObject names = backend.data.getJSONObject("locationGroups");
            JSONObject byId = new JSONObject();
            for (int i = 0; i < locations.length(); i++) {
                String groupId = locations.getJSONObject(i).optString("groupId");
                if (!byId.has(groupId)) {
                    JSONObject group = new JSONObject().put("groupId", groupId).put("groupName", names.optString(groupId, groupId)).put("locationCount", 0);
                    byId.put(groupId, group);
                    groups.put(group);
                }
                byId.getJSONObject(groupId).put("locationCount", byId.getJSONObject(groupId).getInt("locationCount") + 1);
            }
            return groups;
        });

        backend.route("registerevent", call -> {
            JSONObject account = backend.accountFor(call);
            JSONObject appContent = backend.contentOf(call.param("appid"));
            if (account == null) {
                return Backend.result(true, "Please sign in to register for this event.");
            }
            JSONArray events = appContent == null ? new JSONArray() : appContent.optJSONArray("events");
            boolean found = false;
            for (int i = 0; events != null && i < events.length(); i++) {
                found |= events.getJSONObject(i).optString("id").equals(call.param("eventid"));
            }
            if (!found) {
                return Backend.result(true, "This event is no longer open for registration.");
            }
            JSONObject own = backend.accountApp(account, call.param("appid"));
            if (contains(own.optJSONArray("registeredEvents"), call.param("eventid"))) {
                return Backend.result(true, "You are already registered for this event.");
            }
            own.append("registeredEvents", call.param("eventid"));
            return Backend.result(false, "Registered");
        });
    }

    /**
     * The member's code at the car wash, from the referral table that validatereferralcode and
     * processreferralcode read; the platform gives a member who has none a code there the first time.
     */
    private static String referralCode(Backend backend, JSONObject account, String appId) throws Exception {
        JSONArray codes = backend.data.getJSONArray("referralCodes");
        for (int i = 0; i < codes.length(); i++) {
            JSONObject code = codes.getJSONObject(i);
            if (code.getString("appId").equals(appId) && code.getString("ownerEmail").equalsIgnoreCase(account.optString("email"))) {
                return code.getString("code");
            }
        }
        String code = account.optString("firstName").toUpperCase() + "-" + (100 + Math.abs(account.optString("email").hashCode()) % 900);
        codes.put(new JSONObject().put("appId", appId).put("code", code).put("ownerEmail", account.optString("email")).put("referrals", new JSONArray()));
        return code;
    }

    private static JSONObject device(Backend backend, String deviceId) {
        return backend.data.optJSONObject("devices").optJSONObject(deviceId);
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }
}
