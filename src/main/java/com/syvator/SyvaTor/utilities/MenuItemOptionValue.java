/*
 * One selectable value of a menu item option. It is keyed by the category, item and option it
 * belongs to plus its own valueId, with title and price kept as strings. The class only stores and
 * returns what its constructor was given.
 */
package com.syvator.SyvaTor.utilities;

public class MenuItemOptionValue {

    private String categoryId;
    private String itemId;
    private String optionId;
    private String valueId;
    private String title;
    private String price;

    public MenuItemOptionValue(String categoryId, String itemId, String optionId, String valueId, String title, String price) {
        this.categoryId = categoryId;
        this.itemId = itemId;
        this.optionId = optionId;
        this.valueId = valueId;
        this.title = title;
        this.price = price;
    }

    public String getCategoryId() { return categoryId; }
    public String getItemId() { return itemId; }
    public String getOptionId() { return optionId; }
    public String getValueId() { return valueId; }
    public String getTitle() { return title; }
    public String getPrice() { return price; }
}
