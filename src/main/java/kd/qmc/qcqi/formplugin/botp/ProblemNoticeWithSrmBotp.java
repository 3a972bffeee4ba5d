/*
 * Fills receipt details on the problem notices produced by a conversion. After the conversion, the
 * target notices get their bill numbers handled. Each material entry is then traced back through a
 * chain of entry-id maps to a purchase receipt entry: source notice entry, qcp_baddeal entry,
 * inspection object entry, and an optional inspection source entry. The receipt's bill number, id,
 * receiving org, settlement org and currency are copied onto the entry, and supplier contacts are
 * set last. The maps are built once per call with batch queries, and a missing link at any step
 * leaves that entry unchanged.
 */
package kd.qmc.qcqi.formplugin.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.qmc.qcbd.common.util.PurSupplierContacterUtils;
import kd.qmc.qcqi.common.utils.BillNoDealUtil;

/**
 * 问题通知单下推问题报告单插件，寻源计算路径：问题通知单->不合格品处理单->接收检验检验对象->检验来源单据->采购接收单
 * */
public class ProblemNoticeWithSrmBotp extends AbstractConvertPlugIn {

    /**
     * Entity key of the converted target bills; only target entities with this key are processed.
     */
    private static final String PUR_PROBLEMNOTICE = "pur_problemnotice";
    private static final String IM_PURRECEIVEBILL = "im_purreceivebill";
    private static final String QCP_BADDEAL = "qcp_baddeal";
    private static final String QCBD_INSOBJ_QCP = "qcbd_insobj_qcp";
    private static final String BOS_ORG = "bos_org";
    private static final String BD_CURRENCY = "bd_currency";

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // The target bills live in the extended set, and the lookup by key returns just the
        // problem notices built by this conversion.
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(PUR_PROBLEMNOTICE);
        // 处理单号
        BillNoDealUtil.dealBillno(entities);
        // 填充上游单据的信息
        dealReceiptInfo(entities);

        // Runs after the receipt fields are filled, passing the names of the contact field and its
        // id field.
        PurSupplierContacterUtils.setSupplierContacter(entities, "contacter", "contacter_id");
    }

    /**
     * Builds the lookup maps with one query per hop, then walks every target entry through them in
     * order: notice entry, qcp_baddeal entry, inspection object entry, then the receipt entry.
     */
    private void dealReceiptInfo(ExtendedDataEntity[] entities) {
        // 获得不合格单Id
        Set<Long> noticeIds = new HashSet<>(16);
        Arrays.stream(entities).forEach(bill -> {
            bill.getDataEntity().getDynamicObjectCollection("materialentry").forEach(entry -> {
                // Collects the source notice header ids; the set drops repeats when several
                // entries come from the same notice.
                noticeIds.add(entry.getLong("srcbillid"));
            });
        });

        // 查询不合格单分录Id
        String selectFields = "entryentity.id entryid,entryentity.srcbillid srcbillid,entryentity.srcbillentryid srcbillentryid";
        DynamicObjectCollection noticeDyos = QueryServiceHelper.query("qcqi_problemnotice", selectFields,
                new QFilter("id", "in", noticeIds).toArray());

        // 建立不合格单分录和不合格品处理单分录关系
        Map<Long, Long> noticeBadDealEntryIdMap = new HashMap<>(16);
        // Keys are the source notice entry ids and values are the qcp_baddeal entry ids they came
        // from; Collectors.toMap throws IllegalStateException if a key repeats.
        noticeBadDealEntryIdMap.putAll(noticeDyos.stream().collect(Collectors.toMap(o -> o.getLong("entryid"),
                o -> o.getLong("srcbillentryid"))));

        // 查询不合格品处理单
        DynamicObjectCollection badDealDyos = QueryServiceHelper.query(QCP_BADDEAL,
                "materialentry.id entryid,materialentry.chkobjentryid chkobjentryid",
                new QFilter("id", "in", noticeDyos.stream().map(o -> o.getLong("srcbillid")).collect(Collectors.toSet()))
                        .toArray());

        // 建立不合格品处理单分录和接收检验检验对象分录关系
        Map<Long, Long> badDealInspobjIdMap = new HashMap<>(16);
        // Maps each qcp_baddeal entry id to its chkobjentryid, which becomes the key for the
        // inspection object lookup below.
        badDealInspobjIdMap.putAll(badDealDyos.stream().collect(Collectors.toMap(o -> o.getLong("entryid"),
                o -> o.getLong("chkobjentryid"))));

        // 创建一个QFilter对象
        QFilter qFilter =
                new QFilter("entryentity.ass_billentryid", "in", badDealDyos.stream()
                        .map(o -> o.getString("entryid")).collect(Collectors.toSet()));
        // 使用查询助手来执行查询
        DynamicObjectCollection inspObjs = QueryServiceHelper.query(QCBD_INSOBJ_QCP,
                "id,srcentitynumber,srcbillid,srcentryid,entryentity.id entryid,entryentity.ass_billentryid ass_billentryid",
                qFilter.toArray());

        // 建立接收检验检验分录和检验单分录关系
        Map<Long, Long> inspobjRecEntryIdMap = new HashMap<>(16);
        // Keyed by inspection object entry id; the value is the header's srcentryid, repeated for
        // every entry row of the same object.
        inspobjRecEntryIdMap.putAll(inspObjs.stream().collect(Collectors.toMap(o -> o.getLong("entryid"),
                o -> o.getLong("srcentryid"))));

        // 判断来源单据
        Map<String, List<DynamicObject>> srcEntityGroup = inspObjs.stream()
                .collect(Collectors.groupingBy(o -> o.getString("srcentitynumber")));
        // With no inspection objects found, the method ends and no entry is filled.
        if (!CollectionUtils.isEmpty(srcEntityGroup)) {
            for (Map.Entry<String, List<DynamicObject>> stringListEntry : srcEntityGroup.entrySet()) {
                Set<Long> srcBillIds = stringListEntry.getValue().stream().map(o -> o.getLong("srcbillid"))
                        .collect(Collectors.toSet());
                String srcEntity = stringListEntry.getKey();

                // When the inspection source is the receipt itself, srcentryid already is the
                // receipt entry id, so no extra hop is needed.
                if (StringUtils.equals(IM_PURRECEIVEBILL, srcEntity)) {
                    // 查询采购接收单
                    // 获得映射关系
                    Map<Long, DynamicObject> mainIdMyselfMap = getRecBillEntryMap(srcBillIds);


                    // 获取本次下推单据信息
                    for (ExtendedDataEntity entity : entities) {
                        DynamicObject dataEntity = entity.getDataEntity();
                        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("materialentry");
                        // Every target entry is visited once per source group; an entry whose
                        // receipt is not in this group's map is skipped in dealDrawValue, so
                        // groups do not overwrite each other's matches.
                        for (DynamicObject entry : entrys) {
                            Long noticeEntryId = entry.getLong("srcbillentryid");
                            // 获得不合格品处理单分录Id
                            Long badDealEntryId = noticeBadDealEntryIdMap.get(noticeEntryId);
                            // 获得接收检验单分录
                            Long inspObjEntryId = badDealInspobjIdMap.get(badDealEntryId);
                            // 获得采购接收单分录
                            Long recBillEntryId = inspobjRecEntryIdMap.get(inspObjEntryId);

                            // A null at any earlier step propagates, because HashMap.get(null)
                            // finds nothing here and returns null.
                            dealDrawValue(mainIdMyselfMap, entry, recBillEntryId);
                        }
                    }
                } else {
                    // 查询检验单单据单据按体Id
                    DynamicObjectCollection srcBillDyos = QueryServiceHelper.query(srcEntity,
                            "billentry.id entryid,billentry.srcbillid srcbillid,billentry.srcbillentryid srcbillentryid",
                            new QFilter("id", "in", srcBillIds).toArray());
                    // 建立检验单分录对接收单分录
                    Map<Long, Long> srcAndRecEntryIdsMap = srcBillDyos.stream().collect(Collectors.toMap(o -> o.getLong("entryid"), o -> o.getLong("srcbillentryid")));
                    // 执行BFT操作，找到所有上游单据
                    Map<String, HashSet<Long>> sourceBillIds = BFTrackerServiceHelper.findSourceBills(srcEntity, srcBillIds.toArray(new Long[0]));
                    // 上游采购接收单Id
                    Set<Long> receiveBillIds = new HashSet<>();
                    // 获取指定单据的上游单据
                    if (sourceBillIds.containsKey(IM_PURRECEIVEBILL)) {
                        // Only receipts reached by the tracker are loaded; other upstream entity
                        // types in the result are ignored.
                        receiveBillIds = sourceBillIds.get(IM_PURRECEIVEBILL);
                    }

                    // With no upstream receipt, the entries of this group are left unchanged.
                    if (!receiveBillIds.isEmpty()) {
                        // 查询采购接收单
                        // 获得映射关系
                        Map<Long, DynamicObject> mainIdMyselfMap = getRecBillEntryMap(receiveBillIds);

                        // 获取本次下推单据信息
                        for (ExtendedDataEntity entity : entities) {
                            DynamicObject dataEntity = entity.getDataEntity();
                            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("materialentry");
                            for (DynamicObject entry : entrys) {
                                Long noticeEntryId = entry.getLong("srcbillentryid");
                                // 获得不合格品处理单分录Id
                                Long badDealEntryId = noticeBadDealEntryIdMap.get(noticeEntryId);
                                // 获得接收检验单分录
                                Long inspObjEntryId = badDealInspobjIdMap.get(badDealEntryId);
                                // 获得检验来源单据分录
                                Long srcBillEntryId = inspobjRecEntryIdMap.get(inspObjEntryId);
                                // 获得采购接收单分录
                                Long recBillEntryId = srcAndRecEntryIdsMap.get(srcBillEntryId);

                                // Here the inspection object's srcentryid is the intermediate
                                // bill's entry id, and that bill's srcbillentryid supplies the
                                // receipt entry id, one hop more than the direct branch.
                                dealDrawValue(mainIdMyselfMap, entry, recBillEntryId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies header and entry values from the matched receipt row onto one target entry, resolving
     * reference ids into loaded objects.
     */
    private void dealDrawValue(Map<Long, DynamicObject> mainIdMyselfMap, DynamicObject entry, Long recBillEntryId) {
        // A null comes from any broken link in the map chain, and non-positive ids are also
        // skipped, so such entries keep their converted values.
        if (Objects.nonNull(recBillEntryId) && recBillEntryId > 0) {
            DynamicObject receiveBill = mainIdMyselfMap.get(recBillEntryId);
            if (Objects.nonNull(receiveBill)) {
                entry.set("receiptbillno", receiveBill.get("billno"));
                entry.set("receiptbillid", receiveBill.get("id"));
                // org, entrysettleorg and settlecurrency come back from the query as ids, so each
                // is loaded as a full object before being set.
                entry.set("entryrcvorg", getDynamicObjectById(BOS_ORG, receiveBill.getLong("org")));
                entry.set("entrysettleorg", getDynamicObjectById(BOS_ORG, receiveBill.getLong("entrysettleorg")));
                entry.set("curr",  getDynamicObjectById(BD_CURRENCY, receiveBill.getLong("settlecurrency")));
            }
        }
    }

    /**
     * Each query row is one receipt entry carrying its header id, billno, org and currency, so the
     * key is the entry id and the value is that row. Example: a receipt with two entries gives two
     * keys pointing to rows with the same billno.
     */
    private static Map<Long, DynamicObject> getRecBillEntryMap(Set<Long> receiveBillIds) {
        String selectFields = "id,billno,org,settlecurrency,billentry.id entryid,billentry.entrysettleorg entrysettleorg";
        return QueryServiceHelper.query(IM_PURRECEIVEBILL, selectFields,
                        new QFilter("id", "in", receiveBillIds).toArray()).stream()
                .collect(Collectors.toMap(o1 -> o1.getLong("entryid"), o2 -> o2));
    }

    /**
     * Loads by primary key through the cached loader; used for the org and currency references.
     */
    private Object getDynamicObjectById(String entityName, long pkId) {
        return BusinessDataServiceHelper.loadSingleFromCache(pkId, entityName);
    }
}
