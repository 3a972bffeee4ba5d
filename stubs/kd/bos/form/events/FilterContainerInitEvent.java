/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

/** 过滤容器初始化事件 */
public class FilterContainerInitEvent {
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitEvent(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
