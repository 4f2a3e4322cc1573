/*
 * Debug logging hooks with empty bodies, so log discards every message.
 */
package com.bbpos.emvswipe;

final class DebugLog {
    private static boolean isDebug = false;

    public static void init() {
    }

    protected static void log(String msg) {
    }
}
