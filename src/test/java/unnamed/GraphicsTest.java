/*
 * Checks sprite loading and timing, frame-group parsing, bitmap font measuring and drawing, and
 * TileMap decoding. Each test draws into a small off-screen image through Painter and reads the
 * pixels back. A headless J2SE device is installed once so that lcdui images work outside a
 * MIDlet. Every drawing test starts from an image filled black, so any drawn pixel differs from
 * the background.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class GraphicsTest {

	private static final int BLACK = 0xFF000000;

	/** lcdui images outside a running MIDlet need a device: the default J2SE one, headless. */
	@BeforeClass
	public static void device() {
		// The display and the font manager are built after the context they take, so the context
		// hands them out through this array.
		final Object[] parts = new Object[2];
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() { return null; }
			public InputMethod getDeviceInputMethod() { return null; }
			public DeviceDisplay getDeviceDisplay() { return (DeviceDisplay) parts[0]; }
			public FontManager getDeviceFontManager() { return (FontManager) parts[1]; }
			public InputStream getResourceAsStream(String name) { return GraphicsTest.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		parts[0] = new J2SEDeviceDisplay(context);
		parts[1] = new J2SEFontManager();
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		DeviceFactory.setDevice(device);
	}

	private static int[] pixels(Image img) {
		int[] px = new int[img.getWidth() * img.getHeight()];
		// Pixels come back row by row, so pixel (x, y) is at index y * width + x.
		img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return px;
	}

	private static Image blackImage(int w, int h, Painter[] painter) {
		Image img = Image.createImage(w, h);
		painter[0] = new Painter(img.getGraphics(), w, h);
		painter[0].fillRect(null, BLACK);
		return img;
	}

	@Test
	public void spriteLoadsByIdWithItsFrames() throws Exception {
		Sprite fire = MathUtil.loadSprite(2318, -1, 2319, true);
		assertEquals(4, fire.data.frameCount);
		assertEquals(32, fire.getFrameWidth(3));
		assertEquals(16, fire.getFrameHeight(3));
		assertEquals(500, fire.getFrameTime(0)); // 4 frames at 8 fps
		fire.setSequence(0, 1000);
		fire.setTime(1375);
		assertEquals(3, fire.frameNumber);
		fire.setTime(1500); // looped
		assertEquals(0, fire.frameNumber);
		Painter[] p = new Painter[1];
		Image img = blackImage(40, 20, p);
		fire.drawFrame(p[0], 16, 0, 1); // pivot (16, 0); odd frames are a shade off
		int[] px = pixels(img);
		// Frame 3 is 32 x 16 and is drawn with its pivot (16, 0) at x 16, so it spans columns
		// 0..31 and rows 0..15. That makes (31, 15) its last pixel, while (31, 16) and (32, 0) lie
		// just outside it.
		assertEquals(0xFFE04010 ^ 0x202020, px[15 * 40 + 31]);
		assertEquals(BLACK, px[16 * 40 + 31]);
		assertEquals(BLACK, px[32]);
	}

	@Test
	public void frameGroupsHoldUpTo255Frames() throws Exception {
		byte[] data = new byte[6 + 20 + 10 + 200 * 4];
		data[3] = 1; // no byte swapping
		data[4] = 1; // one frame
		data[5] = 1; // one group
		data[34] = (byte) 200; // of 200 frames
		data[35] = 20; // at 20 fps
		FrameData frames = new FrameData(new DataInputStream(new ByteArrayInputStream(data)));
		// The value 200 does not fit a signed byte, so a count of 200 shows the byte is read as
		// unsigned.
		assertEquals(200, frames.groupIndices[0].length);
		// As with the 500 for 4 frames at 8 fps above, 200 frames at 20 fps give 200 * 1000 / 20 =
		// 10000.
		assertEquals(10000, new Sprite((Image) null, frames).getFrameTime(0));
	}

	@Test
	public void bitmapFontMeasuresAndDraws() throws Exception {
		FontRenderer font = new FontRenderer(0);
		assertTrue(font.load(768, 0, 770, true));
		assertEquals(12, font.lineHeight);
		Text text = new Text("A1");
		assertEquals(16, font.textWidth(text));
		Painter[] p = new Painter[1];
		Image img = blackImage(40, 20, p);
		font.drawText(p[0], text, 4, 2);
		// -1 is 0xFFFFFFFF, opaque white, and the text is drawn with its corner at (4, 2), so
		// these probes fall inside and beside the two glyphs.
		int[] px = pixels(img);
		assertEquals(-1, px[3 * 40 + 6]); // top of the A
		assertEquals(BLACK, px[3 * 40 + 4]); // its empty corner
		assertEquals(-1, px[11 * 40 + 12]); // foot of the 1
		assertEquals(BLACK, px[11 * 40 + 20]); // past the text
	}

	@Test
	public void tileMapRowsDecodeThroughThePalette() throws Exception {
		// 4 x 2, 2 colours: a run of four 1s, then the literal row 0 1 0 1, then 8 palette bytes
		byte[] data = {0, 0, 4, 0, 2, 0, 2, 0, (byte) 0x83, 1, 3, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
		TileMap map = new TileMap(new DataInputStream(new ByteArrayInputStream(data)), data.length);
		// Palette entry 0 has zero alpha, so drawRGB with alpha on leaves those pixels black.
		map.setPalette(new int[] {0, 0xFF00FF00});
		Painter[] p = new Painter[1];
		Image img = blackImage(4, 2, p);
		// Row 0's code 0x83 has flag 0x80 set, so it is a run of 3 + 1 = 4 copies of palette[1].
		// Row 1's code 3 is four literal indices, 0 1 0 1. The horizontal flip reverses each row,
		// so 0 1 0 1 becomes 1 0 1 0.
		assertTrue(p[0].drawTileMap(map, 0, 0, 0x80000000));
		int[] px = pixels(img);
		int g = 0xFF00FF00;
		assertEquals(g, px[3]);
		int[] flipped = {g, BLACK, g, BLACK};
		for (int x = 0; x < 4; x++) {
			assertEquals(flipped[x], px[4 + x]);
		}
	}
}
