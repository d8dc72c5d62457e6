// Stand-in for Crashlytics/Fabric, which is not served: only the members this app calls; it reports nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
