// Stand-in for AndroidAutoSize's settings holder (me.jessyan.autosize.AutoSizeConfig), written from the app's callers.
// A plain holder of the one setting the app writes; no density is rewritten here.
package me.jessyan.autosize;

public final class AutoSizeConfig {

    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();

    // whether fragments (not only activities) may carry their own CustomAdapt
    private boolean customFragment;

    private AutoSizeConfig() {
    }

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    public AutoSizeConfig setCustomFragment(boolean customFragment) {
        this.customFragment = customFragment;
        return this;
    }
}
