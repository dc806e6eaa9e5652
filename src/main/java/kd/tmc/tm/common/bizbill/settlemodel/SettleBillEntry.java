/*
 * Holds one resolved settlement: target bill type, amount tag, currency id and signed amount. The
 * amount and currency field names are derived from the tag rather than stored.
 */
package kd.tmc.tm.common.bizbill.settlemodel;

import java.math.BigDecimal;

/**
 * 一条待下推的结算信息：目标单据类型、结算金额标识、币种与金额
 */
public class SettleBillEntry {
    private final SettleBillTypeEnum type;
    private final SettleAmtTagEnum settleTag;
    /**
     * Null when the bill's currency field is not filled in.
     */
    private final Long currencyId;
    private final BigDecimal amount;

    public SettleBillEntry(SettleBillTypeEnum type, SettleAmtTagEnum settleTag, Long currencyId, BigDecimal amount) {
        this.type = type;
        this.settleTag = settleTag;
        this.currencyId = currencyId;
        this.amount = amount;
    }

    public SettleBillTypeEnum getType() {
        return type;
    }

    public SettleAmtTagEnum getSettleTag() {
        return settleTag;
    }

    /**
     * The names come from the tag, for example PLAMT gives plamt and plcurrency.
     */
    public String getAmountProp() {
        return settleTag.getValue();
    }

    public String getCurrencyProp() {
        return settleTag.getCurrencyProp();
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
