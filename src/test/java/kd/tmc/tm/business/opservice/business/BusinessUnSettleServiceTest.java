/*
 * Tests unsettling a settled sell bill. Unsettle is expected to delete the generated exchange and
 * payment bills and return the bill to C. If a generated bill has left saved status, unsettle is
 * expected to refuse and change nothing.
 */
package kd.tmc.tm.business.opservice.business;

import static kd.tmc.tm.TestData.bizBill;
import static kd.tmc.tm.TestData.forexOptions;
import static kd.tmc.tm.example.TradeOperationExample.find;
import static kd.tmc.tm.example.TradeOperationExample.load;
import static kd.tmc.tm.example.TradeOperationExample.operate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;

class BusinessUnSettleServiceTest {

    private static DynamicObject settledBill() {
        // On the sell trade this settles into one exchange bill for bizamt1 and one payment bill
        // for plamt -5.
        DynamicObject bill = bizBill(forexOptions("sell"), "C", "bizamt1", new BigDecimal("100"),
                "bizamt2", new BigDecimal("15000"), "plamt", new BigDecimal("-5"));
        operate(new BusinessSettleService(), bill, false);
        return bill;
    }

    private static DynamicObject[] generated(DynamicObject bill, String type) {
        // Generated bills are found through their sourcebillid pointing at the business bill.
        return find(type, new QFilter("sourcebillid", "=", bill.getPkValue()));
    }

    private static void audit(DynamicObject generated) {
        // Setting status C and saving is what moves a generated bill out of saved status here.
        generated.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{generated});
    }

    @Test
    void unsettleDeletesTheGeneratedBillsAndClearsTheBill() {
        DynamicObject bill = settledBill();
        operate(new BusinessUnSettleService(), bill, false);

        DynamicObject unsettled = load(bill);
        assertEquals("C", unsettled.getString("billstatus"));
        // Unsettle leaves the bill-number fields as empty strings, not null.
        assertEquals("", unsettled.getString("paybillno"));
        assertEquals("", unsettled.getString("exchangebillno"));
        assertTrue(unsettled.getDynamicObjectCollection("settlepushentry").isEmpty());
        assertEquals(0, generated(bill, "cas_paybill").length + generated(bill, "cas_exchangebill").length);
    }

    @Test
    void aGeneratedBillThatLeftSavedStatusStopsUnsettle() {
        DynamicObject bill = settledBill();
        DynamicObject exchange = generated(bill, "cas_exchangebill")[0];
        // Auditing only the exchange bill gives a refusal that names that exchange bill's number.
        audit(exchange);
        KDBizException refused = assertThrows(KDBizException.class, () -> operate(new BusinessUnSettleService(), bill, false));
        assertEquals(bill.getString("billno") + " 关联的外币兑换单 " + exchange.getString("billno") + " 不是暂存状态，单据删除失败。",
                refused.getMessage());

        // With the payment bill also audited, the expected message becomes the payment-or-receipt
        // one, so that check is reported ahead of the exchange-bill one.
        audit(generated(bill, "cas_paybill")[0]);
        refused = assertThrows(KDBizException.class, () -> operate(new BusinessUnSettleService(), bill, false));
        assertEquals("关联的付款单或收款单不是暂存状态，不能反结算。", refused.getMessage());
        // A refused unsettle leaves status D and keeps the generated payment bill.
        assertEquals("D", load(bill).getString("billstatus"));
        assertEquals(1, generated(bill, "cas_paybill").length);
    }
}
