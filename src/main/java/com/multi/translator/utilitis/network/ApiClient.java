/*
 * Sends GET and POST requests through the app's shared Volley queue. Each URL is a base URL
 * decrypted from a stored string on every call, with the given endpoint path appended. Every
 * request is chained after fetchPassToken, which stores the token from the "ask" response in the
 * static passToken, and the real request's headers are built from that token. Results reach the
 * caller only through ResponseCallback, either as raw response text or as an onError that carries
 * no detail.
 */
package com.multi.translator.utilitis.network;

import android.util.Log;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.multi.translator.AppController;
import com.multi.translator.utilitis.Authenticator;
import com.multi.translator.utilitis.Security;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Kept encrypted and passed through Security.getInstance().decrypt each time a URL is built;
     * the endpoint string is appended to the result with no separator added.
     */
    public static String encryptedBaseUrl = "33660B5F4876E28073B469731218F60CE43582D455E5E667BE04E4AD7E07EF2FB461B52556F38EEE75055539739C738D";
    /**
     * Shared by all calls: each successful token fetch writes it, and it is read whenever Volley
     * asks a request for its headers, so overlapping calls see whichever token was stored last.
     */
    public static String passToken = "";

    /**
     * Every GET first fetches a fresh pass token, so each call makes two requests in sequence. If
     * the token fetch fails, callback gets onError.
     */
    public static void getWithToken(final String api, final ResponseCallback callback) {

        // The real request is built only inside the success branch, so it is never queued before a
        // fresh token has been stored.
        fetchPassToken(new ResponseCallback() {
            @Override
            public void onResponse(final String data, final Gson json) {
                StringRequest request = new StringRequest(Request.Method.GET,
                        Security.getInstance().decrypt(encryptedBaseUrl) + api,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String d) {
                                // The second argument is the fresh Gson instance made by
                                // fetchPassToken, not a parsed form of d.
                                callback.onResponse(d, json);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley reports HTTP error statuses here as well as network failures, and
                        // neither passes any detail to the caller.
                        callback.onError();
                    }
                }) {
                    // Volley calls this when it sends the request, after the fetch that triggered
                    // it set passToken; only the token header depends on passToken, and the access
                    // header is computed without it.
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();

                        params.put("token", Authenticator.toHexString(Authenticator.accesstoken(passToken)));
                        params.put("access", Authenticator.toHexString(Authenticator.passingtoken()));
                        return params;
                    }
                };

                AppController.getInstance().addToRequestQueue(request);
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });


    }

    /**
     * Method 0 is a GET to the "ask" endpoint. callback gets the raw response text and a new Gson
     * instance. A network error or a response without a string "pass" field is logged, and
     * callback gets onError.
     */
    public static void fetchPassToken(final ResponseCallback callback) {
        StringRequest request = new StringRequest(Request.Method.GET,
                Security.getInstance().decrypt(encryptedBaseUrl) + "ask",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A body that is not a JSON object at all also throws JSONException
                            // here and goes to onError.
                            passToken = new JSONObject(response).getString("pass");

                            Log.e("CallManager", "onResponse: pass token received");
                            // The whole response body is passed on, not just the token; the two
                            // callers in this class ignore it and keep only the Gson.
                            callback.onResponse(response, new Gson());

                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e("CallManager", "onErrorResponse: Something Went Wrong!");
                callback.onError();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request);


    }

    /**
     * Same two-step flow as getWithToken, but method 1 sends params as the body. A failed token
     * fetch also reaches onError here.
     */
    public static void postWithToken(final String api, final Map<String, String> params, final ResponseCallback callback) {

        // getParams below returns the caller's map itself, so whatever it holds when Volley builds
        // the body is what gets sent.
        fetchPassToken(new ResponseCallback() {
            @Override
            public void onResponse(final String data, final Gson json) {
                StringRequest request = new StringRequest(Request.Method.POST,
                        Security.getInstance().decrypt(encryptedBaseUrl) + api,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String d) {
                                callback.onResponse(d, json);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError();
                    }
                }) {
                    // Volley form-encodes this map as the POST body.
                    @Override
                    protected Map<String, String> getParams() {
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        // This local map shadows the outer params, so the headers and the form
                        // body stay separate maps.
                        Map<String, String> params = new HashMap<>();

                        params.put("token", Authenticator.toHexString(Authenticator.accesstoken(passToken)));
                        params.put("access", Authenticator.toHexString(Authenticator.passingtoken()));
                        return params;
                    }
                };

                AppController.getInstance().addToRequestQueue(request);
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }
}
