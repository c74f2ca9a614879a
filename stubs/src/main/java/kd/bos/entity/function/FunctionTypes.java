// Stand-in for the host platform's type: the functions a formula may call; the stand-in offers none.
package kd.bos.entity.function;

public class FunctionTypes {
    public static FunctionTypes get() {
        return new FunctionTypes();
    }

    public static String serializeToXML(FunctionTypes types) {
        return "<FunctionTypes/>";
    }
}
