package org.example.entity;

import lombok.Data;

/**
 * A product of the number platform, as the product list shows it.
 */
@Data
public class Product {
    private String id;
    private String softwareId;
    private String marketId;
    private String marketStyle;
    private String name;
    private String brand;
    private String money00;
    private String refer00;
    private String issue00;
    private String cycle;
    private String count;
    private String stateSecret;
    private String offer;
    private String model;
}
