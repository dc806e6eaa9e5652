// Stand-in for the treasury base module's operation service: the platform loads the bills with the
// fields of getSelector(), calls process and beforeCommit inside the operation's transaction, then
// afterProcess after it.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {
    public List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("id", "billstatus"));
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }
}
