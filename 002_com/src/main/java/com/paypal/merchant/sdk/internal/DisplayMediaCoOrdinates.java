/*
 * Holds four integer positions: an X and a Y for text and an X and a Y for an image. They are set
 * at construction and can be changed through the setters.
 */
package com.paypal.merchant.sdk.internal;

public class DisplayMediaCoOrdinates {

    /*
     * Input: The co-ordinates of the position you want the text and image to be displayed on the display
     */

    private int mTextPositionX;

    private int mTextPositionY;

    private int mImagePositionX;

    private int mImagePositionY;

    /**
     * Arguments come in the order text X, text Y, image X, image Y. No range check is made, so any
     * int, negative values included, is stored as given.
     */
    public DisplayMediaCoOrdinates(int textPositionX, int textPositionY, int imagePositionX
            , int imagePositionY) {
        this.mTextPositionX = textPositionX;
        this.mTextPositionY = textPositionY;
        this.mImagePositionX = imagePositionX;
        this.mImagePositionY = imagePositionY;
    }

    public int getTextPositionX() {
        return mTextPositionX;
    }

    public void setTextPositionX(int textPositionX) {
        mTextPositionX = textPositionX;
    }

    public int getTextPositionY() {
        return mTextPositionY;
    }

    public void setTextPositionY(int textPositionY) {
        mTextPositionY = textPositionY;
    }

    public int getImagePositionX() {
        return mImagePositionX;
    }

    public void setImagePositionX(int imagePositionX) {
        mImagePositionX = imagePositionX;
    }

    public int getImagePositionY() {
        return mImagePositionY;
    }

    public void setImagePositionY(int imagePositionY) {
        mImagePositionY = imagePositionY;
    }
}
