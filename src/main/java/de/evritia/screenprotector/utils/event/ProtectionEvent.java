/*
 * Carries the protection state over EventBus, and MainActivity mirrors it on its main switch.
 */
package de.evritia.screenprotector.utils.event;

public class ProtectionEvent {

  public final boolean enabled;

  public ProtectionEvent(boolean enabled) {
    this.enabled = enabled;
  }
}
