package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The scroll arrows beside an ItemList: up while lines are hidden above, down while lines are hidden
 * below.
 */
public class BalloonPanel {

	private Image upImage;
	private Image downImage;
	private int x;
	private int y;
	private int height;
	private ItemList list;

	/** The up arrow's top is at y and the down arrow's bottom at y + height. */
	public final void attach(Image up, Image down, int x, int y, int height, ItemList list) {
		this.upImage = up;
		this.downImage = down;
		this.x = x;
		this.y = y;
		this.height = height;
		this.list = list;
	}

	public final void paint(Painter painter) {
		// A null image leaves that arrow out; attach must run before the first paint.
		if (upImage != null && !list.isAtStart()) {
			painter.drawImage(upImage, x, y);
		}
		if (downImage != null && !list.isAtEnd()) {
			// The arrow is bottom-aligned: y 10, height 100 and an 8-pixel arrow draw it at 102.
			painter.drawImage(downImage, x, y + height - downImage.getHeight());
		}
	}
}
