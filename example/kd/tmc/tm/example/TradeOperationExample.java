/*
 * Does the platform's part for the four jobs, on the stand-ins of stubs/: saves a little data, then
 * submits, settles and unsettles a business bill on a forex options trade, and buy settles a rate
 * swap, a structured deposit and the forex options trade, printing what each job changed.
 */
package kd.tmc.tm.example;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.tm.business.opservice.business.BusinessBillSubmitOpService;
import kd.tmc.tm.business.opservice.business.BusinessSettleService;
import kd.tmc.tm.business.opservice.business.BusinessUnSettleService;
import kd.tmc.tm.business.opservice.trade.BuySettleService;
import kd.tmc.tm.common.enums.SettleSettingEnum;
import kd.tmc.tm.common.enums.SettleSettingModuleEnum;
import kd.tmc.tm.common.enums.SettleSettingOpEnum;

/**
 * Runs the settle jobs end to end on saved data. main saves currencies, an organisation, a forex
 * options trade and a settlement setting. It then drives the submit, settle, unsettle and
 * buy-settle services through operate, and reloads after each step to print what changed. Every
 * service call goes through operate, which reloads the bill by id before running. So changes a
 * caller makes to its own in-memory object only count once they are saved.
 */
public class TradeOperationExample {
    /**
     * The three bill types printWithGenerated looks up as generated from a bill, in this print
     * order. They match the values of SettleBillTypeEnum.
     */
    private static final String[] TARGETS = {"cas_paybill", "cas_recbill", "cas_exchangebill"};

    /**
     * The steps depend on each other. Steps 2 and 3 work on the first business bill of step 1, and
     * unsettle only has something to undo after the settle of step 2.
     */
    public static void main(String[] args) {
        DynamicObject usd = save("bd_currency", "number", "USD", "amtprecision", 2);
        DynamicObject cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject org = save("bos_org", "number", "ORG-01");
        DynamicObject productType = save("tm_producttype", "number", "forex_options");
        // The trade sells USD (currency) against CNY (sellcurrency). The resolver reads
        // tradedirect from the linked trade, so on a sell the business bills pay bizamt1 in USD
        // and receive bizamt2 in CNY.
        DynamicObject options = save("tm_forex_options", "number", "FO-001", "billno", "FO-001", "billstatus", "C",
                "org", org, "currency", usd, "sellcurrency", cny, "tradedirect", "sell", "buysettledate", Date.valueOf("2026-12-18"));
        // Stores the organisation's buy-settle setting for swaps with value "1", which is
        // REC_PAY_BILL.
        saveSettleSetting(org, SettleSettingEnum.REC_PAY_BILL.getValue());

        System.out.println("== 1. 提交业务处理单 ==");
        // On the sell trade, bizamt1 1000.125 is the only paid amount, and settleamount 30 is
        // positive, so it is received. The submit tests expect a single paid amount to be rounded
        // by its currency's precision, so paybizamt1 should print 1000.13.
        DynamicObject first = save("tm_businessbill", "billstatus", "A", "tradebill", options, "protecttype", productType,
                "bizamt1", new BigDecimal("1000.125"), "settleamount", new BigDecimal("30"), "settlecurrency", cny);
        // Submit runs with status B set and saved inside the same transaction as the service.
        operate(new BusinessBillSubmitOpService(), first, true);
        print(load(first), "billno", "bizamt1", "paybizamt1", "billstatus");
        // The second bill is on the same trade while the first is submitted but not yet audited.
        // The submit test expects a refusal here.
        DynamicObject second = save("tm_businessbill", "billstatus", "A", "tradebill", options, "protecttype", productType,
                "bizamt2", new BigDecimal("7000"));
        // The refusal is caught so the example can go on. operate has already rolled back, so the
        // second bill keeps status A.
        try {
            operate(new BusinessBillSubmitOpService(), second, true);
        } catch (RuntimeException e) {
            System.out.println(second.getString("billno") + " 提交失败: " + e.getMessage());
        }
        print(load(second), "billno", "paybizamt2", "billstatus");

        System.out.println("== 2. 审核并结算 ==");
        // The bill is reloaded, set to status C and saved before settling. operate reloads from
        // storage, so an unsaved status change would not be seen; the settle tests start from C.
        DynamicObject audited = load(first);
        audited.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{audited});
        // For this bill the resolver gives a payment bill for bizamt1 and a receipt bill for
        // settleamount 30. bizamt2 is empty, so no exchange bill is made.
        operate(new BusinessSettleService(), first, false);
        // The settle test expects paybillno and recbillno to hold the numbers of the generated
        // bills, and status D.
        printWithGenerated(load(first), "billno", "billstatus", "paybillno", "recbillno", "exchangebillno");

        System.out.println("== 3. 反结算 ==");
        // The unsettle test expects status C again, empty bill-number fields, no settle rows, and
        // the generated bills deleted, as long as they are still in saved status.
        operate(new BusinessUnSettleService(), first, false);
        printWithGenerated(load(first), "billno", "billstatus", "paybillno", "recbillno", "exchangebillno");

        System.out.println("== 4. 买入交割 ==");
        DynamicObject swap = save("tm_rateswap", "billno", "SWAP-001", "billstatus", "C", "org", org,
                "buysettledate", Date.valueOf("2026-12-20"), "currency", usd, "amount", new BigDecimal("1000000"),
                "reccurrency", cny, "recamount", new BigDecimal("7100000"));
        DynamicObject deposit = save("tm_structdeposit", "billno", "SD-001", "billstatus", "C", "org", org,
                "buysettledate", Date.valueOf("2026-12-21"), "currency", cny, "amount", new BigDecimal("5000000"));
        // The swap gets two flows on the same date, one buy and one sell, plus a later buy flow.
        // All flows start with cfispay and cfishis false, so the printout shows what each buy
        // settle marked.
        saveCashFlow(swap, "buy", "2026-12-31");
        saveCashFlow(swap, "sell", "2026-12-31");
        saveCashFlow(swap, "buy", "2027-06-30");
        saveCashFlow(deposit, "buy", "2027-03-31");
        // Trades are buy settled one at a time in this order, each reloaded by operate with the
        // service's own selector.
        for (DynamicObject trade : new DynamicObject[]{swap, deposit, options}) {
            operate(new BuySettleService(), trade, false);
            printWithGenerated(load(trade), "billno", "isbuysettle");
            // Cash flows are linked to their trade through billid holding the trade's primary key.
            for (DynamicObject cashFlow : find("tm_cashflow", new QFilter("billid", "=", trade.getPkValue()))) {
                print(cashFlow, "billno", "cfdirection", "cfpaydate", "cfispay", "cfishis");
            }
        }
        // The printed fields are the ones RateSwapHelper.createSwapPlInfo copies from a swap.
        for (DynamicObject plInfo : find("tm_rateswap_plinfo", new QFilter("rateswap", "=", swap.getPkValue()))) {
            print(plInfo, "billno", "rateswap", "buysettledate", "currency", "amount", "reccurrency", "recamount");
        }
    }

    /**
     * Runs an operation on one stored bill as the platform does: loads it with the service's
     * selector, calls process and beforeCommit in one transaction that a throw rolls back (a
     * submit then sets the submitted status and saves), and afterProcess after it.
     */
    public static DynamicObject[] operate(AbstractTmcBizOppService service, DynamicObject bill, boolean submit) {
        // The entity name is used both to reload the bill and to name the transaction.
        String entity = bill.getDataEntityType().getName();
        // The bill is reloaded by id with only the service's selector fields, joined by commas.
        // The service therefore sees stored data, not the caller's object.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, String.join(",", service.getSelector()),
                new QFilter("id", "=", bill.getPkValue()).toArray(), null, 0);
        // The transaction handle is closed by try-with-resources after process, beforeCommit and
        // the submit save.
        try (TXHandle tx = TX.required(entity)) {
            try {
                service.process(bills);
                service.beforeCommit(bills);
                if (submit) {
                    // Status B is set only after process and beforeCommit return. A refused submit
                    // therefore never reaches it, and the rollback keeps the stored status, as the
                    // tests expect with A.
                    Arrays.stream(bills).forEach(b -> b.set("billstatus", "B"));
                    SaveServiceHelper.save(bills);
                }
            } catch (RuntimeException e) {
                // Marking rollback before rethrowing keeps partial changes from being committed
                // when the handle closes.
                TX.markRollback();
                throw e;
            }
        }
        // afterProcess runs after the transaction block and only when nothing threw.
        service.afterProcess(bills);
        // The in-memory bills are returned; callers reload with load to see what was stored.
        return bills;
    }

    /**
     * Takes name and value pairs. For example, ("number", "USD", "amtprecision", 2) sets two
     * fields. An odd count fails on the last name, and a name that is not a String fails its cast.
     */
    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        // The object is saved before it is returned, so its primary key can be used to link other
        // records.
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /** The organisation's enabled settlement setting for the buy settlement of swaps. */
    public static void saveSettleSetting(DynamicObject org, String setting) {
        DynamicObject settleSetting = BusinessDataServiceHelper.newDynamicObject("tm_settlement_setting");
        // For organisation ORG-01 the number is "SET-ORG-01".
        settleSetting.set("number", "SET-" + org.getString("number"));
        settleSetting.set("enable", "1");
        // The organisation goes into the multi-valued orgcol as a fbasedataid row.
        settleSetting.getDynamicObjectCollection("orgcol").addNew().set("fbasedataid", org);
        // There is exactly one rate-setting row: module swapcurrency, operation buysettle.
        // SettleSettingEnum.getByValue treats any value other than "1" or "2" as NO_SETTLE.
        DynamicObject rateSetting = settleSetting.getDynamicObjectCollection("ratesetting").addNew();
        rateSetting.set("rate_module", SettleSettingModuleEnum.SWAP_CURRENCY.getValue());
        rateSetting.set("rate_op", SettleSettingOpEnum.BUY_SETTLE.getValue());
        rateSetting.set("rate_setting", setting);
        SaveServiceHelper.save(new DynamicObject[]{settleSetting});
    }

    public static DynamicObject saveCashFlow(DynamicObject trade, String direction, String payDate) {
        // payDate must be in the form Date.valueOf accepts, such as "2026-12-31", or it throws.
        return save("tm_cashflow", "billid", trade.getPkValue(), "cfdirection", direction,
                "cfpaydate", Date.valueOf(payDate), "cfispay", false, "cfishis", false);
    }

    public static DynamicObject load(DynamicObject object) {
        // Reloads by id. Indexing [0] throws when nothing is stored under that id.
        return find(object.getDataEntityType().getName(), new QFilter("id", "=", object.getPkValue()))[0];
    }

    public static DynamicObject[] find(String entity, QFilter filter) {
        return BusinessDataServiceHelper.load(entity, "", filter.toArray(), null, 0);
    }

    /** The bill's fields, its settle rows and the bills generated from it. */
    private static void printWithGenerated(DynamicObject bill, String... fields) {
        print(bill, fields);
        // Prints one row per settle row on the bill. After an unsettle the collection is empty and
        // prints nothing.
        for (DynamicObject row : bill.getDynamicObjectCollection("settlepushentry")) {
            print(row, "seq", "e_targetbilltype", "e_settleamttag", "e_pushamount", "e_currencyprop", "e_targetbillid");
        }
        for (String target : TARGETS) {
            // Looks up bills linked from this bill's id, once for each target type.
            for (DynamicObject generated : TmcBotpHelper.queryTargetBills(bill.getDataEntityType().getName(),
                    bill.getLong("id"), target, "id,billno,billstatus")) {
                print(generated, "billno", "billstatus");
            }
        }
    }

    private static void print(DynamicObject object, String... fields) {
        System.out.println("  " + object.getDataEntityType().getName() + ": " + Arrays.stream(fields).map(f -> {
            Object value = object.get(f);
            if (value instanceof DynamicObject) {
                DynamicObject referenced = (DynamicObject) value;
                // A referenced object prints as its billno, or its number when it has none. So
                // tradebill prints FO-001 and currency prints USD.
                value = referenced.get("billno") != null ? referenced.get("billno") : referenced.get("number");
            }
            return f + "=" + value;
        }).collect(Collectors.joining(", ")));
    }
}
