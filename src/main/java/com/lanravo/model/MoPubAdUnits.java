package com.lanravo.model;

/**
 * One ad placement of the game and the MoPub ad unit id that serves it.
 */
public class MoPubAdUnits {
    private String name;
    private String adUnitId;
}
