// Stand-in for the kd.bos platform class, which can't be had here: the one current request context of this host.
package kd.bos.context;

import kd.bos.url.UrlService;

/**
 * Who is calling: user, organisation and tenant account. There is one context for the whole
 * process, created with zero ids and no account on first use.
 */
public class RequestContext {
    private static volatile RequestContext current;

    private volatile long userId;
    private volatile long orgId;
    private volatile String accountId;

    public static RequestContext get() {
        if (current == null) {
            synchronized (RequestContext.class) {
                if (current == null) {
                    current = new RequestContext();
                }
            }
        }
        return current;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /** The host's web address (UrlService's, from system property kd.web.url), ending with "/". */
    public String getClientFullContextPath() {
        return UrlService.getDomainContextUrl() + "/";
    }
}
