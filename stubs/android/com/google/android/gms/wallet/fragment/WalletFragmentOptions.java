// Stand-in for Google Play services' WalletFragmentOptions (see ../Wallet.java).
package com.google.android.gms.wallet.fragment;

/**
 * Stores what the builder sets, without the real class's getters; this stub's WalletFragment never
 * applies them.
 */
public final class WalletFragmentOptions {

    private int environment;
    private WalletFragmentStyle fragmentStyle;
    private int theme;
    private int mode;

    private WalletFragmentOptions() {
    }

    public static Builder newBuilder() {
        return new WalletFragmentOptions().new Builder();
    }

    public final class Builder {
        public Builder setEnvironment(int value) {
            environment = value;
            return this;
        }

        public Builder setFragmentStyle(WalletFragmentStyle style) {
            fragmentStyle = style;
            return this;
        }

        public Builder setTheme(int value) {
            theme = value;
            return this;
        }

        public Builder setMode(int value) {
            mode = value;
            return this;
        }

        public WalletFragmentOptions build() {
            return WalletFragmentOptions.this;
        }
    }
}
