// Stand-in for the kd.bos platform class, which can't be had here: an app of the metadata file.
package kd.bos.entity;

public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
