// Stand-in for the React Native image picker plug-in's package: no modules here.
package com.imagepicker;

import com.lanravo.stub.react.EmptyReactPackage;

public class ImagePickerPackage extends EmptyReactPackage {
}
