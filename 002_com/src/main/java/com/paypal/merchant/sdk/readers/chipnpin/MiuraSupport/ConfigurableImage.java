/*
 * Mutable pair of an image name and the screen index it is configured for. Both values can be
 * replaced after construction.
 */
package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

public class ConfigurableImage {
  private String mImageName;
  private int mScreenIndex;

  public ConfigurableImage(String imageName, int screenIndex) {
    mImageName = imageName;
    mScreenIndex = screenIndex;
  }

  public void setImageName(String imageName) {
    mImageName = imageName;
  }

  public String getImageName(){
    return mImageName;
  }

  public void setScreenIndex(int screenIndex) {
    mScreenIndex = screenIndex;
  }

  public int getScreenIndex(){
    return mScreenIndex;
  }
}
