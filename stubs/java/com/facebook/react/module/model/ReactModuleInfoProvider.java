// Stand-in for React Native's ReactModuleInfoProvider: the module info of a LazyReactPackage (this stand-in builds every module eagerly and reads none).
package com.facebook.react.module.model;

public interface ReactModuleInfoProvider {
}
