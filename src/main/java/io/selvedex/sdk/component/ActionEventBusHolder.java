/*
 * Holds one ActionEventBus, created when the class initializes and returned by every getInstance
 * call.
 */
package io.selvedex.sdk.component;

public final class ActionEventBusHolder {
    private static final ActionEventBus INSTANCE = new ActionEventBus();

    public static ActionEventBus getInstance() {
        return INSTANCE;
    }
}
