import org.junit.Test;
public class ScratchP5Test {
    static Object f(String n) throws Exception { java.lang.reflect.Field fl = GameCanvas.class.getDeclaredField(n); fl.setAccessible(true); return fl.get(null); }
    static void st(String s) throws Exception { System.out.println(s + " screen=" + GameCanvas.screenId + " stage=" + GameCanvas.stage
        + " host=" + (GameCanvas.displayHost == null ? "null" : GameCanvas.displayHost.x + "," + GameCanvas.displayHost.y)
        + " units=" + GameCanvas.activeCount + " hp=" + Sprite2.stats[1] + " lives=" + Sprite2.lifeCount + " score=" + f("pendingScore") + " ls=" + f("levelStep")
        + " en=" + en() + " frames=" + Harness.frames + " t=" + System.currentTimeMillis()%100000); }
    static String en() { String r=""; for (int i=0;i<GameCanvas.activeCount;i++){Sprite2 u=GameCanvas.units[i]; if(u!=null) r+=u.type+"@"+u.x+"/"+u.health+" ";} return r; }
    @Test public void go() throws Exception {
        Harness.start();
        Harness.waitFor(() -> GameCanvas.screenId == 23, 30000); st("a");
        Harness.tap(-6); Harness.waitFor(() -> GameCanvas.screenId == 18, 30000); st("b");
        Harness.tap(-5); Harness.waitFor(() -> GameCanvas.screenId == 2, 3000); st("menu");
        Harness.tap(-6); Harness.frames(5); st("c");
        Harness.waitFor(() -> GameCanvas.screenId != 9 || GameCanvas.frameCounter > 60, 10000); st("d");
        Harness.tap(-5); Harness.frames(10); st("e");
        Harness.press(-3); Harness.frames(30); Harness.release(-3); st("left");
        for (int i = 0; i < 60; i++) {
            if (GameCanvas.screenId == 21) { Harness.tap(-5); st("21"); continue; }
            if (GameCanvas.screenId != 8) { st("other"); Harness.frames(20); continue; }
            Harness.press(-4); Harness.frames(5); st("r");
            Harness.release(-4); Harness.tap(-5); Harness.tap(-5);
        }
    }
}
