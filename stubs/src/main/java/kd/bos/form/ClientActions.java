// Stand-in for the host platform's type: builders of client actions.
package kd.bos.form;

import kd.bos.form.builder.ListRowStyleBuilder;

public class ClientActions {
    public static ListRowStyleBuilder createRowStyleBuilder() {
        return new ListRowStyleBuilder();
    }
}
