// Stand-in for React Native's LifecycleState: the host state given to the instance manager builder.
package com.facebook.react.common;

public enum LifecycleState {
    BEFORE_RESUME,
}
