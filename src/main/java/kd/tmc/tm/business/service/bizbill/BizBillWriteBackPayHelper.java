/*
 * Finds which amount and currency fields of a business bill settle into payment bills. It resolves
 * the bill with the resolver for its trade type and keeps the payment-bill entries as (amount
 * field, currency field) pairs, in resolver order.
 */
package kd.tmc.tm.business.service.bizbill;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.tmc.tm.common.bizbill.settlemodel.ISettleBillResolver;
import kd.tmc.tm.common.bizbill.settlemodel.SettleBillTypeEnum;
import kd.tmc.tm.common.bizbill.settlemodel.SettleParam;
import kd.tmc.tm.common.bizbill.settlemodel.SettleResolverFactory;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 业务处理单付款金额回写：取结算时将下推付款单的金额标识与币种标识
 */
public class BizBillWriteBackPayHelper {

    /**
     * @param bizBill    业务处理单
     * @param entityType 业务履行单类型，为空时取业务处理单关联的业务履行单类型
     * @return 付款单结算信息的(金额标识, 币种标识)，按解析顺序
     */
    public static List<Pair<String, String>> getAmtAndCurrencyColName(DynamicObject bizBill, String entityType) {
        // A null entityType falls back to the entity name of the bill's linked tradebill.
        String tradeType = entityType != null ? entityType : bizBill.getDynamicObject("tradebill").getDataEntityType().getName();
        // Only tm_forex_options has a resolver; every other type throws here.
        ISettleBillResolver resolver = SettleResolverFactory.defaultFactory().createResolver(tradeType)
                .orElseThrow(() -> new KDBizException("Unknown entityType: " + tradeType));
        // For example, a sell bill with bizamt1 10.005 and plamt -2.5 gives [(bizamt1, currency),
        // (plamt, plcurrency)]. If nothing is paid, the list is empty.
        return resolver.resolve(new SettleParam(bizBill)).getBillEntries().stream()
                .filter(e -> e.getType() == SettleBillTypeEnum.PAYBILL)
                .map(e -> Pair.of(e.getAmountProp(), e.getCurrencyProp()))
                .collect(Collectors.toList());
    }
}
