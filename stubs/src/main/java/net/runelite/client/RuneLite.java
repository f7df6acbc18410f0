/*
 * Stand-in for the game client that the launchers start (the real RuneLite client can't be had
 * here). It prints the arguments it was given and checks that java.lang and java.awt are open to
 * it, as the real client needs for its reflection.
 */
package net.runelite.client;

import java.util.Arrays;

public final class RuneLite {

    public static void main(String[] args) {
        Module self = RuneLite.class.getModule();
        for (Class<?> type : new Class<?>[] {Object.class, java.awt.Component.class}) {
            String pkg = type.getPackageName();
            if (!type.getModule().isOpen(pkg, self)) {
                System.out.println("[RuneLite stand-in] " + pkg + " is not open to the client");
                System.exit(1);
            }
        }
        // Only prints its arguments and returns; the real client parses them as options and starts
        // the game.
        System.out.println("[RuneLite stand-in] started with arguments " + Arrays.toString(args));
    }

    private RuneLite() {
    }
}
