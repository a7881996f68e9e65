/*
 * Declares failure and success callbacks, each carrying a value of type T.
 */
package io.selvedex.sdk.component;

public interface ResultListener<T> {
    void onFailure(T data);

    void onSuccess(T data);
}
