/*
 * Declares an empty final class that has no members of any kind.
 */
package io.selvedex.sdk.inappmessage;

public final class MessageStyle {}
