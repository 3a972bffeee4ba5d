/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

/** 列表设置过滤事件 */
public class SetFilterEvent {
    private List<QFilter> qFilters;
    private String orderBy;

    public SetFilterEvent(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setCustomQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
