// Stand-in for the treasury base module's business exception carrying an error code's message.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class TmcBizException extends KDBizException {
    public TmcBizException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
