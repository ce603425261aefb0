// Stand-in for Fabric's Kit (the crash and analytics service is not served here): a plain base
// class for what Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
