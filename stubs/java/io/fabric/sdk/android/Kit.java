// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric cannot be had here).
package io.fabric.sdk.android;

/** A Fabric kit, handed to Fabric.with. */
public abstract class Kit<Result> {
}
