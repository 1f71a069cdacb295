/*
 * Stand-in for the phone maker's full-screen canvas class, which is not served by any
 * package registry. It is a plain MIDP Canvas that hands the host's key events on to the
 * upper-case hooks that the game overrides; nothing else of the maker's class is used.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }

    protected void KEYPRESSED(int keyCode) {
    }

    protected void KEYRELEASED(int keyCode) {
    }
}
