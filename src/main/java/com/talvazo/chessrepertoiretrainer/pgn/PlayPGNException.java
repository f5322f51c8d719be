/*
 * Unchecked exception that only carries a message, so callers need not declare it.
 */
package com.talvazo.chessrepertoiretrainer.pgn;

public class PlayPGNException extends RuntimeException {
    public PlayPGNException(final String message) {
        super(message);
    }
}
