/*
 * Multi-tap text field for a phone keypad. `update`, called once per frame, reads keys from the
 * `GameCanvas` and turns digit-key presses into a pending character cycled through `keyTable`.
 * That character is committed to `text` after a pause or when one of several other keys is held.
 * `paint` draws the box, the committed text, and either the highlighted pending character or a
 * blinking caret. Both methods share `blinkTimer` and `commitTimer`, which grow by the canvas
 * frame delay; `multiTapMode` chooses whether a key cycles all its characters (0), gives only its
 * digit (1) or only its letters (2).
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextEntry {
    /**
     * `originX`/`originY` and `boxWidth`/`boxHeight` come from `setLocation` and `setSize`, while
     * the screen size is used to reset the clip around drawing.
     */
    private int screenWidth, screenHeight, originX = 0, originY = 0, boxWidth, boxHeight;
    /**
     * Key code that deletes; it is stored as a byte, so `setClearKey` keeps only codes -128..127
     * unchanged.
     */
    private byte clearKey = 2;
    public int maxLength = 16;
    public byte multiTapMode = 0;
    private boolean enabled = true;
    private boolean editable = true;
    private boolean masked = false;
    private boolean full = false;
    private boolean showPending = true;
    private Font font = null;
    private GameCanvas input;

    /**
     * Row r holds what digit key r cycles through: lowercase letters, the digit in the middle slot
     * at length/2, then uppercase. Modes 1 and 2 rely on that middle slot; row 2 has 7 entries
     * with "2" at index 3.
     */
    private String[][] keyTable = new String[][]
    {
        { "0", "_" },
        { "1" },
        { "a", "b", "c", "2", "A", "B", "C" },
        { "d", "e", "f", "3", "D", "E", "F" },
        { "g", "h", "i", "4", "G", "H", "I" },
        { "j", "k", "l", "5", "J", "K", "L" },
        { "m", "n", "o", "6", "M", "N", "O" },
        { "p", "q", "r", "s", "7", "P", "Q", "R", "S" },
        { "t", "u", "v", "8", "T", "U", "V" },
        { "w", "x", "y", "z", "9", "W", "X", "Y", "Z" }
    };
    /**
     * A `lastKeyIndex` of -1 means no key is in progress, so the next digit press starts a new
     * character.
     */
    private int keyIndex = 0, lastKeyIndex = -1;
    private int charIndex, commitTimer = 0, blinkTimer = 0;
    public String text = "";
    /**
     * The character still being cycled; it is not part of `text` until committed.
     */
    private String pending = "";
    /**
     * One asterisk per committed character, rebuilt by `update` only while `masked` is set.
     */
    private String maskedText = "";

    public TextEntry (GameCanvas input, int screenWidth, int
            screenHeight) {
        this.input = input;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.multiTapMode = 0;
    }

    public final void setClearKey (int keyCode) {
        clearKey = (byte) keyCode;
    }

    /**
     * Null is stored as empty, and the cycling state is reset so the next press starts a new
     * character.
     */
    public final void setText (String text) {
        if (text == null) {
            this.text = "";
        }
        else {
            this.text = text;
        }
        charIndex = 0;
        lastKeyIndex = -1;
    }

    public final void setSize (int width, int height) {
        boxWidth = width;
        boxHeight = height;
    }

    public final void setLocation (int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * Draws nothing while disabled. The caret and pending block sit just after the committed
     * text's width; once `blinkTimer` passes 80 it resets to zero and that frame skips the caret
     * or highlight, which makes it flicker.
     */
    public final void paint (Graphics g) {
        if (!enabled) {
            return;
        }

        if (font == null) {
            font = Font.getDefaultFont();
        }

        int h = font.getHeight();
        int x = originX;
        int y = originY;
        // Vertically center the text
        int textY = y + ((boxHeight - h) / 2);
        // The clip is first widened to the whole screen so the box and border are drawn in full,
        // then narrowed to the box so long text is cut at its right edge.
        g.setClip (0, 0, screenWidth, screenHeight);
        g.setFont (font);

        g.setColor (0xffffff);
        g.fillRect (x, y, boxWidth, boxHeight);

        g.setColor (0x000000);
        g.drawRect (x, y, boxWidth, boxHeight);

        g.setClip (x, y, boxWidth - 1, boxHeight);

        if (!masked) {
            g.drawString (text, x + 1, textY, Graphics.LEFT | Graphics.TOP);
        }
        else {
            g.drawString (maskedText, x + 1, textY, Graphics.LEFT |
                    Graphics.TOP);
        }

        // If the text box is full, draw a full cursor and leave.
        if (full) {
            int cx;

            if (!masked) {
                cx = (x + font.stringWidth (text));
            }
            else {
                cx = (x + font.stringWidth (maskedText));
            }

            if (blinkTimer > 80) {
                blinkTimer = 0;
            }
            else {
                g.drawString ("|", (cx) + 1, y, Graphics.LEFT |
                        Graphics.TOP);
            }

            return;
        }

        // The pending character is drawn white on a black block as wide as the character, marking
        // it as not yet committed.
        if (pending.length() > 0) {
            if (showPending) {
                int cx;

                if (!masked) {
                    cx = (x + font.stringWidth (text));
                }
                else {
                    cx = (x + font.stringWidth (maskedText));
                }

                if (blinkTimer > 80) { // blink
                    blinkTimer = 0;
                }
                else {
                    g.setColor (0x000000);
                    // Draw a block the size of the letter
                    g.fillRect (cx, textY, font.stringWidth (pending) + 1, h + 1);
                    g.setColor (0xffffff);
                }

                g.drawString (pending, (cx) + 1, textY, Graphics.LEFT |
                        Graphics.TOP);
            }
        }
        else// must be empty
        {
            g.setColor (0x000000);

            if (blinkTimer > 80) {
                blinkTimer = 0;
            }
            else {
                if (showPending) {
                    int cx;

                    if (!masked) {
                        cx = (x + font.stringWidth (text));
                    }
                    else {
                        cx = (x + font.stringWidth (maskedText));
                    }

                    g.drawString ("|", (cx) + 1, textY, Graphics.LEFT |
                            Graphics.TOP);
                }
            }
        }

        // Restore canvas defaults
        g.setClip (0, 0, screenWidth, screenHeight);
        g.setColor (0x000000);
    }

    /**
     * Must run once per frame before `paint`. The clear key is handled even when the box is full,
     * so a full box can still shrink, while typing is skipped once full or read-only.
     */
    public final void update() {
        if (!enabled) {
            return;
        }

        // `full` is computed before the clear key is handled, so a deletion frees space only from
        // the next call.
        if (maxLength > text.length()) {
            full = false;
        }
        else {
            full = true;
        }

        // Drop the pending character, or else the last character
        if (input.consumeKey (clearKey)) {
            if (editable) {
                if (pending.length() > 0) {
                    pending = "";
                }
                else if (text.length() > 0) {
                    text = text.substring (0, text.length() - 1);
                }
                else {
                    text = "";
                }

                lastKeyIndex = -1;
            }
        }

        // Both timers grow by the frame delay; `commitTimer` is zeroed on every digit press, so
        // only a pause longer than 400 commits.
        blinkTimer += input.getFrameDelay();
        commitTimer += input.getFrameDelay();

        if (full || !editable) {
            return;
        }

        // Commit the pending character after a timeout or on a navigation key
        if ((commitTimer > 400) || input.isKeyDown (0) ||
                input.isKeyDown (1) || input.isKeyDown (15) ||
                input.isKeyDown (16) || input.isKeyDown (17)) {
            commitTimer = 0;
            blinkTimer = 0;
            text = (text + pending);
            pending = "";
            lastKeyIndex = -1;
        }

        boolean keyPressed = false;

        // Canvas key codes 3 through 12 map to `keyTable` rows 0 through 9; only the first one
        // consumed this frame counts.
        if (input.consumeKey (3)) {
            keyIndex = 0;
            keyPressed = true;
        }
        else if (input.consumeKey (4)) {
            keyIndex = 1;
            keyPressed = true;
        }
        else if (input.consumeKey (5)) {
            keyIndex = 2;
            keyPressed = true;
        }
        else if (input.consumeKey (6)) {
            keyIndex = 3;
            keyPressed = true;
        }
        else if (input.consumeKey (7)) {
            keyIndex = 4;
            keyPressed = true;
        }
        else if (input.consumeKey (8)) {
            keyIndex = 5;
            keyPressed = true;
        }
        else if (input.consumeKey (9)) {
            keyIndex = 6;
            keyPressed = true;
        }
        else if (input.consumeKey (10)) {
            keyIndex = 7;
            keyPressed = true;
        }
        else if (input.consumeKey (11)) {
            keyIndex = 8;
            keyPressed = true;
        }
        else if (input.consumeKey (12)) {
            keyIndex = 9;
            keyPressed = true;
        }

        // A key different from the last one commits the pending character and starts at the row's
        // first entry, or at its digit in mode 1; in mode 0, pressing 3 after 2 cycled to "c"
        // commits "c" and shows "d".
        if (lastKeyIndex != keyIndex && keyPressed) {
            lastKeyIndex = keyIndex;
            commitTimer = 0;
            charIndex = 0;
            text = (text + pending);
            pending = "";

            // Mode 2 cycles letters only: the digit in the middle is skipped, and keys 0 and 1 only
            // commit.
            if (multiTapMode == 2) {
                if (keyIndex != 0 && keyIndex != 1) {
                    if (charIndex == (keyTable[keyIndex].length / 2)) {
                        charIndex++;
                    }

                    pending = keyTable[keyIndex][charIndex];
                }
            }
            else if (multiTapMode == 1) {
                // Row 0 has two entries, so its middle slot would give "_"; index 0 is used
                // instead to give "0".
                if (keyIndex == 0) {
                    charIndex = 0;
                }
                else {
                    charIndex = (keyTable[keyIndex].length / 2);
                }

                pending = keyTable[keyIndex][charIndex];
            }
            else {
                pending = keyTable[keyIndex][charIndex];
            }
        }
        else if (keyPressed) {
            commitTimer = 0;

            if (multiTapMode == 2) {
                if (keyIndex != 0 && keyIndex != 1) {
                    // Mode 2 trace for row 2 (7 entries, digit at index 3): presses give a, b, c,
                    // then index 3 is skipped to 4 giving A, then B, C, and 6+1 wraps to 0 giving
                    // a.
                    charIndex = ((charIndex + 1) % keyTable[keyIndex].length);

                    if (charIndex == (keyTable[keyIndex].length / 2)) {
                        charIndex++;
                    }

                    pending = keyTable[keyIndex][charIndex];
                }
            }
            else if (multiTapMode == 1) {
                commitTimer = 0;
                // Mode 1 commits on every repeat, so pressing 2 three times leaves "22" committed
                // and "2" pending.
                text = (text + pending);

                if (keyIndex == 0) {
                    charIndex = 0;
                }
                else {
                    charIndex = (keyTable[keyIndex].length / 2);
                }

                pending = keyTable[keyIndex][charIndex];
            }
            else {
                charIndex = ((charIndex + 1) % keyTable[keyIndex].length);
                pending = keyTable[keyIndex][charIndex];
            }
        }

        // Rebuilt on every update so it follows deletions as well as commits.
        if (masked) {
            maskedText = "";

            for (int i = 0; i < text.length(); i++) {
                if (text.length() > 0) {
                    maskedText = (maskedText + "*");
                }
            }
        }
    }
}
