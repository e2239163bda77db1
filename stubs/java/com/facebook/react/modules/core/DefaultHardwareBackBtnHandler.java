// Stand-in for React Native's DefaultHardwareBackBtnHandler: back handling when JS does not take the press.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
