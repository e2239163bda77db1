// Stand-in for the React Native linear gradient plug-in's package: no view managers or modules here.
package com.BV.LinearGradient;

import com.lanravo.stub.react.EmptyReactPackage;

public class LinearGradientPackage extends EmptyReactPackage {
}
