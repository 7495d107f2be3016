/*
 * Checks that digit codes typed into an AbstractAppConfig through feedByte change what
 * getConfigValue returns for the MG_Impl and MG_PRODUCTS properties. The app properties come from
 * a fixed table, and each assert builds a new config so no typed code carries over to the next
 * one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Digit-key codes override what getConfigValue answers for the MG_* properties. */
public class AbstractAppConfigTest {

	private static final Hashtable<String, String> props = new Hashtable<String, String>();
	private static MIDlet midlet;

	@BeforeClass
	public static void midletWithProperties() {
		props.put("MG_Impl", "static");
		props.put("MG_PRODUCTS", "a,b,c,d");
		// Every call on the proxy emulator answers props.get of its first argument, so the
		// properties read through the bridge are the two put above.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, method, args) -> props.get(args[0])));
		midlet = new MIDlet() {
			protected void startApp() {}
			protected void pauseApp() {}
			protected void destroyApp(boolean b) {}
		};
	}

	/** A fresh config (overrides cleared) after the digit keys of codes are pressed. */
	private static AbstractAppConfig typed(String codes) {
		AbstractAppConfig config = new AbstractAppConfig(240, 320) {};
		config.midlet = midlet;
		for (int i = 0; i < codes.length(); i++)
			config.feedByte(codes.charAt(i));
		return config;
	}

	@Test
	public void implChoice() {
		assertEquals("static", typed("").getConfigValue("MG_Impl"));
		assertEquals("off", typed("87840").getConfigValue("MG_Impl"));
		assertEquals("wapstatic", typed("12387843").getConfigValue("MG_Impl"));
		// As these last two show, not every key sequence changes the property; these leave it at
		// its table value.
		assertEquals("static", typed("87849").getConfigValue("MG_Impl"));
		assertEquals("static", typed("878*40").getConfigValue("MG_Impl"));
	}

	@Test
	public void cappedAndRotatedProducts() {
		assertEquals("a,b", typed("87872").getConfigValue("MG_PRODUCTS"));
		assertEquals("", typed("87870").getConfigValue("MG_PRODUCTS"));
		assertEquals("b,c,d,a", typed("8792").getConfigValue("MG_PRODUCTS"));
		// Codes combine in the order typed: 87872 alone keeps a,b and 8792 alone moves the first
		// item to the end, so together a,b becomes b,a.
		assertEquals("b,a", typed("878728792").getConfigValue("MG_PRODUCTS"));
	}
}
