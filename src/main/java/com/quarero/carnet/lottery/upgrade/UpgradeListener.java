/*
 * Callback for asking the host to quit when a forced upgrade is refused.
 */
package com.quarero.carnet.lottery.upgrade;

public interface UpgradeListener {
    void onAppExit();
}
