/*
 * Supplies an empty implementation of the swiper controller's state listener, covering KSN,
 * decode, error, device-presence, swipe, interrupt and timeout callbacks.
 */
package com.paypal.merchant.sdk.internal.swipers;

import com.bbpos.swiper.SwiperController;

import java.util.HashMap;

/**
 * Every body is empty, so a subclass overrides only the events it cares about.
 */
public class RoamStateChangeListenerAdapter implements SwiperController.SwiperStateChangedListener {

  @Override
  public void onGetKsnCompleted(String s) {

  }

  public void onDecodeCompleted(HashMap<String, String> stringStringHashMap) {

  }

  public void onDecodeError(SwiperController.DecodeResult decodeResult) {

  }

  @Override
  public void onError(String s) {

  }

  public void onWaitingForDevice() {

  }

  public void onDevicePlugged() {

  }

  public void onDeviceUnplugged() {

  }

  public void onNoDeviceDetected() {

  }

  public void onWaitingForCardSwipe() {

  }

  public void onCardSwipeDetected() {

  }

  public void onInterrupted() {

  }

  public void onSwiperHere(boolean b) {

  }

  public void onTimeout() {

  }
}
