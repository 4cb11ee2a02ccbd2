// Stand-in for the car-wash platform's servers (the placeholder hosts in the app's code): they
// sign users in, take payments and command wash machines, so they are not rebuilt. This is an
// in-process Volley Network that answers each path the app calls, matched on the URL's path (hosts
// are ignored), from its own in-memory state, which starts as backend-data.json: what one call
// saves, the next reads back. Charges and subscriptions are declined unless a test's own call sets
// approvePayments. A call that sends X-Beacon-Mobile-Access-Token must carry the token of a
// signed-in account. Installed by the start and the tests as
// AppManager.getInstance().httpRequestQueue = new RequestQueue(new NoCache(), backend).
package com.syvator.SyvaTor.backend;

import android.net.Uri;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Backend implements Network {

    /** One path's answer: a JSONObject or a JSONArray, computed from the call and the state. */
    public interface Route {
        Object answer(Call call) throws Exception;
    }

    /** A request as the server sees it: the path name, its query and JSON body, its token. */
    public static class Call {
        public final String name;
        public final Uri uri;
        public final JSONObject body;
        public final String token;

        Call(String name, Uri uri, JSONObject body, String token) {
            this.name = name;
            this.uri = uri;
            this.body = body;
            this.token = token;
        }

        /** A parameter from the JSON body, or else from the query string; "" when absent. */
        public String param(String key) {
            if (body != null && body.has(key)) {
                return body.optString(key);
            }
            String value = uri.getQueryParameter(key);
            return value == null ? "" : value;
        }
    }

    /** The whole state: the data file as loaded, changed by the calls. */
    public final JSONObject data;
    /** Set only by a test's own call: charges and subscriptions are approved. */
    public volatile boolean approvePayments = false;
    /** The path names answered so far, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, Route> routes = new HashMap<>();

    public Backend() {
        try (InputStream in = Backend.class.getResourceAsStream("/backend-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("backend-data.json", e);
        }
        registerAppRoutes();
        FoodDrinkPetRoutes.register(this);
        AccountRoutes.register(this);
        WashBookFleetRoutes.register(this);
        WalletRoutes.register(this);
        ServicePurchaseRoutes.register(this);
        MembershipRoutes.register(this);
        WashClubUseRoutes.register(this);
    }

    /** Sets the route of a path name; returns the one it replaces, so that a route can extend another. */
    public Route route(String name, Route route) {
        return routes.put(name, route);
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        Uri uri = Uri.parse(request.getUrl());
        String name = uri.getLastPathSegment().replace(".php", "");
        Route route = routes.get(name);
        if (route == null) {
            // A 4xx from Volley's BasicNetwork comes as its subclass ClientError, so a check for
            // ClientError misses this unknown path.
            throw new ServerError(new NetworkResponse(404, new byte[0], false, 0, Collections.<Header>emptyList()));
        }
        try {
            byte[] body = request.getBody();
            String token = request.getHeaders().get("X-Beacon-Mobile-Access-Token");
            Call call = new Call(name, uri, body == null || body.length == 0 ? null : new JSONObject(new String(body, StandardCharsets.UTF_8)), token);
            Object answer;
            synchronized (this) {
                if (token != null && accountFor(call) == null) {
                    // This error has a null networkResponse, unlike BasicNetwork's
                    // AuthFailureError for a 401 or 403, which carries the response.
                    throw new AuthFailureError("no account signed in with this token");
                }
                answer = route.answer(call);
            }
            calls.add(name);
            return new NetworkResponse(200, answer.toString().getBytes(StandardCharsets.UTF_8), false, 0,
                    Collections.singletonList(new Header("Content-Type", "application/json; charset=utf-8")));
        } catch (VolleyError e) {
            calls.add(name);
            throw e;
        } catch (Exception e) {
            calls.add(name);
            throw new VolleyError(e);
        }
    }

    // ----- state -----

    /** The account a call acts for: by its token when it sends one (and then the e-mail must match), else by its e-mail. */
    public JSONObject accountFor(Call call) {
        String email = call.param("email");
        JSONArray accounts = data.optJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            boolean tokenMatches = call.token == null || call.token.equals(account.optString("accessToken"));
            boolean emailMatches = email.isEmpty() ? call.token != null : email.equalsIgnoreCase(account.optString("email"));
            if (tokenMatches && emailMatches && !account.optBoolean("deleted")) {
                return account;
            }
        }
        return null;
    }

    /** What an account holds at one car wash (balance, points, membership...), made on first use from "accountAppDefaults". */
    public JSONObject accountApp(JSONObject account, String appId) throws Exception {
        JSONObject apps = account.optJSONObject("apps");
        if (apps == null) {
            apps = new JSONObject();
            account.put("apps", apps);
        }
        if (!apps.has(appId)) {
            apps.put(appId, new JSONObject(data.getJSONObject("accountAppDefaults").toString()));
        }
        return apps.getJSONObject(appId);
    }

    /** A copy of a car wash's app content: the shared "content" with that app's own keys laid over it. */
    public JSONObject contentOf(String appId) throws Exception {
        JSONObject content = new JSONObject(data.getJSONObject("content").toString());
        JSONObject own = data.getJSONObject("apps").optJSONObject(appId);
        if (own == null) {
            return null;
        }
        for (Iterator<String> keys = own.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = own.get(key);
            if (value instanceof JSONObject && content.optJSONObject(key) != null) {
                for (Iterator<String> inner = ((JSONObject) value).keys(); inner.hasNext(); ) {
                    String innerKey = inner.next();
                    content.getJSONObject(key).put(innerKey, ((JSONObject) value).get(innerKey));
                }
            } else {
                content.put(key, value);
            }
        }
        return content;
    }

    /** The answer envelope the app reads: "error", and "errorMessage" to show when it is true. */
    public static JSONObject result(boolean error, String message) throws Exception {
        return new JSONObject().put("error", error).put("errorMessage", message);
    }

    private JSONObject device(String deviceId) {
        return data.optJSONObject("devices").optJSONObject(deviceId);
    }

    // ----- the start: network app, app content, menu items, device and account basics -----

    private void registerAppRoutes() {
        route("testinternetconnection", call -> result(false, "OK"));

        route("getnetworkappcontent", call -> data.getJSONObject("networkApp"));

        route("getappcontent", call -> {
            JSONObject content = contentOf(call.param("appid"));
            if (content == null) {
                return result(true, "Unknown app");
            }
            JSONObject account = accountFor(call);
            if (account != null) {
                JSONObject own = accountApp(account, call.param("appid"));
                content.getJSONObject("balance").put("balanceAmount", own.getString("balanceAmount"));
                content.getJSONObject("balance").put("downloadCreditReceived", own.getString("downloadCreditReceived"));
                content.getJSONObject("balance").put("downloadCredit", own.getString("downloadCreditReceived"));
                content.getJSONObject("kickbackpoints").put("kickbackPointsCardNumber", own.optString("kickbackPointsCardNumber"));
                content.getJSONObject("loyaltypoints").put("balance", own.getString("loyaltyPoints"));
                content.getJSONObject("settings").put("activeSubscription", own.getString("activeSubscription"));
                content.getJSONObject("carwashmembership").put("purchased", own.getString("activeSubscription"));
            }
            return content;
        });

        route("getmenuitems", call -> {
            JSONObject app = data.getJSONObject("apps").optJSONObject(call.param("appid"));
            return app != null && app.has("menuItems") ? app.getJSONArray("menuItems") : data.getJSONArray("menuItems");
        });

        route("getpushnotificationhistory", call -> {
            JSONArray history = new JSONArray();
            JSONArray notifications = data.getJSONArray("pushNotifications");
            for (int i = 0; i < notifications.length(); i++) {
                if (notifications.getJSONObject(i).optString("appId").equals(call.param("appid"))) {
                    history.put(notifications.getJSONObject(i));
                }
            }
            return history;
        });

        route("createappuserdevice", call -> {
            JSONObject devices = data.getJSONObject("devices");
            String deviceId = "DEV-" + (1000 + devices.length());
            devices.put(deviceId, new JSONObject().put("appId", call.param("appid")).put("osType", call.param("ostype"))
                    .put("deviceModel", call.param("devicemodel")).put("accessCount", 1));
            return result(false, "Device created").put("deviceId", deviceId);
        });

        route("logaccess", call -> {
            JSONObject device = device(call.param("deviceid"));
            if (device == null) {
                return result(true, "Unknown device");
            }
            device.put("accessCount", device.optInt("accessCount") + 1);
            return result(false, "Access logged");
        });

        route("savedevicetokenplayerid", call -> {
            JSONObject device = device(call.param("deviceid"));
            if (device == null) {
                return result(true, "Unknown device");
            }
            device.put("deviceToken", call.param("devicetoken")).put("playerId", call.param("playerid"));
            return result(false, "Saved");
        });

        route("savelocationid", call -> {
            JSONObject device = device(call.param("deviceid"));
            if (device != null) {
                device.put("locationId", call.param("locationid"));
            }
            return result(device == null, device == null ? "Unknown device" : "Saved");
        });

        route("recorduseraction", call -> {
            JSONObject account = accountFor(call);
            if (account == null) {
                return result(true, "Not signed in");
            }
            account.append("actions", call.param("actionid"));
            return result(false, "Recorded");
        });

        route("senddebugmessage", call -> {
            data.append("debugMessages", call.param("debugmessage"));
            return result(false, "Sent");
        });

        route("stripecreatecustomerid", call -> {
            JSONObject account = accountFor(call);
            if (account == null) {
                return result(true, "No account for this e-mail");
            }
            JSONObject own = accountApp(account, call.param("appid"));
            if (own.optJSONObject("stripeCustomer") == null) {
                own.put("stripeCustomer", new JSONObject().put("id", "cus_" + Math.abs((account.optString("email") + call.param("locationid")).hashCode()))
                        .put("default_source", "").put("sources", new JSONObject().put("data", new JSONArray())));
            }
            return result(false, "Customer created");
        });

        route("stripegetcustomer", call -> customer(call, "stripeCustomer"));
        route("openedgegetcustomer", call -> customer(call, "openEdgeCustomer"));
        route("monerisgetcustomer", call -> customer(call, "monerisCustomer"));

        // The wallet balance after a purchase: the caller (BaseActivity.updateAccountBalance) sends
        // the new balance, signed with the app's key; a purchase cannot raise it.
        route("updatebalance", call -> {
            JSONObject account = accountFor(call);
            String appId = call.param("appid");
            String blueprint = call.param("deviceid") + "." + appId + "." + call.param("email") + ".1.9." + call.param("amount");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appId.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String hash = Base64.encodeToString(mac.doFinal(blueprint.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            if (account == null || !hash.equals(call.param("hash"))) {
                return result(true, "Balance not updated");
            }
            JSONObject own = accountApp(account, appId);
            BigDecimal balance = new BigDecimal(call.param("amount"));
            if (balance.signum() < 0 || balance.compareTo(new BigDecimal(own.getString("balanceAmount"))) > 0) {
                return result(true, "Balance not updated");
            }
            own.put("balanceAmount", balance.setScale(2, RoundingMode.HALF_UP).toPlainString());
            return result(false, "Balance updated");
        });
    }

    /** A payment customer saved for the account at this car wash, or an error when there is none. */
    private JSONObject customer(Call call, String key) throws Exception {
        JSONObject account = accountFor(call);
        JSONObject customer = account == null ? null : accountApp(account, call.param("appid")).optJSONObject(key);
        return customer != null ? customer : result(true, "No customer");
    }
}
