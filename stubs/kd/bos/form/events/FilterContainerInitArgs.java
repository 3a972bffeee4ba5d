/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.events;

/** 过滤容器初始化参数 */
public class FilterContainerInitArgs {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(FilterContainerInitEvent event) {
        this.event = event;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }
}
