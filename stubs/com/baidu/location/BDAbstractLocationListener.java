package com.baidu.location;

/**
 * Stand-in for the listener of Baidu's location SDK (see LocationClient): it receives each fix.
 */
public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
