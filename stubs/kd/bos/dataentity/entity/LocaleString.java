/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.dataentity.entity;

/** 多语言文本 */
public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
