package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that takes the
 * whole screen. It holds only what this project uses.
 */
public abstract class FullCanvas extends javax.microedition.lcdui.Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
