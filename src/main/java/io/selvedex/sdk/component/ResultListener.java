package io.selvedex.sdk.component;

/**
 * Callback pair; each call carries an untyped payload for its outcome.
 */
public interface ResultListener {
    void onFailure(Object data);

    void onSuccess(Object data);
}
