package com.zenmevik.yehrishtakehlatahai;

/**
 * Type of player used to play a stream
 */
public enum PlayerType {
    /** The audio is streamed by the app's own player service */
    STREAM
}
