package kd.bd.mpdm.mservice.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bd.mpdm.common.utils.DateUtils;

class OrderBookDateServiceImplTest extends TestBase {
    private static final Date OLD = java.sql.Date.valueOf("2021-02-03");
    private final OrderBookDateServiceImpl service = new OrderBookDateServiceImpl();
    private final long[] e = {id(), id(), id()};

    /** Entries 0 and 2 without dates, entry 1 begun and closed on OLD. */
    @BeforeEach
    void order() {
        sql("INSERT INTO t_pom_mftorder (fid) VALUES (?)", e[0]);
        for (int k = 0; k < 3; k++) {
            sql("INSERT INTO t_pom_mftorder_treeentryentity (fentryid, fid, fbeginbookdate, fclosebookdate) VALUES (?, ?, ?, ?)",
                    e[k], e[0], k == 1 ? OLD : null, k == 1 ? OLD : null);
        }
    }

    private Object date(String field, int i) {
        return one("SELECT f" + field + " AS x FROM t_pom_mftorder_treeentryentity WHERE fentryid = ?", e[i]);
    }

    @Test
    void modBookDateSetsTodayOnThoseEntriesKeepsValuesAndClearsOnUn() {
        service.modBookDate(new HashSet<>(Arrays.asList(e[0], e[1])), "beginbookdate", "pom_mftorder", "beginwork");
        assertEquals(DateUtils.getShortDate(new Date()), date("beginbookdate", 0));
        assertEquals(OLD, date("beginbookdate", 1));
        assertNull(date("beginbookdate", 2));
        service.modBookDate(new HashSet<>(Arrays.asList(e[1])), "beginbookdate", "pom_mftorder", "unbeginwork");
        assertNull(date("beginbookdate", 1));
    }

    @Test
    void getCloseBookDateGivesStoredOrTodayWithoutSaving() {
        Map<Long, Date> dates = service.getCloseBookDate("pom_mftorder", new HashSet<>(Arrays.asList(e[0], e[1])));
        assertEquals(DateUtils.getShortDate(new Date()), dates.get(e[0]));
        assertEquals(OLD, dates.get(e[1]));
        assertNull(date("closebookdate", 0));
    }
}
