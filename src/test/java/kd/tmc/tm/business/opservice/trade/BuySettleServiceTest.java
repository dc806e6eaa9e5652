/*
 * Tests the buy-settle operation against the in-memory store: each case saves a rate swap,
 * structured deposit or forex option, sometimes with an organisation settle setting and cash
 * flows, runs BuySettleService through operate, then reads back what was stored. The settled
 * helper renders the outcome as one string: the pay, receipt and exchange plans linked to the
 * trade through sourcebillid with their status, then the bill numbers of the cash flows marked
 * paid on the settle date. The assertions compare that string, the isbuysettle flag and, for a
 * swap, its tm_rateswap_plinfo record.
 */
package kd.tmc.tm.business.opservice.trade;

import static kd.tmc.tm.TestData.forexOptions;
import static kd.tmc.tm.example.TradeOperationExample.find;
import static kd.tmc.tm.example.TradeOperationExample.load;
import static kd.tmc.tm.example.TradeOperationExample.operate;
import static kd.tmc.tm.example.TradeOperationExample.save;
import static kd.tmc.tm.example.TradeOperationExample.saveCashFlow;
import static kd.tmc.tm.example.TradeOperationExample.saveSettleSetting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.tm.common.enums.SettleSettingEnum;
import org.junit.jupiter.api.Test;

class BuySettleServiceTest {
    /**
     * Local midnight of that day, so the date checks in settled match only a date stored at that
     * same instant.
     */
    private static final Date SETTLE_DATE = Date.valueOf("2026-12-20");

    /** The generated plans, as "type billstatus", and the cash flows paid on the settle date. */
    private static String settled(DynamicObject trade) {
        // Plans come grouped in this type order, and within a type in save order, which fixes the
        // order of the expected strings, such as "cas_paybill A, cas_recbill A".
        String plans = Stream.of("cas_paybill", "cas_recbill", "cas_exchangebill")
                .flatMap(type -> Arrays.stream(find(type, new QFilter("sourcebillid", "=", trade.getPkValue()))))
                .map(p -> p.getDataEntityType().getName() + " " + p.getString("billstatus")).collect(Collectors.joining(", "));
        // Boolean.TRUE.equals treats a missing cfispay as unpaid; flows keep their save order, not
        // their date order.
        String paid = Arrays.stream(find("tm_cashflow", new QFilter("billid", "=", trade.getPkValue())))
                .filter(f -> Boolean.TRUE.equals(f.get("cfispay")) && SETTLE_DATE.equals(f.get("cfpaydate")))
                .map(f -> f.getString("billno")).collect(Collectors.joining(", "));
        // With no plans and no paid flows the result is "; ", as asserted for the unhandled
        // setting.
        return plans + "; " + paid;
    }

    /**
     * Each call saves a fresh organisation, so a settle setting never carries over from one swap
     * to the next.
     */
    private static DynamicObject swap(String setting) {
        DynamicObject org = save("bos_org", "number", "ORG");
        // A null setting leaves the organisation without one, to test the default.
        if (setting != null) {
            saveSettleSetting(org, setting);
        }
        // The recamount of 710 is what the closing record must carry afterwards.
        return save("tm_rateswap", "org", org, "buysettledate", SETTLE_DATE, "amount", new BigDecimal("100"), "recamount", new BigDecimal("710"));
    }

    @Test
    void buySettleOfASwapGeneratesPlansPaysTheEarliestFlowsAndRecordsTheClosingPosition() {
        DynamicObject swap = swap(SettleSettingEnum.REC_PAY_BILL.getValue());
        // The later buy flow, saved first; its bill number is not expected among the paid flows.
        saveCashFlow(swap, "buy", "2027-06-30");
        DynamicObject buy = saveCashFlow(swap, "buy", "2026-12-31");
        DynamicObject sell = saveCashFlow(swap, "sell", "2027-03-31");
        // The expected outcome: the 2026-12-31 buy flow is paid but the 2027-06-30 one is not, the
        // single sell flow is paid, and one pay plan and one receipt plan are created.
        operate(new BuySettleService(), swap, false);

        assertEquals(Boolean.TRUE, load(swap).get("isbuysettle"));
        // Buy is listed before sell because it was saved first.
        assertEquals("cas_paybill A, cas_recbill A; " + buy.getString("billno") + ", " + sell.getString("billno"), settled(swap));
        // Indexing [0] fails the test with an exception if no record was written.
        DynamicObject plInfo = find("tm_rateswap_plinfo", new QFilter("rateswap", "=", swap.getPkValue()))[0];
        assertEquals(SETTLE_DATE, plInfo.get("buysettledate"));
        assertEquals(new BigDecimal("710"), plInfo.get("recamount"));
    }

    @Test
    void aSwapFollowsTheOrganisationsSettlementSetting() {
        // With the exchange setting only an exchange plan is created, and the sell flow is still
        // paid.
        DynamicObject exchange = swap(SettleSettingEnum.EXCHANGE_BILL.getValue());
        DynamicObject flow = saveCashFlow(exchange, "sell", "2026-12-31");
        operate(new BuySettleService(), exchange, false);
        assertEquals("cas_exchangebill A; " + flow.getString("billno"), settled(exchange));

        // For a setting value the service does not act on, nothing is generated or paid.
        DynamicObject unknown = swap("9");
        operate(new BuySettleService(), unknown, false);
        assertEquals("; ", settled(unknown));
        // The flag stays unset, null rather than false.
        assertNull(load(unknown).get("isbuysettle"));

        // Without a setting the swap gets the same pay and receipt plans as REC_PAY_BILL; no flows
        // exist, so the paid part is empty.
        DynamicObject noSetting = swap(null);
        operate(new BuySettleService(), noSetting, false);
        assertEquals("cas_paybill A, cas_recbill A; ", settled(noSetting));
    }

    @Test
    void depositsPayAndForexOptionsPayOrReceiveByDirection() {
        // A deposit is saved with no organisation, so no settle setting can apply, and it gets
        // only a pay plan.
        DynamicObject deposit = save("tm_structdeposit", "buysettledate", SETTLE_DATE);
        // Only this earlier flow is paid; the 2027-02-28 buy flow is not.
        DynamicObject first = saveCashFlow(deposit, "sell", "2027-01-31");
        saveCashFlow(deposit, "buy", "2027-02-28");
        operate(new BuySettleService(), deposit, false);
        assertEquals("cas_paybill A; " + first.getString("billno"), settled(deposit));

        // A buy option yields a pay plan, a sell option a receipt plan, and no flow is paid in
        // either case.
        DynamicObject buy = forexOptions("buy");
        operate(new BuySettleService(), buy, false);
        assertEquals("cas_paybill A; ", settled(buy));
        DynamicObject sell = forexOptions("sell");
        operate(new BuySettleService(), sell, false);
        assertEquals("cas_recbill A; ", settled(sell));
        DynamicObject other = forexOptions("none");
        operate(new BuySettleService(), other, false);
        // An option in another direction is left unsettled, with its flag unset.
        assertNull(load(other).get("isbuysettle"));
    }
}
