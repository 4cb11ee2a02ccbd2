// Part of the stand-in for the car-wash platform's servers (see Backend.java): wash books. The car
// wash's catalogue of books is "washBooks" in backend-data.json, the programs a book covers are
// "washBookPrograms", and the books an account has bought, with each of their washes, are kept per
// car wash under the account ("washBooks" in accounts[].apps.<appId>). A wash code taken from a
// book uses one of its washes; a book whose washes are all used gives none. Fleet membership is
// app content (carwashfleet.activeMember), answered by getappcontent from the data as it stands.
package com.syvator.SyvaTor.backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers four wash-book routes on the Backend, and each reads the data fresh for every call:
 * the catalogue is filtered by the call's appid through catalogue(), and book() and program() look
 * entries up in it by id. The account's books come from ownedBooks(), which adds an empty
 * "washBooks" array to the account's app entry the first time it is read. getcarwashcodewashbook
 * finds the wash by washid across all owned books and checks that it is unused and that its book
 * lists the programid. It then marks the wash as used and takes its code from the "nextWashCode"
 * counter in backend.data, which starts at 10001 when that key is absent.
 */
final class WashBookFleetRoutes {

    private WashBookFleetRoutes() {
    }

    static void register(Backend backend) {

        // The car wash's books on sale at the chosen location.
        backend.route("getcarwashbooks", call -> {
            JSONArray books = new JSONArray();
            for (JSONObject book : catalogue(backend, call.param("appid"))) {
                JSONArray locations = book.optJSONArray("locationIds");
                if (locations == null || contains(locations, call.param("locationid"))) {
                    books.put(new JSONObject().put("washBookId", book.getString("washBookId"))
                            .put("washBookName", book.getString("washBookName"))
                            .put("washBookDescription", book.optString("washBookDescription"))
                            .put("price", book.getString("price"))
                            .put("salesTaxAmount", book.optString("salesTaxAmount", "0.00"))
                            .put("gradientTopColor", book.optString("gradientTopColor"))
                            .put("gradientBottomColor", book.optString("gradientBottomColor"))
                            .put("textColor", book.optString("textColor")));
                }
            }
            return books;
        });

        // Every wash of every book the account holds at this car wash, used or not.
        backend.route("getuserwashbookwashes", call -> {
            JSONArray washes = new JSONArray();
            JSONObject account = backend.accountFor(call);
            if (account == null) {
                return washes;
            }
            JSONArray owned = ownedBooks(backend, account, call.param("appid"));
            for (int i = 0; i < owned.length(); i++) {
                JSONObject owner = owned.getJSONObject(i);
                JSONObject book = book(backend, call.param("appid"), owner.getString("washBookId"));
                JSONArray bookWashes = owner.getJSONArray("washes");
                for (int w = 0; w < bookWashes.length(); w++) {
                    JSONObject wash = bookWashes.getJSONObject(w);
                    washes.put(new JSONObject().put("washId", wash.getString("washId"))
                            .put("washBookId", owner.getString("washBookId"))
                            .put("washBookItemName", book == null ? "" : book.getString("washBookName"))
                            .put("washIndex", String.valueOf(w + 1))
                            .put("totalWashes", String.valueOf(bookWashes.length()))
                            .put("redeemed", wash.getString("redeemed"))
                            .put("redeemedDateTimeUTC", wash.has("redeemedDateTimeUTC") ? wash.get("redeemedDateTimeUTC") : JSONObject.NULL)
                            .put("orderReferenceId", owner.getString("orderReferenceId"))
                            .put("purchaseDateTimeUTC", owner.getLong("purchaseDateTimeUTC")));
                }
            }
            return washes;
        });

        // The programs a book's washes can be used for.
        backend.route("getcarwashprogramswashbooks", call -> {
            JSONArray programs = new JSONArray();
            JSONObject book = book(backend, call.param("appid"), call.param("washbookid"));
            if (book == null) {
                return programs;
            }
            JSONArray programIds = book.getJSONArray("programIds");
            for (int i = 0; i < programIds.length(); i++) {
                JSONObject program = program(backend, programIds.getString(i));
                if (program != null) {
                    programs.put(program);
                }
            }
            return programs;
        });

        // A wash code for one unused wash of a book the account holds: the wash is used from now on.
        backend.route("getcarwashcodewashbook", call -> {
            JSONObject account = backend.accountFor(call);
            if (account == null) {
                return Backend.result(true, "Please sign in to use your wash book.");
            }
            JSONArray owned = ownedBooks(backend, account, call.param("appid"));
            for (int i = 0; i < owned.length(); i++) {
                JSONObject owner = owned.getJSONObject(i);
                JSONArray bookWashes = owner.getJSONArray("washes");
                for (int w = 0; w < bookWashes.length(); w++) {
                    JSONObject wash = bookWashes.getJSONObject(w);
                    if (!wash.getString("washId").equals(call.param("washid"))) {
                        continue;
                    }
                    if (!"N".equals(wash.getString("redeemed"))) {
                        return Backend.result(true, "This wash has already been used.");
                    }
                    JSONObject book = book(backend, call.param("appid"), owner.getString("washBookId"));
                    if (book == null || !contains(book.getJSONArray("programIds"), call.param("programid"))) {
                        return Backend.result(true, "This wash book does not cover the chosen wash.");
                    }
                    int next = backend.data.optInt("nextWashCode", 10001);
                    backend.data.put("nextWashCode", next + 1);
                    String washCode = String.valueOf(next);
                    wash.put("redeemed", "Y").put("redeemedDateTimeUTC", System.currentTimeMillis())
                            .put("programId", call.param("programid")).put("locationId", call.param("locationid"))
                            .put("washCode", washCode);
                    return Backend.result(false, "").put("washCode", washCode).put("barcodeValue", "WB" + washCode);
                }
            }
            return Backend.result(true, "This wash is not in your wash books.");
        });
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) {
            if (values.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static java.util.List<JSONObject> catalogue(Backend backend, String appId) {
        java.util.List<JSONObject> books = new java.util.ArrayList<>();
        JSONArray all = backend.data.optJSONArray("washBooks");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (appId.equals(all.optJSONObject(i).optString("appId"))) {
                books.add(all.optJSONObject(i));
            }
        }
        return books;
    }

    private static JSONObject book(Backend backend, String appId, String washBookId) {
        for (JSONObject book : catalogue(backend, appId)) {
            if (book.optString("washBookId").equals(washBookId)) {
                return book;
            }
        }
        return null;
    }

    private static JSONObject program(Backend backend, String programId) {
        JSONArray all = backend.data.optJSONArray("washBookPrograms");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.optJSONObject(i).optString("programId").equals(programId)) {
                return all.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray ownedBooks(Backend backend, JSONObject account, String appId) throws Exception {
        JSONObject own = backend.accountApp(account, appId);
        if (!own.has("washBooks")) {
            own.put("washBooks", new JSONArray());
        }
        return own.getJSONArray("washBooks");
    }
}
