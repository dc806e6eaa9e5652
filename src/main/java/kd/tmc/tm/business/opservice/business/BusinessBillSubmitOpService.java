/*
 * When a business bill is submitted, this fills guard amount fields that hold the payment amount
 * used to prevent over-binding. For each bill, BizBillWriteBackPayHelper supplies the amount and
 * currency field pairs that apply. Each amount is normalised by getAmt and rounded to its
 * currency's amount precision. With one pair, getProp picks the guard field. With two pairs, their
 * sum goes to paybizamt1 or paybizamt2. beforeCommit then refuses the bill while any other bill on
 * the same tradebill is below audited status.
 */
package kd.tmc.tm.business.opservice.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.bizbill.BizBillWriteBackPayHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 *
 * 业务处理单提交校验：
 *  1.修改(付款金额防超绑)
 *
 */
public class BusinessBillSubmitOpService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(BusinessBillSubmitOpService.class);

    @Override
    public List<String> getSelector() {
        // These fields are read by process, getAmt, getCurrency and beforeCommit, so they are
        // requested here on top of the base selection.
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("plamt");
        selector.add("settleamount");
        selector.add("bizamt1");
        selector.add("bizamt2");
        selector.add("plpayamt");
        selector.add("paybizamt1");
        selector.add("paybizamt2");
        selector.add("abssettleamt");
        selector.add("tradebill");
        selector.add("plcurrency");
        selector.add("settlecurrency");
        selector.add("paycurrency");
        selector.add("reccurrency");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject bill : dataEntities) {
            logger.info("生命周期操作单编码={}", bill.getString("billno"));
            List<Pair<String, String>> list = new ArrayList<>();
            try {
                // A KDBizException whose message contains "Unknown entityType" is swallowed. The
                // list then stays empty and the bill passes through unchanged; any other
                // KDBizException propagates.
                list = BizBillWriteBackPayHelper.getAmtAndCurrencyColName(bill, null);
            } catch (KDBizException e) {
                if (!e.getMessage().contains("Unknown entityType"))
                    throw e;
            }
            // Only one or two pairs are handled. An empty list or more than two pairs writes
            // nothing.
            if (list.size() == 1) {
                Pair<String, String> amtAndCurrencyColName = list.get(0);
                String amtProp = amtAndCurrencyColName.getKey(), currencyProp = amtAndCurrencyColName.getValue();
                DynamicObject currency = getCurrency(bill, currencyProp);
                // 若币种未填写，直接过滤
                if (currency != null) {
                    // 获取金额精度
                    int amtPrecision = currency.getInt("amtprecision");
                    // 获取付款金额标识
                    String payAmtProp = getProp(amtProp);
                    // 算出付款金额
                    BigDecimal payAmt = getAmt(amtProp, bill);
                    // HALF_UP to the currency's precision, e.g. 100.125 with amtprecision 2
                    // becomes 100.13.
                    payAmt = payAmt.setScale(amtPrecision, RoundingMode.HALF_UP);
                    // 打印日志
                    logger.info("金额标识={}, 币种标识={}, 金额={}, 币种={}, 币种精度={}",
                            amtProp, currencyProp, bill.getBigDecimal(amtProp), currency.getString("number"), amtPrecision);
                    logger.info("防超额金额标识={}, 防超额金额={}", payAmtProp, payAmt);
                    bill.set(payAmtProp, payAmt);
                }

            } else if (list.size() == 2) {
                // 获取付款金额标识
                String payAmtProp;
                Pair<String, String> amtAndCurrencyColName1 = list.get(0), amtAndCurrencyColName2 = list.get(1);
                // bizamt1 wins. If either pair carries bizamt1 the sum goes to paybizamt1, even
                // when the other pair is bizamt2. If neither pair names bizamt1 or bizamt2,
                // submission fails.
                if ("bizamt1".equals(amtAndCurrencyColName1.getKey()) || "bizamt1".equals(amtAndCurrencyColName2.getKey()))
                    payAmtProp = "paybizamt1";
                else if ("bizamt2".equals(amtAndCurrencyColName1.getKey()) || "bizamt2".equals(amtAndCurrencyColName2.getKey()))
                    payAmtProp = "paybizamt2";
                else
                    throw new KDBizException("get payAmtProp unExpected exception");

                // 处理第一个
                String amtProp1 = amtAndCurrencyColName1.getKey(), currencyProp1 = amtAndCurrencyColName1.getValue();
                // The two pairs are nested. If the first currency is empty, the second pair is
                // never read and the guard field is left as it was.
                BigDecimal amt1 = getAmt(amtProp1, bill);
                DynamicObject currency1 = getCurrency(bill, currencyProp1);
                if (currency1 != null) {
                    int amtPrecision1 = currency1.getInt("amtprecision");
                    amt1 = amt1.setScale(amtPrecision1, RoundingMode.HALF_UP);
                    logger.info("1.金额标识={}, 币种标识={}, 金额={}, 付款金额={}, 币种={}, 币种精度={}",
                            amtProp1, currencyProp1, bill.getBigDecimal(amtProp1), amt1, currency1.getString("number"), amtPrecision1);

                    // 处理第二个
                    String amtProp2 = amtAndCurrencyColName2.getKey(), currencyProp2 = amtAndCurrencyColName2.getValue();
                    BigDecimal amt2 = getAmt(amtProp2, bill);
                    DynamicObject currency2 = getCurrency(bill, currencyProp2);

                    if (currency2 != null) {
                        int amtPrecision2 = currency2.getInt("amtprecision");
                        amt2 = amt2.setScale(amtPrecision2, RoundingMode.HALF_UP);
                        logger.info("2.金额标识={}, 币种标识={}, 金额={}, 付款金额={}, 币种={}, 币种精度={}",
                                amtProp2, currencyProp2, bill.getBigDecimal(amtProp2), amt2, currency2.getString("number"), amtPrecision2);

                        // 防超额：将付款金额存入目标字段
                        BigDecimal payAmt = amt1.add(amt2);

                        // 打印日志
                        logger.info("防超额金额标识={}, 防超额金额={}", payAmtProp, payAmt);
                        bill.set(payAmtProp, payAmt);
                    }
                }
            }
        }
    }

    /**
     * 获取币种
     *
     * @param currencyProp 币种标识, 若为currency或sellcurrency，则取关联的业务履行单币种；否则取本单币种
     * @return DynamicObject 币种对象
     */
    private DynamicObject getCurrency(DynamicObject bill, String currencyProp) {
        DynamicObject currency;
        // currency and sellcurrency are read from the linked tradebill. Every other currency field
        // is read from the bill itself.
        if ("currency".equals(currencyProp) || "sellcurrency".equals(currencyProp)) {
            currency = bill.getDynamicObject("tradebill").getDynamicObject(currencyProp);
        } else {
            currency = bill.getDynamicObject(currencyProp);
        }
        // An empty currency is only logged. Callers test for null and skip the write.
        if (currency == null) {
            logger.info("【{}】的【{}】为空", bill.getString("billno"), currencyProp);
        }
        return currency;
    }

    /**
     * @param amtProp 依据金额标识，获取对应金额
     * @param bill    生命周期操作单
     * @return : java.math.BigDecimal 对应金额
     */
    private BigDecimal getAmt(String amtProp, DynamicObject bill) {
        // A null amount is treated as zero before the field-specific rules apply.
        BigDecimal payAmt = bill.getBigDecimal(amtProp);
        if (payAmt == null)
            payAmt = BigDecimal.ZERO;
        if ("plamt".equals(amtProp)) {
            // plamt counts only when negative, as its magnitude. For example, -50 yields 50, while
            // 20 or 0 yield 0.
            return payAmt.compareTo(BigDecimal.ZERO) >= 0 ? BigDecimal.ZERO : payAmt.abs();
        } else if ("settleamount".equals(amtProp)) {
            // settleamount always yields its magnitude, so -30 and 30 both give 30. Other fields
            // are returned as stored.
            return payAmt.abs();
        } else {
            return payAmt;
        }
    }

    /**
     * @param payAmtProp 金额标识
     * @return java.lang.String 防超额金额标识。例：传入bizamt1，返回paybizamt1
     */
    private String getProp(String payAmtProp) {
        // Maps an amount field to its guard field. Any field outside these four maps to null.
        if ("bizamt1".equals(payAmtProp)) {
            return "paybizamt1";
        } else if ("bizamt2".equals(payAmtProp)) {
            return "paybizamt2";
        } else if ("plamt".equals(payAmtProp)) {
            return "plpayamt";
        } else if ("settleamount".equals(payAmtProp)) {
            return "abssettleamt";
        } else {
            return null;
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        //提交校验当前业务处理单对应履行关联的业务处理单状态都必须是已审核,才能保存提交
        for (DynamicObject bill : dataEntities) {
            // The query looks for tm_businessbill rows on the same tradebill whose billstatus
            // sorts below the audited value. The id condition excludes the bill being submitted.
            // Any hit aborts the commit, and the message names the tradebill number.
            Long sid = bill.getDynamicObject("tradebill").getLong("id");
            QFilter filter = new QFilter("billstatus", "<", TcBillStatusEnum.AUDIT.getValue())
                    .and("tradebill", "=", sid)
                    .and("id", "!=", bill.getLong("id"));
            DynamicObjectCollection businessBillCol = QueryServiceHelper.query("tm_businessbill", "id", filter.toArray());
            if (EmptyUtil.isNoEmpty(businessBillCol))
                throw new KDBizException(ResManager.loadKDString("%s存在未审批的业务处理单。", "TeBizResource_32", "tmc-tm-common",
                        bill.getDynamicObject("tradebill").getString("number")));
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {

    }


}
