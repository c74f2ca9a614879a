// Stand-in for the host platform's type: an element of a print template has been output.
package kd.bos.entity.plugin.args;

import kd.bos.entity.plugin.IPrintScriptable;
import kd.bos.entity.plugin.PrintDataHelper;

public class OutputElementArgs {
    private final String key;
    private final IPrintScriptable output;
    private final PrintDataHelper dataHelper;

    public OutputElementArgs(String key, IPrintScriptable output, PrintDataHelper dataHelper) {
        this.key = key;
        this.output = output;
        this.dataHelper = dataHelper;
    }

    public String getKey() {
        return key;
    }

    public IPrintScriptable getOutput() {
        return output;
    }

    public PrintDataHelper getDataHelper() {
        return dataHelper;
    }
}
