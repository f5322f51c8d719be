/*
 * Checked exception that only carries a message; callers must declare or catch it.
 */
package com.talvazo.chessrepertoiretrainer.pgn;

public class ParsePGNException extends Exception {
    public ParsePGNException(final String message) {
        super(message);
    }
}
