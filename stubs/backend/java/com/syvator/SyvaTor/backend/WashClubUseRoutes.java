// Part of the stand-in for the car-wash platform's servers (see Backend): using the wash club at the
// wash. The member's services and light shows at a location, member wash codes (each counts toward
// the plan's daily limit), the wash bays' systems that start a wash from a bay's QR code (by POS type),
// the transactions those start and their status, the timed bays' timers, the member's vehicles, and
// the menu check after a change of location. All from backend.data, where an entry is at one
// "locationId", at the "locationIds" it lists, or (with neither) at every location of its app:
//   memberServices     [{appId, locationId, planIds?, serviceId, serviceName, programId, ...}]
//   memberExtraPrices  [{appId, locationId, extraId, extraName, price, salesTaxAmount}]
//   memberPlanWashLimits [{appId, planId, washesPerDay}]   (a plan not listed has no limit)
//   lightShows         [{appId, locationId, lightShowId, showName, showDescription, showImageUrl}]
//   washBays           [{appId, locationId, qrCodeId, bayName, posType, outOfService?}]
//   accounts[].vehicles [{vehicleId, make, model, color, licensePlateNumber, licensePlateStateCode}]
// and what the calls save: accounts[].apps[appId].memberWashes (one per code taken or wash started)
// and transactions {id: {kind: preauth | bay | timer, ...}}.
package com.syvator.SyvaTor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Registers the wash-club routes on the Backend. Every per-location list is read through at(), so
 * an entry matches either its single locationId or its locationIds list, and an entry with neither
 * matches every location. The daily limit counts "memberWashes" whose date, plan and vehicle equal
 * the call's localtime, planid and vehicleid. A plan with no limit entry gets Integer.MAX_VALUE.
 * Transactions live in backend.data under "transactions", and each id is "TX-" plus the number of
 * transactions already stored plus one. A bay start from washbaytriggermember is added to
 * memberWashes only when its first successful status poll happens, so before that poll it does not
 * count toward the limit.
 */
public class WashClubUseRoutes {

    /** The path segment naming each POS type's system; any other type goes to the IoT device system. */
    private static String systemOf(String posType) {
        switch (posType) {
            case "mobilepos": return "tunneldevice";
            case "washddi": case "quest": case "exacta": case "unitec": return posType;
            default: return "iotdevice";
        }
    }

    static void register(final Backend backend) {

        backend.route("getcarwashservicesmember", call -> {
            if (backend.accountFor(call) == null) {
                return Backend.result(true, "Please sign in to see your member services.");
            }
            JSONArray services = new JSONArray();
            for (JSONObject entry : at(backend, "memberServices", call.param("appid"), call.param("locationid"))) {
                JSONArray planIds = entry.optJSONArray("planIds");
                if (planIds == null || planIds.toString().contains("\"" + call.param("planid") + "\"")) {
                    services.put(without(entry, "appId", "locationId", "locationIds", "planIds"));
                }
            }
            return services;
        });

        backend.route("getlightshows", call -> {
            JSONArray shows = new JSONArray();
            for (JSONObject entry : at(backend, "lightShows", call.param("appid"), call.param("locationid"))) {
                shows.put(without(entry, "appId", "locationId", "locationIds"));
            }
            return shows;
        });

        backend.route("getvehicledetails", call -> {
            JSONObject account = backend.accountFor(call);
            JSONArray vehicles = account == null ? null : account.optJSONArray("vehicles");
            for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
                if (vehicles.getJSONObject(i).optString("vehicleId").equals(call.param("id"))) {
                    return without(vehicles.getJSONObject(i), "vehicleId");
                }
            }
            return Backend.result(true, "Unknown vehicle");
        });

        backend.route("getcarwashcodemember", call -> {
            JSONObject account = backend.accountFor(call);
            if (account == null) {
                return Backend.result(true, "We could not find your membership. Please sign in again.");
            }
            String appId = call.param("appid");
            JSONObject service = service(backend, appId, call.param("locationid"), call.param("programid"));
            if (service == null) {
                return Backend.result(true, "This wash is not offered at this location.");
            }
            JSONObject own = backend.accountApp(account, appId);
            int limit = dailyLimit(backend, appId, call.param("planid"));
            int used = washesToday(own, call);
            if (used >= limit) {
                return Backend.result(true, "You have used all " + limit + " washes your plan includes today.");
            }
            int issued = backend.data.optInt("memberWashCodesIssued") + 1;
            backend.data.put("memberWashCodesIssued", issued);
            String washCode = String.valueOf(40000 + issued * 7);
            String preAuthorization = call.param("preauthamount");
            String transactionId = "";
            if (!preAuthorization.isEmpty() && !preAuthorization.equals("null") && Double.parseDouble(preAuthorization) > 0) {
                transactionId = newTransaction(backend, "preauth", account, call)
                        .put("message", "Your pre-authorization of " + preAuthorization + " is approved.").getString("id");
            }
            own.append("memberWashes", wash(call, "washcode").put("washCode", washCode).put("transactionId", transactionId));
            return Backend.result(false, "").put("washCode", washCode).put("barcodeValue", washCode)
                    .put("transactionId", transactionId).put("limitReached", used + 1 >= limit ? "Y" : "N");
        });

        backend.route("activatelightshow", call -> {
            JSONObject account = backend.accountFor(call);
            JSONArray washes = account == null ? null : backend.accountApp(account, call.param("appid")).optJSONArray("memberWashes");
            for (int i = 0; washes != null && i < washes.length(); i++) {
                JSONObject wash = washes.getJSONObject(i);
                if (wash.optString("washCode").equals(call.param("washcode"))) {
                    for (JSONObject show : at(backend, "lightShows", call.param("appid"), wash.optString("locationId"))) {
                        if (show.optString("lightShowId").equals(call.param("lightshowid"))) {
                            wash.put("lightShowId", call.param("lightshowid"));
                            return Backend.result(false, show.optString("showName") + " is starting.");
                        }
                    }
                    return Backend.result(true, "This light show is not offered at this location.");
                }
            }
            return Backend.result(true, "Unknown wash code");
        });

        // The synchronous systems start the bay and answer at once.
        backend.route("processrequestmember", call -> {
            Object[] found = bay(backend, call);
            if (found[0] instanceof String) {
                return washResult(true, (String) found[0]);
            }
            JSONObject bay = (JSONObject) found[0];
            if (bay.optBoolean("outOfService")) {
                return washResult(true, capitalized(bay.optString("bayName")) + " is out of service. Please use another bay.");
            }
            JSONObject account = (JSONObject) found[1];
            backend.accountApp(account, call.param("appid")).append("memberWashes", wash(call, "bay").put("qrCodeId", bay.optString("qrCodeId")));
            return washResult(false, "Your wash is starting at " + bay.optString("bayName") + ". Enjoy your wash!");
        });

        // Exacta and Unitec take the request and start the bay on their own; its transaction tells how it went.
        backend.route("washbaytriggermember", call -> {
            Object[] found = bay(backend, call);
            if (found[0] instanceof String) {
                return washResult(true, (String) found[0]);
            }
            JSONObject bay = (JSONObject) found[0];
            JSONObject transaction = newTransaction(backend, "bay", (JSONObject) found[1], call).put("qrCodeId", bay.optString("qrCodeId"))
                    .put("success", !bay.optBoolean("outOfService"))
                    .put("message", bay.optBoolean("outOfService")
                            ? capitalized(bay.optString("bayName")) + " did not start: it is out of service. Please use another bay."
                            : "Your wash has started at " + bay.optString("bayName") + ". Enjoy your wash!");
            return washResult(false, "Waiting for " + bay.optString("bayName") + " to start...").put("transactionId", transaction.getString("id"));
        });

        backend.route("gettransactionstatus", call -> transactionStatus(backend, call.param("id")));
        backend.route("getwashbaytriggertransactionstatus", call -> transactionStatus(backend, call.param("id")));

        backend.route("stoptimer", call -> {
            JSONObject transaction = transactions(backend).optJSONObject(call.param("id"));
            if (transaction == null || !transaction.optString("kind").equals("timer")) {
                return Backend.result(true, "This timer is not running.");
            }
            if (transaction.has("stoppedAt")) {
                return Backend.result(true, "This timer has already stopped.");
            }
            transaction.put("stoppedAt", System.currentTimeMillis());
            return Backend.result(false, "Timer stopped");
        });

        backend.route("processcarwashmenulocationchangeextras", call -> {
            String appId = call.param("appid");
            String locationId = call.param("locationid");
            JSONObject content = backend.contentOf(appId);
            JSONObject answer = new JSONObject().put("error", content == null).put("canProceed", false).put("priceAdjustment", false)
                    .put("extras", "").put("activationMethod", "").put("posType", "");
            if (content == null) {
                return answer.put("responseMessage", "Unknown app");
            }
            String locationName = locationId;
            JSONArray locations = content.optJSONArray("locations");
            for (int i = 0; locations != null && i < locations.length(); i++) {
                if (locations.getJSONObject(i).optString("locationId").equals(locationId)) {
                    locationName = locations.getJSONObject(i).optString("locationName");
                }
            }
            JSONObject service = service(backend, appId, locationId, call.param("programid"));
            if (service == null) {
                return answer.put("responseMessage", "Your wash is not offered at " + locationName + ". Please choose a wash from this location's menu.");
            }
            answer.put("canProceed", true).put("activationMethod", service.optString("activationMethod")).put("posType", service.optString("posType"));
            StringBuilder extras = new StringBuilder();
            StringBuilder changes = new StringBuilder();
            for (String item : call.param("extras").isEmpty() ? new String[0] : call.param("extras").split(",")) {
                String[] values = item.split("\\|");
                JSONObject price = null;
                for (JSONObject entry : at(backend, "memberExtraPrices", appId, locationId)) {
                    if (entry.optString("extraId").equals(values[0])) {
                        price = entry;
                    }
                }
                if (price == null) {
                    changes.append(" ").append(values[0]).append(" is not offered here.");
                    continue;
                }
                extras.append(extras.length() > 0 ? "," : "").append(values[0]).append("|").append(price.optString("price")).append("|").append(price.optString("salesTaxAmount"));
                if (values.length < 2 || Double.parseDouble(values[1]) != Double.parseDouble(price.optString("price"))) {
                    changes.append(" ").append(price.optString("extraName")).append(" is ")
                            .append(content.getJSONObject("app").optString("currencySymbol")).append(price.optString("price")).append(" here.");
                }
            }
            answer.put("extras", extras.toString()).put("priceAdjustment", changes.length() > 0);
            return answer.put("responseMessage", changes.length() > 0
                    ? "Prices for your extras differ at " + locationName + ":" + changes
                    : "Your wash is available at " + locationName + ".");
        });
    }

    /**
     * What a timed bay's controller records when the member's QR timer scan starts its timer (that
     * scan screen is not in this source set): a running timer transaction, started at startedAt.
     */
    public static String startTimer(Backend backend, String email, String appId, String locationId, String programId, long startedAt) throws Exception {
        synchronized (backend) {
            String id = "TX-" + (transactions(backend).length() + 1);
            transactions(backend).put(id, new JSONObject().put("id", id).put("kind", "timer").put("email", email).put("appId", appId)
                    .put("locationId", locationId).put("programId", programId).put("startedAt", startedAt));
            return id;
        }
    }

    // ----- state -----

    private static JSONObject transactions(Backend backend) throws Exception {
        if (backend.data.optJSONObject("transactions") == null) {
            backend.data.put("transactions", new JSONObject());
        }
        return backend.data.getJSONObject("transactions");
    }

    private static JSONObject newTransaction(Backend backend, String kind, JSONObject account, Backend.Call call) throws Exception {
        String id = "TX-" + (transactions(backend).length() + 1);
        JSONObject transaction = wash(call, kind).put("id", id).put("email", account.optString("email")).put("polls", 0).put("success", true);
        transactions(backend).put(id, transaction);
        return transaction;
    }

    /**
     * A transaction's status. A pre-authorization or a bay's start completes when the app first asks
     * (a bay's start may fail); a timer runs, counting its seconds, until it is stopped.
     */
    private static JSONObject transactionStatus(Backend backend, String id) throws Exception {
        JSONObject transaction = transactions(backend).optJSONObject(id);
        if (transaction == null) {
            return Backend.result(true, "Unknown transaction").put("transactionComplete", "N");
        }
        JSONObject status = Backend.result(false, "");
        if (transaction.optString("kind").equals("timer")) {
            long end = transaction.has("stoppedAt") ? transaction.getLong("stoppedAt") : System.currentTimeMillis();
            return status.put("transactionComplete", transaction.has("stoppedAt") ? "Y" : "N")
                    .put("timeElapsedSeconds", String.valueOf((end - transaction.getLong("startedAt")) / 1000));
        }
        boolean wasComplete = transaction.optBoolean("complete");
        transaction.put("polls", transaction.optInt("polls") + 1).put("complete", true);
        boolean success = transaction.optBoolean("success");
        if (!wasComplete && success && transaction.optString("kind").equals("bay")) {
            JSONObject account = account(backend, transaction.optString("email"));
            backend.accountApp(account, transaction.optString("appId")).append("memberWashes", new JSONObject(transaction.toString()));
        }
        return status.put("transactionComplete", "Y").put("washActivationSuccess", success ? "Y" : "N")
                .put("responseMessage", transaction.optString("message"));
    }

    private static JSONObject account(Backend backend, String email) {
        JSONArray accounts = backend.data.optJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.optJSONObject(i).optString("email").equalsIgnoreCase(email)) {
                return accounts.optJSONObject(i);
            }
        }
        return null;
    }

    /** A member's wash as the call describes it. */
    private static JSONObject wash(Backend.Call call, String kind) throws Exception {
        return new JSONObject().put("kind", kind).put("date", call.param("localtime")).put("appId", call.param("appid"))
                .put("locationId", call.param("locationid")).put("programId", call.param("programid"))
                .put("planId", call.param("planid")).put("vehicleId", call.param("vehicleid"));
    }

    /** The washes the member's plan and vehicle have had on the call's (local) day. */
    private static int washesToday(JSONObject own, Backend.Call call) {
        JSONArray washes = own.optJSONArray("memberWashes");
        int count = 0;
        for (int i = 0; washes != null && i < washes.length(); i++) {
            JSONObject wash = washes.optJSONObject(i);
            if (wash.optString("date").equals(call.param("localtime")) && wash.optString("planId").equals(call.param("planid"))
                    && wash.optString("vehicleId").equals(call.param("vehicleid"))) {
                count++;
            }
        }
        return count;
    }

    private static int dailyLimit(Backend backend, String appId, String planId) {
        JSONArray limits = backend.data.optJSONArray("memberPlanWashLimits");
        for (int i = 0; limits != null && i < limits.length(); i++) {
            JSONObject limit = limits.optJSONObject(i);
            if (limit.optString("appId").equals(appId) && limit.optString("planId").equals(planId)) {
                return limit.optInt("washesPerDay");
            }
        }
        return Integer.MAX_VALUE;
    }

    /** The member service offering this program at the location, or null. */
    private static JSONObject service(Backend backend, String appId, String locationId, String programId) {
        for (JSONObject entry : at(backend, "memberServices", appId, locationId)) {
            if (entry.optString("programId").equals(programId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The bay whose QR code the call sends, checked against the system the app called (the path) and
     * the POS type it names, and the member: {bay, account}, or {message} when the call cannot start it.
     */
    private static Object[] bay(Backend backend, Backend.Call call) throws Exception {
        JSONObject account = backend.accountFor(call);
        if (account == null) {
            return new Object[]{"We could not find your membership. Please sign in again."};
        }
        String posType = call.param("postype");
        if (!call.uri.getPath().contains("/" + systemOf(posType) + "/")) {
            return new Object[]{"This wash system does not take " + posType + " requests."};
        }
        for (JSONObject bay : at(backend, "washBays", call.param("appid"), call.param("locationid"))) {
            if (bay.optString("qrCodeId").equals(call.param("qrcodeid"))) {
                if (!systemOf(bay.optString("posType")).equals(systemOf(posType))) {
                    return new Object[]{"This QR code belongs to another wash system at this location."};
                }
                int limit = dailyLimit(backend, call.param("appid"), call.param("planid"));
                if (washesToday(backend.accountApp(account, call.param("appid")), call) >= limit) {
                    return new Object[]{"You have used all " + limit + " washes your plan includes today."};
                }
                return new Object[]{bay, account};
            }
        }
        return new Object[]{"This QR code is not one of our wash bays. Please scan the QR code on the bay's pay station."};
    }

    private static JSONObject washResult(boolean error, String message) throws Exception {
        return Backend.result(error, message).put("responseMessage", message);
    }

    private static String capitalized(String text) {
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1);
    }

    /** The entries of a data list for this app and location (see the top of this file). */
    private static Iterable<JSONObject> at(Backend backend, String list, String appId, String locationId) {
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        JSONArray entries = backend.data.optJSONArray(list);
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            JSONArray locationIds = entry.optJSONArray("locationIds");
            boolean here = entry.has("locationId") ? entry.optString("locationId").equals(locationId)
                    : locationIds == null || locationIds.toString().contains("\"" + locationId + "\"");
            if (entry.optString("appId").equals(appId) && here) {
                found.add(entry);
            }
        }
        return found;
    }

    /** A copy of an entry without the keys that only place it. */
    private static JSONObject without(JSONObject entry, String... keys) throws Exception {
        JSONObject copy = new JSONObject(entry.toString());
        for (String key : keys) {
            copy.remove(key);
        }
        return copy;
    }
}
