// Stand-in for the treasury base module's data helper over the stand-in's store.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {
    /** The first stored match, or null. */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, fields, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }
}
