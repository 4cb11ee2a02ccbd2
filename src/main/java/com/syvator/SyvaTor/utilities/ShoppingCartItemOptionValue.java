/*
 * Title and price of one option chosen for a cart item, both kept as the strings given.
 */
package com.syvator.SyvaTor.utilities;

public class ShoppingCartItemOptionValue {

    private String title;
    private String price;

    public ShoppingCartItemOptionValue(String title, String price) {
        this.title = title;
        this.price = price;
    }

    public String getTitle() { return title; }
    public String getPrice() { return price; }
}
