/*
 * One callback per log line; the level arrives boxed as an Integer.
 */
package io.selvedex.sdk.component;

/**
 * Receives each log line with its android.util.Log level.
 */
public interface IPairObserver {
    void update(Integer level, String message);
}
