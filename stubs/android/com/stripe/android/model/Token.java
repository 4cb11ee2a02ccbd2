// Stand-in for Stripe's Token (see Stripe.java): the id that a charge or subscription is made with.
package com.stripe.android.model;

public class Token {

    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
