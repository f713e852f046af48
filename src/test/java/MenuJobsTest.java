/*
 * Drives one running copy of the game through a new player's first session, from boot to Exit,
 * with every test starting on the screen the previous one left. The name-ordered runner keeps that
 * chain in order, a_ to k_ and then z_, because progress, the checkpoint and the guild recruit
 * made early are what later tests read or wipe. Input goes in as key taps and touches through
 * Harness, and private GameCanvas statics are read and set by reflection to check cursors, menus
 * and counters.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menu jobs of one running game, in order: a new player's first session, up to Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;

    @BeforeClass
    public static void boot() throws Exception {
        Harness.start();
        // The long waits cover the resource loading before the first question screen and before
        // screen 18; OK answers the sound question and FIRE leaves 18 for the main menu, screen 2.
        assertTrue(Harness.waitFor(() -> GameCanvas.screenId == 23, 30000));
        key(OK); // sound on
        assertTrue(Harness.waitFor(() -> GameCanvas.screenId == 18, 30000));
        key(FIRE);
        assertEquals(2, GameCanvas.screenId);
    }

    static Object get(String name) {
        try {
            // Reads a private static of GameCanvas by name; a wrong name fails the test as an
            // AssertionError rather than a checked exception.
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Record 1 of the game's record store whose name ends with suffix. */
    static byte[] stored(String suffix) throws Exception {
        // Stores are matched by name suffix only, so the first listed name ending with it is the
        // one read.
        for (String n : RecordStore.listRecordStores()) {
            if (n.endsWith(suffix)) return RecordStore.openRecordStore(n, false).getRecord(1);
        }
        throw new AssertionError("no record store *" + suffix);
    }

    static int num(String name) { return ((Number) get(name)).intValue(); }

    static void set(String name, int value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            // setInt only works on an int field, so this is for counters such as progressTick.
            f.setInt(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The two extra frames after tap let the screen's answer to the key be painted before the
     * caller asserts on it.
     */
    static void key(int code) { Harness.tap(code); Harness.frames(2); }

    /** Moves the cursor of the shown menu row down from its top until it is on item code. */
    static void pick(int code) {
        // Nine UP presses put the cursor at the top of a row; then up to nine DOWN presses move it
        // until the item code under it matches, and the pause screen 14 always reads layout row 1
        // instead of currentMenu.
        for (int i = 0; i < 9; i++) key(UP);
        int[] row = ((int[][]) get("activeLayouts"))[GameCanvas.screenId == 14 ? 1 : num("currentMenu")];
        for (int i = 0; i < 9 && row[num("menuSelection")] != code; i++) key(DOWN);
        assertEquals(code, row[num("menuSelection")]);
        key(FIRE);
    }

    /** Runs the stage load of screen 9 and starts play. */
    static void play() {
        waitScreen(9);
        // Sixty frames give the stage load time; FIRE then steps through the story text until
        // play, screen 8, is shown.
        Harness.frames(60);
        for (int i = 0; i < 30 && GameCanvas.screenId != 8; i++) key(FIRE); // and the story text
        assertEquals(8, GameCanvas.screenId);
    }

    static void waitScreen(int id) {
        assertTrue("screen " + GameCanvas.screenId, Harness.waitFor(() -> GameCanvas.screenId == id, 5000));
    }

    static void onGameThread(Runnable r) {
        // callSerially runs r on the thread that paints and handles keys, so the change cannot
        // land halfway through a frame; three frames let it run and show.
        Display.getDisplay(GloftACRE.instance).callSerially(r);
        Harness.frames(3);
    }

    /** Walks right on screen 8, reading dialogues and striking, until a checkpoint is touched. */
    static void walkOverTheCheckpoint() {
        long end = System.currentTimeMillis() + 60000;
        // Runs until saveRestartPoint sets Sprite2.unlocked, giving up after 60 seconds; each
        // round holds RIGHT for four frames and then taps FIRE to strike anything in the way,
        // while a dialogue, screen 21, is closed with FIRE.
        while (!Sprite2.unlocked && System.currentTimeMillis() < end) {
            if (GameCanvas.screenId == 21) {
                key(FIRE);
                continue;
            }
            assertEquals(8, GameCanvas.screenId);
            Harness.press(RIGHT);
            Harness.frames(4);
            Harness.release(RIGHT);
            Harness.frames(1);
            Harness.tap(FIRE);
        }
        assertTrue("the checkpoint was reached", Sprite2.unlocked);
    }

    @Test
    public void a_mainMenuMovesAndOpensTheServiceOverlay() {
        int[] row = ((int[][]) get("activeLayouts"))[num("currentMenu")];
        for (int i = 0; i < 9; i++) {
            key(DOWN);
            // After each DOWN, menuSelection minus scrollOffset must lie in 0..pageSize-1, so the
            // list scrolls to keep the cursor visible.
            int onPage = num("menuSelection") - num("scrollOffset");
            assertTrue("the cursor is on the shown page", onPage >= 0 && onPage < num("pageSize"));
        }
        assertEquals(8, row[num("menuSelection")]); // Exit, the last item
        key(UP);
        assertEquals(7, row[num("menuSelection")]); // About
        pick(46);
        waitScreen(7); // the outside service's overlay (a stand-in)
        key(FIRE);
        waitScreen(2);
    }

    @Test
    public void b_helpTurnsBothWaysAndGoesBack() {
        pick(6);
        assertEquals(5, GameCanvas.screenId);
        // Help has five pages that wrap: LEFT from page 0 gives 4, and two RIGHT presses go 4 to 0
        // to 1.
        key(LEFT);
        assertEquals(4, num("menuSelection"));
        key(RIGHT);
        key(RIGHT);
        assertEquals(1, num("menuSelection"));
        key(BACK);
        assertEquals(2, GameCanvas.screenId);
    }

    @Test
    public void c_aboutScrollsTheVersionFasterAndSlower() {
        pick(7);
        assertEquals(6, GameCanvas.screenId);
        Harness.frames(3);
        assertTrue((String) get("scrollingText"), ((String) get("scrollingText")).contains("1.0.0"));
        // scrollTextY must fall while frames pass, so the text moves up on its own.
        int y = num("scrollTextY");
        Harness.frames(5);
        assertTrue(num("scrollTextY") < y);
        key(DOWN);
        assertEquals(3, num("scrollSpeed"));
        key(UP);
        key(UP);
        assertEquals(1, num("scrollSpeed"));
        key(BACK);
        assertEquals(2, GameCanvas.screenId);
    }

    @Test
    public void d_optionsSoundCyclesAndNothingToReset() {
        pick(4);
        assertEquals(8, num("currentMenu"));
        int first = num("soundOption");
        // Three presses return soundOption to its first value while no two neighbours match, so
        // the option cycles through exactly three values.
        key(FIRE);
        int second = num("soundOption");
        key(FIRE);
        assertNotEquals(first, second);
        assertNotEquals(second, num("soundOption"));
        key(FIRE);
        assertEquals(first, num("soundOption"));
        // With no progress stored, reset opens screen 301 instead of asking; BACK then goes to the
        // options menu and again to the main menu.
        pick(99);
        assertEquals(301, GameCanvas.screenId);
        key(BACK);
        assertEquals(8, num("currentMenu"));
        key(BACK);
        assertEquals(0, num("currentMenu"));
    }

    @Test
    public void e_newGameThenPauseResumeRestartSoundHelp() {
        pick(1); // no progress yet: straight to the tiers
        assertEquals(4, num("currentMenu"));
        key(DOWN);
        key(FIRE);
        play();
        // saveData[8] holds the chosen tier, 1 for the second row; byte 14 plus that value later
        // holds Continue's stage.
        assertEquals(1, GameCanvas.saveData[8]);
        Harness.touch(220, 300); // the corner (280..320, 0..40) of the turned screen
        assertEquals(14, GameCanvas.screenId);
        pick(6);
        assertEquals(5, GameCanvas.screenId);
        key(BACK);
        assertEquals(14, GameCanvas.screenId);
        int sound = num("soundOption");
        pick(24);
        assertNotEquals(sound, num("soundOption"));
        pick(12); // no checkpoint: straight to the question
        assertEquals(34, GameCanvas.screenId);
        key(BACK);
        assertEquals(14, GameCanvas.screenId);
        pick(11);
        walkOverTheCheckpoint();
        // With 20-pixel tiles, column 16 spans 320..339, so the centre is 330; the feet at y 200
        // sit on the lower edge of row 9.
        int cx = 20 * 16 + 10; // stage 0's C: column 16, on the floor (row 9)
        assertEquals(cx, Sprite2.checkpointX);
        assertNull("used", GameCanvas.findSprite(50));
        // The guard and the pickup count are noted as they stand at the checkpoint, so the restart
        // must bring back exactly this state, not the stage's start.
        boolean beaten = GameCanvas.findSprite(10) == null;
        int score = num("stagePickups");
        // Eight frames at 3 pixels a frame carry the player past the checkpoint, so the restart
        // has to move him back.
        Harness.press(RIGHT);
        Harness.frames(8);
        Harness.release(RIGHT);
        Harness.frames(2);
        assertTrue("past it", GameCanvas.playerUnit.x > cx);
        Harness.touch(220, 300);
        pick(12);
        // With a checkpoint saved, restart first asks where to restart (33); UP and FIRE pick the
        // checkpoint and lead to the question, 34.
        assertEquals(33, GameCanvas.screenId);
        key(UP);
        key(FIRE);
        assertEquals(34, GameCanvas.screenId);
        key(UP);
        key(FIRE); // yes: back to the checkpoint
        waitScreen(8);
        assertEquals("back at the checkpoint", cx, GameCanvas.playerUnit.x);
        assertEquals(200, GameCanvas.playerUnit.y);
        assertNull("the checkpoint stays used", GameCanvas.findSprite(50));
        assertEquals("the guard as it was", beaten, GameCanvas.findSprite(10) == null);
        assertEquals(score, num("stagePickups"));
        assertTrue(Sprite2.unlocked);
        key(OK);
        assertEquals(14, GameCanvas.screenId);
        pick(11);
        assertEquals(8, GameCanvas.screenId);
    }

    @Test
    public void f_hidingThePlayPauses() throws Exception {
        Display d = Display.getDisplay(GloftACRE.instance);
        d.setCurrent(new Form("call"));
        Thread.sleep(300);
        d.setCurrent(GameCanvas.instance);
        // Hiding the canvas behind another Displayable and showing it again must land on the pause
        // screen; pick(11) then resumes play.
        assertTrue(Harness.waitFor(() -> GameCanvas.screenId == 14, 3000));
        pick(11);
    }

    @Test
    public void g_stageClearedUnlocksARecruitForTheGuild() throws Exception {
        // changeScreen is run on the game thread to clear the stage without playing it.
        onGameThread(() -> GameCanvas.changeScreen(15)); // the stage is cleared
        key(OK);
        assertTrue((Boolean) get("confirmDialogOpen")); // "Visit the guild?" yes
        key(OK);
        assertEquals(4, GameCanvas.screenId);
        assertEquals(1, GameCanvas.guildFlags[0]);
        key(FIRE); // the first mission giver
        key(FIRE); // its first mission
        key(FIRE); // to the recruits
        key(FIRE); // recruit 0 to position 0
        key(OK);
        key(UP);
        key(OK); // send them
        assertEquals(7, num("guildStep"));
        // OK pressed as the bar fills stays on the result until the frame that grants the reward
        onGameThread(() -> { set("progressTick", 99); GameCanvas.instance.keyPressed(OK); });
        // Past 101 the bar has filled, so the reward has been granted and the guild record
        // written; record 1 of the _GUILD store must equal guildData byte for byte.
        assertTrue(Harness.waitFor(() -> num("progressTick") > 101, 5000));
        byte[] saved = stored("_GUILD");
        assertArrayEquals((byte[]) get("guildData"), saved);
        assertEquals(1, saved[2]);
        key(OK);
        key(BACK); // back goes on to the next stage
        play();
        assertEquals(1, GameCanvas.stage);
    }

    @Test
    public void h_mainMenuFromPauseThenContinue() {
        key(OK);
        // From pause, item 0 asks before leaving; UP picks yes and OK confirms.
        pick(0);
        key(UP);
        key(OK);
        waitScreen(2);
        // Menu 3 is the main menu once progress exists, with Continue as item 2, which returns to
        // stage 1.
        assertEquals("the menu with Continue", 3, num("currentMenu"));
        pick(2);
        play();
        assertEquals(1, GameCanvas.stage);
        key(OK);
        pick(0);
        key(UP);
        key(OK);
        waitScreen(2);
    }

    @Test
    public void i_selectStageListsTiersAndStages() {
        pick(3);
        assertEquals(4, num("currentMenu"));
        key(DOWN); // Normal, the tier that Play chose
        key(FIRE);
        // The tier leads to the stage list, menu 2; its second row starts stage 1 at once on the
        // load screen.
        assertEquals(2, num("currentMenu"));
        key(DOWN);
        key(FIRE);
        assertEquals(9, GameCanvas.screenId);
        assertEquals(1, GameCanvas.stage);
        play();
        key(OK);
        pick(0);
        key(UP);
        key(OK);
        waitScreen(2);
    }

    @Test
    public void j_newGameWithProgressWarns() {
        pick(1);
        // With progress stored, Play warns on screen 30; BACK cancels, while OK goes on to the
        // tiers and clears the low four bits of byte 14.
        assertEquals(30, GameCanvas.screenId);
        key(BACK);
        assertEquals(2, GameCanvas.screenId);
        pick(1);
        key(OK);
        assertEquals(4, num("currentMenu"));
        assertEquals(0, GameCanvas.saveData[14] & 15);
    }

    @Test
    public void k_resetDataAsksAndWipes() {
        key(BACK);
        pick(4);
        pick(99);
        // With progress stored, reset asks first; UP picks yes and the wipe shows screen 302 and
        // clears the guild flag.
        assertTrue((Boolean) get("confirmDialogOpen"));
        key(UP);
        key(OK);
        assertEquals(302, GameCanvas.screenId);
        assertEquals(0, GameCanvas.guildFlags[0]);
        key(BACK);
        key(BACK);
    }

    @Test
    public void z_playClearExitSavesAndEnds() throws Exception {
        pick(110);
        play();
        onGameThread(() -> GameCanvas.changeScreen(15));
        key(OK);
        key(DOWN);
        // Here the clear screen's second choice skips the guild and goes straight on to the next
        // stage.
        key(OK); // no guild: on to the next stage
        play();
        key(OK);
        pick(8);
        assertTrue((Boolean) get("confirmDialogOpen"));
        // Exit's dialog opens on no, so OK here returns to the pause screen.
        key(OK); // no
        assertEquals(14, GameCanvas.screenId);
        pick(8);
        key(UP);
        // A bare press is used because the MIDlet ends and tap would wait for paints afterwards;
        // the saved .sav must keep stage 1 as Continue's stage for the tier in byte 8.
        Harness.press(OK);
        assertTrue(Harness.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GloftACRE.instance, 5000));
        assertEquals(11, GameCanvas.screenId);
        byte[] saved = stored(".sav");
        assertEquals("Continue's stage", 1, saved[14 + saved[8]] & 15);
    }
}
