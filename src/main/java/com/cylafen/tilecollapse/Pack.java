/*
 * Plain data holder built by LevelManager from the stored pack list, with locked and completion
 * worked out locally.
 */
package com.cylafen.tilecollapse;

/**
 * A level pack as the pack list shows it.
 */
public class Pack {
    public int id;
    public String name = "";
    public String description = "";
    /** Base64 image, or "" for none. */
    public String picture = "";
    public boolean locked;
    /** Share of the pack's levels solved, 0 to 100. */
    public int completion;
}
