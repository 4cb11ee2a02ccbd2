// Stand-in for Google Play services' WalletFragmentInitParams (see ../Wallet.java).
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWalletRequest;

/**
 * Stores what the builder sets but lacks the real class's getters; nothing here reads these
 * values.
 */
public final class WalletFragmentInitParams {

    private MaskedWalletRequest maskedWalletRequest;
    private int maskedWalletRequestCode;
    private String accountName;

    private WalletFragmentInitParams() {
    }

    public static Builder newBuilder() {
        return new WalletFragmentInitParams().new Builder();
    }

    public final class Builder {
        public Builder setMaskedWalletRequest(MaskedWalletRequest request) {
            maskedWalletRequest = request;
            return this;
        }

        public Builder setMaskedWalletRequestCode(int code) {
            maskedWalletRequestCode = code;
            return this;
        }

        public Builder setAccountName(String name) {
            accountName = name;
            return this;
        }

        public WalletFragmentInitParams build() {
            return WalletFragmentInitParams.this;
        }
    }
}
