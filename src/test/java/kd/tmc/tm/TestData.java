package kd.tmc.tm;

import static kd.tmc.tm.example.TradeOperationExample.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Stored data for the tests: USD with two decimals, JPY with none, and forex options trades. */
public class TestData {
    public static final DynamicObject USD = save("bd_currency", "number", "USD", "amtprecision", 2);
    public static final DynamicObject JPY = save("bd_currency", "number", "JPY", "amtprecision", 0);
    public static final DynamicObject FOREX_OPTIONS = save("tm_producttype", "number", "forex_options");

    /** A trade buying USD against JPY, or selling it, in an organisation of its own. */
    public static DynamicObject forexOptions(String direction) {
        return save("tm_forex_options", "number", "FO-" + direction, "billno", "FO-" + direction, "tradedirect", direction,
                "currency", USD, "sellcurrency", JPY, "org", save("bos_org", "number", "ORG"));
    }

    /** A business bill on the trade, with USD profit and loss and JPY settle amounts. */
    public static DynamicObject bizBill(DynamicObject trade, String status, Object... amounts) {
        List<Object> fields = new ArrayList<>(Arrays.asList("billstatus", status, "tradebill", trade,
                "protecttype", FOREX_OPTIONS, "plcurrency", USD, "settlecurrency", JPY));
        fields.addAll(Arrays.asList(amounts));
        return save("tm_businessbill", fields.toArray());
    }
}
