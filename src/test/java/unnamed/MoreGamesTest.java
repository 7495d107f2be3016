package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** "More games" in the running MIDlet, with the suite's jad values for MG_Impl/MG_PRODUCTS. */
public class MoreGamesTest {

	static boolean listed() {
		Object menu = MenusTest.get(GameCanvas.menu, "menu");
		int[] ids = (int[]) MenusTest.get(menu, "ids");
		// Only the first count ids are in use.
		for (int i = 0; i < (Integer) MenusTest.get(menu, "count"); i++)
			if (ids[i] == 8199)
				return true;
		return false;
	}

	/** The colour of the painted screen at x, y. */
	static int pixel(int x, int y) {
		Image shot = Image.createImage(240, 320);
		// Paints the whole menu frame into an off-screen image the size of the device.
		GameCanvas.menu.paintFrame(new Painter(shot.getGraphics(), 240, 320));
		int[] argb = new int[1];
		shot.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0] & 0xFFFFFF;
	}

	static void type(String digits) {
		for (int i = 0; i < digits.length(); i++)
			MenusTest.key(digits.charAt(i));
	}

	@Test
	public void opensPaintsProductsClosesAndHidesWhenOff() throws Exception {
		// This class has no @BeforeClass, so the test starts its own MIDlet in its own JVM.
		MidletHarness.start();
		// Reuses MenusTest's setup to reach the main menu.
		new MenusTest().mainMenu();
		assertTrue(listed());
		MenusTest.pick(8199);
		assertEquals(8288, MenusTest.screen());
		// One row per product under the title line; only LOG has an icon (image 1540).
		int top = Font.getDefaultFont().getHeight() + 8;
		assertEquals(0x2080C0, pixel(10, top));
		type("8792");
		assertTrue(pixel(10, top) != 0x2080C0);
		type("87840");
		MenusTest.key(MenusTest.BACK);
		assertEquals(8192, MenusTest.screen());
		// After the second sequence the item is gone from the main menu.
		assertFalse(listed());
	}
}
