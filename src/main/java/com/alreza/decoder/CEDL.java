package com.alreza.decoder;

/**
 * The callback the native decoder reports through: CD.prD calls pDR once for every buffer.
 */
public interface CEDL
{
    void pDR(PD result);
}
