package com.mivorio.dev614087.app981877;

/**
 * Stand-in for the ad service's types: where on a screen an ad goes.
 */
public final class AdTypes {
  private AdTypes() {
  }

  public enum AdPlacement {
    CONTENT
  }
}
