/*
 * Mutable holder for one product's name, price, image URL, description, SKU, quantity and id.
 * Every field is kept as a string, with no parsing or checks, and any field that was never set is
 * null.
 */
package com.c;

public class ProductFields
{
    private String name;

    private String price;

    private String imageUrl;

    private String description;

    private String sku;

    /**
     * Quantity is text, like price, so callers must parse both before doing any arithmetic with
     * them.
     */
    private String quantity;

    private String id;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return this.price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSku() {
        return this.sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getQuantity() {
        return this.quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
