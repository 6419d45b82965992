/*
 * Runs MpdmDataInitExecTask over rows of t_mpdm_datainitconfig and reads back each row's exec
 * status, exec count and result. cfg inserts a row, row renders it as status, count, ":" and
 * result, and failed checks the error form of that text. The first test shows which rows of an app
 * get run and how success, failure, a missing or wrong plugin class and thread mode are recorded.
 * The second takes the per-config DLock first, to show that a row finished while the task waited
 * for that lock is not run again.
 */
package kd.bd.mpdm.mservice.init;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bd.mpdm.mservice.init.impl.AbstractDataInitImpl;
import kd.bd.mpdm.mservice.init.impl.ReportExtModelDataInitImpl;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.DispatchServiceHelper;

class MpdmDataInitExecTaskTest extends TestBase {
    /**
     * Its execInit does nothing, so a row naming this class is expected to end as a success,
     * "C1:ok".
     */
    public static class Ok extends AbstractDataInitImpl {
        public void execInit(Long id) {
        }
    }

    private static long cfg(String app, String st, String exec, int count, boolean thread, String plugin) {
        long id = id();
        sql("insert into t_mpdm_datainitconfig (fid, fstatus, fexecstatus, fexeccount, fisthreadmode, fplugin, fappnum)"
                + " values (?, ?, ?, ?, ?, ?, ?)", id, st, exec, count, thread, plugin, app);
        return id;
    }

    /**
     * A row with status C, count 1 and result "ok" renders as "C1:ok"; a null result becomes
     * empty, as in "A0:".
     */
    private static String row(long id) {
        return (String) one("select fexecstatus || fexeccount || ':' || coalesce(fexecresult, '') as x"
                + " from t_mpdm_datainitconfig where fid = ?", id);
    }

    private static void failed(long id, String count, String text) {
        // For example, failed(failing, "3", ...) expects "D3:" followed by the fixed error prefix,
        // with the given text somewhere after it; the row text doubles as the assertion message.
        assertTrue(row(id).startsWith("D" + count + ":发生错误：") && row(id).contains(text), row(id));
    }

    @Test
    void executeRunsPendingConfigsOfTheApp() throws Exception {
        String app = "t" + id(), ok = Ok.class.getName(), rpt = ReportExtModelDataInitImpl.class.getName();
        // Only status C rows of this app are expected to run: draft (status A) and other (another
        // app number) stay "A0:". A failed row with count 2 is retried and its count rises to 3,
        // but one with count 7 is left as "D7:". notImpl names a class that does not extend
        // AbstractDataInitImpl, missing names no class at all, and thread runs in thread mode.
        long done = cfg(app, "C", "A", 0, false, ok), failing = cfg(app, "C", "D", 2, false, rpt),
                notImpl = cfg(app, "C", "A", 0, false, "java.lang.Object"), missing = cfg(app, "C", "A", 0, false, "no.Such"),
                tooMany = cfg(app, "C", "D", 7, false, ok), draft = cfg(app, "A", "A", 0, false, ok),
                other = cfg(app + "x", "C", "A", 0, false, ok), thread = cfg(app, "C", "A", 0, true, rpt);
        // Rows whose plugin is ReportExtModelDataInitImpl call this service; the text returned by
        // execUpdate is expected to end up in their error result.
        DispatchServiceHelper.register("mpscmm", "msplan", "IReportExtModelHisDataUpdate", new Object() {
            public String execUpdate() {
                return "msplan says no";
            }
        });
        new MpdmDataInitExecTask().execute(RequestContext.get(), Collections.singletonMap("appnumber", app));
        assertEquals("C1:ok", row(done));
        failed(failing, "3", "msplan says no");
        failed(notImpl, "1", "未继承");
        failed(missing, "1", "ClassNotFoundException");
        assertEquals("D7:|A0:|A0:", row(tooMany) + "|" + row(draft) + "|" + row(other));
        // The thread-mode row finishes on another thread, so the test polls every 50 ms, for at
        // most 100 × 50 ms = 5 s, while its status still starts with B.
        for (int i = 0; i < 100 && row(thread).startsWith("B"); i++) {
            Thread.sleep(50);
        }
        failed(thread, "1", "msplan says no");
    }

    @Test
    void configDoneByAnotherInstanceWhileWaitingForItsLockIsNotRunAgain() throws Exception {
        String app = "t" + id();
        long cfg = cfg(app, "C", "A", 0, false, Ok.class.getName());
        // The task's lock for a config is named "mmc-datainit-exec-" plus the config id; holding
        // it here makes the task wait.
        DLock other = DLock.create("mmc-datainit-exec-" + cfg);
        other.tryLock();
        Thread task = new Thread(() -> new MpdmDataInitExecTask().execute(null, Collections.singletonMap("appnumber", app)));
        task.start();
        // The loop relies on the task's timed wait being its wait for that lock, so the row is
        // changed only once the task is blocked.
        while (task.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        // Marks the row as already done by the other holder; after the unlock the task must read
        // this state and leave "C1:other" untouched.
        sql("update t_mpdm_datainitconfig set fexecstatus = 'C', fexeccount = 1, fexecresult = 'other' where fid = ?", cfg);
        other.unlock();
        task.join();
        assertEquals("C1:other", row(cfg));
    }
}
