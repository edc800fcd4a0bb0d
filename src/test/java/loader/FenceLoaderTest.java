/*
 * Tests a fence loader that turns position fixes into enter and leave states against fences parsed
 * from text lines, and tests the parser's rejection of malformed lines. A loader built with counts
 * 2 and 3 enters after two fixes in a row in one fence and leaves after three fixes in a row
 * outside. A fix back inside cancels a pending leave. A freshly parsed copy of the current fence's
 * line keeps the state, while a different fence covering the same area is left.
 */
package loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import app.fence.Fence;

public class FenceLoaderTest {
    /**
     * The test fixes show how the bounds are used: 10.5,20.5 lies within a's 10..11 and 20..21,
     * and 12.5,20.5 lies within b's 12..13 and 20..21.
     */
    final Fence a = Fence.parse("1,A,10,11,20,21,5:2:1000:0");
    final Fence b = Fence.parse("1,B,12,13,20,21,5:2:1000:0");

    @Test
    public void entersAfterTwoFixesInOneFenceAndLeavesAfterThreeOutside() {
        FenceLoader loader = new FenceLoader("specific_1", 2, 3);
        loader.setFences(Arrays.asList(a, b));
        assertEquals(FenceLoader.ENTERING, loader.locate(10.5, 20.5));
        // a fix in another fence starts the count again
        assertEquals(FenceLoader.ENTERING, loader.locate(12.5, 20.5));
        assertEquals(FenceLoader.ENTERED, loader.locate(12.6, 20.5));
        assertEquals(b, loader.getCurrentFence());
        // With a leave count of 3, the first two outside fixes only give LEAVING.
        assertEquals(FenceLoader.LEAVING, loader.locate(0, 0));
        assertEquals(FenceLoader.LEAVING, loader.locate(0, 0));
        // back inside before the third: still in
        assertEquals(FenceLoader.INSIDE, loader.locate(12.5, 20.5));
        // The fix inside reset the outside count, so only the third of these outside fixes reaches
        // LEFT.
        loader.locate(0, 0);
        loader.locate(0, 0);
        assertEquals(FenceLoader.LEFT, loader.locate(0, 0));
        assertNull(loader.getCurrentFence());
        // Once the loader has left, further outside fixes report OUTSIDE rather than LEFT again.
        assertEquals(FenceLoader.OUTSIDE, loader.locate(0, 0));
    }

    /** A reload (on foreground, every 10 minutes) parses the file anew into new fence objects. */
    @Test
    public void theSameFenceInAReloadedFileKeepsTheFixesInside() {
        FenceLoader loader = new FenceLoader("specific_1", 2, 3);
        loader.setFences(Arrays.asList(a, b));
        loader.locate(10.5, 20.5);
        assertEquals(FenceLoader.ENTERED, loader.locate(10.5, 20.5));
        loader.setFences(Arrays.asList(Fence.parse("1,A,10,11,20,21,5:2:1000:0"), b));
        assertEquals(FenceLoader.INSIDE, loader.locate(10.5, 20.5));
        // another fence in its place is left
        loader.setFences(Arrays.asList(Fence.parse("1,C,10,11,20,21,5:2:1000:0")));
        loader.locate(10.5, 20.5);
        loader.locate(10.5, 20.5);
        assertEquals(FenceLoader.LEFT, loader.locate(10.5, 20.5));
    }

    @Test
    public void linesThatAreNotFencesParseToNull() {
        // Too few fields, a non-numeric bound and an entry with only two colon-separated parts
        // each yield null instead of a fence.
        assertNull(Fence.parse("1,A,10,11,20"));
        assertNull(Fence.parse("1,A,10,11,20,x,5:2:1000:0"));
        assertNull(Fence.parse("1,A,10,11,20,21,5:2"));
        // Entries are split on ';', and the test pins the priority of the first parsed entry at 2.
        assertEquals(2, Fence.parse("1,A,10,11,20,21,3:1:0:0;5:2:0:0").entries.get(0).priority);
    }
}
