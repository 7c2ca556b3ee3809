package com.prironia.networkcall;

import com.android.volley.VolleyError;

/**
 * Receives the outcome of a VolleyService request, on the main thread.
 */
public interface IResult {
    /**
     * requestId is the value given to getStringRequest. It tells apart the replies of several
     * requests that share one callback.
     */
    void notifySuccess(String requestId, String response);

    void notifyError(String requestId, VolleyError error);
}
