// Stand-in for the host platform's type: a new unique id.
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid16 {
    private final String value;

    private Uuid16(String value) {
        this.value = value;
    }

    public static Uuid16 create() {
        return new Uuid16(UUID.randomUUID().toString().replace("-", "").substring(0, 16));
    }

    @Override
    public String toString() {
        return value;
    }
}
