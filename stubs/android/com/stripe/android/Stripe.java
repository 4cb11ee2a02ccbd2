// Stand-in for the Stripe SDK's token call: Stripe is a billing service and its token call needs
// Stripe's servers. A card is declined unless a test's own call sets approveTokens; an approved,
// valid card gets a token. The answer comes on the main thread, as Stripe's does.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {

    /** Set only by a test's own call. */
    public static volatile boolean approveTokens = false;
    private static int tokenCount = 0;

    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public void createToken(final Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (publishableKey == null || publishableKey.isEmpty()) {
                    callback.onError(new Exception("Invalid API Key provided."));
                } else if (!approveTokens || !card.validateCard()) {
                    callback.onError(new Exception("Your card was declined."));
                } else {
                    // Ids like tok_4242_1, counted across instances; Stripe's do not carry card
                    // digits.
                    callback.onSuccess(new Token("tok_" + card.getLast4() + "_" + (++tokenCount)));
                }
            }
        });
    }
}
