/*
 * Holds six package-visible, five-entry integer tables; table E is all zeros, and F falls from 15
 * to -10.
 */
package app.bravevel;

// Gain presets, one value per band.
public abstract class GainTables {
    static int bandGainsA[]={6,12,6,0,0};
    static int bandGainsB[]={0,0,6,12,6};
    static int bandGainsC[]={-6,-12,-6,0,0};
    static int bandGainsD[]={0,0,-10,-12,-5};
    static int bandGainsE[]={0,0,0,0,0};
    static int bandGainsF[]={15,8,0,-5,-10};
}
