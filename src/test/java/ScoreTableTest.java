/*
 * Exercises ScoreTable directly, with a single table and small sizes. Empty slots show the default
 * name "-" and the default value, a true last argument keeps higher values first, and false keeps
 * lower values first.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** ScoreTable 需要记录存储，所以也在启动的模拟器中运行 */
public class ScoreTableTest extends MidletTestCase {

    @Test
    public void insertKeepsTheOrderAndIsQualifiedComparesWithTheLast() throws Exception {
        ScoreTable high = new ScoreTable("high", "-", 0, 1, 3, true);
        high.insert(0, "a", 5);
        high.insert(0, "b", 9);
        // An empty name is stored as a single space.
        high.insert(0, "", 7);
        high.insert(0, "d", 1);
        assertEquals("b", high.getName(0, 0));
        assertEquals(" ", high.getName(0, 1));
        assertEquals(5, high.getValue(0, 2));
        // isQualified compares with the last entry: 5 equals the third value and does not qualify,
        // while 6 does.
        assertFalse(high.isQualified(0, 5));
        assertTrue(high.isQualified(0, 6));

        ScoreTable low = new ScoreTable("low", "-", 100, 1, 3, false);
        low.insert(0, "a", 50);
        low.insert(0, "b", 20);
        // In ascending order the slots end up holding 20, 50 and the default 100, so 200 does not
        // get a place.
        low.insert(0, "c", 200);
        assertEquals(20, low.getValue(0, 0));
        assertEquals(50, low.getValue(0, 1));
        assertEquals(100, low.getValue(0, 2));
        assertTrue(low.isQualified(0, 99));
        // 99 beats the last value, 100, but 100 itself does not.
        assertFalse(low.isQualified(0, 100));
    }

    @Test
    public void savedTableIsReadBackAndAnotherShapeStartsAfresh() throws Exception {
        ScoreTable table = new ScoreTable("saved", "-", 0, 1, 5, true);
        table.insert(0, "vito", 42);
        table.save();

        ScoreTable again = new ScoreTable("saved", "-", 0, 1, 5, true);
        assertEquals("vito", again.getName(0, 0));
        assertEquals(42, again.getValue(0, 0));
        assertEquals("-", again.getName(0, 1));

        // A stored table of five slots is not reused for a four-slot table: every slot goes back
        // to the defaults.
        ScoreTable reshaped = new ScoreTable("saved", "-", 0, 1, 4, true);
        assertEquals("-", reshaped.getName(0, 0));
        assertEquals(0, reshaped.getValue(0, 0));
    }
}
