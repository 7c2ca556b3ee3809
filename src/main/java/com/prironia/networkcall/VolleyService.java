/*
 * Builds one Volley StringRequest per call and reports its answer or failure to the IResult given
 * at construction. Each report carries the caller's requestId, so a single callback can tell
 * several requests apart. Every instance shares one static queue, which is built and started on
 * first use with no cache and a plain HTTP stack; later calls only add to it.
 */
package com.prironia.networkcall;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * Sends string requests with Volley and hands each answer or failure to an IResult.
 */
public class VolleyService {
    private static RequestQueue requestQueue;
    IResult mResultCallback;

    public VolleyService(IResult resultCallback, Context context) {
        mResultCallback = resultCallback;
    }

    /**
     * method is "GET" or "POST"; a POST sends params as its form body.
     */
    public void getStringRequest(Context context, String method, String url, final Map<String, String> params,
                                 final String requestId) {
        // Any other value, even "post" in lower case, becomes GET.
        int requestMethod = method.equals("POST") ? Request.Method.POST : Request.Method.GET;
        StringRequest request = new StringRequest(requestMethod, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mResultCallback.notifySuccess(requestId, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mResultCallback.notifyError(requestId, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley builds a form body from these only for POST, so with GET they are not
                // sent.
                return params;
            }
        };
        // Built lazily, never stopped, and shared by every instance.
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        requestQueue.add(request);
    }
}
