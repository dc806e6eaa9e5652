/*
 * Tests the submit operation through operate with submit set, on forex options trades in USD and
 * JPY. The cases cover the paid-amount guard fields, refusal while another bill on the same trade
 * awaits audit, and trade types without a resolver.
 */
package kd.tmc.tm.business.opservice.business;

import static kd.tmc.tm.TestData.bizBill;
import static kd.tmc.tm.TestData.forexOptions;
import static kd.tmc.tm.example.TradeOperationExample.load;
import static kd.tmc.tm.example.TradeOperationExample.operate;
import static kd.tmc.tm.example.TradeOperationExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import org.junit.jupiter.api.Test;

class BusinessBillSubmitOpServiceTest {

    @Test
    void submitFillsTheGuardAndRefusesWhileAnotherBillOfTheTradeIsNotAudited() {
        DynamicObject trade = forexOptions("sell");
        DynamicObject first = bizBill(trade, "A", "bizamt1", new BigDecimal("100.125"));
        operate(new BusinessBillSubmitOpService(), first, true);
        // The trade sells, so bizamt1 is paid. 100.125 rounds to 100.13 in USD, which has two
        // decimals.
        assertEquals(new BigDecimal("100.13"), load(first).getBigDecimal("paybizamt1"));
        assertEquals("B", load(first).getString("billstatus"));

        // The first bill is in status B, not yet audited, so the second bill on the same trade is
        // refused. The rollback keeps it at A.
        DynamicObject second = bizBill(trade, "A", "plamt", new BigDecimal("-5"));
        KDBizException refused = assertThrows(KDBizException.class, () -> operate(new BusinessBillSubmitOpService(), second, true));
        assertEquals("FO-sell存在未审批的业务处理单。", refused.getMessage());
        assertEquals("A", load(second).getString("billstatus"));
    }

    @Test
    void onePaidAmountFillsItsOwnGuardAndThreeFillNone() {
        DynamicObject settle = bizBill(forexOptions("buy"), "A", "settleamount", new BigDecimal("-7.5"));
        operate(new BusinessBillSubmitOpService(), settle, true);
        // A buy pays settleamount in JPY, which has no decimals: the absolute value of -7.5 rounds
        // to 8.
        assertEquals(new BigDecimal("8"), load(settle).getBigDecimal("abssettleamt"));

        // bizamt1, plamt and settleamount are all paid here. With three paid amounts, no guard
        // field is filled.
        DynamicObject three = bizBill(forexOptions("sell"), "A", "bizamt1", new BigDecimal("3"),
                "plamt", new BigDecimal("-2"), "settleamount", new BigDecimal("-7"));
        operate(new BusinessBillSubmitOpService(), three, true);
        assertNull(load(three).get("paybizamt1"));
        assertNull(load(three).get("plpayamt"));
    }

    @Test
    void twoPaidAmountsAreSummedIntoTheGuardOfTheirLeg() {
        DynamicObject sell = bizBill(forexOptions("sell"), "A", "bizamt1", new BigDecimal("10.005"), "plamt", new BigDecimal("-2.5"));
        operate(new BusinessBillSubmitOpService(), sell, true);
        // plamt is paid in USD like bizamt1 on a sell. 10.005 + 2.5 = 12.505, which rounds to
        // 12.51.
        assertEquals(new BigDecimal("12.51"), load(sell).getBigDecimal("paybizamt1"));

        DynamicObject buy = bizBill(forexOptions("buy"), "A", "bizamt2", new BigDecimal("1000.6"), "settleamount", new BigDecimal("-3.2"));
        operate(new BusinessBillSubmitOpService(), buy, true);
        // A buy pays bizamt2 in JPY: 1000.6 + 3.2 = 1003.8, which rounds to 1004.
        assertEquals(new BigDecimal("1004"), load(buy).getBigDecimal("paybizamt2"));

        // Two paid amounts with neither being a leg leave no guard to sum into, so the submit is
        // refused.
        DynamicObject noLeg = bizBill(forexOptions("sell"), "A", "plamt", new BigDecimal("-1"), "settleamount", new BigDecimal("-1"));
        KDBizException refused = assertThrows(KDBizException.class, () -> operate(new BusinessBillSubmitOpService(), noLeg, true));
        assertEquals("get payAmtProp unExpected exception", refused.getMessage());
    }

    @Test
    void aTradeTypeWithoutResolverPassesUnchanged() {
        // tm_rateswap has no resolver, so the bill is submitted with no guard filled.
        DynamicObject bill = bizBill(save("tm_rateswap", "number", "SWAP"), "A", "bizamt1", new BigDecimal("10"));
        operate(new BusinessBillSubmitOpService(), bill, true);
        assertNull(load(bill).get("paybizamt1"));
        assertEquals("B", load(bill).getString("billstatus"));
    }
}
