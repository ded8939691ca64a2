/*
 * Base for items placed in the rich text view: position, alignment and a border that serves as the
 * focus highlight. By default an element has no id, no text and no font.
 */
package garmelix.effect;

import javax.microedition.lcdui.Graphics;

import garmelix.gfx.Font;

public abstract class TextElement {
    public int borderColor;
    public short posX;
    public short posY;
    public int borderWidth;
    public byte kind;
    public int alignment = 0;

    public abstract void draw(Graphics g, short offsetX, short offsetY, byte mode);

    public abstract short getWidth();

    public abstract short getHeight();

    public int getId() {
        return 0;
    }

    public String getText() {
        return null;
    }

    public boolean usesFont(Font font) {
        return false;
    }

    /**
     * Gives a 2-pixel border in the given colour.
     */
    public final void highlight(int color) {
        this.borderColor = color;
        this.borderWidth = 2;
    }

    public final void unhighlight() {
        // Stores the value that paintBody treats as having no border.
        this.borderColor = -16777216;
        this.borderWidth = 0;
    }

    public final short getPosX() {
        return this.posX;
    }

    public final short getPosY() {
        return this.posY;
    }

    public final void setPosX(short x) {
        this.posX = x;
    }
}
