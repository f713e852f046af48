/*
 * Plays one shared game through Harness key presses. JUnit runs the tests in name order, so each
 * starts on the screen and stage the previous one left: stage 0's dialogue, walking, a fight, a
 * pickup, the exit to stage 1, a failed retry, the last stages with credits, and a later stage's
 * first frame. Helpers read GameCanvas statics directly, or by reflection when they are private.
 * hold and tap step frames, so key presses and checks interleave with the game loop. A test that
 * fails leaves the game on another screen, and the tests after it fail as well.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.DeviceImpl;

/** Plays stages through the real GameCanvas, as a player with the keys: one game for all methods. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    /**
     * Reads a static field of GameCanvas whether private or not; f.get(null) works only for static
     * fields.
     */
    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Fails if screenId does not become id within ms milliseconds, and names the screen that is
     * actually shown.
     */
    static void toScreen(int id, int ms) {
        assertTrue("screen " + id + " expected, is " + GameCanvas.screenId,
                Harness.waitFor(() -> GameCanvas.screenId == id, ms));
    }

    static int x() { return GameCanvas.playerUnit.x; }

    /**
     * Counts units of type 2 among the first activeCount slots and skips empty slots; the tests
     * use this as the number of items still lying on the stage.
     */
    static int items() {
        int n = 0;
        for (int i = 0; i < GameCanvas.activeCount; i++) if (GameCanvas.units[i] != null && GameCanvas.units[i].type == 2) n++;
        return n;
    }

    /**
     * One frame runs after the release, so the caller checks state with the key already up.
     */
    static void hold(int key, int frames) { Harness.press(key); Harness.frames(frames); Harness.release(key); Harness.frames(1); }

    /** Screen 9 loads the stage; FIRE starts it. */
    static void startStage() {
        toScreen(9, 5000);
        // FIRE is sent only after the frame counter passes 50 on the loading screen.
        assertTrue(Harness.waitFor(() -> GameCanvas.frameCounter > 50, 20000));
        Harness.tap(-5);
        toScreen(8, 5000);
    }

    /** Walks right, attacking and jumping where blocked, reading any dialogue, until play ends. */
    static void playRight() {
        // A 90-second limit ends the loop if play never leaves screens 8 and 21; the caller's next
        // toScreen then fails.
        long end = System.currentTimeMillis() + 90000;
        while ((GameCanvas.screenId == 8 || GameCanvas.screenId == 21) && System.currentTimeMillis() < end) {
            if (GameCanvas.screenId == 21) { Harness.tap(-5); continue; }
            int before = x();
            hold(-4, 4);
            // If x has not changed after 4 frames of holding -4, the player is blocked. A 2-frame
            // press of -1 jumps, and 12 more frames to the right carry the player over.
            if (GameCanvas.screenId == 8 && x() == before) {
                Harness.press(-1); Harness.frames(2); Harness.release(-1);
                hold(-4, 12);
            }
            // A FIRE on the play screen attacks whatever stands in front.
            if (GameCanvas.screenId == 8) Harness.tap(-5);
        }
    }

    /**
     * Takes the shared game from its start through screens 23 and 18 to screen 2, where the first
     * test begins.
     */
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Harness.start();
        toScreen(23, 30000);
        Harness.tap(-6);
        toScreen(18, 30000);
        Harness.tap(-5);
        toScreen(2, 5000);
    }

    @Test
    public void a_newGameShowsTheStoryDialogueWithPortraitsThenPlays() throws Exception {
        Harness.tap(-6); // Play
        startStage();
        assertEquals(0, GameCanvas.stage);
        toScreen(21, 5000); // the start trigger's scene: status text, then the dialogue
        String[] lines = (String[]) get("dialogueLines");
        assertEquals("I must get past the guard.", lines[0]);
        assertEquals("You shall not pass!", lines[1]);
        Sprite2 portrait = (Sprite2) get("portraitSprite");
        Harness.frames(6);
        // Six frames run before each check, so the portrait has switched to the speaker's
        // animation.
        assertEquals("the player's portrait", 39, portrait.animation);
        Harness.tap(-5);
        Harness.frames(6);
        assertEquals("the guard's portrait", 37, portrait.animation);
        Harness.tap(-5);
        toScreen(8, 3000);
    }

    @Test
    public void b_thePlayerWalksWithTheArrowsAndStopsAtTheWall() {
        int start = x();
        hold(-3, 30);
        // Holding left for 30 frames reaches the wall, and the player stops at x 28.
        assertEquals("stopped by the wall tile at column 0", 28, x());
        hold(-4, 6);
        assertTrue(x() > 28 && x() < start);
    }

    @Test
    public void c_anEnemyComesHurtsAndIsBeaten() throws Exception {
        hold(-4, 20); // into its sight
        Sprite2 enemy = GameCanvas.findSprite(10);
        int from = enemy.x;
        // Health starts at 60, the value a retry restores, so a lower value proves a hit. The
        // enemy's falling x shows it walked toward the player.
        assertTrue("it comes and hurts", Harness.waitFor(() -> Sprite2.stats[1] < 60, 15000));
        assertTrue(enemy.x < from);
        // Attacks up to 10 times and stops as soon as findSprite(10) finds no such sprite.
        for (int i = 0; i < 10 && GameCanvas.findSprite(10) != null; i++) Harness.tap(-5);
        assertNull("beaten and removed", GameCanvas.findSprite(10));
        // The first stage stat counts beaten enemies.
        assertEquals(1, ((int[]) get("stageStats"))[0]);
    }

    @Test
    public void d_anItemIsCollectedAndTheHudCounterRises() throws Exception {
        assertEquals(0, get("stagePickups"));
        Harness.press(-4);
        // Right is held until play leaves screen 8, which the pickup's hint causes.
        assertTrue(Harness.waitFor(() -> GameCanvas.screenId != 8, 15000));
        Harness.release(-4);
        assertEquals("the HUD counter", 1, get("stagePickups"));
        // The wait is only 100 ms because the hint screen is already up once screen 8 has been
        // left.
        toScreen(21, 100); // the first pickup's hint
        Harness.tap(-5);
        toScreen(8, 3000);
    }

    @Test
    public void e_theExitLeadsToResultsAndTheNextStage() throws Exception {
        playRight();
        toScreen(15, 1000);
        // The stage number has already moved on to 1 when the results show.
        assertEquals(1, GameCanvas.stage);
        Harness.frames(3);
        // Depending on timing, the tally may still be showing; -6 moves past it to the question,
        // then -2 and -6 answer no.
        if (!(Boolean) get("confirmDialogOpen")) Harness.tap(-6); // the tally, then the guild question
        Harness.tap(-2);
        Harness.tap(-6); // no
        startStage();
        assertEquals(1, GameCanvas.stage);
    }

    @Test
    public void f_noHealthLeftFailsAndRetryRestartsTheStage() throws Exception {
        Harness.frames(5); // keys pressed while the start trigger's scene runs are dropped
        int items = items();
        hold(-4, 30);
        // The 30 frames to the right pass over exactly one item.
        assertEquals("an item taken on the way", items - 1, items());
        Sprite2.lifeCount = 1;
        Sprite2.stats[1] = 10; // the last life, nearly spent: the next blow ends it
        // With one life left at 10 health, the next hit brings up screen 12.
        toScreen(12, 20000);
        Harness.tap(-6); // retry
        toScreen(8, 5000);
        assertEquals(1, GameCanvas.stage);
        // Retry puts the player back at x 70 with health 60 and two lives, with every item of the
        // stage in place and the pickup counter reset.
        assertEquals(70, x());
        assertEquals(60, Sprite2.stats[1]);
        assertEquals(2, Sprite2.lifeCount);
        assertEquals("the stage's items are back with the counter at 0", items, items());
        assertEquals(0, get("stagePickups"));
    }

    @Test
    public void g_afterTheLastStageComeEndingCreditsAndPrompt() throws Exception {
        Sprite2.lifeCount = 1;
        // Zero health on the last life fails the stage at once.
        Sprite2.stats[1] = 0;
        toScreen(12, 3000);
        // The progress slot for the current difficulty is raised, so Continue starts stage index
        // 5.
        GameCanvas.saveData[14 + GameCanvas.difficultyLevel] = 5; // progress: stage 6 of 7 is next
        Harness.tap(-2);
        Harness.tap(-6); // no retry: the main menu
        toScreen(2, 10000);
        Harness.tap(-6); // Continue
        startStage();
        assertEquals(5, GameCanvas.stage);
        playRight(); // stage 5's end leads straight on to the last stage
        startStage();
        assertEquals(6, GameCanvas.stage);
        playRight();
        // After the last stage's results, screen 24 needs two -6 taps. The credits of screen 25
        // then lead to the prompt of screen 27 and the overlay of screen 7, which FIRE closes back
        // to the menu.
        toScreen(15, 1000);
        Harness.frames(3);
        Harness.tap(-6);
        toScreen(24, 3000);
        Harness.frames(3);
        Harness.tap(-6);
        Harness.tap(-6);
        toScreen(25, 3000);
        Harness.frames(3);
        assertTrue("the credits show the version", ((String) get("scrollingText")).contains("1.0.0"));
        Harness.tap(-6);
        toScreen(27, 3000);
        Harness.frames(3);
        Harness.tap(-6);
        toScreen(7, 3000); // the closing prompt leads to the outside service's overlay
        Harness.tap(-5);
        toScreen(2, 3000);
    }

    @Test
    public void h_theHudShowsFromTheFirstFrameOfTheStageWithoutLetterbox() {
        GameCanvas.saveData[14 + GameCanvas.difficultyLevel] = 3; // stage 4, which skips the letterbox
        // Going back to screen 2 makes Continue pick up the progress just written.
        MenuJobsTest.onGameThread(() -> GameCanvas.changeScreen(2)); // the menu again, with Continue on top
        Harness.tap(-6); // Continue
        startStage();
        assertEquals(3, GameCanvas.stage);
        Harness.frames(2);
        // Reads one pixel at (208, 150) and one at (235, 50) of the emulator's display image. The
        // first must be black, the second must not.
        Image screen = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        int[] px = new int[2];
        screen.getRGB(px, 0, 1, 208, 150, 1, 1); // the top strip, where the intro drew its bar
        screen.getRGB(px, 1, 1, 235, 50, 1, 1); // the health bar
        assertEquals("the intro's picture is cleared", 0, px[0] & 0xffffff);
        assertNotEquals("the health bar shows", 0, px[1] & 0xffffff);
    }
}
