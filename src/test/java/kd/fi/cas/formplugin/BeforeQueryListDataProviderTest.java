/*
 * Tests the base class that list providers extend to pull a date range out of a list's filters.
 * setUp seeds four check records, three described 收款 on different days and one 付款, then opens
 * their list. filter appends QFilters to the list's show parameter before list.rows runs the
 * provider. The Provider subclass records two things the base class exposes during doProcess: the
 * org ids matched by a condition and the filter properties left after deleteQFilters. It calls
 * backFilters in after.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.helper.TmcAppCache;
import stubs.host.Host;

class BeforeQueryListDataProviderTest {
    private DynamicObject org;
    private ListView list;

    /** A list's provider, as the lists of the module write theirs. */
    static class Provider extends BeforeQueryListDataProvider {
        /**
         * Ids returned by getOrgIds for org number O1 during doProcess.
         */
        List<Long> orgIds;
        /**
         * Properties of the filters still present right after deleteQFilters.
         */
        List<String> duringProcess;

        Provider(String clazzName) {
            setClazzName(clazzName);
        }

        @Override
        protected String[] getDynamicFields() {
            return new String[]{"description"};
        }

        @Override
        public void doProcess() {
            orgIds = getOrgIds(new QFilter("org.number", "=", "O1"));
            deleteQFilters();
            duringProcess = getQFilters().stream().map(QFilter::getProperty).collect(Collectors.toList());
        }

        @Override
        protected void after() {
            backFilters();
        }
    }

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        org = Host.add("bos_org", "number", "O1");
        for (String day : new String[]{"2026-12-01", "2026-12-05", "2026-12-10"}) {
            Host.add("cas_bankvccheck", "bizdate", Date.valueOf(day), "description", "收款");
        }
        Host.add("cas_bankvccheck", "bizdate", Date.valueOf("2026-12-05"), "description", "付款");
        list = Host.list("bos_list", "cas_bankvccheck");
    }

    private void filter(QFilter... filters) {
        list.getFormShowParameter().getListFilterParameter().getQFilters().addAll(Arrays.asList(filters));
    }

    private List<Object> days(List<DynamicObject> rows) {
        return rows.stream().map(r -> new Date(r.getDate("bizdate").getTime()).toString()).sorted().collect(Collectors.toList());
    }

    @Test
    void aDateRangeBecomesTheProvidersBoundsAndLeavesTheQueryWhileTheOtherFiltersStay() {
        filter(new QFilter("bizdate", ">=", Date.valueOf("2026-12-05")).and("bizdate", "<", Date.valueOf("2026-12-10")),
                new QFilter("description", "=", "收款"));
        Provider provider = new Provider("");
        // Three rows come back, all the 收款 records including the ones outside the dates, so the
        // description filter applies and the date range does not.
        assertEquals(3, list.rows(provider).size());
        assertEquals(Date.valueOf("2026-12-05"), provider.dateFilterBegin);
        // The exclusive bound of less than the tenth becomes the last second of the ninth.
        assertEquals(Timestamp.valueOf("2026-12-09 23:59:59"), new Timestamp(provider.dateFilterEnd.getTime()));
        assertEquals(Collections.singletonList(org.getPkValue()), new ArrayList<>(provider.orgIds));
        // No filter remains inside doProcess once deleteQFilters has run.
        assertEquals(Collections.emptyList(), provider.duringProcess);
    }

    @Test
    void aLoneDateConditionIsTakenToo() {
        filter(new QFilter("bizdate", ">=", Date.valueOf("2026-12-05")));
        Provider provider = new Provider("");
        list.rows(provider);
        assertEquals(Date.valueOf("2026-12-05"), provider.dateFilterBegin);
        assertEquals(Collections.emptyList(), provider.duringProcess);
    }

    @Test
    void aDateFilterWithoutAValueIsRefusedOnTheCheckList() {
        // A date condition without a value raises a KDBizException with the prompt to choose a
        // date, even when it is combined with another condition.
        filter(new QFilter("bizdate", ">=", null).and("description", "=", "收款"));
        KDBizException refused = assertThrows(KDBizException.class, () -> list.rows(new Provider("")));
        assertEquals("请选择过滤日期！", refused.getMessage());
    }

    @Test
    void aCachedPageKeepsItsFiltersButTheCheckListDropsItsDates() {
        filter(new QFilter("bizdate", ">=", Date.valueOf("2026-12-05")).and("bizdate", "<", Date.valueOf("2026-12-11")));
        // An entry under the list's page id in this cache is what makes the page count as cached.
        TmcAppCache.get("cas", "listquery", "query").put(list.getPageId(), "cached");
        Provider provider = new Provider("");
        // For a provider with an empty class name, the dates still filter the rows and no begin
        // bound is taken. days sorts its output, so row order is not part of the check.
        assertEquals(Arrays.asList("2026-12-05", "2026-12-05", "2026-12-10"), days(list.rows(provider)));
        assertNull(provider.dateFilterBegin);
        // A provider named BankVCCheckList drops the date conditions and gets all four records.
        assertEquals(4, list.rows(new Provider("BankVCCheckList")).size());
    }
}
