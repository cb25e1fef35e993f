/*
 * Drives the menus in a fixed order. Test 1 lets the game thread run from boot to the main menu
 * with real key events and then stops it. Tests 2 and 3 then tick the menu themselves on the test
 * thread by calling PoolTable.processInput directly. The Order annotations matter because later
 * tests start from the menu, the stopped thread and the language that the earlier ones leave
 * behind. assertGame reads back the statics that a completed menu path sets before loading a game.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iplay._3dpool3.Emu;
import com.iplay._3dpool3.Pool3;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {
    /**
     * LSK and RSK are the left and right soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    /**
     * The emulator and canvas are shared by all the ordered tests, so their state carries over
     * from one test to the next.
     */
    static Emu emu;
    static PoolCanvas canvas;

    @BeforeAll
    static void boot() throws Exception {
        emu = Emu.start(Pool3.class);
        canvas = (PoolCanvas) emu.current();
    }

    @AfterAll
    static void end() {
        // Stops the game thread and all sounds so that nothing keeps running after the class
        // finishes.
        PoolCanvas.stopThread();
        SoundManager.stopAll();
    }

    // the key stays down until the game thread has acted on it (a release clears keyState);
    // the pause lets that tick end, or its own keyState = 0 could eat the next press
    static void hold(int code, Emu.Cond done) throws Exception {
        emu.display.keyPressed(code);
        emu.waitUntil(done, 5000);
        emu.display.keyReleased(code);
        Thread.sleep(200);
    }

    // one key and one menu tick, as run() does in levels 4 and 7, on the test thread
    static void key(int... codes) {
        // Each code gets its own press, one processInput with the key state that press built, then
        // a release. keyState is cleared as run does, so the same code is never handled twice.
        for (int c : codes) {
            canvas.keyPressed(c);
            PoolTable.processInput(PoolCanvas.keyState);
            PoolCanvas.keyState = 0;
            canvas.keyReleased(c);
        }
    }

    // back from a game: level 3 loads set 1, then level 4
    static void backToMenu() {
        // Repeats level 3's thirteen loads of set 1, for s = 0 to 12, then moves to level 4 with
        // setScreen.
        for (int s = 0; s <= 12; s++) {
            PoolTable.load(1, s, -1);
        }
        PoolCanvas.setScreen(4);
    }

    /**
     * rules is checked against matchType, playMode against gameMode, type against gameType, and
     * state against challengeIndex. Level 5 with nextMode 6 means a game has been chosen and is
     * waiting to load.
     */
    static void assertGame(int rules, int playMode, int type, int venue, int stage, int state) {
        assertEquals(5, PoolCanvas.level);
        assertEquals(6, PoolCanvas.nextMode);
        assertEquals(rules, PoolCanvas.matchType);
        assertEquals(playMode, PoolCanvas.gameMode);
        assertEquals(type, PoolCanvas.gameType);
        assertEquals(venue, PoolTable.venue);
        assertEquals(stage, PoolTable.stage);
        assertEquals(state, PoolCanvas.challengeIndex);
    }

    @Test
    @Order(1)
    void keysFromTheStartReachTheMainMenu() throws Exception {
        emu.waitUntil(() -> PoolCanvas.level == 4 && PoolTable.menuId == PoolTable.LANG, 10000);
        hold(FIRE, () -> PoolTable.menuId == PoolTable.SOUND);
        hold(FIRE, () -> PoolCanvas.level == 2);
        // Confirming the sound menu leaves soundSetting at 1 before level 2 shows the skip prompt.
        assertEquals(1, PoolTable.soundSetting);
        assertEquals("Press 5 to skip ", new String(PoolCanvas.charBuffer));
        hold(FIRE, () -> PoolCanvas.level != 2);
        emu.waitUntil(() -> PoolCanvas.level == 4 && PoolTable.menuId == PoolTable.MAIN, 10000);
        // from here the tests tick the menu themselves
        PoolCanvas.stopThread();
        // The pause lets the stopped thread finish its last tick before the test thread starts
        // ticking.
        Thread.sleep(300);
    }

    @Test
    @Order(2)
    void eachMenuPathLoadsItsGame() {
        // exhibition: US 8-ball, practice, New Orleans, zigzag table (the cursor wraps)
        key(FIRE, DOWN, FIRE, DOWN, DOWN, FIRE, DOWN, FIRE, UP, FIRE);
        // The exhibition path ends at rules 1, practice mode 3, type 0, venue 1, stage 0 and state
        // 99.
        assertGame(1, 3, 0, 1, 0, 99);
        assertEquals(2, PoolCanvas.selectedTable);

        // career: the name comes first, typed with multi-tap ('2' twice is B, LSK deletes)
        backToMenu();
        key(DOWN, FIRE);
        assertEquals(PoolTable.NAME, PoolTable.menuId);
        // '5' gives J, '2' twice gives B, '6' gives M, LSK deletes the M, and '9' gives W, so the
        // name is "JBW".
        key('5', '2', '2', '6', LSK, '9', FIRE);
        assertEquals("JBW", new String(PoolTable.playerName));
        assertEquals(null, PoolTable.inputField);
        assertEquals(PoolTable.VENUE, PoolTable.menuId);
        key(DOWN, FIRE);
        // A locked venue leaves the cursor on the venue menu instead of opening the map.
        assertEquals(PoolTable.VENUE, PoolTable.menuId, "New Orleans is locked");
        key(UP, FIRE);
        assertEquals(PoolTable.MAP, PoolTable.menuId);
        key(FIRE);
        assertGame(1, 4, 2, 0, 0, 0);
        // back on the map, the next stage is a frame against the computer
        backToMenu();
        assertEquals(PoolTable.MAP, PoolTable.menuId);
        key(DOWN, FIRE);
        // The second stage at venue 0 is mode 0 with state 99, and starting it counts one try in
        // attemptCounts[0][1].
        assertGame(1, 0, 2, 0, 1, 99);
        assertEquals(1, PoolCanvas.attemptCounts[0][1]);

        // the first win over the boss opens the next venue
        PoolCanvas.bonusReady = true;
        backToMenu();
        assertEquals(1, PoolCanvas.achievementFlags[1][2]);
        assertEquals(0, PoolCanvas.achievementFlags[1][3]);
        assertEquals(PoolTable.MAP, PoolTable.menuId);

        // trick shots: the fifth in menu order is trick 14, Las Vegas stage 9
        key(RSK, RSK, DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertGame(1, 4, 1, 2, 9, 14);

        // options, then exit
        backToMenu();
        assertEquals(PoolTable.MAIN, PoolTable.menuId);
        key(UP, UP, FIRE, FIRE);
        // After the two fires, soundSetting is 0 and bit 0 of allowedActions is clear.
        assertEquals(0, PoolTable.soundSetting);
        assertEquals(0, PoolCanvas.allowedActions & 1);
        // DOWN then RIGHT steps the language to 1, and LEFT steps it back to 0 before RSK, UP and
        // FIRE exit to level 9.
        key(DOWN, RIGHT);
        assertEquals(1, PoolTable.language);
        key(LEFT, RSK, UP, FIRE);
        assertEquals(0, PoolTable.language);
        assertEquals(9, PoolCanvas.level);
    }

    /**
     * Scans column x = 30 from the top for the first pixel whose RGB (alpha masked) is the
     * highlight colour, and returns its row, or -1 if there is none. getRGB uses a scan length of
     * 240, so row y starts at y * 240.
     */
    static int firstRed(Image img) {
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        for (int y = 0; y < 320; y++) {
            if ((px[y * 240 + 30] & 0xffffff) == 0xd80008) {
                return y;
            }
        }
        return -1;
    }

    @Test
    @Order(3)
    void gamePagesAreDrawnAndTheirCursorMoves() {
        // Switches to level 6 so that showPage and drawPage work on the in-game pages.
        PoolCanvas.setScreen(6);
        Image img = Image.createImage(240, 320);
        int[] d = PoolTable.levelData;
        // These levelData slots are the values the pages read: 100 to 104 get 26 to 30, and the
        // others get fixed values.
        for (int k = 0; k < 5; k++) {
            d[100 + k] = 26 + k;
        }
        d[105] = 23;
        d[106] = 24;
        d[107] = 11;
        d[108] = 16;
        d[115] = 4;
        d[118] = 5;
        // every text, speech and portrait the game can ask for, in every language
        PoolCanvas.loadFailed = 0;
        // 5 languages, 15 pages and 56 variants give 4200 draws. Counting down leaves language 0
        // set for the rest of the test.
        for (int l = 4; l >= 0; l--) {
            PoolTable.language = l;
            PoolTable.load(1, 0, -1);
            assertEquals(0, PoolCanvas.loadFailed);
            for (int p = 0; p < 15; p++) {
                for (int i = 0; i < 56; i++) {
                    // Page 13 only gets the values 0 to 2 in slot 117. The other pages get 0 to
                    // 55.
                    d[117] = p == 13 ? i % 3 : i;
                    d[120] = i % 54;
                    d[121] = i % 9;
                    PoolTable.showPage(p);
                    PoolTable.drawPage(img.getGraphics());
                }
            }
        }
        d[200] = 7;
        // wrapText returns the length it wrote into hudText, and with slot 200 at 7 the first line
        // reads "Try 7".
        assertEquals("Try 7", new String(PoolTable.hudText, 0, PoolTable.wrapText(PoolTable.hudText, 0, 1, 54)));

        // a four-item page: up and down move menuSelection, with wrap-around
        PoolTable.showPage(2);
        PoolCanvas.menuSelection = 0;
        PoolTable.drawPage(img.getGraphics());
        int y0 = firstRed(img);
        // Key state 8 moves the cursor down and 4 moves it up. From 0, down gives 1, up gives 0,
        // and a second up wraps to item 3.
        PoolTable.processInput(8);
        assertEquals(1, PoolCanvas.menuSelection);
        PoolTable.processInput(4);
        PoolTable.processInput(4);
        assertEquals(3, PoolCanvas.menuSelection);
        img = Image.createImage(240, 320);
        PoolTable.drawPage(img.getGraphics());
        // Item 3 is drawn lower than item 0, so the first highlighted row must come later than y0.
        assertTrue(y0 > 0 && firstRed(img) > y0, "the highlight moved down");
    }
}
