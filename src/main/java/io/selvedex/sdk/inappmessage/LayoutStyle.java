/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package io.selvedex.sdk.inappmessage;

public final class LayoutStyle {}
