// Stand-in for Google Play services' MaskedWalletRequest (see Wallet.java): what the buy button asks Google Pay for.
package com.google.android.gms.wallet;

/**
 * Stores what the builder sets but lacks the real MaskedWalletRequest's getters, so none of these
 * settings are read back or acted on.
 */
public final class MaskedWalletRequest {

    private PaymentMethodTokenizationParameters tokenizationParameters;
    private String merchantName;
    private boolean shippingAddressRequired;
    private boolean phoneNumberRequired;
    private String estimatedTotalPrice;
    private String currencyCode;

    private MaskedWalletRequest() {
    }

    public static Builder newBuilder() {
        return new MaskedWalletRequest().new Builder();
    }

    public final class Builder {
        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) {
            tokenizationParameters = parameters;
            return this;
        }

        public Builder setMerchantName(String name) {
            merchantName = name;
            return this;
        }

        public Builder setShippingAddressRequired(boolean required) {
            shippingAddressRequired = required;
            return this;
        }

        public Builder setPhoneNumberRequired(boolean required) {
            phoneNumberRequired = required;
            return this;
        }

        public Builder setEstimatedTotalPrice(String price) {
            estimatedTotalPrice = price;
            return this;
        }

        public Builder setCurrencyCode(String code) {
            currencyCode = code;
            return this;
        }

        public MaskedWalletRequest build() {
            return MaskedWalletRequest.this;
        }
    }
}
