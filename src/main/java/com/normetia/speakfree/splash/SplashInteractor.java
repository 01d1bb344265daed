package com.normetia.speakfree.splash;

public interface SplashInteractor {

    void checkServiceInfo();

    void checkIfShorcutPresent();

    void createShortcut();

    void setShortcutPresentSharedpref();

}
