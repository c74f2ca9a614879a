// Stand-in for the host platform's type: the base of conversion plug-ins; the hooks do nothing until overridden.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;

public class AbstractConvertPlugIn {
    private MainEntityType srcMainType;
    private MainEntityType tgtMainType;
    private ConvertRuleElement rule;
    private OperateOption option;

    /** The host tells the plug-in the rule, its source and target, and the run's options. */
    public void setContext(ConvertRuleElement rule, MainEntityType srcMainType, MainEntityType tgtMainType, OperateOption option) {
        this.rule = rule;
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public OperateOption getOption() {
        return option;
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

    public void afterCreateTarget(AfterCreateTargetEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
