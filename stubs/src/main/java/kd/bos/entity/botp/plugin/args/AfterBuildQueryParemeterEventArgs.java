// Stand-in for the host platform's type: a conversion's source query is built: each source field's column alias.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

public class AfterBuildQueryParemeterEventArgs {
    private final Map<String, String> srcFldAlias;

    public AfterBuildQueryParemeterEventArgs(Map<String, String> srcFldAlias) {
        this.srcFldAlias = srcFldAlias;
    }

    /** Adds a source field to the query. */
    public void addSrcField(String field) {
        srcFldAlias.put(field, field.replace('.', '_'));
    }

    public Map<String, String> getSrcFldAlias() {
        return srcFldAlias;
    }
}
