/*
 * Holds one set of decoder results as public enum, number and string fields. Both constructors set
 * every field: the default one through reset(), the other by copying another instance. The setters
 * fill the enum fields from constant names.
 */
package com.alreza.decoder;

import java.io.Serializable;

public class PD implements Serializable
{
    protected static final long serialVersionUID = -5762023453346071527L;
    
    static public short     INV = -1;

    public Colour sS;
    public short mSS;
    public short mV;
    public short cSS;
    public short cV;
    public short bSPS;
    public Confidence sC;
    public int sES;
    public String ms;
    
    public short nFE;
    public short msSS95pc;
    public short msV;
    
    public short sN;
    public short bSPM;
    public Confidence msC;
    public int mES;
    public long tS;
    public long cP;
    public long cO;

    public PD()
    {
        reset();
    }
    
    public PD(PD other)
    {
    	sS       = other.sS;
    	mSS      = other.mSS;
    	mV       = other.mV;
    	cSS      = other.cSS;
    	cV       = other.cV;
    	bSPS     = other.bSPS;
    	sC       = other.sC;
    	sES      = other.sES;
    	// Makes a distinct but equal String; every other field is a primitive or an enum constant
    	// copied as a value.
    	ms       = other.ms != null ? new String(other.ms) : null;
    	nFE      = other.nFE;
    	msSS95pc = other.msSS95pc;
    	msV      = other.msV;
    	sN       = other.sN;
    	bSPM     = other.bSPM;
    	msC      = other.msC;
    	mES      = other.mES;
    	tS       = other.tS;
    	cP       = other.cP;
    	cO       = other.cO;
    }

    public void reset()
    {
        sS = null;
        mSS = INV;
        mV = INV;
        cSS = INV;
        cV = INV;
        bSPS = INV;
        sC = null;
        sES = INV;
        ms = null;
        
        nFE = INV;
        msSS95pc = INV;
        msV = INV;
        
        sN = INV;
        bSPM = INV;
        msC = null;
        mES = INV;
        // INV widens to -1 in the int and long fields, so every numeric field starts at -1 and
        // every object field at null.
        tS = INV;
        cP = INV;
        cO = INV;
    }

    public void setMs( String array )
    {
        ms = array;
    }
    
    public void setMsCFromName(String name)
    {
        // valueOf throws IllegalArgumentException for an unknown name, e.g. "Strong " with a
        // trailing space, and the field keeps its old value.
        msC = Confidence.valueOf(name);
    }
    
    public void setSCFromName(String name)
    {
        sC = Confidence.valueOf(name);
    }
    
    public void setSSFromName(String name)
    {
    	sS = Colour.valueOf(name);
    }
}
