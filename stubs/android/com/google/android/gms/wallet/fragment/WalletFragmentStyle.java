// Stand-in for Google Play services' WalletFragmentStyle (see ../Wallet.java): the buy button's look.
package com.google.android.gms.wallet.fragment;

/**
 * Values are only stored; this stub's buy button never draws with them.
 */
public final class WalletFragmentStyle {

    private int buyButtonText;
    private int buyButtonAppearance;
    private int buyButtonWidth;

    public WalletFragmentStyle setBuyButtonText(int text) {
        buyButtonText = text;
        return this;
    }

    public WalletFragmentStyle setBuyButtonAppearance(int appearance) {
        buyButtonAppearance = appearance;
        return this;
    }

    public WalletFragmentStyle setBuyButtonWidth(int width) {
        buyButtonWidth = width;
        return this;
    }
}
