/*
 * Resolves a forex options business bill into the bills that settlement pushes. The two legs
 * together give one exchange bill; a single leg gives a payment or a receipt bill. plamt and
 * settleamount each add a payment bill when negative and a receipt bill when positive. Entries
 * come out in the order legs, plamt, settleamount. Each carries its tag, a currency id and the
 * signed amount.
 */
package kd.tmc.tm.common.bizbill.settlemodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;

/**
 * 外汇期权业务处理单的结算解析：
 *  1.买入付bizamt2(卖出币种)收bizamt1(买入币种)，卖出相反；两腿都有金额时合并为一张外币兑换单，只有一腿时生成付款单或收款单
 *  2.损益金额、交割金额：负数生成付款单，正数生成收款单
 *  3.金额为零或为空不生成
 */
public class ForexOptionsSettleResolver implements ISettleBillResolver {

    @Override
    public SettleBillGroup resolve(SettleParam param) {
        DynamicObject bill = param.getBizBill();
        // Any tradedirect other than the buy value, null included, is treated as a sell.
        boolean buy = TradeDirectionEnum.buy.getValue().equals(bill.getDynamicObject("tradebill").getString("tradedirect"));
        SettleAmtTagEnum payTag = buy ? SettleAmtTagEnum.BIZAMT2 : SettleAmtTagEnum.BIZAMT1;
        SettleAmtTagEnum recTag = buy ? SettleAmtTagEnum.BIZAMT1 : SettleAmtTagEnum.BIZAMT2;
        List<SettleBillEntry> entries = new ArrayList<>();
        // Both legs make a single exchange entry on the paid leg. For example, a buy with bizamt1
        // 1 and bizamt2 150 gives exchangebill bizamt2 in sellcurrency.
        if (isNotZero(bill, payTag) && isNotZero(bill, recTag)) {
            entries.add(createEntry(bill, SettleBillTypeEnum.EXCHANGEBILL, payTag));
        } else if (isNotZero(bill, payTag)) {
            entries.add(createEntry(bill, SettleBillTypeEnum.PAYBILL, payTag));
        } else if (isNotZero(bill, recTag)) {
            entries.add(createEntry(bill, SettleBillTypeEnum.RECBILL, recTag));
        }
        // Checking plamt before settleamount fixes the row order. A sell with 100, 15000, -5 and 8
        // gives exchange bizamt1, then paybill plamt, then recbill settleamount.
        for (SettleAmtTagEnum tag : new SettleAmtTagEnum[]{SettleAmtTagEnum.PLAMT, SettleAmtTagEnum.SETTLEAMOUNT}) {
            if (isNotZero(bill, tag)) {
                // The entry keeps the signed amount; the sign only chooses between payment and
                // receipt.
                boolean pay = bill.getBigDecimal(tag.getValue()).signum() < 0;
                entries.add(createEntry(bill, pay ? SettleBillTypeEnum.PAYBILL : SettleBillTypeEnum.RECBILL, tag));
            }
        }
        return new SettleBillGroup(entries);
    }

    private boolean isNotZero(DynamicObject bill, SettleAmtTagEnum tag) {
        BigDecimal amount = bill.getBigDecimal(tag.getValue());
        // Null and zero count alike as nothing to settle.
        return amount != null && amount.signum() != 0;
    }

    private SettleBillEntry createEntry(DynamicObject bill, SettleBillTypeEnum type, SettleAmtTagEnum tag) {
        // 买入币种、卖出币种取关联的业务履行单，其余币种取本单；币种未填写时无币种id
        String currencyProp = tag.getCurrencyProp();
        // The leg currencies live on the trade, while plcurrency and settlecurrency live on the
        // business bill itself.
        boolean onTrade = "currency".equals(currencyProp) || "sellcurrency".equals(currencyProp);
        DynamicObject currency = (onTrade ? bill.getDynamicObject("tradebill") : bill).getDynamicObject(currencyProp);
        // A currency that is not filled in gives a null id, not an exception.
        return new SettleBillEntry(type, tag, currency == null ? null : currency.getLong("id"), bill.getBigDecimal(tag.getValue()));
    }
}
