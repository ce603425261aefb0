// Stand-in for Firebase's FirebaseInstanceId (the push service is not served here): a plain,
// small replacement. The token is one random value, made once and kept for the process.
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder("standin-");
            for (byte b : bytes) sb.append(String.format("%02x", b));
            token = sb.toString();
        }
        return token;
    }
}
