/*
 * Builds profit-and-loss records for a rate swap from the swap's own fields.
 */
package kd.tmc.tm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 利率互换
 */
public class RateSwapHelper {
    private static final String SWAP_PLINFO_ENTITY = "tm_rateswap_plinfo";

    /**
     * 生成平盘信息(未保存)：关联利率互换，取其组织、买入交割日及两腿币种金额
     */
    public static DynamicObject createSwapPlInfo(DynamicObject swap) {
        DynamicObject plInfo = BusinessDataServiceHelper.newDynamicObject(SWAP_PLINFO_ENTITY);
        plInfo.set("rateswap", swap);
        // Copies each value as the swap holds it; a field missing on the swap stays empty on the
        // record.
        for (String prop : new String[]{"org", "buysettledate", "currency", "amount", "reccurrency", "recamount"}) {
            plInfo.set(prop, swap.get(prop));
        }
        return plInfo;
    }
}
