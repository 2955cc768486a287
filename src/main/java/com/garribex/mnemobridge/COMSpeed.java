package com.garribex.mnemobridge;

/**
 * Baud rates offered for the serial port; each is shown without its leading underscore.
 */
public enum COMSpeed {
    /**
     * The speed choice lists these in this order, 9600 first.
     */
    _9600, _19200, _38400, _57600, _115200
}
