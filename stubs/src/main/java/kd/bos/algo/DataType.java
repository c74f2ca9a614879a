// Stand-in for the host platform's type: the type of a DataSet column.
package kd.bos.algo;

public enum DataType {
    StringType("text"), LongType("long"), IntegerType("integer"), BooleanType("boolean"), BigDecimalType("decimal"),
    DateType("date"), TimestampType("date");

    private final String kind;

    DataType(String kind) {
        this.kind = kind;
    }

    /** The stand-in's property kind of the column. */
    public String getKind() {
        return kind;
    }
}
