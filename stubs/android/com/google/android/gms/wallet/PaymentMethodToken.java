// Stand-in for Google Play services' PaymentMethodToken (see Wallet.java): the gateway's token as JSON.
package com.google.android.gms.wallet;

public final class PaymentMethodToken {

    private final String token;

    public PaymentMethodToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
