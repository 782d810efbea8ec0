// Stand-in for Fabric's Kit: the type of a service handed to Fabric.with. Holds nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
