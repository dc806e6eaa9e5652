/*
 * A resolver turns the parameter's business bill into a group of settle entries.
 */
package kd.tmc.tm.common.bizbill.settlemodel;

/**
 * 结算解析器：由业务处理单解析出待下推的结算信息
 */
public interface ISettleBillResolver {
    SettleBillGroup resolve(SettleParam param);
}
