package garmelix.effect;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames are laid side by side in one picture; each frame is as wide as
 * the picture is high. Every frame is centred in a cell 34 pixels wide.
 */
public final class FrameAnimation extends Effect {
	private Image image;
	private short frameWidth;
	private short frameCount;
	private short frame = 0; /* current frame */
	private short x;
	private short y;

	public FrameAnimation(Image image, short x, short y) {
		this.image = image;
		this.frameWidth = (short)Draw.imageHeight(this.image);
		// A picture 136 wide and 34 high gives 34-pixel frames and a count of 4; a remainder
		// narrower than a frame is dropped.
		this.frameCount = (short) (Draw.imageWidth(this.image) / this.frameWidth);
		this.x = x;
		this.y = y;
	}

	@Override
	final void paint(Graphics g) {
		if (frame < frameCount) {
			// Offsets by half the spare width, so a 20-pixel frame starts 7 pixels into the
			// 34-pixel cell.
			Draw.drawRegion(g, image, frame * frameWidth, 0, frameWidth,
					Draw.imageHeight(image), x + (34 - frameWidth) / 2, y, 0);
		}
		// Advances even past the last frame, so painting stops while waitFrame falls through to
		// the base delay.
		++frame;
	}

	@Override
	final boolean waitFrame() {
		if (image == null || frame >= frameCount) {
			return super.waitFrame();
		}
		
		return false;
	}

	@Override
	final void reset() {
	}

}
