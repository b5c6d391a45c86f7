import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Walker.isBlocked against the tile flags of a 3x3 map: the walker's box (3 px either side, 6 px up
 * from its feet) is tested in the centre cell, whose flag changes from case to case.
 */
public class TileFlagsTest {
    private final Walker walker = new Walker(null, null, null, null);
    private final byte[] flags = new byte[9];

    @Before
    public void map() throws Exception {
        java.util.Arrays.fill(flags, (byte) -1);
        TileMap map = TileMap.getInstance();
        Game.set(map, "mapWidth", 3);
        Game.set(map, "mapHeight", 3);
        Game.set(map, "cellFlags", flags);
        walker.loadData(new byte[] {1, 0x40, -1});
        GameScene.getInstance().drawCount = 0;
    }

    private boolean blocked(int flag, int x, int y) {
        flags[4] = (byte) flag;
        return walker.isBlocked(x, y);
    }

    @Test
    public void freeWallAndOffTheMap() {
        assertFalse(blocked(-1, 24, 26));
        assertTrue(blocked(0, 24, 26));
        assertTrue(blocked(-1, 1, 26));
        assertTrue(blocked(-1, 24, 60));
    }

    // Flags 1 to 4 block the top, left, bottom and right edge: only a box that crosses that edge.
    @Test
    public void oneEdge() {
        assertTrue(blocked(1, 24, 20));
        assertFalse(blocked(1, 24, 26));
        assertTrue(blocked(2, 18, 26));
        assertFalse(blocked(2, 24, 26));
        assertTrue(blocked(3, 24, 33));
        assertFalse(blocked(3, 24, 31));
        assertTrue(blocked(4, 30, 26));
        assertFalse(blocked(4, 24, 26));
    }

    // Flags 5 to 8 block two edges: top-left, left-bottom, bottom-right and right-top.
    @Test
    public void twoEdges() {
        assertTrue(blocked(5, 18, 26));
        assertTrue(blocked(5, 24, 20));
        assertFalse(blocked(5, 24, 26));
        assertTrue(blocked(6, 18, 26));
        assertTrue(blocked(6, 24, 33));
        assertTrue(blocked(7, 24, 33));
        assertTrue(blocked(7, 30, 26));
        assertTrue(blocked(8, 30, 26));
        assertTrue(blocked(8, 24, 20));
        assertFalse(blocked(8, 24, 26));
    }
}
