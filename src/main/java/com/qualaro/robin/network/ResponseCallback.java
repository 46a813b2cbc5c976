/*
 * The typed counterpart of the raw callback, where onSuccess receives the already parsed answer of
 * type T.
 */
package com.qualaro.robin.network;

/**
 * Result of a backend call, delivered on the main thread: the parsed answer or an error message.
 */
public interface ResponseCallback<T> {

    void onSuccess(T response);

    void onError(String message);
}
