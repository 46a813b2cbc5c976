/*
 * Declares the two outcomes of a raw backend call: the buffered response body on success, or a
 * message on failure.
 */
package com.qualaro.robin.network;

import okhttp3.ResponseBody;

/**
 * Result of a backend call whose answer the caller reads itself. The body is already buffered,
 * so it can be read on the main thread.
 */
public interface RawResponseCallback {

    void onSuccess(ResponseBody body);

    void onError(String message);
}
