package com.ixlerel.dev5820.app775610;

/**
 * How the audio service plays a player's tracks; its ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
