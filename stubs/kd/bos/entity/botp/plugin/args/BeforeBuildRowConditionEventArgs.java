/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;

/** 构建取源单条件前事件：插件可加自定义过滤及其说明 */
public class BeforeBuildRowConditionEventArgs {
    private final List<ListSelectedRow> selectedRows;
    private final List<QFilter> custQFilters = new ArrayList<>();
    private String custFilterDesc;
    private String custFilterExpression;

    public BeforeBuildRowConditionEventArgs(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public List<QFilter> getCustQFilters() {
        return custQFilters;
    }

    public String getCustFilterDesc() {
        return custFilterDesc;
    }

    public void setCustFilterDesc(String custFilterDesc) {
        this.custFilterDesc = custFilterDesc;
    }

    public String getCustFilterExpression() {
        return custFilterExpression;
    }

    public void setCustFilterExpression(String custFilterExpression) {
        this.custFilterExpression = custFilterExpression;
    }
}
