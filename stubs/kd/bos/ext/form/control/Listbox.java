/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;

/** 侧边列表：加入的项替换原有的项 */
public class Listbox extends Control {
    private final List<ListboxClickListener> listeners = new ArrayList<>();
    private List<ListboxItem> items = new ArrayList<>();
    private String activeItem;

    public Listbox(String key, IFormView view) {
        super(key, view);
    }

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    public List<ListboxClickListener> getListboxClickListeners() {
        return listeners;
    }

    public void addItems(List<ListboxItem> items) {
        this.items = new ArrayList<>(items);
    }

    public void activeItem(String id) {
        activeItem = id;
    }

    public List<ListboxItem> getItems() {
        return items;
    }

    public String getActiveItem() {
        return activeItem;
    }
}
