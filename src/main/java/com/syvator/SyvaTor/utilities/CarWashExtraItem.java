/*
 * Holds one car wash extra as it comes from content, with every value, including price, colors,
 * flags and tax amount, kept as the string it arrived as and returned unchanged by its getters.
 * There are no setters and no parsing or checks, so callers convert price and salesTaxAmount to
 * numbers themselves and decide what the downgrade and applySalesTax strings mean.
 */
package com.syvator.SyvaTor.utilities;

public class CarWashExtraItem {

    private String extraId;
    private String extraName;
    private String extraDescription;
    private String price;
    /**
     * The text color and both gradient colors stay in whatever notation the content used; nothing
     * here turns them into color ints.
     */
    private String textColor;
    private String gradientTopColor;
    private String gradientBottomColor;
    private String downgrade;
    /**
     * All tag ids sit in this one string; splitting them into separate ids is left to the caller.
     */
    private String tagIds;
    private String applySalesTax;
    private String salesTaxAmount;

    public CarWashExtraItem(String extraId, String extraName, String extraDescription, String price, String textColor,
                            String gradientTopColor, String gradientBottomColor, String downgrade, String tagIds,
                            String applySalesTax, String salesTaxAmount) {
        this.extraId = extraId;
        this.extraName = extraName;
        this.extraDescription = extraDescription;
        this.price = price;
        this.textColor = textColor;
        this.gradientTopColor = gradientTopColor;
        this.gradientBottomColor = gradientBottomColor;
        this.downgrade = downgrade;
        this.tagIds = tagIds;
        this.applySalesTax = applySalesTax;
        this.salesTaxAmount = salesTaxAmount;
    }

    public String getExtraId() { return extraId; }
    public String getExtraName() { return extraName; }
    public String getExtraDescription() { return extraDescription; }
    public String getPrice() { return price; }
    public String getTextColor() { return textColor; }
    public String getGradientTopColor() { return gradientTopColor; }
    public String getGradientBottomColor() { return gradientBottomColor; }
    public String getDowngrade() { return downgrade; }
    public String getTagIds() { return tagIds; }
    public String getApplySalesTax() { return applySalesTax; }
    public String getSalesTaxAmount() { return salesTaxAmount; }
}
