// The README's example: plays the host for the currency denomination form (cas_currencyfacevalue).
// Arguments: a face value and a unit (default 100 元).
package stubs.host;

import kd.bos.dataentity.entity.DynamicObject;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        String faceValue = args.length > 0 ? args[0] : "100";
        String unit = args.length > 1 ? args[1] : "元";
        Host.reset();
        Host.login(1L);
        DynamicObject cny = Host.add("bd_currency", "number", "CNY", "name", "人民币");

        FormView first = Host.open("cas_currencyfacevalue");
        first.edit("currency", cny.getPkValue());
        first.getModel().createNewEntryRow("entryentity");
        first.edit("facevalue", faceValue, 0);
        first.edit("unit", unit, 0);
        System.out.println("denomination: " + first.getModel().getValue("denomination", 0));
        System.out.println("first record for CNY saved: " + first.operate("save").isSuccess());

        FormView second = Host.open("cas_currencyfacevalue");
        second.edit("currency", cny.getPkValue());
        System.out.println("second record for CNY saved: " + second.operate("save").isSuccess() + " " + second.shown());
    }
}
