/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.context;

/** 请求上下文：当前用户与当前组织，由宿主设置 */
public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();
    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
