// Stand-in for the Amazon in-app purchasing SDK (it needs the Amazon store app, not to be had here).
package com.amazon.device.iap.model;

public class Product {
    private final String price;

    public Product(String price) { this.price = price; }

    public String getPrice() { return price; }
}
