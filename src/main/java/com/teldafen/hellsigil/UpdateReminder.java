/*
 * Hides a reminder only for the skipped update number, when its positive skip time lies under
 * 86,400,000 ms in the past.
 */
package com.teldafen.hellsigil;

final class UpdateReminder {
    // True when this same update was dismissed less than a day ago
    static boolean suppressed(int update, int skipped, long now, long skippedAt) {
        return update == skipped
            && skippedAt > 0L
            && now >= skippedAt
            && now - skippedAt < 24L * 60L * 60L * 1000L;
    }
}
