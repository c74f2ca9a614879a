// Stand-in for the host platform's type: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();
}
