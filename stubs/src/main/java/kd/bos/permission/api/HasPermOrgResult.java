// Stand-in for the host platform's type: the orgs a user holds a permission on.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }

    /** Whether the permission holds on every org; the stand-in's grants are always by org. */
    public boolean hasAllOrgPerm() {
        return false;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
