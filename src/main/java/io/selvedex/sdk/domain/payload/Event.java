/*
 * Carries one tracked event: its group and name, optional attributes, session timing and two
 * identifiers. Three constructors cover the cases: a new event with attributes and a session
 * interval and length, a new event stamped with a given datetime, and an event rebuilt from a
 * stored eventId and prevId. Only eventId and eventDatetime can change after construction.
 */
package io.selvedex.sdk.domain.payload;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

public final class Event {
  public final String prevId;
  public String eventId;
  public final String group;
  public final String eventName;
  public final Map attributes;
  public final long sessionInterval;
  public final long sessionLength;
  public String eventDatetime;
  /**
   * Field initializers run before any constructor body, so every Event records its own creation
   * time in UTC, even one rebuilt with an existing eventId.
   */
  public final String createdAt = CommonUtils.getCurrentUTCInDBFormat();

  public Event(final String group,
               final String eventName,
               final Map attributes,
               final long sessionInterval,
               final long sessionLength) {
    this.prevId = null;
    // Each construction generates a new eventId; prevId stays null.
    this.eventId = CommonUtils.randomUUIDWithCurrentTime();
    this.group = group;
    this.eventName = eventName;
    this.attributes = attributes;
    this.sessionInterval = sessionInterval;
    this.sessionLength = sessionLength;
    this.eventDatetime = null;
  }

  /**
   * Unlike the first constructor, which leaves eventDatetime null, this one keeps the caller's
   * eventDatetime, which may itself be null.
   */
  public Event(final String group,
               final String eventName,
               final long sessionLength,
               final String eventDatetime) {
    this.prevId = null;
    this.eventId = CommonUtils.randomUUIDWithCurrentTime();
    this.group = group;
    this.eventName = eventName;
    this.attributes = null;
    // This form has no attributes, and sessionInterval is fixed at 0.
    this.sessionInterval = 0;
    this.sessionLength = sessionLength;
    this.eventDatetime = eventDatetime;
  }

  // Event with eventId
  public Event(final String eventId,
               final String prevId,
               final String group,
               final String eventName,
               final Map attributes,
               final String eventDatetime) {
    // Keeps the caller's eventId and prevId instead of generating them; both times are 0.
    this.prevId = prevId;
    this.eventId = eventId;
    this.group = group;
    this.eventName = eventName;
    this.attributes = attributes;
    this.sessionInterval = 0;
    this.sessionLength = 0;
    this.eventDatetime = eventDatetime;
  }
}
