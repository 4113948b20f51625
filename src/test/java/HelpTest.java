import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Help from the in-game menu: the categories (34), a category's topics (35), a topic's page
 * (36), and back the same way to the menu; the last category opens its page at once. The fifth
 * topic, selected, pages the list by four rows (160 px, MenuLogic) and stays in the list's area.
 */
public class HelpTest {
    @Test
    public void helpPagesOpenAndGoBack() throws Exception {
        GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1"));
        GameHarness.openMenu();
        // From the first item, two downs and fire open the categories.
        GameHarness.key(-2);
        GameHarness.key(-2);
        GameHarness.key(-5);
        assertTrue("categories", GameHarness.waitFor(34, 5000));
        GameHarness.key(-2);
        // Categories count from 0, so one down selects 1.
        assertEquals(1, MainGameCanvas.helpCategory);
        GameHarness.key(-5);
        assertTrue("topics", GameHarness.waitFor(35, 5000));
        for (int i = 0; i < 4; i++)
            GameHarness.key(-2);
        assertEquals(4, MainGameCanvas.helpItem);
        int[] list = new int[4];
        MainGameCanvas.getElementRect(list, 39, 2);
        // The row's top is the element's y (index 3) plus row 4's offset. Index 6 is its height.
        int top = MainGameCanvas.frames[39][5][3] + LevelLoader.getRowOffset(5, 4);
        int bottom = top + MainGameCanvas.frames[39][5][6];
        // The whole row must lie inside the list's area: from its y (index 1) to y plus its height
        // (index 3).
        assertTrue("fifth row at " + top + ".." + bottom, top >= list[1] && bottom <= list[1] + list[3]);
        for (int i = 0; i < 3; i++)
            GameHarness.key(-1);
        GameHarness.key(-5);
        assertTrue("page", GameHarness.waitFor(36, 5000));
        // Three ups from 4 leave topic 1.
        assertEquals(1, MainGameCanvas.helpItem);
        GameHarness.key(-7);
        assertTrue("back to the topics", GameHarness.waitFor(35, 5000));
        GameHarness.key(-7);
        assertTrue("back to the categories", GameHarness.waitFor(34, 5000));

        // Three downs from 1 reach 4, the last category.
        for (int i = 0; i < 3; i++) GameHarness.key(-2);
        assertEquals(4, MainGameCanvas.helpCategory);
        GameHarness.key(-5);
        assertTrue("the last category's page", GameHarness.waitFor(36, 5000));
        GameHarness.key(-7);
        assertTrue("categories", GameHarness.waitFor(34, 5000));
        GameHarness.key(-7);
        assertTrue("menu", GameHarness.waitFor(10, 5000));
    }
}
