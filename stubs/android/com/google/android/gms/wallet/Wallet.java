// Stand-in for Google Play services' wallet (legacy Android Pay API, play-services-wallet <= 17):
// Google Play services is a program on a phone, not here, and its wallet API is not served.
// Google Pay answers not ready to pay, so the app never shows its buy button; loadFullWallet is
// therefore never reached and hands nothing back.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Wallet {

    public static final Api<WalletOptions> API = new Api<>("Wallet.API");

    public static final class WalletOptions {

        private WalletOptions() {
        }

        public static final class Builder {
            public Builder setEnvironment(int environment) {
                return this;
            }

            public Builder setTheme(int theme) {
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }

    public static final class Payments {

        private Payments() {
        }

        /** Not ready to pay: no card is set up in Google Pay here. */
        public static PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client, IsReadyToPayRequest request) {
            return new PendingResult<>(new BooleanResult(Status.RESULT_SUCCESS, false));
        }

        /**
         * Does nothing, so no result ever comes back under this request code.
         */
        public static void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
        }
    }
}
