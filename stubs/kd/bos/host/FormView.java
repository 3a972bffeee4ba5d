/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.Listbox;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 表单或列表的视图，也是宿主驱动它的入口：按元数据建模型、控件与注册的插件，按平台的顺序触发事件；
 * 记下用户所见的提示、可见与可用状态、控件元数据、打开的表单与执行的操作。
 */
public class FormView implements IListView {
    private final Metadata metadata;
    private final FormShowParameter showParameter;
    private final boolean list;
    private final FormModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, List<ItemClickListener>> itemClickListeners = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private SetFilterEvent listFilter;

    private FormView(String formId, FormShowParameter showParameter, boolean list) {
        this.metadata = Metadata.of(formId);
        this.showParameter = showParameter;
        this.list = list;
        showParameter.setFormId(formId);
        this.model = list ? null : new FormModel(metadata, this);
        for (String key : list ? new ArrayList<String>() : metadata.fieldKeys()) {
            String kind = metadata.field(key).getKind();
            controls.put(key, "basedata".equals(kind) ? new BasedataEdit(key, this)
                    : "decimal".equals(kind) ? new DecimalEdit(key, this)
                    : "entry".equals(kind) ? new EntryGrid(key, this) : new FieldEdit(key, this));
        }
        for (String control : metadata.setting("@controls")) {
            String[] words = control.split("\\s+");
            controls.put(words[0], "tree".equals(words[1]) ? new TreeView(words[0], this) : new Listbox(words[0], this));
        }
        for (String className : metadata.setting(list ? "@list" : "@form")) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(this);
            plugin.initialize();
        }
        plugins.forEach(plugin -> plugin.registerListener(new EventObject(this)));
    }

    /** 新建单据，可带自定义参数 */
    public static FormView create(String formId, Map<String, Object> customParams) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.getCustomParams().putAll(customParams);
        FormView view = new FormView(formId, parameter, false);
        view.model.createNewData();
        view.plugins.forEach(plugin -> plugin.afterCreateNewData(new EventObject(view)));
        clearBizChanged(view.model.getDataEntity());
        view.bind();
        return view;
    }

    /** 打开已存的单据 */
    public static FormView open(String formId, Object id) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(id);
        parameter.setStatus(OperationStatus.EDIT);
        FormView view = new FormView(formId, parameter, false);
        view.model.setData(Store.load(formId, id));
        view.bind();
        return view;
    }

    /** 以给定的数据（如下推生成的未保存单据）打开单据 */
    public static FormView show(String formId, DynamicObject bill) {
        FormView view = new FormView(formId, new BillShowParameter(), false);
        view.model.setData(bill);
        view.bind();
        return view;
    }

    /** 引入：新建单据，不触发值更新地填入数据（分录为行的列表），再触发 afterImportData */
    public static ImportDataEventArgs importData(String formId, Map<String, Object> sourceData) {
        FormView view = new FormView(formId, new BillShowParameter(), false);
        view.model.createNewData();
        view.plugins.forEach(plugin -> plugin.afterCreateNewData(new EventObject(view)));
        view.model.beginInit();
        for (Map.Entry<String, Object> item : sourceData.entrySet()) {
            if (item.getValue() instanceof List) {
                for (Object row : (List<?>) item.getValue()) {
                    int index = view.model.createNewEntryRow(item.getKey());
                    ((Map<?, ?>) row).forEach((key, value) -> view.model.setValue((String) key, value, index));
                }
            } else {
                view.model.setValue(item.getKey(), item.getValue());
            }
        }
        view.model.endInit();
        ImportDataEventArgs args = new ImportDataEventArgs(view, sourceData);
        view.plugins.forEach(plugin -> plugin.afterImportData(args));
        return args;
    }

    /** 打开列表：setFilter 与 filterContainerInit 之后显示通过过滤的单据 */
    public static FormView openList(String formId, ListShowParameter parameter) {
        FormView view = new FormView(formId, parameter, true);
        view.listFilter = new SetFilterEvent(new ArrayList<>(parameter.getListFilterParameter().getQFilters()));
        for (AbstractFormPlugin plugin : view.plugins) {
            ((AbstractListPlugin) plugin).setFilter(view.listFilter);
        }
        view.initFilterContainer();
        return view;
    }

    /** 列表的过滤面板：按元数据建常用过滤列，触发 filterContainerInit；列表刷新时重建 */
    private void initFilterContainer() {
        filterColumns.clear();
        for (String column : metadata.setting("@filters")) {
            filterColumns.add(new FilterColumn(column));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(filterColumns));
        plugins.forEach(plugin -> ((AbstractListPlugin) plugin).filterContainerInit(args));
    }

    private void bind() {
        plugins.forEach(plugin -> plugin.afterBindData(new EventObject(this)));
        for (Control control : controls.values()) {
            if (control instanceof EntryGrid) {
                ((EntryGrid) control).getBindListeners()
                        .forEach(listener -> listener.entryGridBindData(new EntryGridBindDataEvent(control)));
            }
        }
    }

    private static void clearBizChanged(DynamicObject object) {
        object.getDataEntityState().clearBizChanged();
        forEachRow(object, FormView::clearBizChanged);
    }

    private static boolean bizChanged(DynamicObject object) {
        boolean[] changed = {object.getDataEntityState().isBizChanged()};
        forEachRow(object, row -> changed[0] |= bizChanged(row));
        return changed[0];
    }

    private static void forEachRow(DynamicObject object, java.util.function.Consumer<DynamicObject> action) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(action);
            }
        }
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        plugins.forEach(plugin -> plugin.propertyChanged(args));
    }

    public void addItemClickListener(String toolbarKey, ItemClickListener listener) {
        itemClickListeners.computeIfAbsent(toolbarKey, k -> new ArrayList<>()).add(listener);
    }

    // ---------- 用户的操作 ----------

    /** 录入字段值：分录字段先点到该行（子分录为父分录当前行下的行），回传前事件后改变模型的值 */
    public void typeValue(String key, Object value, int row) {
        String entry = metadata.entryOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(controls.get(key), value, row);
        plugins.forEach(plugin -> plugin.beforeFieldPostBack(event));
        model.setValue(key, value, row);
    }

    /** 点击工具栏的项：点击前事件未取消时触发点击事件；返回是否执行 */
    public boolean clickItem(String toolbarKey, String itemKey) {
        List<ItemClickListener> listeners = itemClickListeners.getOrDefault(toolbarKey, new ArrayList<>());
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        listeners.forEach(listener -> listener.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        listeners.forEach(listener -> listener.itemClick(new ItemClickEvent(this, itemKey)));
        return true;
    }

    public void clickTreeNode(String treeKey, String nodeId) {
        TreeView tree = getControl(treeKey);
        tree.getTreeNodeClickListeners().forEach(listener -> listener.treeNodeClick(new TreeNodeEvent(tree, nodeId)));
    }

    public void clickListboxItem(String listboxKey, String itemId) {
        Listbox listbox = getControl(listboxKey);
        listbox.getListboxClickListeners().forEach(listener -> listener.listboxClick(new ListboxEvent(listbox, itemId)));
    }

    /** 选中分录行 */
    public void selectRows(String entryKey, int... rows) {
        ((EntryGrid) getControl(entryKey)).selectRows(rows);
    }

    /** 点击分录行 */
    public void clickRow(String entryKey, int row) {
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(row);
        grid.getRowClickListeners().forEach(listener -> listener.entryRowClick(new RowClickEvent(grid, row)));
    }

    public void clickCell(String entryKey, String fieldKey, int row) {
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(row);
        grid.getCellClickListeners().forEach(listener -> listener.cellClick(new CellClickEvent(grid, fieldKey, row)));
    }

    /** 打开基础资料字段的 F7：取消时为 null，否则为其过滤放行的候选资料 id */
    public List<Long> f7(String fieldKey, int row) {
        String entry = metadata.entryOf(fieldKey);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        BasedataEdit edit = getControl(fieldKey);
        DynamicProperty property = metadata.field(fieldKey);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(property.getArgument());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, parameter, row);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        filters.add(parameter.getListFilterParameter().getFilter());
        return ids(Store.query(property.getArgument(), "id", filters.toArray(new QFilter[0]), null));
    }

    private static List<Long> ids(DynamicObjectCollection rows) {
        Set<Long> ids = new LinkedHashSet<>();
        rows.forEach(row -> ids.add(row.getLong("id")));
        return new ArrayList<>(ids);
    }

    /** 执行操作：操作前事件未取消时执行其效果并触发操作后事件；返回是否执行 */
    public boolean operate(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, list ? selectedRows : null);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            return false;
        }
        operations.add(operateKey);
        if (!list) {
            execute(operateKey);
        } else if ("refresh".equals(operateKey)) {
            initFilterContainer();
        }
        // 替身的操作不做校验，执行完即成功
        OperationResult result = new OperationResult(true);
        plugins.forEach(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return true;
    }

    private void execute(String operateKey) {
        DynamicObject bill = model.getDataEntity();
        switch (operateKey) {
            case "save":
                Store.save(bill);
                break;
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
                bill.set("billstatus", "submit".equals(operateKey) ? "B" : "audit".equals(operateKey) ? "C" : "A");
                Store.save(bill);
                break;
            case "refresh":
                model.setData(Store.load(metadata.getType().getName(), bill.getPkValue()));
                bind();
                break;
            case "view":
                showParameter.setStatus(OperationStatus.VIEW);
                break;
            case "pushandsave":
                for (String target : metadata.setting("@pushandsave")) {
                    Convert.run(metadata.getType().getName(), target, ConvertOpType.Push, (Long) bill.getPkValue())
                            .getTargets().forEach(Store::save);
                }
                break;
            case "copy":
                DynamicObject copy = Store.copy(bill);
                clearIds(copy);
                copy.set("billstatus", "A");
                copy.getDataEntityState().setFromDatabase(false);
                model.setData(copy);
                showParameter.setStatus(OperationStatus.ADDNEW);
                plugins.forEach(plugin -> plugin.afterCopyData(new EventObject(this)));
                bind();
                break;
            default:
                break;
        }
    }

    private static void clearIds(DynamicObject object) {
        object.set("id", 0L);
        forEachRow(object, FormView::clearIds);
    }

    /** 关闭：关闭前事件后，是否还有未保存的业务变更（会询问是否保存） */
    public boolean close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugins.forEach(plugin -> plugin.beforeClosed(event));
        return bizChanged(model.getDataEntity());
    }

    /** 列表：选中单据（及分录行） */
    public void selectListRows(ListSelectedRowCollection rows) {
        selectedRows.clear();
        selectedRows.addAll(rows);
    }

    /** 列表：点击某行单据的超链接字段；返回是否打开 */
    public boolean clickHyperLink(String fieldName, Object billId) {
        BillList billList = new BillList("billlistap", metadata.getType(), billId);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName));
        plugins.forEach(plugin -> ((AbstractListPlugin) plugin).billListHyperLinkClick(args));
        return !args.isCancel();
    }

    /** 列表：显示的单据 id，按过滤与排序 */
    public List<Long> listRows() {
        String orderBy = listFilter.getOrderBy();
        StringBuilder select = new StringBuilder("id");
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                select.append(',').append(item.trim().split("\\s+")[0]);
            }
        }
        return ids(Store.query(metadata.getType().getName(), select.toString(),
                listFilter.getQFilters().toArray(new QFilter[0]), orderBy));
    }

    // ---------- 用户所见 ----------

    public List<String> getTips() {
        return tips;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enable.getOrDefault(key, true);
    }

    public boolean isEnabled(String key, int row) {
        return enable.getOrDefault(key + "#" + row, isEnabled(key));
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getOperations() {
        return operations;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    // ---------- IFormView / IListView ----------

    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + row, value);
        }
    }

    /**
     * The platform pops up a tip message in the client; here the message is only appended to tips
     * for the host to inspect.
     */
    public void showTipNotification(String message) {
        tips.add(message);
    }

    public void updateControlMetadata(String key, Map<String, Object> map) {
        controlMetadata.put(key, map);
    }

    /**
     * In the platform this pushes the field's current model value to the client control. Here the
     * body is empty and nothing is refreshed, so hosts read values straight from the model, and
     * visibility or enablement from the maps above.
     */
    public void updateView(String key) {
    }

    /**
     * Also empty: the platform redraws the given entry row on the client, but this call has no
     * effect.
     */
    public void updateView(String key, int row) {
    }

    /**
     * The platform opens the form; here no form is opened and none of that form's plugins run, and
     * the parameter is only recorded in shownForms.
     */
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public void invokeOperation(String operateKey) {
        operate(operateKey);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }
}
