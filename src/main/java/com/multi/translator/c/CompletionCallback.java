/*
 * Callback with a single method that is called when some operation completes.
 */
package com.multi.translator.c;

public interface CompletionCallback {
    void onComplete();
}
