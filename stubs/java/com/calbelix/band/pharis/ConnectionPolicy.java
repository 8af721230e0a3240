package com.calbelix.band.pharis;

/**
 * Stand-in for the device's connection policy, which nothing here gives a context or a setting:
 * this machine is connected, so downloads and caching are both allowed.
 */
final class ConnectionPolicy {
  private ConnectionPolicy() {
  }

  static boolean isAllowed() {
    return true;
  }

  static boolean isCacheAllowed() {
    return true;
  }
}
