// Stand-in for the React Native random bytes plug-in's package: no modules here.
package com.bitgo.randombytes;

import com.lanravo.stub.react.EmptyReactPackage;

public class RandomBytesPackage extends EmptyReactPackage {
}
