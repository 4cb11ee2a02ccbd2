package com.syvator.SyvaTor.utilities;

import android.graphics.Color;

public class Constants {

    public enum PaymentProcessor { STRIPE, REALEX, MONERIS, OPENEDGE }

    // The Balance screen is BalanceOpenEdgeFragment; services and memberships pay through the Stripe screens.
    public static final PaymentProcessor PAYMENT_PROCESSOR = PaymentProcessor.OPENEDGE;

    public static final int COLOR_BLACK = Color.BLACK;
    public static final int COLOR_WHITE = Color.WHITE;
    /**
     * An opaque colour made of red 30, green 60 and blue 110.
     */
    public static final int ONBOARDING_VIEW_BACKGROUND_COLOR = Color.rgb(30, 60, 110);
}
