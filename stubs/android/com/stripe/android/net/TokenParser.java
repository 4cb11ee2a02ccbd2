// Stand-in for Stripe's token parser (see Stripe.java): a token's JSON, as Google Pay hands it on.
package com.stripe.android.net;

import com.stripe.android.model.Token;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenParser {

    public static Token parseToken(String json) throws JSONException {
        return new Token(new JSONObject(json).getString("id"));
    }
}
