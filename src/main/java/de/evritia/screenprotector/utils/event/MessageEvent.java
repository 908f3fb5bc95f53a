/*
 * Carries a string message over EventBus; subscribers compare it with fixed strings such as
 * event_bind_service.
 */
package de.evritia.screenprotector.utils.event;

public class MessageEvent {

  public final String message;

  public MessageEvent(String message) {
    this.message = message;
  }
}
