// Stand-in for AndroidAutoSize's per-screen adaptation interface (me.jessyan.autosize.internal.CustomAdapt),
// written from the app's implementers (BaseActivity, ControllerFragment).
package me.jessyan.autosize.internal;

public interface CustomAdapt {

    // true: scale to the design width, false: to the design height
    boolean isBaseOnWidth();

    // design size in dp along that side
    float getSizeInDp();
}
