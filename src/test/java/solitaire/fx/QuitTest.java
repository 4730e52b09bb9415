/*
 * Checks that the Quit menu item writes the window's settings file. A fresh ApplicationS that
 * never started is stopped first, and then the level is set to 7 and Quit is fired. The file is
 * polled until it differs from the SETTINGS text the window began with, for up to twenty seconds.
 * Its lines must then hold the level, animation time, colouring and auto-hint values, plus entries
 * from the game, the winning screen and the bottom bar.
 */
package solitaire.fx;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solitaire.fx.RunningWindow.fx;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Quit ends the JavaFX toolkit for this JVM, so this window test runs after all others. */
@Order(Integer.MAX_VALUE)
class QuitTest {

    @Test
    void quitWritesTheSettings() throws Exception {
        // RunningWindow seeded this file with SETTINGS.
        File settings = new File(RunningWindow.DATDIR, "solitaire.dat");
        // A window whose start failed before its panes were built quits without an error.
        fx(() -> new ApplicationS().stop());
        // A level unlike the one at start, so "level=7" shows that the current value was written.
        fx(() -> RunningWindow.GAME_PANE.levelManager.setLevel(7));
        fx(() -> RunningWindow.menuItem("Quit").fire());
        long end = System.currentTimeMillis() + 20_000;
        // Polls every 100 ms until the content changes or twenty seconds pass.
        while (System.currentTimeMillis() < end && Files.readString(settings.toPath()).equals(RunningWindow.SETTINGS)) {
            RunningWindow.pause(100);
        }
        // A short wait lets the writing finish before the lines are read.
        RunningWindow.pause(300);
        List<String> lines = Files.readAllLines(settings.toPath());
        assertNotEquals(List.of(), lines);
        assertTrue(lines.containsAll(List.of("level=7", "stdanimtime=0", "coloring=true", "autohint=false")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("game=")), "the game and its options");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("winsaturation=")), "the winning screen's");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("bottompanelastdown=")), "the bottom bar's");
    }
}
