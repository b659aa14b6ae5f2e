// Stand-in for the kd.bos platform class, which can't be had here: one logged-in user session.
package kd.bos.session;

/**
 * A user session. The login time is text in the form "yyyy-MM-dd HH:mm:ss".
 */
public class SessionInfo {
    private long userId;
    private String userName;
    private String loginTime;
    private long orgId;
    private String loginIP;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }
}
