// Stand-in for Google Play services' IsReadyToPayRequest (see Wallet.java): the card networks asked about.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

public final class IsReadyToPayRequest {

    /**
     * Collected but never read; the real request exposes these through a getter.
     */
    private final List<Integer> allowedCardNetworks = new ArrayList<>();

    private IsReadyToPayRequest() {
    }

    public static Builder newBuilder() {
        return new IsReadyToPayRequest().new Builder();
    }

    public final class Builder {
        public Builder addAllowedCardNetwork(int cardNetwork) {
            allowedCardNetworks.add(cardNetwork);
            return this;
        }

        public IsReadyToPayRequest build() {
            return IsReadyToPayRequest.this;
        }
    }
}
