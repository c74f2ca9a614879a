// Stand-in for the host platform's type: the type of a base-data entity ("basedata": true in its metadata).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
