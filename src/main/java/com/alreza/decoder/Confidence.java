/*
 * Confidence levels, with InvalidConfidence first at ordinal zero.
 */
package com.alreza.decoder;

public enum Confidence
{
    InvalidConfidence,
    Strong,
    Medium,
    Weak
}
