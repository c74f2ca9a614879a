// Stand-in for the host platform's type: the columns of a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** The type of a row with these columns. */
    DynamicObjectType rowType() {
        DynamicObjectType type = new DynamicObjectType("row");
        for (Field field : fields) {
            type.addProperty(new DynamicProperty(field.getName(), field.getDataType().getKind(), null, null));
        }
        return type;
    }

    /** The columns of rows of that type. */
    static RowMeta of(DynamicObjectType type) {
        List<Field> fields = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            fields.add(new Field(property.getName(), DataType.StringType));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }
}
