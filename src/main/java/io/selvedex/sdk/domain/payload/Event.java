package io.selvedex.sdk.domain.payload;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

public final class Event {
  public final String sessionId;
  public String eventId;
  public final String name;
  public final String category;
  public final Map attributes;
  public final long startTime;
  public final long endTime;
  public String value;
  /**
   * Set when the object is built, before any constructor body runs, so every constructor gets it.
   */
  public final String createdAt = CommonUtils.getCurrentUTCInDBFormat();

  public Event(final String name,
               final String category,
               final Map attributes,
               final long startTime,
               final long endTime) {
    this.sessionId = null;
    // Each construction generates a new eventId; sessionId stays null.
    this.eventId = CommonUtils.randomUUIDWithCurrentTime();
    this.name = name;
    this.category = category;
    this.attributes = attributes;
    this.startTime = startTime;
    this.endTime = endTime;
    this.value = null;
  }

  public Event(final String name,
               final String category,
               final long endTime,
               final String value) {
    this.sessionId = null;
    this.eventId = CommonUtils.randomUUIDWithCurrentTime();
    this.name = name;
    this.category = category;
    this.attributes = null;
    // This form has no attributes, and startTime is fixed at 0.
    this.startTime = 0;
    this.endTime = endTime;
    this.value = value;
  }

  // Event with eventId
  public Event(final String eventId,
               final String sessionId,
               final String name,
               final String category,
               final Map attributes,
               final String value) {
    // Keeps the caller's eventId and sessionId instead of generating them; both times are 0.
    this.sessionId = sessionId;
    this.eventId = eventId;
    this.name = name;
    this.category = category;
    this.attributes = attributes;
    this.startTime = 0;
    this.endTime = 0;
    this.value = value;
  }
}
