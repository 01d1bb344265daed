/*
 * Startup contract for the splash screen: fetch service info and install a launcher shortcut once.
 */
package com.normetia.speakfree.splash;

public interface SplashInteractor {

    void checkServiceInfo();

    void checkIfShortcutPresent();

    void createShortcut();

    void setShortcutPresentSharedpref();

}
