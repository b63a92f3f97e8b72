/*
 * Value object carrying one lifecycle event kind (suspend, resume or shutdown), fixed at
 * construction.
 */
package com.cytelor.marmalade.event;

public class SuspendResumeEvent {
  public enum EventType {
    SUSPEND,
    RESUME,
    SHUTDOWN
  }

  public final EventType eventType;

  public SuspendResumeEvent(EventType eventType) {
    this.eventType = eventType;
  }
}
