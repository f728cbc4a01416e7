/*
 * Immutable value holding an app's package name, display name, launch component and icon, all set
 * once in the constructor and read through getters.
 */
package app.files.model;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

public final class AppInfo {

    private final ComponentName componentName;
    private final Drawable icon;
    private final String packageName;
    private final String appName;


    /**
     * The arguments come in a different order from the fields: package name first, then app name,
     * component and icon drawable.
     */
    public AppInfo(final String pName, final String appName, final ComponentName componentName, final Drawable drawable) {
        this.packageName = pName;
        this.appName = appName;
        this.componentName = componentName;
        this.icon = drawable;
    }

    public final String getAppName() {
        return appName;
    }

    public final ComponentName getComponentName() {
        return componentName;
    }

    public final Drawable getIcon() {
        return icon;
    }

    public final String getPackageName() {
        return packageName;
    }
}
