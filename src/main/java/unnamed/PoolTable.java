/*
 * Canvas input enters through processInput, which moves between pages with open() and, through
 * choose(), fills in the chosen game's fields; startMatch then hands those fields to PoolCanvas.
 * draw, drawPage and drawSpeech render only from menuId, cursor, levelData and the text table,
 * which readText has to fill before any t() or fmt() call. The career map shares venue and stage
 * with mapSpeech, which writes the portrait and speech ids to levelData[121] and [120].
 */
package unnamed;

import com.iplay._3dpool3.Pool3;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menus of levels 4 and 7, the pages the game opens over its frame, the text of the chosen
 * language and the soft-key bar. Everything is static; the canvas keeps the one instance.
 *
 * Pages 0..14 are opened by the game (14 is also the career map of the menus); the menu pages
 * are 20 and up. Text ids: 0..57 game texts, 60..113 menus, 120..124 language names, 130..138
 * opponents (venue * 3 + regular, trick host, boss), 200..253 speech (venue * 18 + situation).
 */
public class PoolTable {
    /**
     * Menu pages start at 20 so that tables indexed by page can hold them as p - 11, right after
     * game pages 0..8 (LANG 20 becomes index 9); MAP is the game's page 14 reused.
     */
    static final int MAP = 14, LANG = 20, SOUND = 21, MAIN = 22, RULES = 23, PLAYERS = 24,
            VENUE = 25, TABLE = 26, NAME = 27, TRICKS = 28, OPTIONS = 29;
    /**
     * The language index picks the resource /text_<code>.txt and is also the offset of the
     * language's name from text 120.
     */
    private static final String[] CODES = {"en", "fr", "de", "it", "es"};
    /**
     * Text ids of the six labels of the statistics page 9, paired in order with
     * levelData[109..114].
     */
    private static final int[] STATS = {39, 40, 53, 47, 50, 51};
    // pages 0..8 of the game, then the menu pages 20..29: items, first item text, title text
    private static final byte[] COUNTS = {2, 3, 4, 5, 2, 2, 3, 2, 2, 5, 2, 5, 3, 3, 3, 3, 0, 15, 3};
    /**
     * Base text id of each page's rows; pages 0..4 take their rows from levelData and TRICKS and
     * OPTIONS build theirs, so they hold 0.
     */
    private static final byte[] ITEMS = {0, 0, 0, 0, 0, 37, 13, 18, 34, 120, 37, 63, 69, 73, 77, 81, 0, 0, 0};
    /**
     * -1 means no title; pages 6 and 7 take their titles from levelData instead (see title()).
     */
    private static final byte[] TITLES = {-1, -1, -1, -1, 8, 36, 0, 0, 20, 60, 61, 62, 68, 72, 76, 80, 85, 65, 66};
    private static final int PANEL = 0x103018, GOLD = 0xf0c040, RED = 0xd80008, GREY = 0x808080;
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    private static final int TOP_CENTRE = Graphics.TOP | Graphics.HCENTER;

    // the game chosen in the menus, copied into the canvas by syncFromState
    public static int state = 99;
    /**
     * Row into PoolCanvas.achievementFlags, stageIndices and attemptCounts; the venue-opening code
     * allows 0..2.
     */
    public static int venue;
    /**
     * Career map cursor, 0..10; stage 6 is the boss stage everywhere below.
     */
    public static int stage;
    /**
     * 0 regular match, 1 trick, 2 career, as set by the main menu.
     */
    public static int gameType;
    /**
     * The players row, with row 2 stored as 3; trick and non-regular career stages use 4.
     */
    public static int gameMode;
    public static int matchType;
    // parameters the game writes before it opens a page; slot 200 is a number for the HUD
    public static int[] levelData = new int[201];
    /**
     * -1 means no page is open, and drawPage then draws nothing.
     */
    public static int menuId = -1;
    public static boolean pendingAction;
    public static int screenType;
    public static int refreshCounter;
    /**
     * 1 on, 0 off; the options row shows text 90 - soundSetting.
     */
    public static int soundSetting;
    public static int musicState;
    /**
     * Wraps over 0..2 in the options page and shows as text 91 + viewMode.
     */
    public static int viewMode = 1;
    public static int language;
    /**
     * drawText draws on this, so the canvas has to set it before any HUD text is drawn.
     */
    public static Graphics backGraphics;
    // the player's name, shown on the career HUD
    public static char[] playerName = {' ', ' ', ' '};
    public static char[] hudText = new char[16];
    /**
     * Non-null while a name is being typed; choose() points it at playerName, so KeyHandler types
     * straight into the name.
     */
    public static char[] inputField;
    /**
     * The name page highlights the next letter box only while this is set.
     */
    public static boolean inputActive;

    /**
     * Indexed by text id; null until the first readText, and ids absent from the file stay null.
     */
    private static String[] text;
    /**
     * Index 0 serves titles and lists, index 1 the soft-key bar, map, speech and statistics.
     */
    private static Font[] fonts = {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
    /**
     * Selected row of the open menu page, reset by every open(); game pages use
     * PoolCanvas.menuSelection instead.
     */
    private static int cursor;

    public PoolTable(Pool3 midlet) {
    }

    // nothing is kept across a hide
    public static void resume() {
    }

    /**
     * One step per tick. Step 0 reads the text; step 12 opens the first page: the language
     * choice for set 2, else the main menu, or the career map when a career game has ended.
     */
    public static void load(int set, int step, int arg) {
        // Any failure in a step, such as a missing text file, is reported to the canvas as
        // loadFailed = 1.
        try {
            if (step == 0) {
                readText();
                if (set == 2) {
                    PoolCanvas.charBuffer = (t(113) + " ").toCharArray();
                }
            } else if (step == 12) {
                if (set == 2) {
                    open(LANG);
                    return;
                }
                // the first win over a venue's boss opens the next venue
                if (PoolCanvas.bonusReady && venue < 2) {
                    // Opens the first three stages of the next venue (flag 1) but never lowers a
                    // stage already won (flag 2).
                    for (int i = 0; i < 3; i++) {
                        if (PoolCanvas.achievementFlags[venue + 1][i] == 0) {
                            PoolCanvas.achievementFlags[venue + 1][i] = 1;
                        }
                    }
                    // Cleared so that the unlock happens only once per boss win.
                    PoolCanvas.bonusReady = false;
                }
                open(gameType == 2 ? MAP : MAIN);
            }
        } catch (Exception e) {
            PoolCanvas.loadFailed = 1;
        }
    }

    // keeps the settings, the chosen game and the text
    public static void release() {
        menuId = -1;
        inputField = null;
        inputActive = false;
    }

    // the page registers in groups of 8; game loading clears group 3
    public static void setEntry(int group, int slot, int value) {
        // E.g. group 3, slot 2 is levelData[26].
        levelData[group * 8 + slot] = value;
    }

    private static void readText() throws Exception {
        // A missing file yields a null stream, so the read below throws and the caller's catch
        // handles it.
        InputStream in = PoolTable.class.getResourceAsStream("/text_" + CODES[language] + ".txt");
        byte[] b = new byte[8192];
        int n = 0;
        int r;
        // The buffer doubles each time it fills, so a file of any size fits: a 10000-byte file
        // fills 8192 bytes, grows to 16384, then reads the rest.
        while ((r = in.read(b, n, b.length - n)) > 0) {
            n += r;
            if (n == b.length) {
                byte[] c = new byte[n * 2];
                System.arraycopy(b, 0, c, 0, n);
                b = c;
            }
        }
        in.close();
        // one text a line: the id, a space, the text
        String s = new String(b, 0, n, "UTF-8");
        // Ids must stay below 300; the highest id used is 253.
        String[] t = new String[300];
        for (int i = 0; i < s.length(); ) {
            int e = s.indexOf('\n', i);
            if (e < 0) {
                e = s.length();
            }
            int sp = s.indexOf(' ', i);
            // A line needs at least one character before its first space; blank lines and lines
            // without a space are skipped.
            if (sp > i && sp < e) {
                t[Integer.parseInt(s.substring(i, sp))] = s.substring(sp + 1, e);
            }
            i = e + 1;
        }
        // Assigned only after the whole file parsed, so a failure leaves the previous language's
        // text in place.
        text = t;
    }

    private static String t(int id) {
        return text[id];
    }

    // the text with its '%' replaced by n
    private static String fmt(int id, int n) {
        // The text must contain a '%', and only the first is replaced: "Stage %" with n = 3 gives
        // "Stage 3".
        String s = text[id];
        int i = s.indexOf('%');
        return s.substring(0, i) + n + s.substring(i + 1);
    }

    /**
     * Every page opens on its first row; the career map also refreshes its portrait and speech.
     */
    private static void open(int page) {
        menuId = page;
        cursor = 0;
        if (page == MAP) {
            mapSpeech();
        }
    }

    /** Opens page n over the game; in the menus page 14 is the career map. */
    public static void showPage(int n) {
        // Unlike open(), the cursor and PoolCanvas.menuSelection are left as they were.
        menuId = n;
        if (n == MAP && (PoolCanvas.level == 4 || PoolCanvas.level == 7)) {
            mapSpeech();
        }
    }

    /**
     * Levels 4 and 7: the menus. Level 6: up and down move the cursor of the open page,
     * PoolCanvas.menuSelection; the game acts on fire itself.
     */
    public static void processInput(int keys) {
        // Key bits: 4 up, 8 down, 1 and 2 step options left and right, 16 or 64 confirm, 32 goes
        // back.
        int p = menuId;
        int n = count(p);
        if (PoolCanvas.level == 6) {
            if (n > 0 && (keys & 4) != 0) {
                // Adding n - 1 steps back without a negative remainder: from row 0 with n = 3 the
                // cursor goes to 2.
                PoolCanvas.menuSelection = (PoolCanvas.menuSelection + n - 1) % n;
            }
            if (n > 0 && (keys & 8) != 0) {
                PoolCanvas.menuSelection = (PoolCanvas.menuSelection + 1) % n;
            }
            return;
        }
        boolean ok = (keys & 80) != 0;
        boolean back = (keys & 32) != 0;
        if (p == NAME) {
            // fire in KeyHandler clears inputField; the right soft key, up and down only end
            // the typing
            if (inputField == null) {
                // A null inputField means KeyHandler confirmed the name, so the flow continues to
                // the venues.
                open(VENUE);
            } else if (!inputActive && back) {
                inputField = null;
                open(MAIN);
            } else if (!inputActive && ok) {
                inputActive = true;
            }
            return;
        }
        if (p == MAP) {
            if ((keys & 5) != 0) {
                // Bits 1 or 4 step back and bits 2 or 8 forward, wrapping: from stage 0 back to (0
                // + 10) % 11 = 10.
                stage = (stage + 10) % 11;
            }
            if ((keys & 10) != 0) {
                stage = (stage + 1) % 11;
            }
            // Recomputed on every key so the portrait and speech follow the cursor.
            mapSpeech();
            // A locked stage (flag 0) cannot be started; a won one (flag 2) can be replayed.
            if (ok && PoolCanvas.achievementFlags[venue][stage] != 0) {
                SoundManager.play(2, false);
                state = PoolCanvas.stageIndices[venue][stage];
                // State 99 marks a regular stage, played as mode 0; any other state is played as
                // mode 4.
                gameMode = state == 99 ? 0 : 4;
                play();
            } else if (back) {
                open(VENUE);
            }
            return;
        }
        if ((keys & 4) != 0) {
            cursor = (cursor + n - 1) % n;
        }
        if ((keys & 8) != 0) {
            cursor = (cursor + 1) % n;
        }
        // On the options page left and right also change the value; a row enabled() rejects
        // ignores confirm.
        if ((ok || p == OPTIONS && (keys & 3) != 0) && enabled(p, cursor)) {
            SoundManager.play(2, false);
            choose(p, cursor, (keys & 1) != 0 ? -1 : 1);
        } else if (back) {
            // LANG and MAIN have no back target, which matches the missing right label in draw().
            switch (p) {
                case SOUND:
                    open(LANG);
                    break;
                case RULES:
                case TRICKS:
                case OPTIONS:
                    open(MAIN);
                    break;
                case PLAYERS:
                    open(RULES);
                    break;
                case VENUE:
                    open(gameType == 2 ? MAIN : PLAYERS);
                    break;
                case TABLE:
                    open(VENUE);
                    break;
            }
        }
    }

    // dir steps the option values: 1 forward, -1 back
    private static void choose(int p, int choice, int dir) {
        switch (p) {
            case LANG:
                setLanguage(choice);
                open(SOUND);
                break;
            case SOUND:
                // Row 0 turns sound on; charBuffer is rebuilt from text 113 so it uses the
                // language just chosen.
                setSound(choice == 0);
                PoolCanvas.charBuffer = (t(113) + " ").toCharArray();
                PoolCanvas.setScreen(2);
                break;
            case MAIN:
                // Main rows: 0 regular match, 1 career, 2 tricks, 3 options, any other row screen
                // 9.
                if (choice == 0) {
                    gameType = 0;
                    open(RULES);
                } else if (choice == 1) {
                    gameType = 2;
                    // A name typed earlier skips the name page.
                    if (playerName[0] > ' ') {
                        open(VENUE);
                    } else {
                        open(NAME);
                        inputField = playerName;
                        inputActive = true;
                    }
                } else if (choice == 2) {
                    gameType = 1;
                    open(TRICKS);
                } else if (choice == 3) {
                    open(OPTIONS);
                } else {
                    PoolCanvas.setScreen(9);
                }
                break;
            case RULES:
                matchType = choice;
                open(PLAYERS);
                break;
            case PLAYERS:
                // Rows 0 and 1 are stored as they are, row 2 as mode 3.
                gameMode = choice == 2 ? 3 : choice;
                open(VENUE);
                break;
            case VENUE:
                venue = choice;
                if (gameType == 2) {
                    // the cursor starts on the first open stage not yet won
                    stage = 0;
                    // Walking down from 10 makes the lowest stage with flag 1 win: flags 2, 2, 1,
                    // 0, ... with another 1 at stage 7 give stage 2; with no 1 at all it stays 0.
                    for (int s = 10; s >= 0; s--) {
                        if (PoolCanvas.achievementFlags[choice][s] == 1) {
                            stage = s;
                        }
                    }
                    open(MAP);
                } else {
                    open(TABLE);
                }
                break;
            case TABLE:
                PoolCanvas.selectedTable = choice;
                // A table-chosen match is always a regular one at stage 0.
                state = 99;
                stage = 0;
                play();
                break;
            case TRICKS:
                // the trick's own venue and stage, for the room and the host
                state = PoolCanvas.ballSlots[choice];
                venue = state / 5;
                for (stage = 0; PoolCanvas.stageIndices[venue][stage] != state; stage++) {
                }
                gameMode = 4;
                play();
                break;
            case OPTIONS:
                if (choice == 0) {
                    // Toggles between on and off.
                    setSound(soundSetting != 1);
                } else if (choice == 1) {
                    // Adding 5 keeps the sum non-negative: stepping back from language 0 gives (0
                    // - 1 + 5) % 5 = 4.
                    setLanguage((language + dir + 5) % 5);
                } else {
                    // Same wrap for the three view modes: back from 0 gives 2.
                    viewMode = (viewMode + dir + 3) % 3;
                }
                break;
        }
    }

    private static void setLanguage(int l) {
        language = l;
        try {
            // A failed read keeps the earlier text.
            readText();
        } catch (Exception e) {
        }
    }

    private static void setSound(boolean on) {
        soundSetting = on ? 1 : 0;
        // Bit 1 of PoolCanvas.allowedActions follows the sound setting.
        PoolCanvas.allowedActions = on ? PoolCanvas.allowedActions | 1 : PoolCanvas.allowedActions & ~1;
        SoundManager.setEnabled(on);
        // setEnabled only gates later play() calls, so sounds already running are stopped here.
        if (!on) {
            SoundManager.stopAll();
        }
    }

    static void play() {
        // Resets the canvas's shot fields before every match started from the menus.
        PoolCanvas.power = 31;
        PoolCanvas.counter = -1;
        PoolCanvas.shotPhase = 0;
        PoolCanvas.isWaiting = false;
        startMatch();
    }

    /** Starts the game the menu fields describe: game loading (level 5), then level 6. */
    public static void startMatch() {
        // a trick takes its table from /chals.bin at loading
        if (PoolCanvas.selectedTable < 0) {
            PoolCanvas.selectedTable = 0;
        }
        SoundManager.stopAll();
        // No page is drawn over the loading screen.
        menuId = -1;
        PoolCanvas.syncFromState();
        // Set before setScreen(5) so that the loading level goes on to level 6.
        PoolCanvas.nextMode = 6;
        PoolCanvas.setScreen(5);
    }

    // the portrait and the intro speech of the stage under the career map cursor
    private static void mapSpeech() {
        int stageState = PoolCanvas.stageIndices[venue][stage];
        int attempts = PoolCanvas.attemptCounts[venue][stage];
        // Opponent id = venue * 3 + role, with 2 for the boss, 1 for a trick host and 0 for a
        // regular player: venue 1, stage 6 gives 5, whose name is text 135.
        levelData[121] = venue * 3 + (stage == 6 ? 2 : stageState != 99 ? 1 : 0);
        // Speech id = venue * 18 + situation: 12 for the boss, 0, 1 or 2 for a host after under 3,
        // under 6 or more attempts, 6 for a regular stage; venue 2 on a regular stage gives 42,
        // text 242.
        levelData[120] = venue * 18 + (stage == 6 ? 12 : stageState != 99 ? (attempts < 3 ? 0 : attempts < 6 ? 1 : 2) : 6);
    }

    private static int count(int p) {
        // Page -1, pages 9..19 (including MAP) and anything else outside the tables count 0 rows.
        return p >= 0 && p < 9 ? COUNTS[p] : p >= LANG ? COUNTS[p - 11] : 0;
    }

    private static String item(int p, int i) {
        if (p == TRICKS) {
            // Trick rows are numbered from 1 through text 94.
            return fmt(94, i + 1);
        }
        if (p == OPTIONS) {
            // Each options row is its label (86 + row) and its current value's text.
            return t(86 + i) + ": " + t(i == 0 ? 90 - soundSetting : i == 1 ? 120 + language : 91 + viewMode);
        }
        if (p < 5) {
            // The game writes the text ids of these pages' rows: levelData[100 + i], or [105 + i]
            // for page 4.
            return t(levelData[(p == 4 ? 105 : 100) + i]);
        }
        // E.g. MAIN row 2 is text ITEMS[22 - 11] + 2 = 63 + 2 = 65.
        return t(ITEMS[p < 9 ? p : p - 11] + i);
    }

    // a career venue is open once one of its stages is
    private static boolean enabled(int p, int i) {
        if (p != VENUE || gameType != 2) {
            return true;
        }
        // The venue row is indexed by the row number i.
        for (int s = 0; s < 11; s++) {
            if (PoolCanvas.achievementFlags[i][s] != 0) {
                return true;
            }
        }
        return false;
    }

    private static int title(int p) {
        if (p == 6 || p == 7) {
            // Page 6 reads levelData[107] and page 7 levelData[108].
            return levelData[101 + p];
        }
        return p >= 0 && p < 9 ? TITLES[p] : p >= LANG ? TITLES[p - 11] : -1;
    }

    /** The whole screen in levels 4 and 7. */
    public static void draw(Graphics g) {
        int p = menuId;
        // The layout assumes a fixed 240 x 320 screen.
        g.setClip(0, 0, 240, 320);
        g.setColor(0x0c3a1c);
        g.fillRect(0, 0, 240, 320);
        g.setColor(RED);
        g.fillRect(0, 0, 240, 26);
        g.setColor(GOLD);
        g.setFont(fonts[0]);
        // The map's title is the venue's name, the same text as its row in the venue list.
        g.drawString(p == MAP ? t(77 + venue) : t(title(p)), 120, 5, TOP_CENTRE);
        if (p == MAP) {
            drawMap(g);
        } else if (p == NAME) {
            // n is the first blank slot; its box is highlighted as the place of the next letter,
            // so a full name shows no highlight.
            int n = 0;
            while (n < 3 && playerName[n] > ' ') {
                n++;
            }
            for (int i = 0; i < 3; i++) {
                g.setColor(i == n && inputActive ? RED : PANEL);
                g.fillRect(72 + i * 34, 120, 28, 34);
                g.setColor(GOLD);
                g.drawRect(72 + i * 34, 120, 28, 34);
                g.setColor(0xffffff);
                g.drawChar(playerName[i], 86 + i * 34, 128, TOP_CENTRE);
            }
        } else {
            drawList(g, p, cursor, 20, 44, 200);
        }
        // The name page has its own left label (108); LANG and MAIN get no right label since back
        // does nothing there.
        drawBar(g, p == NAME ? 108 : 103, p == LANG || p == MAIN ? -1 : 104);
    }

    private static void drawMap(Graphics g) {
        Font f = fonts[1];
        g.setFont(f);
        g.setColor(0xffffff);
        // Name at the left and money at the right of one line under the title.
        g.drawChars(playerName, 0, 3, 6, 29, TOP_LEFT);
        g.drawString(fmt(97, PoolCanvas.money), 234, 29, Graphics.TOP | Graphics.RIGHT);
        int y = 46;
        // Eleven 14-pixel rows from y = 46 end at y = 200.
        for (int s = 0; s < 11; s++) {
            int flag = PoolCanvas.achievementFlags[venue][s];
            int stageState = PoolCanvas.stageIndices[venue][s];
            if (s == stage) {
                g.setColor(RED);
                g.fillRect(4, y, 232, 14);
            }
            // Locked stages are greyed.
            g.setColor(flag == 0 ? GREY : 0xffffff);
            g.drawString(fmt(107, s + 1), 8, y, TOP_LEFT);
            // Type label: 102 for the boss, 100 for a regular stage, 101 for any other.
            g.drawString(t(s == 6 ? 102 : stageState == 99 ? 100 : 101), 84, y, TOP_LEFT);
            // Locked shows text 95, won text 96, open the stage's prize.
            g.drawString(flag == 0 ? t(95) : flag == 2 ? t(96) : fmt(97, PoolCanvas.prizeMoney[prize(s)]),
                    232, y, Graphics.TOP | Graphics.RIGHT);
            y += 14;
        }
        g.setColor(0xffffff);
        // The selected stage's attempts go under the list, the speech box at y = 220.
        g.drawString(fmt(99, PoolCanvas.attemptCounts[venue][stage]), 8, y + 2, TOP_LEFT);
        drawSpeech(g, 220);
    }

    // the prize table entry the game pays for a stage
    private static int prize(int s) {
        // Stages 0, 2, 4, 5 and 9 share prize entries 0..4 across venues; the boss takes 8 + venue
        // and the rest 5 + venue, e.g. venue 1, stage 3 takes entry 6.
        switch (s) {
            case 0:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            case 5:
                return 3;
            case 9:
                return 4;
            case 6:
                return 8 + venue;
        }
        return 5 + venue;
    }

    private static int drawList(Graphics g, int p, int selected, int x, int y, int w) {
        int n = count(p);
        // Rows are 6 pixels taller than the font, with a 2-pixel gap under each highlight.
        int h = fonts[0].getHeight() + 6;
        // Only the rows that fit above y = 296 are shown.
        int rows = Math.min(n, (296 - y) / h);
        // The window centres the selected row but never runs past the last one: n = 15, 8 rows,
        // selection 12 gives min(8, 7) = 7, showing rows 7..14.
        int first = Math.max(0, Math.min(selected - rows / 2, n - rows));
        g.setFont(fonts[0]);
        for (int i = first; i < first + rows; i++) {
            if (i == selected) {
                g.setColor(RED);
                g.fillRect(x, y, w, h - 2);
            }
            g.setColor(enabled(p, i) ? 0xffffff : GREY);
            g.drawString(item(p, i), x + w / 2, y + 2, TOP_CENTRE);
            y += h;
        }
        return y;
    }

    private static void box(Graphics g, int x, int y, int w, int h) {
        g.setColor(PANEL);
        g.fillRect(x, y, w, h);
        g.setColor(GOLD);
        // One less than the size, so the outline lies inside the filled area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Draws the page that is open over the game frame. */
    public static void drawPage(Graphics g) {
        int p = menuId;
        if (p < 0) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        if (p == MAP) {
            // Over the game the career map shows only the speech box.
            drawSpeech(g, 100);
            return;
        }
        Font f = fonts[0];
        int lh = f.getHeight();
        String heading = "";
        String body = "";
        switch (p) {
            case 9:
                // Heading from text 25 and the current player's name (text 3 + player).
                heading = t(25) + " - " + t(3 + PoolCanvas.currentPlayer);
                break;
            case 10:
                // Trick number from levelData[115], counted from 1.
                heading = fmt(94, levelData[115] + 1);
                body = t(106);
                break;
            case 11:
                heading = t(levelData[117]);
                break;
            case 12:
                heading = t(levelData[117]);
                body = t(levelData[118]);
                break;
            case 13:
                heading = t(44 + levelData[117]);
                break;
            default:
                if (title(p) >= 0) {
                    heading = t(title(p));
                }
        }
        // Page 9 shows six statistics rows instead of menu rows.
        int rows = p == 9 ? 6 : count(p);
        // A first pass with no Graphics only counts wrapped lines, so the box height is known
        // before drawing; 12 is 6 pixels of padding top and bottom.
        int h = 12 + lh * (wrap(null, heading, 0, 0, 188, f, 0) + wrap(null, body, 0, 0, 188, f, 0)) + rows * (lh + 6);
        // Centred on y = 150: lh = 16, one heading line, no body and 2 rows give h = 12 + 16 + 44
        // = 72 and y = 114.
        int y = 150 - h / 2;
        box(g, 20, y, 200, h);
        y += 6;
        g.setColor(GOLD);
        y += lh * wrap(g, heading, 120, y, 188, f, TOP_CENTRE);
        g.setColor(0xffffff);
        y += lh * wrap(g, body, 120, y, 188, f, TOP_CENTRE);
        if (p == 9) {
            g.setFont(fonts[1]);
            for (int k = 0; k < 6; k++) {
                g.drawString(t(STATS[k]), 30, y + 3, TOP_LEFT);
                g.drawString(String.valueOf(levelData[109 + k]), 210, y + 3, Graphics.TOP | Graphics.RIGHT);
                y += lh + 6;
            }
        } else {
            // Game pages highlight PoolCanvas.menuSelection, which processInput moves in level 6.
            drawList(g, p, PoolCanvas.menuSelection, 26, y, 188);
        }
    }

    // the opponent's portrait and name (levelData[121]) with the speech (levelData[120])
    private static void drawSpeech(Graphics g, int y) {
        Font f = fonts[1];
        String s = t(200 + levelData[120]);
        String name = t(130 + levelData[121]);
        // At least 64 pixels high, so the portrait block and the name under it fit.
        int h = Math.max(64, 12 + f.getHeight() * wrap(null, s, 0, 0, 164, f, 0));
        box(g, 6, y, 228, h);
        // The tint shifts with the role (regular, host, boss), so each role has its own portrait
        // colour.
        g.setColor(0x305880 + 0x201000 * (levelData[121] % 3));
        g.fillRect(12, y + 6, 44, 36);
        g.setColor(GOLD);
        g.setFont(fonts[0]);
        // The name's first letter stands in the portrait block.
        g.drawString(name.substring(0, 1), 34, y + 14, TOP_CENTRE);
        g.setFont(f);
        g.drawString(name, 34, y + 44, TOP_CENTRE);
        g.setColor(0xffffff);
        wrap(g, s, 64, y + 6, 164, f, TOP_LEFT);
    }

    // greedy word wrap; draws the lines when g is given and returns their number
    private static int wrap(Graphics g, String s, int x, int y, int w, Font f, int anchor) {
        int n = 0;
        int len = s.length();
        for (int i = 0; i < len; n++) {
            int end = i;
            int brk = -1;
            // Extends the line while it still fits, remembering the last space passed.
            while (end < len && f.substringWidth(s, i, end + 1 - i) <= w) {
                if (s.charAt(end) == ' ') {
                    brk = end;
                }
                end++;
            }
            // A line cut before the end of the string breaks at its last space when that space is
            // past the line start.
            if (end < len && brk > i) {
                end = brk;
            } else if (end == i) {
                end++;
            }
            if (g != null) {
                g.setFont(f);
                g.drawSubstring(s, i, end - i, x, y + n * f.getHeight(), anchor);
            }
            // Leading spaces of the next line are skipped; with "the cue" fitting but not "the cue
            // b", the next line starts at "b", and an empty string gives 0 lines.
            for (i = end; i < len && s.charAt(i) == ' '; i++) {
            }
        }
        return n;
    }

    private static void drawBar(Graphics g, int left, int right) {
        // The bar is the small font's height plus 4 pixels.
        int h = getBarHeight(1);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 320 - h, 240, h);
        g.setColor(0xffffff);
        g.setFont(fonts[1]);
        // -1 for either label leaves that corner empty.
        if (left >= 0) {
            g.drawString(t(left), 3, 318, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right >= 0) {
            g.drawString(t(right), 237, 318, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * The soft-key bar. The alternative is the short hint strip of the demonstration and
     * playback screens, which leaves the right corner to the canvas's own label.
     */
    public static void drawSoftKeys(Graphics g, boolean alt) {
        if (!alt) {
            drawBar(g, 103, 104);
            return;
        }
        int h = getBarHeight(1);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        // Only the left half is blacked out.
        g.fillRect(0, 320 - h, 120, h);
        g.setColor(0xffffff);
        g.setFont(fonts[1]);
        g.drawString(t(112), 3, 318, Graphics.BOTTOM | Graphics.LEFT);
    }

    // the keys of the spin (screen 4) and power (screen 5) screens, in the middle of the bar
    public static void drawControls(Graphics g) {
        g.setColor(GOLD);
        g.setFont(fonts[1]);
        g.drawString(t(PoolCanvas.currentScreen == 4 ? 110 : 111), 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public static int getBarHeight(int kind) {
        return fonts[kind].getHeight() + 4;
    }

    public static void drawProgress(Graphics g, int step, int h) {
        g.setColor(0xffffff);
        g.drawRect(40, 200, 160, h);
        if (step > 0) {
            // Matches load's steps 0..12: step 6 fills 157 * 6 / 12 = 78 pixels, step 12 all 157.
            g.fillRect(42, 202, 157 * step / 12, h - 3);
        }
        // The label needs the text table, which step 0 reads, so it appears only after that step.
        if (text != null) {
            g.setFont(fonts[1]);
            g.drawString(t(105), 120, 196, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // the HUD text API: drawText draws on backGraphics in its current colour
    public static void drawText(int x, int y, int font, char[] s, int off, int len, int style, int anchor) {
        backGraphics.setFont(fonts[font]);
        backGraphics.drawChars(s, off, len, x, y, anchor);
    }

    public static int textWidth(int font, char[] s, int off, int len) {
        return fonts[font].charsWidth(s, off, len);
    }

    public static int lineHeight(int font) {
        return fonts[font].getHeight();
    }

    /**
     * Writes HUD text 57 + id with its number from levelData[200] into dest, cut to maxWidth
     * in the given font, and returns its length.
     */
    public static int wrapText(char[] dest, int id, int font, int maxWidth) {
        String s = fmt(57 + id, levelData[200]);
        // Starts from the longer of the string and dest that still fits and drops characters from
        // the end until the width fits; the rest of dest is left as it was.
        int n = Math.min(s.length(), dest.length);
        while (n > 0 && fonts[font].substringWidth(s, 0, n) > maxWidth) {
            n--;
        }
        s.getChars(0, n, dest, 0);
        return n;
    }
}
