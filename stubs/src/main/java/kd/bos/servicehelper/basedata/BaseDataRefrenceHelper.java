// Stand-in for the host platform's type: which stored records refer to a base-data record.
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.entity.BasedataEntityType;
import stubs.host.Store;

public class BaseDataRefrenceHelper {
    public static List<BaseDataRefenceKey> getAllRefs(BasedataEntityType entityType, Object pk) {
        return Store.refs(entityType.getName(), pk).stream()
                .map(ref -> new BaseDataRefenceKey((String) ref[0], ref[1])).collect(Collectors.toList());
    }
}
