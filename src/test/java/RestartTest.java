import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * What the game keeps in its record stores survives the MIDlet being started again: each run is
 * its own JVM with the emulator's file record stores in one temporary home.
 */
public class RestartTest {

    // Runs one step of main below in a new JVM and returns what it printed last.
    private static String run(File home, String step) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                "RestartTest", step).redirectErrorStream(true).start();
        String last = "";
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
            for (String line; (line = out.readLine()) != null; ) {
                if (line.startsWith("result ")) {
                    last = line.substring(7);
                }
            }
        }
        process.waitFor();
        return last;
    }

    public static void main(String[] args) throws Exception {
        Game.rms = "file";
        String result = "";
        switch (args[0]) {
            case "save":
                Game.newGame();
                Game.walkTo(120, 240);
                MenuTest.tab(4);
                Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
                result = Game.leader().posX + "," + Game.leader().posY + "," + PartyManager.gold;
                break;
            case "continue":
                Game.mainMenu();
                Game.menuOption(2);
                Game.press(Game.FIRE);
                Game.await(() -> Game.scene() instanceof GameScene && Game.sceneState() == 1, 200);
                result = Game.leader().posX + "," + Game.leader().posY + "," + PartyManager.gold;
                break;
            case "buy":
                Game.start();
                ShopMenu.purchaseCounts[4] = -1;
                GameData.saveSettings();
                result = "" + ShopMenu.purchaseCounts[4];
                break;
            case "fly":
                Game.newGame();
                Game.press(Game.NINE);
                result = PartyManager.flying + "," + Game.sceneState();
                break;
        }
        System.out.println("result " + result);
        System.exit(0);
    }

    // A game saved to slot 1 continues at its place after a restart.
    @Test
    public void saveThenContinueAfterRestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        assertEquals("120,240,1000", run(home, "save"));
        assertEquals("120,240,1000", run(home, "continue"));
    }

    // A purchase kept in sb4_s still opens its gate after a restart; without it, it stays shut.
    @Test
    public void keptPurchaseSurvivesARestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        assertEquals("false,7", run(home, "fly"));
        assertEquals("-1", run(home, "buy"));
        assertEquals("true,1", run(home, "fly"));
    }
}
