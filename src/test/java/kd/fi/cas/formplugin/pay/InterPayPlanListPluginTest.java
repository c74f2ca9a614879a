/*
 * Checks that the inter pay plan list shows only the plans of bank orgs the user has permission
 * for. Two orgs marked fisbank each own one plan, permission is granted on one of them, and the
 * list must contain just that org's plan.
 */
package kd.fi.cas.formplugin.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Host;

class InterPayPlanListPluginTest {

    @Test
    void thePlanListShowsTheGrantedBankOrgsPlans() {
        Host.reset();
        Host.login(1L);
        DynamicObject granted = Host.add("bos_org", "name", "资金中心", "fisbank", true);
        DynamicObject other = Host.add("bos_org", "name", "分部", "fisbank", true);
        // Permission covers granted only, so P2 under other must not be listed.
        Host.grant(1L, "cas", "cas_interpayplan", "47150e89000000ac", granted.getPkValue());
        DynamicObject plan = Host.add("cas_interpayplan", "billno", "P1", "org", granted.getPkValue());
        Host.add("cas_interpayplan", "billno", "P2", "org", other.getPkValue());
        assertEquals(Collections.singletonList(plan.getPkValue()), Host.list("bos_list", "cas_interpayplan").rows().stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }
}
