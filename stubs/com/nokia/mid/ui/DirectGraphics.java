// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. drawImage hands the
// drawing on to MIDP 2.0 Graphics.drawRegion with the matching Sprite transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_270 = 270;

    // Quarter turns clockwise, without and with a mirror applied first.
    private static final int[] TURNS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270};
    private static final int[] MIRRORED_TURNS = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * The flips are applied first, then the counter-clockwise rotation in degrees held in the low
     * bits; the whole transformed image is placed with its top-left corner at x, y.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        int turns = (360 - (manipulation & 0xFFF) % 360) / 90;
        // A vertical flip is a horizontal one followed by half a turn.
        if ((manipulation & FLIP_VERTICAL) != 0) {
            mirror = !mirror;
            turns += 2;
        }
        int transform = (mirror ? MIRRORED_TURNS : TURNS)[turns % 4];
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
