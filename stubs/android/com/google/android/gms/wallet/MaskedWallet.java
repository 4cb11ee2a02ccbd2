// Stand-in for Google Play services' MaskedWallet (see Wallet.java): Google Pay's answer to the buy
// button, carried in an activity result; never made here, since Google Pay is not ready to pay.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class MaskedWallet implements Parcelable {

    private String googleTransactionId;

    public String getGoogleTransactionId() {
        return googleTransactionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(googleTransactionId);
    }
}
