/*
 * Settles business bills in two stages. In process, a resolver chosen by the bill's product type
 * yields SettleBillEntry items. These are merged into the settlepushentry rows, keyed by target
 * bill type plus settle tag, and saved. In afterProcess, each bill pushes an exchange bill first,
 * then pay bills, then receipt bills, records target ids and bill numbers on the rows, and is set
 * to the settling status and saved. Any exception in that stage deletes every exchange, receipt
 * and pay bill traced downstream of the bills, then rethrows.
 */
package kd.tmc.tm.business.opservice.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.bizbill.settlemodel.ISettleBillResolver;
import kd.tmc.tm.common.bizbill.settlemodel.SettleBillEntry;
import kd.tmc.tm.common.bizbill.settlemodel.SettleBillGroup;
import kd.tmc.tm.common.bizbill.settlemodel.SettleParam;
import kd.tmc.tm.common.bizbill.settlemodel.SettleResolverFactory;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 *
 * 业务处理单结算服务：生成结算分录并下推下游单据
 *
 */
public class BusinessSettleService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(BusinessSettleService.class);

    @Override
    public List<String> getSelector() {
        // The settlepushentry columns are requested because the merge, the pushes and the id
        // write-back all read or write them.
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("protecttype");
        selector.add("operate");
        selector.add("tradebill");
        selector.add("settleamount");
        selector.add("settlecurrency");
        selector.add("plamt");
        selector.add("plsettledate");
        selector.add("plcurrency");
        selector.add("reccurrency");
        selector.add("paycurrency");
        selector.add("exratecalmtd");
        selector.add("paybillno");
        selector.add("recbillno");
        selector.add("cashflow_pay");
        selector.add("cashflow_rec");
        selector.add("exchangebillno");
        selector.add("settlepushentry.id");
        selector.add("settlepushentry.seq");
        selector.add("settlepushentry.e_targetbilltype");
        selector.add("settlepushentry.e_targetbillid");
        selector.add("settlepushentry.e_settleamttag");
        selector.add("settlepushentry.e_amtprop");
        selector.add("settlepushentry.e_currencyprop");
        selector.add("settlepushentry.e_pushamount");
        selector.add("settlepushentry.e_pushcurrency");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        createSettleEntry(dataEntities);
        SaveServiceHelper.save(dataEntities);
    }

    private void createSettleEntry(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            DynamicObject productType = bill.getDynamicObject("protecttype");
            // The number of protecttype selects a ProductTypeEnum, whose entity name picks the
            // resolver. When no resolver exists, the bill's rows are left untouched and the
            // row-count check is skipped.
            String entityType = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
            Optional<ISettleBillResolver> optional = SettleResolverFactory.defaultFactory()
                    .createResolver(entityType);
            if (optional.isPresent()) {
                ISettleBillResolver resolver = optional.get();
                SettleBillGroup settleBillInfo = resolver.resolve(new SettleParam(bill));
                addOrUpdateSettleEntry(bill, settleBillInfo);
            }
        }
    }

    protected void addOrUpdateSettleEntry(DynamicObject bizBill, SettleBillGroup settleBillInfo) {
        DynamicObjectCollection settleentry = bizBill.getDynamicObjectCollection("settlepushentry");

        // First pass: each resolved entry updates every existing row with the same key, or appends
        // a new row when none matches.
        settleBillInfo.getBillEntries().forEach(e -> addOrUpdateEntry(settleentry, e));

        // Second pass: rows whose key has no resolved entry are removed. Afterwards the collection
        // holds exactly the resolved keys. Rows that survive keep their id and e_targetbillid,
        // because updateEntry does not touch those fields.
        Iterator<DynamicObject> iter = settleentry.iterator();
        while (iter.hasNext()) {
            DynamicObject entry = iter.next();
            Optional opt = settleBillInfo.getBillEntries().stream().filter(e -> entry.getString("e_targetbilltype").equals(e.getType().getValue())
                    && entry.getString("e_settleamttag").equals(e.getSettleTag().getValue())).findAny();
            if (!opt.isPresent()) {
                iter.remove();
            }
        }

        // Between one and three rows are accepted. Zero or more than three rows logs an error and
        // throws, which stops process before SaveServiceHelper.save runs.
        final int MAX_ALLOWED_ENTRIES = 3;
        int entrySize = settleentry.size();
        if (entrySize != 0 && entrySize <= MAX_ALLOWED_ENTRIES) {
            return;
        }
        logger.error("结算异常生成的分录数为0或多于" + MAX_ALLOWED_ENTRIES + ",数量:" + entrySize);
        throw new KDException(TeBizResource.settleDataExceptionError(bizBill.getString("billno")));
    }

    private void addOrUpdateEntry(DynamicObjectCollection settleentry, SettleBillEntry e) {
        settleentry.stream().filter(a -> a.getString("e_targetbilltype").equals(e.getType().getValue())
                && a.getString("e_settleamttag").equals(e.getSettleTag().getValue()))
                .forEach(a -> {
                    updateEntry(a, e);
                });
        // This check runs after the updates. That is valid because updateEntry never changes
        // e_targetbilltype or e_settleamttag, so matched rows still match.
        boolean notmatch = settleentry.stream().noneMatch(a -> a.getString("e_targetbilltype").equals(e.getType().getValue())
                && a.getString("e_settleamttag").equals(e.getSettleTag().getValue()));
        if (notmatch) {
            addEntry(settleentry, e);
        }
    }

    private void updateEntry(DynamicObject entry, SettleBillEntry billInfo) {
        entry.set("e_currencyprop", billInfo.getCurrencyProp());
        entry.set("e_amtprop", billInfo.getAmountProp());
        entry.set("e_pushcurrency", billInfo.getCurrencyId());
        // Amounts are stored as magnitudes, and null becomes zero. For example, -200 is stored as
        // 200.
        entry.set("e_pushamount", billInfo.getAmount() != null ? billInfo.getAmount().abs() : BigDecimal.ZERO);
    }

    private DynamicObject addEntry(DynamicObjectCollection entrys, SettleBillEntry billInfo) {
        DynamicObject entry = entrys.addNew();
        // After addNew the size already includes the new row, so the seq is its 1-based position;
        // a third row gets seq 3.
        entry.set("seq", entrys.size());
        entry.set("e_targetbilltype", billInfo.getType().getValue());
        entry.set("e_currencyprop", billInfo.getCurrencyProp());
        entry.set("e_amtprop", billInfo.getAmountProp());
        entry.set("e_settleamttag", billInfo.getSettleTag().getValue());
        entry.set("e_pushcurrency", billInfo.getCurrencyId());
        entry.set("e_pushamount", billInfo.getAmount() != null ? billInfo.getAmount().abs() : BigDecimal.ZERO);
        return entry;
    }

    /**
     * 失败是否回滚全部下游单据： 是
     * 更改业务处理单状态为结算中
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Status and save come only after every push succeeds. A failure in any bill rolls back
        // all bills in the batch.
        try {
            // 实际处理
            pushBySettleEntry(dataEntities);
            for (DynamicObject bill : dataEntities) {
                bill.set("billstatus", TcBillStatusEnum.SETTLE_ING.getValue());
            }
            SaveServiceHelper.save(dataEntities);
        } catch (Exception e) {
            logger.error("结算下推失败异常:", e);
            // The original exception is rethrown after the deletions, so the operation still
            // reports failure.
            rollBackPushedBills(dataEntities);
            throw e;
        }
    }

    private void pushBySettleEntry(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            //先生成非收付类单据,失败时可回滚
            pushExchangeBill(bill);

            //再生成付款单,收款单
            pushPayRecbill(bill, "cas_paybill", "genpaybill");
            // Pay bills are generated before receipt bills. Each step runs only if rows target
            // that bill type.
            pushPayRecbill(bill, "cas_recbill", "genrecbill");
        }
    }

    private void pushPayRecbill(DynamicObject bizBill, String targetType, String opkey) {
        DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection("settlepushentry");
        // Only rows whose target type equals targetType are selected. Their ids later link the
        // generated bills back to them.
        List<DynamicObject> entrys2Push = entrys.stream().filter(e -> e.getString("e_targetbilltype").equals(targetType))
                .collect(Collectors.toList());

        if (entrys2Push.size() > 0) {
            OperateOption opOption = OperateOption.create();
            // These option variables travel with the genpaybill or genrecbill operation that runs
            // on this business bill.
            opOption.setVariableValue("call_by_settle", "yes");
            opOption.setVariableValue("call_by_settle_op", "yes");

            // 调用统一生成方法
            OperationResult result = TmcOperateServiceHelper.execOperate(opkey, "tm_businessbill", new Object[]{ bizBill.getLong("id") }, opOption);
            if (!result.isSuccess()) {
                throw new KDException(opkey + " failed: " + bizBill.getString("billno"));
            }
            // Generated bills are found afterwards by querying, so this must run after the
            // operation has saved them.
            recordTargetIdAndBillNo(bizBill, targetType, entrys2Push);
        }
    }

    private void recordTargetIdAndBillNo(DynamicObject bizBill, String targetType, List<DynamicObject> entrys2Push) {
        List<Long> entryids = entrys2Push.stream().map(e -> e.getLong("id"))
                .collect(Collectors.toList());
        // Targets are matched on both the pushed row ids and the source bill id.
        QFilter qf = new QFilter("entry.e_sourcebillentryid", "in", entryids);
        qf.and("sourcebillid", "=", bizBill.getLong("id"));
        DynamicObjectCollection tarbills = QueryServiceHelper.query(targetType , "id, billno, entry.e_sourcebillentryid",
                new QFilter[] { qf });

        if (tarbills.size() > 0) {
            Map<Long, DynamicObject> entryId2EntryMap = entrys2Push.stream()
                    .collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
            tarbills.forEach(tarbill -> {
                // Each returned target row carries one source entry id, and that row's
                // e_targetbillid is set to the target bill id.
                DynamicObject entry = entryId2EntryMap.get(tarbill.getLong("entry.e_sourcebillentryid"));
                entry.set("e_targetbillid", tarbill.getLong("id"));
            });

            // All found bill numbers are joined with commas, e.g. "P001,P002", into paybillno or
            // recbillno.
            List<String> billnos = tarbills.stream().map(t -> t.getString("billno"))
                    .collect(Collectors.toList());
            if ("cas_paybill".equals(targetType)) {
                bizBill.set("paybillno", String.join(",", billnos));
            }
            if ("cas_recbill".equals(targetType)) {
                bizBill.set("recbillno", String.join(",", billnos));
            }
        }
    }

    private void pushExchangeBill(DynamicObject bizBill) {
        DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection("settlepushentry");
        Optional<DynamicObject> opt = entrys.stream().filter(e -> e.getString("e_targetbilltype")
                .equals("cas_exchangebill")).findFirst();
        if (opt.isPresent()) {
            Map<String, String> params = new HashMap<>(3);
            params.put("call_by_settle", "yes");
            DynamicObject[] tarbills = TmcBotpHelper.push(bizBill, "cas_exchangebill", false, params);
            OperationResult ops = TmcOperateServiceHelper.execOperate("save", "cas_exchangebill", tarbills, OperateOption.create());
            // The first successful pk is taken. If the save yields none, get(0) throws, and
            // afterProcess catches that and rolls back.
            Long targetId = (Long) ops.getSuccessPkIds().get(0);
            String targetBillNo = ops.getBillNos().get(String.valueOf(targetId));
            bizBill.set("exchangebillno", targetBillNo);
            opt.get().set("e_targetbillid", targetId);
        }
    }

    /**
     * 回滚操作，结算下推失败时删除已生成的下游单据
     */
    protected void rollBackPushedBills(final DynamicObject[] dataEntities) throws KDException {
        Set<String> includeSet = new HashSet<>(1);
        includeSet.add("cas_exchangebill");
        includeSet.add("cas_recbill");
        includeSet.add("cas_paybill");

        for (DynamicObject bizBill : dataEntities) {
            // Downstream bills are traced one bill at a time, so a failure in a later bill also
            // deletes bills pushed for earlier ones.
            List<Long> bizBillIds = new ArrayList<>(1);
            Long sourceBillId = bizBill.getLong("id");
            bizBillIds.add(sourceBillId);
            // 调用botp下游追溯数据过滤接口
            Map<Long, Map<String, Set<Long>>> botpMap = TmcBotpHelper.getDirtTargetBillIdMap(
                    "tm_businessbill", bizBillIds, null, includeSet);
            // 获取该业务处理单生成的下游单据
            if (EmptyUtil.isNoEmpty(botpMap)) {
                // The trace result is keyed by source id, then by target bill type, giving each
                // type's set of target ids.
                Map<String, Set<Long>> targetMap = botpMap.get(sourceBillId);
                if (EmptyUtil.isNoEmpty(targetMap))
                    for (Map.Entry<String, Set<Long>> targetEntry : targetMap.entrySet()) {
                        // 逐一删除下游生成的单据
                        String targetType = targetEntry.getKey();
                        Set<Long> targetIds = targetEntry.getValue();
                        deleteGeneratedBills(targetType, targetIds);
                    }
            }
        }
    }

    /**
     * 删除下游生成的单据.
     *
     * @param downBillType 单据类型标识
     * @param downbillIds  单据id
     */
    private void deleteGeneratedBills(String downBillType, Set<Long> downbillIds) {
        // An empty id set skips the delete call. The delete is run with the tmc_tm variable set to
        // rollback.
        if (EmptyUtil.isNoEmpty(downbillIds)) {
            OperateOption op = OperateOption.create();
            op.setVariableValue("tmc_tm", "rollback");
            TmcOperateServiceHelper.execOperate("delete", downBillType, downbillIds.toArray(), op, true);
        }
    }

}
