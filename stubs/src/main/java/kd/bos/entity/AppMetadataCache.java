// Stand-in for the host platform's type: applications by number, from the stand-in's metadata/apps.json.
package kd.bos.entity;

import stubs.host.Metadata;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        String id = Metadata.form("apps").getString(appNumber);
        return id == null ? null : new AppInfo(id);
    }
}
