/*
 * Holds one purchasable item as parsed from the server. Only select can be changed; the goods list
 * flips it to highlight the chosen cell.
 */
package com.ralriren.xqapp.bean;

/**
 * A goods item: type 0 VIP codes, type 1 group expansion.
 */
public class VipGood {
    private String id;
    private String describe;
    private double aPrice;
    private int goodsNum;
    private int type;
    /**
     * Not part of the item data: it is view state set by setSelect and read by VipGoodsAdapter.
     */
    private boolean select;

    public String getId() {
        return id;
    }

    public String getDescribe() {
        return describe;
    }

    public double getAPrice() {
        return aPrice;
    }

    public int getGoodsNum() {
        return goodsNum;
    }

    public int getType() {
        return type;
    }

    public boolean getSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
