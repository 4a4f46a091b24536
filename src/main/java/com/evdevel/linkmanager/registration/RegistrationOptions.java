package com.evdevel.linkmanager.registration;

/**
 * The choices the registration wizard runs with: whether it upgrades an existing licence.
 */
public class RegistrationOptions {
  private static boolean upgrade = false;

  public static void setUpgrade(boolean value) {
    upgrade = value;
  }
}
