package com.garribex.mnemobridge;

/**
 * One shot of a section. exportXLS reads these fields by reflection in declaration order, and
 * divides those named with "heading" or "pitch" by 10: headings and pitches are in tenths, lengths
 * and depths already converted from hundredths.
 */
public class Shot {

    /**
     * Keep this field order: it is the export column order, typeShot to markerIndex.
     */
    private TypeShot typeShot;
    /**
     * Headings and pitches stay in tenths: 1234 is exported as 123.4, and -45 as -4.5.
     */
    private int headingIn;
    private int headingOut;
    /**
     * Length and depths are in the chosen unit: 1234 hundredths gives 12.34 metres or 40.49 feet.
     */
    private double length;
    private double depthIn;
    private double depthOut;
    /**
     * Pitches and markerIndex have no getters; only reflection reads them.
     */
    private int pitchIn;
    private int pitchOut;
    private int markerIndex;

    public TypeShot getTypeShot() {
        return typeShot;
    }

    public void setTypeShot(TypeShot typeShot) {
        this.typeShot = typeShot;
    }

    public int getHeadingIn() {
        return headingIn;
    }

    public void setHeadingIn(int headingIn) {
        this.headingIn = headingIn;
    }

    public int getHeadingOut() {
        return headingOut;
    }

    public void setHeadingOut(int headingOut) {
        this.headingOut = headingOut;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public double getDepthIn() {
        return depthIn;
    }

    public void setDepthIn(double depthIn) {
        this.depthIn = depthIn;
    }

    public double getDepthOut() {
        return depthOut;
    }

    public void setDepthOut(double depthOut) {
        this.depthOut = depthOut;
    }

    public void setPitchIn(int pitchIn) {
        this.pitchIn = pitchIn;
    }

    public void setPitchOut(int pitchOut) {
        this.pitchOut = pitchOut;
    }

    public void setMarkerIndex(int markerIndex) {
        this.markerIndex = markerIndex;
    }

}
