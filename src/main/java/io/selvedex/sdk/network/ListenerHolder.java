package io.selvedex.sdk.network;

/**
 * SendListener 를  지니는 클래스입니다.
 */
public final class ListenerHolder {
    /**
     * Public and mutable, so the listener can be replaced after construction.
     */
    public SendListener listener;

    /**
     * 생성자
     */
    public ListenerHolder(SendListener listener) {
        this.listener = listener;
    }
}
