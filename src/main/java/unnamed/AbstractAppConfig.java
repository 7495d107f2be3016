/*
 * Wraps application property lookups so that a key sequence typed on the canvas can override the
 * MG_* properties. While normal input is off, feedByte collects decoded key digits. On a matching
 * code it writes an override into the static mgFlags table and sets parsed. getConfigValue then
 * checks those flags before falling back to midlet.getAppProperty. onStart and isReady call
 * applySettings first once a game exists or an override has been recorded.
 */
package unnamed;

public abstract class AbstractAppConfig extends BaseCanvas {
    /**
     * Shared by all instances, and -1 in a slot means no override. Slot 0 picks the MG_Impl mode,
     * and slots 1 and 2 hide the catalogue and buy URIs when they hold 2. Slot 3 caps the number
     * of MG_PRODUCTS entries, and slot 4 rotates that list.
     */
    private static final byte[] mgFlags = new byte[5];
    private static boolean parsed;
    private short pendingCode;
    private int parseState;
    private int pendingKey;

    static {
        parsed = false;
    }

    public AbstractAppConfig(final int width, final int height) {
        super(width, height);
        this.pendingCode = 0;
        this.parseState = 0;
        this.pendingKey = -1;
        // Every construction resets the shared overrides to -1, while parsed keeps whatever value
        // it had.
        for (int i = 0; i < AbstractAppConfig.mgFlags.length; ++i) {
            AbstractAppConfig.mgFlags[i] = -1;
        }
    }

    /**
     * Overrides apply only after parsed is set. MG_Impl with slot 0 unset or outside 0 to 3 falls
     * through to the real property.
     */
    public final String getConfigValue(final String s) {
        if (AbstractAppConfig.parsed) {
            if (s.startsWith("MG_CATURI_")) {
                if (AbstractAppConfig.mgFlags[1] == 2) {
                    return null;
                }
            }
            else if (s.startsWith("MG_BUYURI_") && AbstractAppConfig.mgFlags[2] == 2) {
                return null;
            }
            if (s.equals("MG_Impl")) {
                switch (AbstractAppConfig.mgFlags[0]) {
                    case 0: {
                        return "off";
                    }
                    case 1: {
                        return "static";
                    }
                    case 2: {
                        return "wap";
                    }
                    case 3: {
                        return "wapstatic";
                    }
                }
            }
            if (s.equals("MG_PRODUCTS")) {
                final String appProperty;
                if ((appProperty = midlet.getAppProperty(s)) == null) {
                    return null;
                }
                // A cap of zero turns an existing product list into an empty string.
                if (AbstractAppConfig.mgFlags[3] == 0) {
                    return "";
                }
                String trim = appProperty.trim();
                if (AbstractAppConfig.mgFlags[3] != -1) {
                    int index = -1;
                    // Walks to the comma that ends the first mgFlags[3] entries. For "a,b,c" with
                    // a cap of 2, it finds commas at 1 and 3 and keeps "a,b". With fewer entries
                    // than the cap, the search ends at -1 and the whole list is kept.
                    for (int i = 0; i < AbstractAppConfig.mgFlags[3] && (index = trim.indexOf(44, index + 1)) != -1; ++i) {}
                    if (index != -1) {
                        trim = trim.substring(0, index);
                    }
                }
                if (AbstractAppConfig.mgFlags[4] != -1) {
                    final int indexOf;
                    if ((indexOf = trim.indexOf(44, 0)) == -1) {
                        return trim;
                    }
                    // Moves the first entry to the end, so "a,b" becomes "b,a". A list with no
                    // comma was already returned unchanged.
                    trim = new StringBuffer().append(trim.substring(indexOf + 1)).append(',').append(trim.substring(0, indexOf)).toString();
                }
                return trim;
            }
        }
        return midlet.getAppProperty(s);
    }

    public final void onStart() {
        if (super.game != null || AbstractAppConfig.parsed) {
            this.applySettings();
        }
        super.onStart();
    }

    public final boolean isReady() {
        if (super.game != null || AbstractAppConfig.parsed) {
            this.applySettings();
        }
        return super.isReady();
    }

    /**
     * Returns 1 when a key completes an override sequence, otherwise 0.
     */
    public final byte feedByte(int n) {
        if (this.inputEnabled) {
            this.inputBits |= this.translate(n);
            return 0;
        }
        // Key sequences select overrides for the MG_* application properties.
        final byte decodeNibble;
        // A key that decodes to -1 abandons any sequence in progress.
        if ((decodeNibble = this.decodeKey(n)) == -1) {
            this.pendingCode = 0;
            this.parseState = 0;
        }
        else if (this.parseState == 0) {
            // Each key adds a 4-bit digit of nibble plus one. Because the value is a 16-bit short,
            // only the most recent keys survive, so a code matches whatever was pressed before it.
            this.pendingCode <<= 4;
            this.pendingCode |= decodeNibble + 1;
            // Four codes choose which slot the next key will set, and one more code turns on list
            // rotation immediately.
            if (this.pendingCode == -26472) {
                this.pendingKey = 3;
                this.parseState = 1;
            }
            else if (this.pendingCode == -26461) {
                AbstractAppConfig.mgFlags[4] = 1;
                AbstractAppConfig.parsed = true;
                this.pendingCode = 0;
                return 1;
            }
            else if (this.pendingCode == -26475) {
                this.pendingKey = 0;
                this.parseState = 1;
            }
            else if (this.pendingCode == -26473) {
                this.pendingKey = 1;
                this.parseState = 1;
            }
            else if (this.pendingCode == -26476) {
                this.pendingKey = 2;
                this.parseState = 1;
            }
        }
        else if (this.parseState == 1) {
            // Slot 0 accepts digits 0 to 3, slots 1 and 2 accept 0 to 2, and slot 3 takes any
            // digit. A rejected digit still ends the sequence and returns 1.
            int n2 = 0;
            if (this.pendingKey == 0) {
                n2 = ((decodeNibble >= 0 && decodeNibble <= 3) ? 0 : 1);
            }
            else if (this.pendingKey == 2 || this.pendingKey == 1) {
                n2 = ((decodeNibble >= 0 && decodeNibble <= 2) ? 0 : 1);
            }
            if (n2 == 0) {
                AbstractAppConfig.mgFlags[this.pendingKey] = decodeNibble;
                AbstractAppConfig.parsed = true;
            }
            this.parseState = 0;
            this.pendingCode = 0;
            return 1;
        }
        return 0;
    }
}
