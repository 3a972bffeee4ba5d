/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** 表单视图 */
public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    void setVisible(Boolean value, String... keys);

    void setEnable(Boolean value, String... keys);

    /** 分录字段按行设置可用性 */
    void setEnable(Boolean value, int row, String... keys);

    void showTipNotification(String message);

    void updateControlMetadata(String key, Map<String, Object> map);

    void updateView(String key);

    void updateView(String key, int row);

    void showForm(FormShowParameter parameter);

    void invokeOperation(String operateKey);
}
