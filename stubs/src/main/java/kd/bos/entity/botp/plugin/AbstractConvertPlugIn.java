// Stand-in for the host platform's type: the base of conversion plug-ins; the hooks do nothing until overridden.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;

public class AbstractConvertPlugIn {
    private MainEntityType srcMainType;
    private MainEntityType tgtMainType;

    /** The host tells the plug-in the rule's source and target. */
    public void setContext(MainEntityType srcMainType, MainEntityType tgtMainType) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
    }

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
