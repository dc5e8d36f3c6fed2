package com.alreza.decoder;

/**
 * Colours that depict the signal status
 */

public enum Colour
{
    /**
     * PD looks these up by name, so renaming a constant breaks those lookups.
     */
    Red,
    Green,
    Amber,
    InvalidColour
}
