// Stand-in for the host platform's type: the type of a DynamicObject, built from the designed metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements java.io.Serializable {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The property of that name; names match ignoring case, as the host's do. */
    public DynamicProperty getProperty(String name) {
        DynamicProperty property = properties.get(name);
        if (property == null) {
            for (DynamicProperty candidate : properties.values()) {
                if (candidate.getName().equalsIgnoreCase(name)) {
                    return candidate;
                }
            }
        }
        return property;
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }
}
