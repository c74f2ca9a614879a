// Stand-in for the host platform's type: what an operation's checks refused.
package kd.bos.entity.validate;

import java.util.HashSet;

public class ValidateResultCollection {
    private final HashSet<Object> errorPkIds = new HashSet<>();

    public HashSet<Object> getErrorPkIds() {
        return errorPkIds;
    }
}
