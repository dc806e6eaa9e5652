/*
 * Tests settlement of forex options business bills: the rows pushed and the bills generated, the
 * resolver's choice of bill type and currency, and how process merges stored settle rows. The last
 * case checks that a bill with nothing to settle is refused.
 */
package kd.tmc.tm.business.opservice.business;

import static kd.tmc.tm.TestData.JPY;
import static kd.tmc.tm.TestData.USD;
import static kd.tmc.tm.TestData.bizBill;
import static kd.tmc.tm.TestData.forexOptions;
import static kd.tmc.tm.example.TradeOperationExample.find;
import static kd.tmc.tm.example.TradeOperationExample.load;
import static kd.tmc.tm.example.TradeOperationExample.operate;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.tm.common.bizbill.settlemodel.SettleParam;
import kd.tmc.tm.common.bizbill.settlemodel.SettleResolverFactory;
import org.junit.jupiter.api.Test;

class BusinessSettleServiceTest {

    private static List<String> rows(DynamicObject bill) {
        // Flattens each settle row into "type tag amount" so the order and content can be compared
        // in one assertion.
        return bill.getDynamicObjectCollection("settlepushentry").stream()
                .map(r -> r.getString("e_targetbilltype") + " " + r.getString("e_settleamttag") + " " + r.get("e_pushamount"))
                .collect(Collectors.toList());
    }

    private static List<String> resolve(DynamicObject bill) {
        // Resolves with the forex options resolver directly, without saving anything, as "type
        // amountField currencyField currencyId".
        return SettleResolverFactory.defaultFactory().createResolver("tm_forex_options").get()
                .resolve(new SettleParam(bill)).getBillEntries().stream()
                .map(e -> e.getType().getValue() + " " + e.getAmountProp() + " " + e.getCurrencyProp() + " " + e.getCurrencyId())
                .collect(Collectors.toList());
    }

    @Test
    void settlePushesTheRowsToExchangePayAndReceiptBills() {
        // On a sell, bizamt1 100 is paid and bizamt2 15000 received, so one exchange bill is made.
        // plamt -5 gives a payment bill and settleamount 8 a receipt bill.
        DynamicObject bill = bizBill(forexOptions("sell"), "C", "bizamt1", new BigDecimal("100"),
                "bizamt2", new BigDecimal("15000"), "plamt", new BigDecimal("-5"), "settleamount", new BigDecimal("8"));
        operate(new BusinessSettleService(), bill, false);

        DynamicObject settled = load(bill);
        assertEquals("D", settled.getString("billstatus"));
        // The plamt row holds 5, not -5, so the stored push amount is unsigned even though the
        // resolved entry is signed.
        assertEquals(Arrays.asList("cas_exchangebill bizamt1 100", "cas_paybill plamt 5", "cas_recbill settleamount 8"), rows(settled));
        for (DynamicObject row : settled.getDynamicObjectCollection("settlepushentry")) {
            String type = row.getString("e_targetbilltype");
            // Each row links to exactly one generated bill of its type, and e_targetbillid holds
            // that bill's id.
            Long[] generated = TmcBotpHelper.getTargetBillIds("tm_businessbill", bill.getLong("id"), type);
            assertArrayEquals(new Long[]{row.getLong("e_targetbillid")}, generated);
            DynamicObject target = find(type, new QFilter("id", "=", generated[0]))[0];
            // Dropping "cas_" from the type gives the bill-number field, so cas_exchangebill maps
            // to exchangebillno.
            assertEquals(target.getString("billno"), settled.getString(type.substring(4) + "no"));
        }
    }

    @Test
    void resolverChoosesExchangePayOrReceiptAndReadsEachCurrencyWhereItLives() {
        DynamicObject buy = forexOptions("buy");
        assertEquals(Arrays.asList("cas_exchangebill bizamt2 sellcurrency " + JPY.getPkValue()),
                resolve(bizBill(buy, "C", "bizamt1", new BigDecimal("1"), "bizamt2", new BigDecimal("150"))));
        // A zero bizamt2 counts as absent, so the single bizamt1 leg becomes a receipt in USD.
        // plamt 2 is received, and settleamount -3 is paid in JPY.
        assertEquals(Arrays.asList("cas_recbill bizamt1 currency " + USD.getPkValue(), "cas_recbill plamt plcurrency " + USD.getPkValue(),
                        "cas_paybill settleamount settlecurrency " + JPY.getPkValue()),
                resolve(bizBill(buy, "C", "bizamt1", new BigDecimal("1"), "bizamt2", BigDecimal.ZERO,
                        "plamt", new BigDecimal("2"), "settleamount", new BigDecimal("-3"))));
        DynamicObject noCurrency = bizBill(buy, "C", "bizamt2", new BigDecimal("150"), "plamt", new BigDecimal("-2"));
        // The currency is cleared only in memory. The resolver reads the passed object, so the
        // plamt entry gets a null currency id.
        noCurrency.set("plcurrency", null);
        assertEquals(Arrays.asList("cas_paybill bizamt2 sellcurrency " + JPY.getPkValue(), "cas_paybill plamt plcurrency null"),
                resolve(noCurrency));
        assertFalse(SettleResolverFactory.defaultFactory().createResolver("tm_rateswap").isPresent());
    }

    @Test
    void processUpdatesMatchingRowsAddsNewOnesAndRemovesTheRest() {
        // Stored rows are matched to resolved entries by target type and amount tag.
        DynamicObject bill = bizBill(forexOptions("sell"), "C", "plamt", new BigDecimal("-5"), "settleamount", new BigDecimal("8"));
        DynamicObject kept = bill.getDynamicObjectCollection("settlepushentry").addNew();
        kept.set("e_targetbilltype", "cas_paybill");
        kept.set("e_settleamttag", "plamt");
        kept.set("e_pushamount", new BigDecimal("1"));
        kept.set("e_targetbillid", 77L);
        // This row's type and tag match no resolved entry, so process is expected to remove it.
        DynamicObject stale = bill.getDynamicObjectCollection("settlepushentry").addNew();
        stale.set("e_targetbilltype", "cas_recbill");
        stale.set("e_settleamttag", "bizamt2");
        SaveServiceHelper.save(new DynamicObject[]{bill});

        // process is called directly, outside any transaction, on a reloaded bill so that the two
        // stored rows are seen.
        new BusinessSettleService().process(new DynamicObject[]{load(bill)});
        DynamicObject merged = load(bill);
        assertEquals(Arrays.asList("cas_paybill plamt 5", "cas_recbill settleamount 8"), rows(merged));
        DynamicObject updated = merged.getDynamicObjectCollection("settlepushentry").get(0);
        // The matched paybill/plamt row is updated in place: it keeps its id and its
        // e_targetbillid of 77, while its amount becomes 5.
        assertEquals(kept.getLong("id"), updated.getLong("id"));
        assertEquals(77L, updated.getLong("e_targetbillid"));
        // The added settleamount row takes its push currency from settlecurrency, which is JPY.
        assertEquals(JPY.getPkValue(), merged.getDynamicObjectCollection("settlepushentry").get(1).get("e_pushcurrency"));
    }

    @Test
    void aBillWithNothingToSettleIsRefusedAndKeepsItsStatus() {
        DynamicObject bill = bizBill(forexOptions("sell"), "C", "bizamt1", BigDecimal.ZERO);
        // Zero bizamt1 resolves to no entries, so settle is refused with the settle-data message
        // for this bill number.
        KDException refused = assertThrows(KDException.class, () -> operate(new BusinessSettleService(), bill, false));
        assertEquals("业务处理单" + bill.getString("billno") + "结算数据异常，请检查结算金额。", refused.getMessage());
        // operate rolled back, so the bill stays at C.
        assertEquals("C", load(bill).getString("billstatus"));
    }
}
