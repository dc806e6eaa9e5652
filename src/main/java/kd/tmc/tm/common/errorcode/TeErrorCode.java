/*
 * Builds the unsettle error code with its localized message. The unsettle test expects this exact
 * message once a generated payment bill is audited.
 */
package kd.tmc.tm.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 业务处理错误码
 */
public class TeErrorCode {

    public ErrorCode ERROR_UNSETTLE() {
        return new ErrorCode("ERROR_UNSETTLE", ResManager.loadKDString("关联的付款单或收款单不是暂存状态，不能反结算。",
                "TeErrorCode_0", "tmc-tm-common"));
    }
}
