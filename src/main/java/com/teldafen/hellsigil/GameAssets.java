/*
 * Maps game asset paths to MIME types through a fixed allowlist of full-path patterns. optimized
 * rewrites allowed paths to the variant that is served: PNG becomes WebP, and four
 * background-music WAV files become OGG. Both methods return null for a path outside the
 * allowlist.
 */
package com.teldafen.hellsigil;

final class GameAssets {
    private GameAssets() {
    }

    static String optimized(String path) {
        // Unknown paths are rejected before any rewrite. Examples: "assets/ui/btn.png" gives
        // "assets/ui/btn.webp", and "audio/bgm-battle.wav" gives "audio/bgm-battle.ogg".
        if (mime(path) == null) return null;
        if (path.endsWith(".png")) return path.substring(0, path.length() - 4) + ".webp";
        if (path.matches("audio/bgm-(?:sanctuary|battle|headquarters|summon)\\.wav")) {
            return path.substring(0, path.length() - 4) + ".ogg";
        }
        return path;
    }

    static String mime(String path) {
        // String.matches needs each pattern to cover the whole path, so a prefix or suffix around
        // a listed name does not match.
        if (path == null) return null;
        if (path.equals("index.html")) return "text/html";
        if (path.matches("(?:styles|layout-builds|story|play-measurement)\\.css")) {
            return "text/css";
        }
        if (path.matches("(?:cloud-save|transfer|play-measurement|app|audio|monsters|preview|game|"
                + "locale|story|story-view|story-voices|story-voices-en)\\.js")) {
            return "text/javascript";
        }
        if (path.matches("locales/[a-z-]+\\.json")) return "application/json";
        if (path.matches("audio/[a-z0-9-]+\\.(?:wav|mp3)")) {
            // Examples: "audio/hit-1.mp3" gives audio/mpeg and "audio/hit-1.wav" gives audio/wav.
            return path.endsWith(".mp3") ? "audio/mpeg" : "audio/wav";
        }
        if (path.matches("audio/bgm-(?:sanctuary|battle|headquarters|summon)\\.ogg")) {
            return "audio/ogg";
        }
        if (path.equals("concept-art/key-visual.webp")
                || path.matches("assets/(?:ui/)?[a-z0-9-]+\\.webp")) {
            return "image/webp";
        }
        if (path.equals("concept-art/key-visual.png") || path.matches("assets/(?:ui/)?[a-z0-9-]+\\.png")) {
            return "image/png";
        }
        return null;
    }
}
