package com.multi.translator.utilitis.network;

import com.google.gson.e;

/**
 * Callback for ApiClient requests; onError is called only when the second request fails.
 */
public interface ResponseCallback {

    void onResponse(String data, e json);
    void onError();
}
