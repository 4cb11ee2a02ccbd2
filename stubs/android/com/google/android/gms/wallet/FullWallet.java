// Stand-in for Google Play services' FullWallet (see Wallet.java): the paid cart with its payment
// token, carried in an activity result; never made here, since Google Pay is not ready to pay.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class FullWallet implements Parcelable {

    private PaymentMethodToken paymentMethodToken;

    public PaymentMethodToken getPaymentMethodToken() {
        return paymentMethodToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, unlike the real FullWallet, which parcels its fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
