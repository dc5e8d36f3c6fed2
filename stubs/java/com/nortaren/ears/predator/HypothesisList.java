/*
 * Stand-in for the EARS SDK's list of predator hypotheses
 * (com.nortaren.ears.predator.HypothesisList). Built by libears-predator-jni.
 */
package com.nortaren.ears.predator;

import java.util.Arrays;
import java.util.Iterator;

public class HypothesisList implements Iterable<Hypothesis> {
    private final Hypothesis[] hypotheses;

    public HypothesisList(Hypothesis[] hypotheses) {
        this.hypotheses = hypotheses;
    }

    public Iterator<Hypothesis> iterator() {
        return Arrays.asList(hypotheses).iterator();
    }
}
