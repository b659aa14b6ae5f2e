// Stand-in for the kd.bos platform class, which can't be had here: the apps named in the metadata file.
package kd.bos.entity;

import kd.bos.servicehelper.MetadataServiceHelper;

public class AppMetadataCache {
    /** The app by its number, or null when no entity of the metadata file belongs to it. */
    public static AppInfo getAppInfo(String appNumber) {
        return MetadataServiceHelper.getApps().contains(appNumber) ? new AppInfo(appNumber) : null;
    }
}
