// Stand-in for the host platform's type: which fields filter columns are built from (the selected entities only,
// when any are named).
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

public class FilterFieldBuildOption {
    private final List<String> selectedEntity = new ArrayList<>();
    private boolean compatibleProductMode;

    public List<String> getSelectedEntity() {
        return selectedEntity;
    }

    public void setCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }
}
