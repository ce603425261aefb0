/*
 * Receives a raw response string and a Gson instance, or an error signal.
 */
package com.multi.translator.utilitis.network;

import com.google.gson.Gson;

public interface ResponseCallback {

    void onResponse(String data, Gson json);
    void onError();
}
