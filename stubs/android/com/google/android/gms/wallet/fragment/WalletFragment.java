// Stand-in for Google Play services' WalletFragment (see ../Wallet.java): the Google Pay buy
// button. The app adds it only when Google Pay is ready to pay, which it never is here; it shows
// nothing.
package com.google.android.gms.wallet.fragment;

import android.app.Fragment;

public class WalletFragment extends Fragment {

    private WalletFragmentOptions options;
    private WalletFragmentInitParams initParams;

    public static WalletFragment newInstance(WalletFragmentOptions options) {
        WalletFragment fragment = new WalletFragment();
        fragment.options = options;
        return fragment;
    }

    public void initialize(WalletFragmentInitParams params) {
        initParams = params;
    }
}
