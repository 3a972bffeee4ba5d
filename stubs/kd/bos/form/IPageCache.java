/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form;

/** 页面缓存 */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
