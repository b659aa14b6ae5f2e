// Stand-in for the kd.bos platform class, which can't be had here: names the parameters of one app and org.
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private Long orgId;

    public AppParam() {
    }

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /** The key the parameters are kept under. */
    @Override
    public String toString() {
        return appId + "/" + orgId;
    }
}
