package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A plain stand-in for the outside cross-promotion ("more games") module behind AbstractAppConfig.
 */
public abstract class BaseCanvas {
    /** The game's MIDlet, whose application properties getConfigValue reads. */
    public MIDlet midlet;
    /** The product names read by applySettings (String[]); null until the settings are read. */
    public Object game;
    /** While set, feedByte collects translate bits in inputBits instead of codes (left off here). */
    public boolean inputEnabled;
    public int inputBits;
    /** The host's switch; isEnabled is false while it is cleared. */
    public boolean enabled = true;
    /** True while the screen shows. */
    public boolean running;
    /** The host's font objects; the stand-in draws with the device font. */
    public Object[] fonts;
    private final int width;
    private final int height;
    private String impl;
    private String title = "";
    private Image[] images;

    public BaseCanvas(int width, int height) {
        this.width = width;
        this.height = height;
        this.midlet = GameCanvas.midlet;
    }

    /** The application property the module reads for key, or null. */
    public abstract String getConfigValue(String key);

    /** Hands a key to the override-code reader; 1 when a code completes. */
    public abstract byte feedByte(int key);

    /** 1 for the back keys (right soft key -7, clear -8), else 0. */
    public int translate(int key) {
        return key == -7 || key == -8 ? 1 : 0;
    }

    /** 0..9 for the digit keys, else -1. */
    public byte decodeKey(int key) {
        return (byte) (key >= 48 && key <= 57 ? key - 48 : -1);
    }

    /** Reads MG_Impl and the comma-separated MG_PRODUCTS names. */
    public void applySettings() {
        impl = getConfigValue("MG_Impl");
        String list = getConfigValue("MG_PRODUCTS");
        Vector names = new Vector();
        for (int i = 0, j; list != null && i <= list.length(); i = j + 1) {
            j = list.indexOf(',', i);
            if (j < 0)
                j = list.length();
            String name = list.substring(i, j).trim();
            if (name.length() > 0)
                names.addElement(name);
        }
        String[] products = new String[names.size()];
        names.copyInto(products);
        game = products;
    }

    /** Loads the product images and shows the screen. */
    public void onStart() {
        if (game == null)
            applySettings();
        String[] products = (String[]) game;
        images = new Image[products.length];
        for (int i = 0; i < products.length; i++)
            images[i] = loadImage(products[i]);
        running = true;
    }

    /** True when MG_Impl is set and not "off" and MG_PRODUCTS names a product. */
    public boolean isReady() {
        if (game == null)
            applySettings();
        return impl != null && !impl.equals("off") && ((String[]) game).length > 0;
    }

    /** The screen's title line (resource 1539). */
    public void load(byte[] data) {
        title = data == null ? "" : new String(data).trim();
    }

    /** Shows the screen, or closes it while it shows. */
    public void activate() {
        if (running)
            running = false;
        else
            onStart();
    }

    public boolean isEnabled() {
        return enabled && isReady();
    }

    /** Nothing moves on the stand-in's screen. */
    public void update() {
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        int lineHeight = g.getFont().getHeight();
        g.drawString(title, width / 2, 2, Graphics.TOP | Graphics.HCENTER);
        String[] products = (String[]) game;
        for (int i = 0, y = lineHeight + 6; i < products.length; i++) {
            int x = 4, rowHeight = lineHeight;
            if (images[i] != null) {
                g.drawImage(images[i], x, y, Graphics.TOP | Graphics.LEFT);
                x += images[i].getWidth() + 4;
                rowHeight = Math.max(rowHeight, images[i].getHeight());
            }
            g.drawString(products[i], x, y, Graphics.TOP | Graphics.LEFT);
            y += rowHeight + 4;
        }
    }

    /** Keys go to feedByte (a finished override code reloads the list); 1 on the back key. */
    public int processKey(int key) {
        if (feedByte(key) == 1)
            onStart();
        return translate(key);
    }

    /** The image for a product name; the host overrides it. */
    public Image loadImage(String name) {
        return null;
    }
}
