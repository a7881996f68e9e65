package io.selvedex.sdk.domain.payload;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

public final class Event {
  public final String sessionId;
  public String eventId;
  public final String group;
  public final String eventName;
  public final Map attributes;
  public final long startTime;
  public final long endTime;
  public String eventDatetime;
  /**
   * Set when the object is built, before any constructor body runs, so every constructor gets it.
   */
  public final String createdAt = CommonUtils.getCurrentUTCInDBFormat();

  public Event(final String group,
               final String eventName,
               final Map attributes,
               final long startTime,
               final long endTime) {
    this.sessionId = null;
    // Each construction generates a new eventId; sessionId stays null.
    this.eventId = CommonUtils.randomUUIDWithCurrentTime();
    this.group = group;
    this.eventName = eventName;
    this.attributes = attributes;
    this.startTime = startTime;
    this.endTime = endTime;
    this.eventDatetime = null;
  }

  public Event(final String group,
               final String eventName,
               final long endTime,
               final String eventDatetime) {
    this.sessionId = null;
    this.eventId = CommonUtils.randomUUIDWithCurrentTime();
    this.group = group;
    this.eventName = eventName;
    this.attributes = null;
    // This form has no attributes, and startTime is fixed at 0.
    this.startTime = 0;
    this.endTime = endTime;
    this.eventDatetime = eventDatetime;
  }

  // Event with eventId
  public Event(final String eventId,
               final String sessionId,
               final String group,
               final String eventName,
               final Map attributes,
               final String eventDatetime) {
    // Keeps the caller's eventId and sessionId instead of generating them; both times are 0.
    this.sessionId = sessionId;
    this.eventId = eventId;
    this.group = group;
    this.eventName = eventName;
    this.attributes = attributes;
    this.startTime = 0;
    this.endTime = 0;
    this.eventDatetime = eventDatetime;
  }
}
