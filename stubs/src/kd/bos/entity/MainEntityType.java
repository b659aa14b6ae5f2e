// Stand-in for the kd.bos platform class, which can't be had here: an entity of an app, with its data table.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final String appId;
    private final String alias;

    public MainEntityType(String name, String appId, String alias) {
        super(name);
        this.appId = appId;
        this.alias = alias;
    }

    public String getAppId() {
        return appId;
    }

    /** The entity's data table. */
    public String getAlias() {
        return alias;
    }
}
