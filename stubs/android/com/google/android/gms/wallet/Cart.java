// Stand-in for Google Play services' Cart (see Wallet.java): line items, currency and total.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores what the builder sets but lacks the real Cart's getters.
 */
public final class Cart {

    private final List<LineItem> lineItems = new ArrayList<>();
    private String currencyCode;
    private String totalPrice;

    private Cart() {
    }

    public static Builder newBuilder() {
        return new Cart().new Builder();
    }

    public final class Builder {
        public Builder addLineItem(LineItem item) {
            lineItems.add(item);
            return this;
        }

        public Builder setCurrencyCode(String code) {
            currencyCode = code;
            return this;
        }

        public Builder setTotalPrice(String price) {
            totalPrice = price;
            return this;
        }

        public Cart build() {
            return Cart.this;
        }
    }
}
