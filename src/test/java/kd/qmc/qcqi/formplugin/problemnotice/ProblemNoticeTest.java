/*
 * Exercises the problem notice bill. It covers lot editing by material, the serious-level scoring
 * and its sub-entry, feedback status for collaborative suppliers, F7 filters, tips for missing
 * bill types and for stepping past the first or last row, and the repeat-problem report from the
 * bill and from the list. It also covers opening the list from a report and pushing notices to the
 * SRM problem notice through Convert. The @BeforeEach here stores the materials, a default bill
 * type and a scoring scheme after TestData.login. Small helpers read sub-entry values as ids and
 * wire up the source chain a pushed row needs.
 */
package kd.qmc.qcqi.formplugin.problemnotice;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Convert;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.qmc.qcqi.TestData;

/** 问题通知单：表单、列表与下推 SRM 问题通知单 */
class ProblemNoticeTest extends TestData {
    /**
     * F is the problem notice entity and R is the purchase receipt entity.
     */
    static final String F = "qcqi_problemnotice";
    static final String R = "im_purreceivebill";
    private DynamicObject lotMat, plainMat, billType, scheme, l1, l2, way2;

    @BeforeEach
    void data() {
        lotMat = put("bd_materialinventoryinfo", "enablelot", true);
        plainMat = put("bd_materialinventoryinfo", "enablelot", false);
        // isdefault marks this bill type as the one a new notice takes.
        billType = put("bos_billtype", "id", 1449229810269209600L, "billformid", F, "isdefault", true);
        // Each of the three scores may be at most 4.
        scheme = put("qcbd_seriouslevelscheme", "seriousmax", 4, "happenratemax", 4, "searchdeepmax", 4);
        l1 = put("qcbd_seriouslevel");
        l2 = put("qcbd_seriouslevel");
        way2 = put("qcbd_improveway");
        // The level ranges are open below and closed above. A score in (4, 8] gives l1 with no
        // improve way. A score in (8, 16] gives l2 and way2.
        addRow(scheme, "eavschemeentry", "levelstart", 4, "levelend", 8, "seriouslevel_s", l1);
        addRow(scheme, "eavschemeentry", "levelstart", 8, "levelend", 16, "seriouslevel_s", l2, "improveway", way2);
    }

    private static FormView newBill(int rows) {
        FormView view = FormView.create(F, new HashMap<>());
        for (int i = 0; i < rows; i++) {
            view.getModel().createNewEntryRow("entryentity");
        }
        return view;
    }

    /**
     * Types the three scores into sub-entry row 0. Their product becomes seriouslevelscore.
     */
    private static void scores(FormView view, int serious, int rate, int deep) {
        view.typeValue("seriousscore", serious, 0);
        view.typeValue("happenratescore", rate, 0);
        view.typeValue("searchdeepscore", deep, 0);
    }

    /**
     * Reads row 0 of the key's entry and returns a referenced object as its id, so it can be
     * compared with id(...).
     */
    private static Object sub(FormView view, String key) {
        return pk(view.getModel().getValue(key, 0));
    }

    /**
     * Non-objects such as BigDecimal scores or null come back unchanged.
     */
    private static Object pk(Object value) {
        return value instanceof DynamicObject ? id((DynamicObject) value) : value;
    }

    /** PN-1 打开通知单：批号按行物料可录入 */
    @Test
    void pn1LotEnabledByMaterial() {
        DynamicObject notice = put(F);
        // Rows added straight to the stored bill are checked on open, row by row, against each
        // material's enablelot.
        addRow(notice, "entryentity", "materialid", lotMat);
        addRow(notice, "entryentity", "materialid", plainMat);
        FormView view = FormView.open(F, id(notice));
        assertTrue(view.isEnabled("lotnumber", 0));
        assertFalse(view.isEnabled("lotnumber", 1));
    }

    /** PN-2 无物料录入批号：清空并提示 */
    @Test
    void pn2LotWithoutMaterial() {
        FormView view = newBill(1);
        // With no material on the row, the typed lot number is cleared and a tip is shown.
        view.typeValue("lotnumber", "L1", 0);
        assertEquals("", view.getModel().getValue("lotnumber", 0));
        assertEquals(asList("请先选择物料，再输入批号。"), view.getTips());
    }

    /** PN-3 严重程度：方案建子行，三项得分之积定等级与改进方式，清空方案删子行 */
    @Test
    void pn3SeriousLevel() {
        FormView view = newBill(1);
        view.typeValue("seriouslevelscheme", id(scheme), 0);
        assertEquals(1, view.getModel().getEntryRowCount("subentryentity"));
        // 2 × 2 × 3 = 12, which lies in (8, 16], so the level is l2 with way2.
        scores(view, 2, 2, 3);
        assertEquals(new BigDecimal(12), sub(view, "seriouslevelscore"));
        assertEquals(id(l2), sub(view, "seriouslevel"));
        assertEquals(id(way2), sub(view, "improveway"));
        view.typeValue("seriouslevelscheme", null, 0);
        assertEquals(0, view.getModel().getEntryRowCount("subentryentity"));
    }

    /** 等级区间 levelstart < 得分 <= levelend；得分超过方案最大值提示并清空 */
    @Test
    void seriousRangeBoundsAndMaxima() {
        FormView view = newBill(1);
        view.typeValue("seriouslevelscheme", id(scheme), 0);
        // 1 × 2 × 2 = 4 is not above levelstart 4, so no level. 2 × 2 × 2 = 8 falls in (4, 8] and
        // gives l1. 4 × 2 × 2 = 16 is the closed upper end and gives l2.
        scores(view, 1, 2, 2);
        assertNull(sub(view, "seriouslevel"));
        view.typeValue("seriousscore", 2, 0);
        assertEquals(id(l1), sub(view, "seriouslevel"));
        view.typeValue("seriousscore", 4, 0);
        assertEquals(id(l2), sub(view, "seriouslevel"));
        assertTrue(view.getTips().isEmpty());
        // 5 is above seriousmax 4, so the score and the product both reset to zero, the level
        // clears, and a tip is added. This happens once for each of the three over-max scores.
        view.typeValue("seriousscore", 5, 0);
        assertEquals(BigDecimal.ZERO, sub(view, "seriousscore"));
        assertEquals(BigDecimal.ZERO, sub(view, "seriouslevelscore"));
        assertNull(sub(view, "seriouslevel"));
        view.typeValue("happenratescore", 5, 0);
        view.typeValue("searchdeepscore", 5, 0);
        assertEquals(BigDecimal.ZERO, sub(view, "happenratescore"));
        assertEquals(BigDecimal.ZERO, sub(view, "searchdeepscore"));
        assertEquals(3, view.getTips().size());
    }

    /** PN-4 新单取缺省单据类型；协同供应商：反馈状态 A，否则清空；复制后重置 */
    @Test
    void pn4FeedbackStatus() {
        DynamicObject colla = put("bd_supplier", "issuppcolla", true);
        FormView view = newBill(1);
        assertEquals(id(billType), sub(view, "billtype"));
        // A collaborative supplier sets feedback status A, and a non-collaborative one clears it.
        // A non-default bill type keeps it empty even for the collaborative supplier.
        view.typeValue("supplierid", id(colla), 0);
        assertEquals("A", view.getModel().getValue("feedbackstatus", 0));
        view.typeValue("supplierid", put("bd_supplier", "issuppcolla", false), 0);
        assertNull(view.getModel().getValue("feedbackstatus", 0));
        view.typeValue("billtype", put("bos_billtype"), -1);
        view.typeValue("supplierid", colla, 0);
        assertNull(view.getModel().getValue("feedbackstatus", 0));
        view.typeValue("billtype", billType, -1);
        view.typeValue("feedbackstatus", "C", 0);
        // Copy resets the manually set C back to A, because the supplier is collaborative and the
        // bill type is the default again.
        view.operate("copy");
        assertEquals("A", view.getModel().getValue("feedbackstatus", 0));
    }

    /** PN-5 F7：单位限物料的单位，配置与问题类型需单据类型，部门限组织委托的 */
    @Test
    void pn5F7Filters() {
        DynamicObject base = put("bd_measureunits");
        DynamicObject box = put("bd_measureunits");
        // The third unit belongs to no material, so it must not appear in the unit F7.
        put("bd_measureunits");
        DynamicObject mat = put("bd_material", "baseunit", base);
        put("bd_multimeasureunit", "materialid", mat, "measureunitid", box);
        // This org's parent is a new org, not the login org, so the department F7 lists only dept.
        put("bos_org", "parent", put("bos_org"));
        FormView view = newBill(1);
        view.typeValue("billtype", null, -1);
        assertNull(view.f7("measureunitid", 0));
        assertNull(view.f7("materialcfgid", 0));
        assertNull(view.f7("unquaproblem", 0));
        // With no material and no bill type, each F7 is cancelled with a tip, in call order.
        assertEquals(asList("请选择物料信息。", "请选择单据类型。", "请选择单据类型。"), view.getTips());
        view.typeValue("materialid", put("bd_materialinventoryinfo", "masterid", mat), 0);
        assertEquals(asList(id(base), id(box)), view.f7("measureunitid", 0));
        view.typeValue("billtype", billType, -1);
        assertNotNull(view.f7("materialcfgid", 0));
        assertNotNull(view.f7("unquaproblem", 0));
        assertEquals(asList(id(dept)), view.f7("createdepart", -1));
    }

    /** PN-6 无单据类型点数量、明细：提示 */
    @Test
    void pn6CellNeedsBillType() {
        FormView view = newBill(1);
        view.typeValue("billtype", null, -1);
        // Both clicks without a bill type give a tip. After the default type is restored, the
        // click is silent.
        view.clickCell("entryentity", "materialqty", 0);
        view.clickCell("entryentity", "details", 0);
        view.typeValue("billtype", billType, -1);
        view.clickCell("entryentity", "materialqty", 0);
        assertEquals(asList("请选择单据类型。", "请选择单据类型。"), view.getTips());
    }

    /** PN-7 上一行、下一行到头：提示 */
    @Test
    void pn7PreviousNextAtEdges() {
        FormView view = newBill(3);
        view.selectRows("entryentity", 0);
        // Going previous on the first row and next on the last row each give a tip. From the
        // middle row both moves stay silent.
        view.operate("previousentry");
        view.selectRows("entryentity", 2);
        view.operate("nextentry");
        view.selectRows("entryentity", 1);
        view.operate("previousentry");
        view.operate("nextentry");
        assertEquals(asList("当前数据为第一行。", "当前数据为最后一行。"), view.getTips());
    }

    /** PN-8 点有方案无子行的行：建子行 */
    @Test
    void pn8RowClickCreatesSubRow() {
        DynamicObject notice = put(F);
        addRow(notice, "entryentity", "seriouslevelscheme", scheme);
        FormView view = FormView.open(F, id(notice));
        // The first click creates the missing sub-row. The second must not add another, so the
        // count stays 1.
        view.clickRow("entryentity", 0);
        view.clickRow("entryentity", 0);
        assertEquals(1, view.getModel().getEntryRowCount("subentryentity"));
    }

    /** PN-9 问题重复发生情况：单据未保存提示；单据与列表选一行打开报表 */
    @Test
    void pn9RepeatProblem() {
        // With one row selected on a new, unsaved bill, the only tip is the unsaved one.
        FormView fresh = newBill(1);
        fresh.selectRows("entryentity", 0);
        assertFalse(fresh.clickItem("tbmain", "repeatproblem"));
        assertEquals(asList("当前单据未保存，无法查询，请保存单据后再查询。"), fresh.getTips());

        DynamicObject problem = put("qcbd_unquaproblem");
        DynamicObject supplier = put("bd_supplier");
        DynamicObject notice = put(F, "org", org);
        addRow(notice, "entryentity", "materialid", plainMat);
        // The selected row is index 1. It sets productionworkshop but no customer or oprworkshop,
        // so the expected map holds only the keys that are set.
        DynamicObject row = addRow(notice, "entryentity", "materialid", lotMat, "unquaproblem", problem,
                "supplierid", supplier, "productionworkshop", dept, "lotnumber", "L1");
        Object expected = map("isInitQuery", "true", "org", id(org), "materialid", id(lotMat), "unquaproblem",
                id(problem), "supplierid", id(supplier), "productionworkshop", id(dept), "lotnumber", "L1");
        FormView bill = FormView.open(F, id(notice));
        bill.selectRows("entryentity", 1);
        assertTrue(bill.clickItem("tbmain", "repeatproblem"));
        FormView list = FormView.openList(F, new ListShowParameter());
        // The list selection names the same bill and row, so both views must produce an identical
        // parameter map.
        list.selectListRows(rows(new ListSelectedRow(id(notice), id(row))));
        assertTrue(list.clickItem("tbmain", "repeatproblem"));
        for (FormView view : asList(bill, list)) {
            FormShowParameter report = view.getShownForms().get(0);
            assertEquals("qcqi_repeatproblemrpt", report.getFormId());
            assertEquals(ShowType.MainNewTabPage, report.getOpenStyle().getShowType());
            assertEquals(expected, report.getCustomParams());
        }
    }

    /** 问题重复发生情况：单据与列表未选或多选时提示并取消 */
    @Test
    void repeatProblemNeedsOneRow() {
        DynamicObject notice = put(F);
        // The rows are empty because these checks fail before any row data is read.
        DynamicObject row1 = addRow(notice, "entryentity");
        DynamicObject row2 = addRow(notice, "entryentity");
        FormView bill = FormView.open(F, id(notice));
        FormView list = FormView.openList(F, new ListShowParameter());
        assertFalse(bill.clickItem("tbmain", "repeatproblem"));
        assertFalse(list.clickItem("tbmain", "repeatproblem"));
        bill.selectRows("entryentity", 0, 1);
        list.selectListRows(rows(new ListSelectedRow(id(notice), id(row1)), new ListSelectedRow(id(notice), id(row2))));
        assertFalse(bill.clickItem("tbmain", "repeatproblem"));
        assertFalse(list.clickItem("tbmain", "repeatproblem"));
        for (FormView view : asList(bill, list)) {
            assertEquals(asList("请选择一行数据。", "只能选择一行数据。"), view.getTips());
            // A cancelled click must open no form.
            assertTrue(view.getShownForms().isEmpty());
        }
    }

    private static ListSelectedRowCollection rows(ListSelectedRow... rows) {
        ListSelectedRowCollection collection = new ListSelectedRowCollection();
        collection.addAll(asList(rows));
        return collection;
    }

    /** PN-10 从报表打开列表：常用过滤的组织与创建时间取报表的条件，仅首次 */
    @Test
    void pn10ListFromReport() {
        // The report passes org and createtime through QFilters. The list should show them as
        // defaults in filter columns 0 and 1, with the dates formatted to the second.
        Date from = days(-7);
        Date to = days(0);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setCustomParam("fromProBlemNoticeRpt", "true");
        parameter.getListFilterParameter().getQFilters().add(new QFilter("org.id", "in", asList(id(org)))
                .and(new QFilter("createtime", ">=", from)).and(new QFilter("createtime", "<=", to)));
        FormView list = FormView.openList(F, parameter);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals(asList(id(org).toString()), list.getFilterColumns().get(0).getDefaultValues());
        assertEquals(asList(format.format(from), format.format(to)),
                list.getFilterColumns().get(1).getDefaultValues());
        // After a refresh the org default is gone, so it is applied only on the first load.
        list.operate("refresh");
        assertTrue(list.getFilterColumns().get(0).getDefaultValues().isEmpty());
    }

    private static List<DynamicObject> push(DynamicObject... notices) {
        // The notices are pushed together in one Convert run, and the targets list holds the
        // converted bills.
        Long[] ids = Arrays.stream(notices).map(TestData::id).toArray(Long[]::new);
        return Convert.run(F, "pur_problemnotice", ConvertOpType.Push, ids).getTargets();
    }

    /** 通知单行源自不合格品处理单行，其检验对象的来源为 src 的行 srcRow */
    private static void noticeRow(DynamicObject notice, DynamicObject supplier, String src, DynamicObject bill,
            DynamicObject srcRow) {
        // Builds the chain a pushed row follows: notice row, then disposal row, then inspection
        // object whose source is src/bill/srcRow. The inspection entry points back to the disposal
        // row through ass_billentryid.
        DynamicObject deal = put("qcp_baddeal");
        DynamicObject dealRow = addRow(deal, "materialentry");
        DynamicObject obj = put("qcbd_insobj_qcp", "srcentitynumber", src, "srcbillid", id(bill),
                "srcentryid", id(srcRow));
        // chkobjentryid can only be set once the inspection entry id exists, so the disposal bill
        // is saved again after it is set.
        dealRow.set("chkobjentryid", id(addRow(obj, "entryentity", "ass_billentryid", id(dealRow))));
        Store.save(deal);
        addRow(notice, "entryentity", "supplierid", supplier, "srcbillid", id(deal), "srcbillentryid", id(dealRow));
    }

    /**
     * References become ids, so the expected lists can mix text and ids.
     */
    private static List<Object> values(DynamicObject object, String... keys) {
        return Arrays.stream(keys).map(key -> pk(object.get(key))).collect(Collectors.toList());
    }

    /** PN-11 下推：单据编号、物料行的采购接收单信息、供应商默认联系人 */
    @Test
    void pn11PushToSrm() {
        DynamicObject cur = put("bd_currency");
        DynamicObject supplier = put("bd_supplier");
        addRow(supplier, "entry_linkman", "contactperson", "甲", "isdefault_linkman", false);
        // Of the two contacts, only the second is marked default, so it becomes contacter.
        DynamicObject man = addRow(supplier, "entry_linkman", "contactperson", "乙", "isdefault_linkman", true);
        DynamicObject rcv = put(R, "billno", "RC-1", "org", org, "settlecurrency", cur);
        DynamicObject notice = put(F, "billno", "PN-1");
        // The receipt row's settlement org is dept. Org, currency and bill number come from the
        // receipt header.
        noticeRow(notice, supplier, R, rcv, addRow(rcv, "billentry", "entrysettleorg", dept));
        DynamicObject bill = push(notice).get(0);
        assertEquals(asList("PN-1", "乙", id(man)), values(bill, "billno", "contacter", "contacter_id"));
        assertEquals(asList("RC-1", id(rcv), id(org), id(dept), id(cur)), values(bill.getDynamicObjectCollection(
                "materialentry").get(0), "receiptbillno", "receiptbillid", "entryrcvorg", "entrysettleorg", "curr"));
    }

    /** 检验来源为接收单时直接取，否则经来源单据行的 srcbillentryid 与上游关联取接收单 */
    @Test
    void receiptDirectOrThroughSourceBill() {
        DynamicObject rcv1 = put(R, "billno", "RC-1");
        DynamicObject rcv2 = put(R, "billno", "RC-2");
        DynamicObject inbound = put("im_purinbill");
        // The inbound row's srcbillentryid names a row of rcv2, and Store.link records rcv2 as
        // upstream of the inbound bill. Together these let the second notice row resolve to RC-2.
        DynamicObject inRow = addRow(inbound, "billentry", "srcbillentryid", id(addRow(rcv2, "billentry")));
        Store.link(R, id(rcv2), "im_purinbill", id(inbound));
        DynamicObject notice = put(F);
        DynamicObject supplier = put("bd_supplier");
        noticeRow(notice, supplier, R, rcv1, addRow(rcv1, "billentry"));
        noticeRow(notice, supplier, "im_purinbill", inbound, inRow);
        List<DynamicObject> rows = push(notice).get(0).getDynamicObjectCollection("materialentry");
        assertEquals(asList("RC-1", "RC-2"),
                asList(rows.get(0).get("receiptbillno"), rows.get(1).get("receiptbillno")));
    }

    /** 按供应商分成多张的同号单据加后缀 -1、-2，未分单的不加 */
    @Test
    void splitBySupplierSuffixesBillNo() {
        DynamicObject a = put(F, "billno", "PN-1");
        // Two suppliers split bill a into two targets, suffixed -1 and -2. Bill b has one supplier
        // and keeps PN-2 unchanged.
        addRow(a, "entryentity", "supplierid", put("bd_supplier"));
        addRow(a, "entryentity", "supplierid", put("bd_supplier"));
        DynamicObject b = put(F, "billno", "PN-2");
        addRow(b, "entryentity", "supplierid", put("bd_supplier"));
        assertEquals(asList("PN-1-1", "PN-1-2", "PN-2"),
                push(a, b).stream().map(bill -> bill.get("billno")).collect(Collectors.toList()));
    }
}
