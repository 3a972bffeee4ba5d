/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.events;

import kd.bos.host.CancelableEvent;

/** 超链接点击参数，可取消 */
public class HyperLinkClickArgs extends CancelableEvent {
    private final HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        super(hyperLinkClickEvent.getSource());
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }
}
