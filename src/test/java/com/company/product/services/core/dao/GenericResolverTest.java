/*
 * Tests the GenericResolver bean from the shared test context against the database, with three
 * TestItem rows rebuilt before each test: Alpha/fruit/10, beta/fruit/20 and Gamma%/veg/30. The
 * tests cover lookups, literal LIKE searches, conversion of client filters with paging and
 * sorting, aggregates, transaction propagation and ten concurrent read transactions. Every
 * expected value is derived from that fixture.
 */
package com.company.product.services.core.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestProgram;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The GenericResolver bean of the program's context on the program's database.
 */
class GenericResolverTest {
    private GenericResolver gr;
    private TestItem alpha;
    private TestItem beta;
    private TestItem gamma;

    @BeforeEach
    void items() throws Exception {
        gr = TestProgram.context().getBean(GenericResolver.class);
        // The counts of 3 in later tests rely on this call leaving no TestItem rows before the
        // three saves.
        gr.removeByAttribute(TestItem.class, null);
        alpha = gr.save(TestItem.of("Alpha", "fruit", 10).setUuid("u-1"));
        beta = gr.save(TestItem.of("beta", "fruit", 20).setUuid("u-2"));
        // gamma shares uuid u-2 with beta, so getByUuid on u-2 finds two rows; the '%' in its name
        // must match only as a literal character.
        gamma = gr.save(TestItem.of("Gamma%", "veg", 30).setUuid("u-2"));
    }

    private static List<String> names(List<?> items) {
        return items.stream().map(i -> ((TestItem) i).getName()).collect(Collectors.toList());
    }

    private static DataFilterCriterion criterion(DataFilterCriterion.TYPE type, String name, Object value) {
        return new DataFilterCriterion().setType(type).setName(name).setValue(value);
    }

    private static DataFilterCriterion group(DataFilterCriterion.TYPE type, DataFilterCriterion... children) {
        return new DataFilterCriterion().setType(type).setCriteria(new ArrayList<>(Arrays.asList(children)));
    }

    @Test
    void getByIdNameAndUuid() throws Exception {
        assertEquals("Alpha", gr.get(TestItem.class, alpha.getId()).getName());
        assertEquals(Arrays.asList("Alpha", "beta"), names(gr.get(TestItem.class, alpha.getId(), beta.getId())));
        // ALPHA finds Alpha, so the name lookup ignores case.
        assertEquals(alpha.getId(), gr.getByName(TestItem.class, "ALPHA").getId());
        assertEquals(alpha.getId(), gr.getByUuid(TestItem.class, "u-1").getId());
        assertNull(gr.getByUuid(TestItem.class, "u-9"));
        assertThrows(NonUniqueItemException.class, () -> gr.getByUuid(TestItem.class, "u-2"));
        assertTrue(gr.exists(TestItem.class, gamma.getId()));
        assertTrue(gr.exists(TestItem.class, "category", "veg"));
        assertThrows(FeatureNotSupportedException.class, () -> gr.exists(TestItem.class, "category"));
    }

    @Test
    void searchesMatchLiterallyAndIgnoreCaseWhereAsked() {
        // L finds Alpha through its lowercase l, so this search ignores case. A lone % finds only
        // Gamma%, so it is escaped rather than used as a wildcard.
        assertEquals(List.of("Alpha"), names(gr.searchByPartialName(TestItem.class, "L")));
        assertEquals(List.of("Gamma%"), names(gr.searchByPartialName(TestItem.class, "%")));
        assertEquals(List.of("beta"), names(gr.searchByStartingSortedByName(TestItem.class, "BE", "name")));
        assertEquals(List.of("Alpha"), names(gr.searchByEndingSortedByName(TestItem.class, "pha", "name")));
        // With Restriction.create(name, true, false), LP finds nothing even though Alpha contains
        // lp, so that restriction compares case exactly.
        assertEquals(List.of("Alpha"), names(gr.searchByPartial(TestItem.class, "LP", Restriction.asc("name"))));
        assertEquals(List.of(), names(gr.searchByPartial(TestItem.class, "LP", Restriction.create("name", true, false))));
    }

    @Test
    void aClientFilterSelectsSortsAndPages() throws Exception {
        // The EQ on nothing maps to no field and is dropped at both levels, which leaves one
        // top-level OR. That OR matches Gamma% by category veg, and beta by amount above 10 and a
        // name containing et. Sorted by amount descending, one item per page, the first page is
        // Gamma% and the total is 2.
        DataFilter client = new DataFilter().setSort("amount").setSortAsc(false).setCount(1).setCriteria(new ArrayList<>(List.of(
                group(DataFilterCriterion.TYPE.OR,
                        criterion(DataFilterCriterion.TYPE.EQ, "category", "veg"),
                        group(DataFilterCriterion.TYPE.AND,
                                criterion(DataFilterCriterion.TYPE.GT, "AMOUNT", "10"),
                                criterion(DataFilterCriterion.TYPE.ILIKE, "name", "ET"),
                                criterion(DataFilterCriterion.TYPE.EQ, "nothing", "x"))),
                criterion(DataFilterCriterion.TYPE.EQ, "nothing", "x"))));

        Filter filter = FilterUtils.convertCriteria(TestItemFilter.class, client);
        ListResult page = gr.getList(TestItem.class, filter);

        assertEquals(1, filter.getCriteria().size());
        assertEquals(2, page.getTotalCount());
        assertEquals(List.of("Gamma%"), names(page.getItems()));
        // Start 1 gives the second row, beta; getIdList keeps the same descending order of
        // amounts.
        assertEquals(List.of("beta"), names(gr.getList(TestItem.class, filter.setStart(1)).getItems()));
        assertEquals(List.of(gamma.getId(), beta.getId()), gr.getIdList(TestItem.class, filter.setStart(0).setCount(5)).getItems());

        // BETWEEN 15 and 30 keeps beta and Gamma%, which shows that 30 is included, and NOT IN
        // beta leaves only Gamma%.
        DataFilter between = new DataFilter().setSorts(List.of("name")).setSortsAsc(List.of(true)).setUseUnlimitedCount(true)
                .setCriteria(new ArrayList<>(List.of(
                        new DataFilterCriterion().setType(DataFilterCriterion.TYPE.BETWEEN).setName("amount").setValues(List.of("15", "30")),
                        group(DataFilterCriterion.TYPE.NOT, new DataFilterCriterion().setType(DataFilterCriterion.TYPE.IN)
                                .setName("name").setValues(List.of("beta"))))));
        assertEquals(List.of("Gamma%"), names(gr.getList(TestItem.class, FilterUtils.convertCriteria(TestItemFilter.class, between)).getItems()));
        // LT 10 excludes Alpha at exactly 10, so nothing matches.
        assertEquals(0, gr.getList(TestItem.class, FilterUtils.convertCriteria(TestItemFilter.class,
                new DataFilter().setCount(5).setCriteria(new ArrayList<>(List.of(criterion(DataFilterCriterion.TYPE.LT, "amount", "10"))))))
                .getTotalCount());

        // NIN with no values excludes nothing, so all three rows count.
        Filter notInNothing = Filter.create().setUseUnlimitedCount(true).setCriteria(new ArrayList<>(List.of(
                new FilterCriterion().setType(FilterCriterion.TYPE.NIN).setName("name"))));
        assertEquals(3, gr.getList(TestItem.class, notInNothing).getTotalCount());
        assertEquals(20L, FilterUtils.getBasicFilterValue("20", long.class));
    }

    @Test
    void wrongFiltersAreRefused() throws Exception {
        // An AND group that also carries a property name is refused, and so is sorting by a name
        // the enum does not know.
        DataFilter named = new DataFilter().setCount(5).setCriteria(new ArrayList<>(List.of(
                group(DataFilterCriterion.TYPE.AND).setName("name"))));
        assertThrows(RuntimeException.class, () -> FilterUtils.convertCriteria(TestItemFilter.class, named));
        assertThrows(IllegalArgumentException.class, () -> FilterUtils.convertCriteria(TestItemFilter.class,
                new DataFilter().setSort("unknown")));
    }

    @Test
    void countsSumsAndValues() {
        assertEquals(3, gr.getInstanceCount(TestItem.class));
        assertEquals(2, gr.getInstanceCount(TestItem.class, null, "category", "fruit"));
        List<Object[]> byCategory = gr.getInstanceCountByCategory(TestItem.class, null, "category");
        // Each row is [category, count]; the fruit count is summed as a long, so the numeric type
        // the database returns does not matter.
        assertEquals(2L, byCategory.stream().filter(row -> row[0].equals("fruit")).mapToLong(row -> ((Number) row[1]).longValue()).sum());
        assertEquals(2, gr.getUniqueValues(TestItem.class, "category").size());
        // The amounts of the fruit rows add up to 10 + 20 = 30.
        assertEquals(30L, gr.getSum(TestItem.class, null, "amount", "category", "fruit"));
        // gamma was saved last, so its generated id is the maximum.
        assertEquals(gamma.getId(), gr.max(TestItem.class, null));
        List<String> seen = new ArrayList<>();
        gr.iterateAll(TestItem.class, item -> seen.add(item.getName()));
        assertEquals(3, seen.size());
    }

    @Test
    void writeInNewCommitsAlthoughTheCallerRollsBack() throws Exception {
        // outer is saved in the caller's transaction and inner commits in its own through
        // writeInNew. The exception then rolls back only the outer transaction, so inner alone
        // remains with category tx.
        assertThrows(IllegalStateException.class, () -> gr.write(() -> {
            gr.save(TestItem.of("outer", "tx", 1));
            gr.writeInNew(() -> gr.save(TestItem.of("inner", "tx", 2)));
            throw new IllegalStateException("roll back");
        }));

        assertEquals(List.of("inner"), names(gr.getMultipleByAttribute(TestItem.class, null, "category", "tx")));
        // Removes every TestItem, inner included, since inner survived the rollback.
        gr.remove(gr.getAll(TestItem.class).toArray(new TestItem[0]));
        assertFalse(gr.exists(TestItem.class, "name", "inner"));
    }

    /**
     * Each of the ten tasks waits at the barrier inside readAndReturn, so all ten read
     * transactions must be open at once. If fewer could be open together, await would time out
     * after 30 seconds and count.get would throw.
     */
    @Test
    void tenTransactionsRunAtOnceOnThePoolOfTen() throws Exception {
        int size = 10;
        CyclicBarrier together = new CyclicBarrier(size);
        ExecutorService threads = Executors.newFixedThreadPool(size);
        try {
            List<Future<Object>> counts = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                counts.add(threads.submit(() -> gr.readAndReturn(() -> {
                    together.await(30, TimeUnit.SECONDS);
                    return gr.getInstanceCount(TestItem.class);
                })));
            }
            for (Future<Object> count : counts) {
                assertEquals(3L, ((Number) count.get()).longValue());
            }
        } finally {
            // shutdownNow interrupts any task still waiting at the barrier.
            threads.shutdownNow();
        }
    }
}
