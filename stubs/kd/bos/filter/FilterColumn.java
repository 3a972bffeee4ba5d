/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

/** 过滤列 */
public class FilterColumn {
    private final String fieldName;
    private List<?> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<?> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<?> defaultValues) {
        this.defaultValues = defaultValues;
    }
}
