/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** 列表选中行集合 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
