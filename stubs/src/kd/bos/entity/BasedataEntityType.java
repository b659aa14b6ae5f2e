// Stand-in for the kd.bos platform class, which can't be had here: a base data entity, shown by its name field.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, String appId, String alias) {
        super(name, appId, alias);
    }

    public String getNameProperty() {
        return "name";
    }
}
