/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.servicehelper.org.model;

/** 组织视图类型 */
public enum OrgViewTypeEnum {
    IS_ORGUNIT("01"),
    IS_ADMINISTRATIVE("15");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
