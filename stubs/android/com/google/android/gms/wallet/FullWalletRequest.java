// Stand-in for Google Play services' FullWalletRequest (see Wallet.java): the cart to pay for a masked wallet.
package com.google.android.gms.wallet;

public final class FullWalletRequest {

    private Cart cart;
    private String googleTransactionId;

    private FullWalletRequest() {
    }

    public static Builder newBuilder() {
        return new FullWalletRequest().new Builder();
    }

    public final class Builder {
        public Builder setCart(Cart value) {
            cart = value;
            return this;
        }

        public Builder setGoogleTransactionId(String id) {
            googleTransactionId = id;
            return this;
        }

        public FullWalletRequest build() {
            return FullWalletRequest.this;
        }
    }
}
