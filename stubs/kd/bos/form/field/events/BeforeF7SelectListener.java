/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.field.events;

/** F7 选择前监听 */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
