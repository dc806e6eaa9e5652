/*
 * Reads cash flows from tm_cashflow on behalf of callers that need the earliest matching one.
 */
package kd.tmc.tm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 现金流数据访问
 */
public class CashFlowDAOHelper {
    private static final String CASHFLOW_ENTITY = "tm_cashflow";

    /**
     * @return 按付款日期升序的第一条符合条件的现金流，无则返回null
     */
    public static DynamicObject loadAscTopOne(String fields, QFilter[] filters) {
        // Orders by cfpaydate and limits the load to one row. An empty result gives null, so
        // callers must check for it.
        DynamicObject[] cashFlows = BusinessDataServiceHelper.load(CASHFLOW_ENTITY, fields, filters, "cfpaydate", 1);
        return cashFlows.length == 0 ? null : cashFlows[0];
    }
}
