/*
 * Formats the settle-data error message for one business bill, filling in its bill number.
 */
package kd.tmc.tm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务处理提示信息
 */
public class TeBizResource {

    public static String settleDataExceptionError(String billno) {
        return ResManager.loadKDString("业务处理单%s结算数据异常，请检查结算金额。", "TeBizResource_33", "tmc-tm-common", billno);
    }
}
