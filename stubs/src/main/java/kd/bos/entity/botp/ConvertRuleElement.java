// Stand-in for the host platform's type: the conversion rule being run.
package kd.bos.entity.botp;

public class ConvertRuleElement {
    private final String id;

    public ConvertRuleElement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
