/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.host.FormModel;

/** 分录表格：选中行即分录的当前行 */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getBindListeners() {
        return bindListeners;
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            ((FormModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }
}
