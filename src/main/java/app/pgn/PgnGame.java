package app.pgn;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One game of a PGN file as far as its header goes: the tag pairs in the order they were read.
 */
public class PgnGame {

    private final Map<String, String> tags;

    private PgnGame(Map<String, String> tags) {
        this.tags = tags;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    /**
     * Gathers the tags of the game being read; build() hands them over as a game.
     */
    public static class PgnGameData {
        private final LinkedHashMap<String, String> tags = new LinkedHashMap<>();

        public void addTag(String name, String value) {
            tags.put(name, value);
        }

        public PgnGame build() {
            return new PgnGame(new LinkedHashMap<>(tags));
        }
    }
}
