/*
 * Runs the two scheduled tasks and their services against the example records, which are reloaded
 * before each test, and checks record entries through JDBC. Each check reads one record entry as
 * amount/overdue amount/closed, so "500/200/false" means amount 500, overdue 200, still open.
 * Tests seed changes with sql(), then either run a task as the scheduler does or build a service
 * through BeanFactory and call it directly.
 */
package kd.fi.dcm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Set;

import org.h2.api.Trigger;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.dcm.business.task.impl.RecordUnColseServiceImpl;
import kd.fi.dcm.business.task.impl.RecordUpdateServiceImpl;
import kd.fi.dcm.common.dev.BeanFactory;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;

/**
 * The record tasks on examples/records.sql, run as the scheduler runs them.
 */
class RecordTasksTest {

    /** Deletes the record of an entry as soon as the entry is updated, so the record's save fails. */
    public static class DeleteRecordTrigger implements Trigger {
        @Override
        public void fire(Connection connection, Object[] oldRow, Object[] newRow) throws SQLException {
            // newRow[1] is the entry's second column, its owning record id, as in the insert of
            // entry 22 for record 2. Deleting that record makes the later record save fail.
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM t_dcm_collrecord WHERE fid = ?")) {
                statement.setObject(1, newRow[1]);
                statement.executeUpdate();
            }
        }
    }

    @BeforeEach
    void loadExample() {
        // Dropping everything first keeps each test free of rows changed by earlier tests.
        sql("DROP ALL OBJECTS", "RUNSCRIPT FROM 'examples/records.sql'");
    }

    @Test
    void updateTaskRefreshesOpenEntriesOfRecordsInCollection() {
        run(new RecordUpdateTask());
        // Open entries get fresh amounts. Closed entries 12 and 13 keep theirs, and entry 31 stays
        // at zero.
        assertEquals("500/200/false", entry(11));
        assertEquals("600/0/false", entry(21));
        assertEquals("100/100/true", entry(12));
        assertEquals("0/0/true", entry(13));
        assertEquals("0/0/false", entry(31));
    }

    @Test
    void manualUpdateRefreshesOnlyTheGivenEntries() {
        RecordUpdateServiceImpl service = BeanFactory.getBean(RecordUpdateServiceImpl.class,
            new Object[] {new TaskContext(), new TaskResult()});
        // Manual mode with {13} refreshes that entry although it is closed, and leaves open entry
        // 11 at zero.
        service.getRecordUpdateDo().setByManual(Boolean.TRUE);
        service.getRecordUpdateDo().setUpdateEntryIds(Set.of(13L));
        service.executeByManual();
        assertEquals("400/150/true", entry(13));
        assertEquals("0/0/false", entry(11));
    }

    @Test
    void amountsWithoutUsableMappingStayAsTheyAre() {
        // These statements break one mapping's source field, remove mapping 3 and add entry 22
        // with no source entry data. Amounts the task cannot map keep their seeded 9 or 5, while
        // entry 11's overdue amount still becomes 200.
        sql("UPDATE t_botp_convertrulefieldmap SET fsourcefield = 'nosuchfield' WHERE fentryid = 1",
            "DELETE FROM t_botp_convertrulefieldmap WHERE fentryid = 3",
            "UPDATE t_dcm_collrecordsrcentry SET fsrcamount = 9 WHERE fentryid IN (11, 21)",
            "INSERT INTO t_dcm_collrecordsrcentry VALUES (22, 2, 'demo_salebill', 1003, NULL, NULL, NULL, 5, 5, FALSE)");
        run(new RecordUpdateTask());
        assertEquals("9/200/false", entry(11));
        assertEquals("9/0/false", entry(21));
        assertEquals("5/5/false", entry(22));
    }

    @Test
    void aSecondRunOfTheSameServiceWritesOnlyItsOwnRecords() {
        RecordUpdateServiceImpl service = BeanFactory.getBean(RecordUpdateServiceImpl.class,
            new Object[] {new TaskContext(), new TaskResult()});
        service.execute();
        sql("UPDATE t_dcm_collrecordsrcentry SET fsrcamount = 7, fisclose = TRUE WHERE fentryid = 11");
        // The second run on the same instance leaves entry 11 as it was set between runs, closed
        // with amount 7, and keeps the 200 from the first run.
        service.execute();
        assertEquals("7/200/true", entry(11));
    }

    @Test
    void missingSourceEntityFailsNamingTheRuleAndWritesNothing() {
        // With every bill entity cleared, the failure message names one conversion rule in
        // brackets, and no amounts are written.
        sql("UPDATE t_dcm_collrecordsrcentry SET fbillentity = NULL");
        KDBizException ex = assertThrows(KDBizException.class, () -> run(new RecordUpdateTask()));
        assertTrue(ex.getMessage().matches(".*\\[demo_rule_(entry|bill)\\].*"), ex.getMessage());
        assertEquals("0/0/false", entry(11));
    }

    @Test
    void failedSaveRollsBackTheAmounts() {
        // The trigger fires on the first amount update, so the save throws and both entries roll
        // back to 0/0/false.
        sql("CREATE TRIGGER t_delete_record AFTER UPDATE ON t_dcm_collrecordsrcentry FOR EACH ROW CALL '"
            + DeleteRecordTrigger.class.getName() + "'");
        assertThrows(KDBizException.class, () -> run(new RecordUpdateTask()));
        assertEquals("0/0/false", entry(11));
        assertEquals("0/0/false", entry(21));
    }

    @Test
    void unCloseTaskReopensEntriesMeetingTheCloseConditionAndRefreshesThem() {
        // Entry 13 is reopened with refreshed amounts, entry 12 stays closed, and open entry 11 is
        // untouched.
        run(new RecordUnCloseTask());
        assertEquals("400/150/false", entry(13));
        assertEquals("100/100/true", entry(12));
        assertEquals("0/0/false", entry(11));
    }

    @Test
    void aSecondUnCloseRunReopensOnlyWhatMeetsTheConditionThen() {
        RecordUnColseServiceImpl service = BeanFactory.getBean(RecordUnColseServiceImpl.class,
            new Object[] {new TaskContext(), new TaskResult()});
        service.execute();
        // Closing 13 again and zeroing its source overdue amount makes the condition fail, so the
        // second run leaves it closed with the first run's 400/150.
        sql("UPDATE t_dcm_collrecordsrcentry SET fisclose = TRUE WHERE fentryid = 13",
            "UPDATE t_demo_salebillentry SET foveramount = 0 WHERE fentryid = 100301");
        service.execute();
        assertEquals("400/150/true", entry(13));
    }

    @Test
    void closeConditionRowsAreAnded() {
        // The second row requires amount > 400. Entry 13's amount is 400, so the AND fails and it
        // stays closed at 0/0.
        sql("UPDATE t_dcm_recordstrategy SET fcloserecordfilterval_tag = '[{\"fieldName\": \"entry.overamount\", "
            + "\"compareType\": \">\", \"value\": 0}, {\"fieldName\": \"entry.amount\", \"compareType\": \">\", \"value\": 400}]'");
        run(new RecordUnCloseTask());
        assertEquals("0/0/true", entry(13));
    }

    @Test
    void strategyWithoutCloseConditionFailsTheRunButOthersAreProcessed() {
        // Strategy 2 has no close condition. Its record 4, with closed entry 41, fails the run,
        // yet entry 13 under the first strategy is still reopened.
        sql("INSERT INTO t_dcm_recordstrategy VALUES (2, TRUE, 'demo_salebill', NULL)",
            "INSERT INTO t_dcm_collrecord VALUES (4, 2, 2)",
            "INSERT INTO t_dcm_collrecordsrcentry VALUES (41, 4, 'demo_salebill', 1001, 'entry', 100101, 'demo_rule_entry', 0, 0, TRUE)");
        assertThrows(KDBizException.class, () -> run(new RecordUnCloseTask()));
        assertEquals("0/0/true", entry(41));
        assertEquals("400/150/false", entry(13));
    }

    private static void run(AbstractTask task) {
        task.execute(new RequestContext(), new HashMap<>());
    }

    private static void sql(String... statements) {
        // All statements run on one connection: the thread's transaction if one is open, otherwise
        // a new connection that is closed afterwards.
        DB.execute(connection -> {
            try (Statement statement = connection.createStatement()) {
                for (String sql : statements) {
                    statement.execute(sql);
                }
            }
            return null;
        });
    }

    /** amount/overdue amount/closed of a record entry */
    private static String entry(long entryId) {
        return DB.execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                "SELECT fsrcamount, fsrcoveramount, fisclose FROM t_dcm_collrecordsrcentry WHERE fentryid = ?")) {
                statement.setLong(1, entryId);
                try (ResultSet row = statement.executeQuery()) {
                    // The entry must exist. stripTrailingZeros makes 500.00 print as 500.
                    row.next();
                    return row.getBigDecimal(1).stripTrailingZeros().toPlainString() + "/"
                        + row.getBigDecimal(2).stripTrailingZeros().toPlainString() + "/" + row.getBoolean(3);
                }
            }
        });
    }
}
