// Stand-in for the host platform's type: which properties a property tree shows.
package kd.bos.metadata.treebuilder;

/**
 * Only includePKField is read back; the other three settings are stored and never read.
 */
public class PropTreeBuildOption {
    private boolean includePKField;
    private boolean includeBDRefProp;
    private boolean specialTreatmentMulBDProp;
    private boolean onlyPhysicsField;

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludeBDRefProp(boolean includeBDRefProp) {
        this.includeBDRefProp = includeBDRefProp;
    }

    public void setSpecialTreatmentMulBDProp(boolean specialTreatmentMulBDProp) {
        this.specialTreatmentMulBDProp = specialTreatmentMulBDProp;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }
}
