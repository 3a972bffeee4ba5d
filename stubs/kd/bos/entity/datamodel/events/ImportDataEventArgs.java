/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.host.CancelableEvent;

/** 引入数据事件：源数据，及按行记下的取消原因 */
public class ImportDataEventArgs extends CancelableEvent {
    private final Map<String, Object> sourceData;
    private final Map<Integer, List<String>> cancelMessages = new TreeMap<>();

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public void setCancelMessages(int billIndex, int rowIndex, List<String> messages) {
        cancelMessages.put(rowIndex, messages);
    }

    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }
}
