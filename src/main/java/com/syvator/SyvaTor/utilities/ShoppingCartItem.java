/*
 * Holds what the cart shows for one unit: image URL, title, description, price and comments as
 * strings, plus the chosen option values. itemQuantity starts at 1 and has no setter, so every
 * instance reports a quantity of one.
 */
package com.syvator.SyvaTor.utilities;

import java.util.ArrayList;

/**
 * One unit of a cart entry: the cart holds one item per unit, so a new item counts one.
 */
public class ShoppingCartItem {

    private String imageUrl;
    private String title;
    private String description;
    private String price;
    private String comments;
    /**
     * The constructor keeps the caller's list itself, so later changes to that list show through
     * getOptionValues.
     */
    private ArrayList<ShoppingCartItemOptionValue> optionValues;
    private int itemQuantity = 1;

    public ShoppingCartItem(String imageUrl, String title, String description, String price, String comments,
                            ArrayList<ShoppingCartItemOptionValue> optionValues) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.description = description;
        this.price = price;
        this.comments = comments;
        this.optionValues = optionValues;
    }

    public String getImageUrl() { return imageUrl; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getPrice() { return price; }
    public String getComments() { return comments; }
    public ArrayList<ShoppingCartItemOptionValue> getOptionValues() { return optionValues; }
    public int getItemQuantity() { return itemQuantity; }
}
