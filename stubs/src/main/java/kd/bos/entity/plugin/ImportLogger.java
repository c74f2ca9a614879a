// Stand-in for the host platform's type: the log of an import, messages by row (data index, from 1).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImportLogger {
    private final Map<Integer, List<String>> logs;
    private final Set<Integer> failed;
    private Integer last;

    public ImportLogger(Map<Integer, List<String>> logs, Set<Integer> failed) {
        this.logs = logs;
        this.failed = failed;
    }

    public ImportLogger log(Integer row, String message) {
        logs.computeIfAbsent(row, r -> new ArrayList<>()).add(message);
        last = row;
        return this;
    }

    /** The row logged last failed. */
    public ImportLogger fail() {
        failed.add(last);
        return this;
    }

    /** A message of one row. */
    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
