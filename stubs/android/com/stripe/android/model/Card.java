// Stand-in for Stripe's Card model (Stripe is a billing service whose token call needs Stripe's
// servers): the card typed into CardInputWidget, its brand told from the number.
package com.stripe.android.model;

public class Card {

    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    public String getBrand() {
        if (number.startsWith("4")) {
            return "Visa";
        }
        if (number.matches("^(5[1-5]|2[2-7]).*")) {
            return "MasterCard";
        }
        if (number.matches("^3[47].*")) {
            return "American Express";
        }
        if (number.matches("^(6011|65).*")) {
            return "Discover";
        }
        return "Unknown";
    }

    public String getLast4() {
        return number.substring(number.length() - 4);
    }

    /** Luhn-valid number, a month 1-12, a CVC of 3 or 4 digits. */
    public boolean validateCard() {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        // No check that the expiry has passed, unlike Stripe's validateCard.
        return number.length() >= 12 && sum % 10 == 0 && expMonth >= 1 && expMonth <= 12 && expYear != null && cvc.matches("\\d{3,4}");
    }
}
