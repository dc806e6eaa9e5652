/*
 * Performs buy settlement after the bills are saved, choosing the action by entity type. Rate
 * swaps read the organisation's settlement setting and either generate payment and receipt plans
 * or a currency exchange bill. Structured deposits generate a payment plan, and forex options
 * generate a payment or receipt plan depending on trade direction. After a successful generation,
 * the bill is flagged isbuysettle and saved. For swaps and deposits, the first matching cash flow
 * is also marked paid on the buy settle date, and swaps get a closing-position record. The swap
 * payment/receipt path rolls back its updates and deletes the generated plans if a generation
 * fails or any later step throws.
 */
package kd.tmc.tm.business.opservice.trade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.SettleSettingEnum;
import kd.tmc.tm.common.enums.SettleSettingModuleEnum;
import kd.tmc.tm.common.enums.SettleSettingOpEnum;
import kd.tmc.tm.common.helper.CashFlowDAOHelper;
import kd.tmc.tm.common.helper.RateSwapHelper;

/**
 * 买入交割：按单据类型生成付款/收款结算计划或外币兑换单，并更新对应的现金流
 */
public class BuySettleService extends AbstractTmcBizOppService {

    /**
     * Used only to record failures of the compensating deletes in deleteCasBills.
     */
    private static final Log logger = LogFactory.getLog(BuySettleService.class);

    @Override
    public List<String> getSelector() {
        // Adds the settlement, bank account, rate and amount fields that afterProcess and the
        // generation operations read from the bill.
        List<String> selector = super.getSelector();
        selector.add("bizdate");
        selector.add("settledate");
        selector.add("settledelay");
        selector.add("bondissue.calendars");
        selector.add("isbuysettle");

        selector.add("paysettletype");
        selector.add("paybankacct");
        selector.add("paybank");
        selector.add("opppaybankacct");
        selector.add("opppaybank");
        selector.add("buysettledate");
        selector.add("buysettleamt");

        selector.add("recsettletype");
        selector.add("recbankacct");
        selector.add("recbank");
        selector.add("opprecbankacct");
        selector.add("opprecbank");

        selector.add("tradedirect");
        selector.add("plcurrency");
        selector.add("fxquote");
        selector.add("spotrate");
        selector.add("plamt");
        selector.add("basefq");
        selector.add("baseexrate");
        selector.add("baseplamt");
        selector.add("basecurrency");
        selector.add("billno");
        selector.add("protecttype");
        selector.add("reccurrency");
        selector.add("rateswaptype");
        selector.add("initpriextype");
        selector.add("bizdate");
        selector.add("amount");
        selector.add("currency");
        selector.add("recamount");
        selector.add("pricerule");
        selector.add("voucher_pl");
        selector.add("voucherpl");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // process only persists the bills. Generation happens in afterProcess and receives just
        // the bill id, so the saved state is what it works from.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            String entity = bill.getDataEntityType().getName();
            // Entity types not listed fall through to default and are left unsettled.
            switch (entity) {
                case "tm_rateswap":
                    settleRateSwap(bill);
                    break;
                case "tm_structdeposit":
                    settleStructDeposit(bill);
                    break;
                case "tm_forex_options":
                    settleForexOptions(bill);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads the first cash flow in ascending order that matches all filters. It sets that row's
     * pay date and marks it paid and historical, then saves just that row. When nothing matches,
     * it does nothing. For example, filters billid=X and cfdirection=buy update at most one buy
     * cash flow of bill X.
     */
    private void updateCashflow(QFilter[] qFilters, Date buySettleDate) {
        DynamicObject cashFlow = CashFlowDAOHelper.loadAscTopOne("billno,cfpaydate,cfispay,cfishis", qFilters);
        if (EmptyUtil.isNoEmpty(cashFlow)) {
            cashFlow.set("cfpaydate", buySettleDate);
            cashFlow.set("cfispay", true);
            cashFlow.set("cfishis", true);
            SaveServiceHelper.save(new DynamicObject[]{cashFlow});
        }
    }

    private void settleRateSwap(DynamicObject bill) {
        SettleSettingEnum settleSetting = getSettleSetting(bill);
        // Any setting value other than the two handled cases leaves the swap unsettled.
        switch (settleSetting) {
            case REC_PAY_BILL:
                pushPayRecBill(bill);
                break;
            case EXCHANGE_BILL:
                pushExchangebill(bill);
                break;
            default:
                break;
        }
    }

    /**
     * 生成外币兑换单
     *
     * @param bill 利率互换
     */
    private void pushExchangebill(DynamicObject bill) {
        Date buySettleDate = bill.getDate("buysettledate");
        // Generation runs as a separate operation on the bill id. If it fails, the flag, cash
        // flows and closing-position record are all left untouched.
        OperationResult exchangebillResult = TmcOperateServiceHelper.execOperate(
                "genexchangebil", bill.getDataEntityType().getName(), new Long[]{bill.getLong("id")}, OperateOption.create(), true);

        if (exchangebillResult.isSuccess()) {
            bill.set("isbuysettle", Boolean.TRUE);
            // 更新利率互换的自动买入交割标识
            SaveServiceHelper.save(new DynamicObject[]{bill});
            // Each direction gets its own call, so a swap has at most one buy and one sell cash
            // flow updated.
            QFilter filter = new QFilter("billid", "=", bill.getPkValue());
            QFilter filter_buy = new QFilter("cfdirection", "=", "buy");
            updateCashflow(new QFilter[]{filter, filter_buy}, buySettleDate);
            // 卖出方向的现金流同样更新
            QFilter filter_sell = new QFilter("cfdirection", "=", "sell");
            updateCashflow(new QFilter[]{filter, filter_sell}, buySettleDate);

            genPlInfo(bill);
        }
    }

    /**
     * 生成付款结算计划、收款结算计划
     *
     * @param bill 利率互换
     */
    private void pushPayRecBill(DynamicObject bill){
        Date buySettleDate = bill.getDate("buysettledate");
        try {
            // A failed genpay or genrec throws, so the cleanup below deletes any plan already made.
            OperationResult payResult = TmcOperateServiceHelper.execOperate(
                    "genpay", bill.getDataEntityType().getName(), new Long[]{bill.getLong("id")}, OperateOption.create(), true);
            OperationResult recResult = TmcOperateServiceHelper.execOperate(
                    "genrec", bill.getDataEntityType().getName(), new Long[]{bill.getLong("id")}, OperateOption.create(), true);
            if (!payResult.isSuccess() || !recResult.isSuccess()) {
                throw new KDBizException("genpay or genrec failed: " + bill.getString("billno"));
            }

            // The flag save, both cash flow updates and the closing-position record share this
            // transaction. Marking it for rollback before rethrowing undoes all of them together.
            try (TXHandle tx = TX.required("swap")) {
                try {
                    bill.set("isbuysettle", Boolean.TRUE);
                    // 更新利率互换的自动买入交割标识
                    SaveServiceHelper.save(new DynamicObject[]{bill});
                    QFilter filter = new QFilter("billid", "=", bill.getPkValue());
                    QFilter filter_buy = new QFilter("cfdirection", "=", "buy");
                    updateCashflow(new QFilter[]{filter, filter_buy}, buySettleDate);
                    // 卖出方向的现金流同样更新
                    QFilter filter_sell = new QFilter("cfdirection", "=", "sell");
                    updateCashflow(new QFilter[]{filter, filter_sell}, buySettleDate);

                    genPlInfo(bill);
                }catch (Exception e){
                    TX.markRollback();
                    throw e;
                }
            }
        }catch (Exception e){
            // 事务回滚,手动删除对应的付款结算计划/收款结算计划
            Long sourceBillId = bill.getLong("id");
            Set<String> includeSet = new HashSet<>(2);
            includeSet.add("cas_paybill");
            includeSet.add("cas_recbill");
            List<Long> srcBillIds = new ArrayList<>(1);
            srcBillIds.add(sourceBillId);
            // Maps source bill id to target entity type to target ids, limited to cas_paybill and
            // cas_recbill. The source type is fixed to tm_rateswap, the only entity that reaches
            // this method.
            Map<Long, Map<String, Set<Long>>> botpMap = TmcBotpHelper.getDirtTargetBillIdMap("tm_rateswap",srcBillIds,null,includeSet);
            if(EmptyUtil.isNoEmpty(botpMap)){
                if(EmptyUtil.isNoEmpty(botpMap.get(sourceBillId))){
                    Map<String, Set<Long>> casBills = botpMap.get(sourceBillId);
                    deleteCasBills("cas_paybill",casBills);
                    deleteCasBills("cas_recbill",casBills);
                }
            }
            // 继续抛出
            throw e;
        }
    }

    private void deleteCasBills(String downBillType, Map<String, Set<Long>> botpMap) {
        // Keeps only the id sets stored under downBillType and flattens them. For example,
        // {cas_paybill:[11,12], cas_recbill:[21]} with cas_paybill yields [11,12].
        Object[] downbillIds = botpMap.entrySet().stream().filter(o -> downBillType.equals(o.getKey()))
                .map(Map.Entry::getValue).flatMap(Collection::stream).toArray();
        if (downbillIds.length > 0){
            OperateOption op = OperateOption.create();
            op.setVariableValue("tmc_tm", "rollback");
            try {
                // A failed delete is logged and swallowed, so the other bill type is still
                // attempted and the caller's exception is not replaced.
                TmcOperateServiceHelper.execOperate("delete", downBillType, downbillIds, op, true);
            }catch (Exception e){
                logger.error("回滚失败:"+downBillType,e);
            }
        }
    }

    /**
     * 获取当前组织结算设置中，关于买入交割方式的设置
     *
     * @param bill 利率互换
     * @return 设置枚举
     */
    private SettleSettingEnum getSettleSetting(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        // Looks for an enabled settlement setting whose organisation list contains the bill's
        // organisation.
        QFilter qFilter = new QFilter("orgcol.fbasedataid", "=", org.getLong("id"));
        qFilter.and("enable", "=", "1");
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle("tm_settlement_setting",
                "ratesetting.rate_module,ratesetting.rate_op,ratesetting.rate_setting", qFilter.toArray());
        if (dynamicObject == null) {
            // 默认设置生成收付计划
            return SettleSettingEnum.REC_PAY_BILL;
        }
        DynamicObjectCollection rateSettings = dynamicObject.getDynamicObjectCollection("ratesetting");
        for (DynamicObject rateSetting : rateSettings) {
            String module = rateSetting.getString("rate_module");
            String op = rateSetting.getString("rate_op");
            String setting = rateSetting.getString("rate_setting");
            // The first row with module SWAP_CURRENCY and operation BUY_SETTLE decides the result
            // through getByValue, and later rows are ignored.
            if (SettleSettingModuleEnum.SWAP_CURRENCY.getValue().equals(module) && SettleSettingOpEnum.BUY_SETTLE.getValue().equals(op)) {
                return SettleSettingEnum.getByValue(setting);
            }
        }
        // 默认设置生成收付计划
        return SettleSettingEnum.REC_PAY_BILL;
    }

    /**
     * Builds a closing-position record from the swap bill and saves it on its own.
     */
    private void genPlInfo(DynamicObject bill) {
        // 调用平盘生成平盘信息
        DynamicObject swapPlInfo = RateSwapHelper.createSwapPlInfo(bill);
        SaveServiceHelper.save(new DynamicObject[]{swapPlInfo});
    }

    /**
     * 自动生成付款结算
     *
     * @param bill 结构性存款
     */
    private void settleStructDeposit(DynamicObject bill) {
        Date buySettleDate = bill.getDate("buysettledate");
        OperationResult result = TmcOperateServiceHelper.execOperate(
                "genpay", bill.getDataEntityType().getName(), new Long[]{bill.getLong("id")}, OperateOption.create(), true);
        if (result.isSuccess()) {
            // 更新自动买入交割
            bill.set("isbuysettle", Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[]{bill});
            // Unlike swaps, there is no direction filter here, so the first cash flow of the bill
            // is the one marked paid.
            QFilter filter = new QFilter("billid", "=", bill.getPkValue());
            updateCashflow(new QFilter[]{filter}, buySettleDate);
        }
    }

    /**
     * 生成付款、收款计划
     *
     * @param bill 外汇期权
     */
    private void settleForexOptions(DynamicObject bill) {
        // Forex options update no cash flows. A trade direction that is neither buy nor sell
        // generates nothing and leaves isbuysettle unset.
        String tradeDir = bill.getString("tradedirect");
        // 买入交割，生成付款计划
        if (TradeDirectionEnum.buy.getValue().equals(tradeDir)) {
            OperationResult result = TmcOperateServiceHelper.execOperate(
                    "genpay", bill.getDataEntityType().getName(), new Long[]{bill.getLong("id")}, OperateOption.create(), true);
            if (result.isSuccess()) {
                // 更新自动买入交割
                bill.set("isbuysettle", Boolean.TRUE);
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }
        }
        // 卖出交割，生成收款计划
        if (TradeDirectionEnum.sell.getValue().equals(tradeDir)) {
            OperationResult result = TmcOperateServiceHelper.execOperate(
                    "genrec", bill.getDataEntityType().getName(), new Long[]{bill.getLong("id")}, OperateOption.create(), true);
            if (result.isSuccess()) {
                // 更新自动买入交割
                bill.set("isbuysettle", Boolean.TRUE);
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }
        }
    }
}
