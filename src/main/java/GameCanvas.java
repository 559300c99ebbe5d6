/*
 * Runs the whole game on one full-screen canvas: a thread requests a repaint every frameDelay
 * milliseconds, and each paint first advances the logic for the current state byte, then draws
 * that state, then draws any pending message box on top. Key presses are latched into numbered
 * slots and taken once by consumeKey, so each press acts on exactly one frame. Play moves from the
 * logo through the title menu, player, mode and level selection, to a multi-frame loading sequence
 * that builds the TileMap and Sprites, and then to play, where sprites slide cell by cell until
 * the level is passed or failed. Player names live in the RMS_Player record store, and one store
 * per player holds highest level, total time and paid level blocks. A second thread runs a charge
 * through PaymentClient and hands its result back through setSaveResult and setSaving.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the constructor can start its own frame thread; the fields are shared by
 * that thread, the key callbacks and the payment thread started in updateSaving.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Twenty slots indexed by mapKey: 0 left soft key, 1 select, 2 right soft key, 3 to 12 the
	 * digits, 13 pound, 14 star, 15 to 18 the four directions, 19 clear.
	 */
	private boolean[] keyStates = new boolean[20];
	/**
	 * Set once by the constructor to 240 by 320; static so the static paintSending can lay out
	 * against them.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public GameMidlet midlet;
	public TileMap map;
	public RecordStoreManager recordStore;
	public TextEntry textEntry;
	public Sprite[] sprites;
	public Sprite[] otherSprites;
	public Sprite[] menuSprites;
	/**
	 * Sprite type codes from the level data index this array to pick both the image file and the
	 * frame file, so only types 0 to 2 are valid.
	 */
	public String[] spriteNames = {"mouse", "cat", "dog"};
	/**
	 * Positions used by the paint code: 2 is the selector text strip, 3 the backdrop, 4 the framed
	 * title picture, 5 the strip tiled down the right edge, 6 and 7 the two corner buttons, 8 the
	 * two stacked mode buttons and 9 the arrow marker.
	 */
	public String[] imageNames = {
		"title", "bt", "menufont", "titleback", "titleTVbg2", "menu", "cfm", "back", "file", "ar"};
	public String[] titleBgNames = {"titleTVbg0", "titleTVbg1"};
	/**
	 * One (x, y) pair per menuSprites entry; the y of row 3 is the resting point the bottom button
	 * slides up to in paintIntro.
	 */
	public final short[][] spriteOffsets = {{270, 268}, {316, 268}, {120, 101}, {120, 300}};
	public static Image[] windowImages;
	public static final String[] windowNames = {"window1", "window2", "window3"};
	/**
	 * The single layout row lists, in order, the windowImages index of the top piece, the bottom
	 * piece and the body tile repeated between them.
	 */
	public static final byte[][] windowLayout = {{0, 2, 1}};
	/**
	 * While non-null, paint draws these lines in a message box every frame, and most update
	 * methods treat the box as a dialog that select or back must dismiss first.
	 */
	public String[] messages;
	/**
	 * Menu item codes in display order; the code at selectedIndex picks both the action in
	 * updateMenu and the band of the selector strip drawn by drawSelector.
	 */
	public int[] menuItems;
	public int selectedIndex = 0;
	public String leftSoftText = null;
	public String rightSoftText = null;
	public boolean paused = false;
	public boolean playerExists = false;
	public boolean creatingPlayer = false;
	public String currentPlayer;
	public String[] playerNames;
	public String[][] rankings;
	public int visibleCount;
	public int playerIndex = 0;
	public int selectedItem = 0;
	public boolean deleting = false;
	public byte[][] spriteData;
	public Image[] spriteImages;
	public Image[] otherImages;
	public Image[] uiImages;
	public Image[] titleImages;
	public int loadProgress;
	public int introFrame = 0;
	public int textScroll;
	public int slideY = 0;
	public int menuX1;
	public int menuX2;
	/**
	 * Starting step for the bottom button's slide; paintIntro lowers it by one per frame down to
	 * 3, giving an ease-out.
	 */
	public int slideSpeed = 28;
	/**
	 * Starting step for the title pieces' slide; lowered by one per frame down to 4.
	 */
	public int menuSpeed = 21;
	/**
	 * Zero-based level being played; on player selection it is loaded from the player's record 1,
	 * so it is also the highest level reached and the last entry of the level list.
	 */
	public byte currentLevel = 0;
	/**
	 * Count of paid five-level blocks; levels below unlockedLevels * 5 load without the payment
	 * prompt.
	 */
	public byte unlockedLevels = 0;
	public byte maxLevel = 31;
	/**
	 * Number of type 0 sprites in the level; collectedTargets counts each of them once it exits
	 * through a door or is lost, and the comparison between the two ends the level.
	 */
	public byte totalTargets;
	public byte collectedTargets;
	/**
	 * Target frame length in milliseconds, and also the game clock: elapsed and introTime grow by
	 * this value once per frame rather than by measured time.
	 */
	public long frameDelay = 80L;
	public Image logoImage;
	public long introTime = 0L;
	public byte state;
	public Font font;
	public byte fontHeight = 0;
	public boolean busy = false;
	public boolean failed = false;
	public boolean passed = false;
	public boolean canAdvance = false;
	public String[] scrollLines;
	public int lineHeight;
	public int lineGap;
	public int textX;
	public int textWidth;
	public int textAreaHeight;
	public int textTop;
	public int textY;
	public int textTarget;
	public int firstLine = 0;
	public int visibleLines = -1;
	public int scrollStep = 1;
	public int scrollDir = 1;
	public int scrollDelay = 0;
	public int scrollCounter = 0;
	public int scrollRepeat = 10;
	public int scrollTimer = 0;
	public Graphics graphics = null;
	public String[][] endImageNames = { { "losefont", "lose" }, { "winfont", "win", "win2" } };
	public String[] timeImageNames = { "time", "timebar" };
	public byte[] timeBarOffset = { 12, 5 };
	public Image[] endImages;
	public Image[] timeImages;
	public int endFrame = 0;
	public int endCounter = 0;
	/**
	 * Play time in milliseconds accumulated one frameDelay per frame and capped at 30000, where
	 * the level counts as failed.
	 */
	public int elapsed = 0;
	public boolean timeUp = false;
	/**
	 * Bounce direction of the moving piece in paintSending: 0 moves right, 1 moves left.
	 */
	private static int sendPhase;
	private static int sendX;
	private static Image[] sendImages;
	private boolean saving = false;
	/**
	 * Written by the payment thread through setSaveResult; updateSaveResult treats 0 as a
	 * successful charge and anything else as failure.
	 */
	private byte saveResult;
	public PaymentClient downloader;
	public boolean soundOn = true;
	public SoundPlayer bgMusic;
	public SoundPlayer objMusic;
	public SoundPlayer endMusic;

	public GameCanvas(GameMidlet midlet)
	{
		try
		{
			this.midlet = midlet;
			Resources.midlet = midlet;
			// The screen size is fixed here rather than read from the canvas, and every layout in
			// this class is computed from these two values.
			setScreenSize(240, 320);
			textEntry = new TextEntry(this, screenWidth, screenHeight);
			recordStore = new RecordStoreManager();
			font = Resources.smallFont;
			fontHeight = (byte) font.getHeight();
			Resources.loadHeader();
			logoImage = Resources.loadImage("/monternet.png");

			// The state is set before the thread starts, so the first frame already paints the
			// logo.
			setState((byte) 0);

			new Thread(this).start();
		}
		catch (Exception e)
		{
			// Any failure while setting up is only logged; the thread is not started in that case
			// because the start call comes last in the try.
			System.out.println(new StringBuffer("GameCanvas init err:").append(e).toString());
		} 
	} 

	public final void run()
	{
		while (true)
		{
			// Below 50000 free bytes a collection is requested before each frame, so the many
			// image swaps between states can be freed early.
			if (Runtime.getRuntime().freeMemory() < 50000L) {
				System.gc();
			}

			long runStart = System.currentTimeMillis();

			// serviceRepaints first blocks until the repaint asked for on the previous pass has
			// been painted, so spent covers that paint and the new request is then queued for the
			// next pass.
			super.serviceRepaints();
			super.repaint();

			int spent = (int)(System.currentTimeMillis() - runStart);

			try
			{
				// The frame is padded to frameDelay: with an 80 ms delay and a 30 ms paint the
				// thread sleeps 50 ms, and a paint longer than the delay gets no sleep at all.
				if (spent < frameDelay)
				{
					Thread.sleep(this.frameDelay - spent);

				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void setScreenSize(int width, int height)
	{
		/* save in public int field */
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Loads the menu images and player list and builds the four title sprites; callers reach it
	 * whenever uiImages is null, which happens again after a level load drops them.
	 */
	private void initMenuResources()
	{
		try
		{
			if (uiImages == null)
			{
				uiImages = Resources.loadImages(imageNames);
			}
			// The player list is read first because whether any players exist decides which item
			// the menu offers first.
			loadPlayerNames();
			{
				// An existing menuItems array is kept as it is; only a first call with no players
				// builds the list with the new-player item first.
				if (this.playerNames != null || this.menuItems != null)
				{
					if (this.menuItems == null)
					{
						this.menuItems = new int[] { 1, 0, 3, 5, 4, 6, 2 };
					}
				}
				else
				{
					/* no players yet: "new player" comes first */
					this.menuItems = new int[] { 0, 1, 3, 5, 4, 6, 2 };
				}
			}
			this.selectedIndex = 0;
			if (menuSprites == null)
			{
				this.menuSprites = new Sprite[4];
				this.menuSprites[0] = new Sprite(uiImages, (byte) 0, "title.bin");
				this.menuSprites[0].action = 0; 
				this.menuSprites[0].anchorMode = Graphics.HCENTER | Graphics.BOTTOM;
				this.menuSprites[1] = new Sprite(uiImages, (byte) 0, "title.bin");
				this.menuSprites[1].action = 1;
				this.menuSprites[1].anchorMode = Graphics.HCENTER | Graphics.BOTTOM;
				// The title frame table is static and read only once, while the button table below
				// is read again every time the menu sprites are rebuilt.
				if (Sprite.titleFrameTable == null)
				{
					Sprite.titleFrameTable = this.menuSprites[1].readFrameTable("titlecom.bin");
				}
				this.menuSprites[0].frameRects = Sprite.titleFrameTable;
				this.menuSprites[1].frameRects = Sprite.titleFrameTable;
				this.menuSprites[2] = new Sprite(uiImages, (byte) 0, "bt.bin");
				this.menuSprites[2].action = 0;
				this.menuSprites[2].anchorMode = Graphics.HCENTER | Graphics.VCENTER;
				this.menuSprites[3] = new Sprite(uiImages, (byte) 0, "bt.bin");
				this.menuSprites[3].action = 1;
				this.menuSprites[3].anchorMode = Graphics.HCENTER | Graphics.VCENTER;
				Sprite.buttonFrameTable = this.menuSprites[2].readFrameTable("btcom.bin");
				this.menuSprites[2].frameRects = Sprite.buttonFrameTable;
				this.menuSprites[3].frameRects = Sprite.buttonFrameTable;
		 
				// The two title pieces start at their far-right offsets and paintIntro slides
				// menuX1 and menuX2 left from here.
				this.menuX1 = this.spriteOffsets[0][0];
				this.menuX2 = this.spriteOffsets[1][0];
				// spriteOffsets has exactly four rows, one per menuSprites entry, so each sprite
				// gets its resting position from the matching row.
				for (byte i = 0; i < this.spriteOffsets.length; i++)
				{
					this.menuSprites[i].originX = this.spriteOffsets[i][0];
					this.menuSprites[i].originY = this.spriteOffsets[i][1];
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(new StringBuffer("initMenuResource err:").append(e)
				.append(",sin = ").append(1)
				.toString());
			e.printStackTrace();
		} 
	} 

	/**
	 * Builds the map for a level from files named by its index, for example level 3 reads "map3";
	 * the map must exist before loadLevelSprites, which places sprites using its origin and block
	 * size.
	 */
	public final void loadLevel(int level)
	{
		map.loadMap(new StringBuffer("map").append(level).toString());
		map.loadObjectImage();
		map.createFloor(level);
	} 

	/**
	 * The three steps must run in this order: the data decides which images load, and building the
	 * Sprite objects needs both the images and the data.
	 */
	public final void loadLevelSprites(int level)
	{
		loadSprites(new StringBuffer("sprite").append(level).toString());
		loadSpriteImages();
		loadSpriteObjects();
	} 

	/**
	 * Clearing all key slots on every state change stops the press that caused the change from
	 * also acting in the new state.
	 */
	public final void setState(byte state)
	{
		this.state = state;
		clearKeys();
	} 

	public final void clearKeys()
	{
		for (int i = 0; i < this.keyStates.length; i++)
		{
			this.keyStates[i] = false;
		}
	} 

	/**
	 * Reads the sprite table of a level: a row count byte, a column count byte, then one byte per
	 * cell; column 0 is the type, 1 the row, 2 the column and 3 the action. Failures are only
	 * logged and leave spriteData as it was.
	 */
	private void loadSprites(String file)
	{
		try
		{
			DataInputStream in = Resources.openStream(file);
			byte rows = in.readByte();
			byte cols = in.readByte();
			this.spriteData = new byte[rows][cols];
			// Both counters restart with every level, so a retry counts its targets again from
			// zero.
			this.totalTargets = (this.collectedTargets = 0);
			for (byte row = 0; row < rows; row++)
			{
				for (byte col = 0; col < cols; col++)
				{
					this.spriteData[row][col] = in.readByte();
					
				}
				// Each type 0 row adds one target, so a level with three of them needs three
				// resolutions before it ends.
				if (this.spriteData[row][0] == 0)
				{
					this.totalTargets += 1;
				}
				// The action byte is capped at 3, so any larger value in the file becomes 3.
				if (this.spriteData[row][3] > 3)
				{
					this.spriteData[row][3] = 3;
				}
			}
			in.close();
			System.gc();
		}
		catch (Exception e)
		{
			System.out.println(new StringBuffer("loadSprite err:").append(e)
				.append(",fileName=")
				.append(file)
				.toString());
		} 
	} 

	/**
	 * Loads one image per sprite type used in the level; spriteData must already be read, and each
	 * type byte must be 0 to 2 to fit the three-slot array.
	 */
	private void loadSpriteImages()
	{
		if (this.spriteData == null)
		{
			return;
		}
		this.spriteImages = null;
		System.gc();
		this.spriteImages = new Image[3];
		for (byte i = 0; i < this.spriteData.length; i++)
		{
			// An image already loaded for a type is reused, so two sprites of type 1 cause one
			// image load.
			if (this.spriteImages[this.spriteData[i][0]] == null)
			{
				this.spriteImages[this.spriteData[i][0]] = Resources.loadImage(new StringBuffer(this.spriteNames[this.spriteData[i][0]])
					.append(".png")
					.toString());
			}
		}
		System.gc();
	} 

	/**
	 * Creates one Sprite per spriteData row and puts it at the centre of its cell; the map must
	 * already be loaded because its origin and block size are read here.
	 */
	private void loadSpriteObjects()
	{
		if (this.spriteData == null)
		{
			return;
		}
		this.sprites = null;
		System.gc();
		this.sprites = new Sprite[this.spriteData.length];
		for (byte i = 0; i < this.spriteData.length; i++)
		{
			byte imgIdx = this.spriteData[i][0];
			this.sprites[i] = new Sprite(this.spriteImages, imgIdx, new StringBuffer(this.spriteNames[imgIdx])
				.append(".bin")
				.toString());
			
			
			this.sprites[i].setCell(this.spriteData[i][1], this.spriteData[i][2]);
			// Column 3 with 28-pixel blocks gives originX = mapX + 84 + 14; the row gives originY
			// the same way.
			this.sprites[i].originX = (this.map.mapX + this.map.blockWidth * this.spriteData[i][2] + this.map.block_Width_half);
			this.sprites[i].originY = (this.map.mapY + this.map.blockHeight * this.spriteData[i][1] + this.map.block_Height_half);
			this.sprites[i].action = this.spriteData[i][3];
			this.sprites[i].setAction((byte) -1);
			this.sprites[i].anchorMode = Graphics.HCENTER | Graphics.VCENTER;
			// The frame table is static and shared by every level sprite, so it is read from the
			// file only for the first sprite ever built.
			if (Sprite.spriteFrameTable == null)
			{
				Sprite.spriteFrameTable = this.sprites[i].readFrameTable("com.bin");
			}
			this.sprites[i].frameRects = Sprite.spriteFrameTable;
		}
	} 

	/**
	 * Builds nine sprites that share one image, each showing action 0 to 8, and passes them to the
	 * map for drawing its objects; the image is kept across calls once loaded.
	 */
	public final void loadOtherSprites()
	{
		if (this.otherImages == null)
		{
			this.otherImages = new Image[1];
			this.otherImages[0] = Resources.loadImage("other.png");
		}
		this.otherSprites = new Sprite[9];
		for (byte i = 0; i < this.otherSprites.length; i++)
		{
			
			this.otherSprites[i] = new Sprite(this.otherImages, (byte) -1, "other.bin");
			this.otherSprites[i].action = i;
			this.otherSprites[i].anchorMode = Graphics.HCENTER | Graphics.VCENTER;
			if (Sprite.otherFrameTable == null)
			{
				Sprite.otherFrameTable = this.otherSprites[i].readFrameTable("othercom.bin");
			}
			this.otherSprites[i].frameRects = Sprite.otherFrameTable;
		}
		this.map.setSprites(this.otherSprites);
		System.gc();
	} 

	/**
	 * Draws the title screen in phases driven by introFrame: frames 1 to 16 flicker the title
	 * picture, then the button sprite animates until frame 25 and rests on frame 6, while the two
	 * title pieces slide in from the right and the bottom button slides up.
	 */
	private void paintIntro(Graphics g)
	{
		try
		{
			// The first Graphics seen is kept because updateMenu later passes it to
			// setupTextScroll for splitting the help text.
			if (this.graphics == null)
			{
				this.graphics = g;
			}
			if (uiImages == null)
			{
				initMenuResources();
			}
			g.drawImage(uiImages[3], 0, 0, Graphics.TOP | Graphics.LEFT);
			if (introFrame <= 15)
			{
				introFrame += 1;
				int frameIndex;
				if (titleImages == null)
					titleImages = Resources.loadImages(titleBgNames);
				// The picture flickers in a three-frame cycle: introFrame values 2, 5, 8 and so on
				// show the second image, the others the first.
				frameIndex = (introFrame % 3 != 2 ? 0 : 1);
				g.drawImage(titleImages[frameIndex], 28, 52, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				// After the flicker phase the two title pictures are dropped so their memory can
				// be freed.
				titleImages = null;

				g.drawImage(uiImages[4], 28, 52, Graphics.TOP | Graphics.LEFT);
				menuSprites[2].paint(g);
				if (introFrame < 25)
				{
					introFrame += 1;
					menuSprites[2].nextFrame();
				}
				else
				{
					menuSprites[2].setFrame(6);
				}
			}
			// The slide adds 28, 27, 26 and so on, so slideY is 270 after 12 frames, 286 after 13
			// and 301 after 14, which the next check pulls back to 300.
			if (slideY < spriteOffsets[3][1])
			{
				slideY += slideSpeed;
				if (slideSpeed > 3)
				{
					slideSpeed -= 1;
				}
				menuSprites[3].originY = slideY;
				menuSprites[3].nextFrame();
			}
			if (slideY > spriteOffsets[3][1])
			{
				slideY = spriteOffsets[3][1];
				menuSprites[3].originY = slideY;
				menuSprites[3].nextFrame();
			}
			menuSprites[3].paint(g);
			// The selector is drawn only once the button has reached its resting place; until then
			// the key slots are cleared every frame, so menu input is ignored during the slide.
			if (slideY == spriteOffsets[3][1])
			{
				menuSprites[3].paint(g);
				drawSelector(g, 
					menuSprites[3].originX, menuSprites[3].originY, 
					menuItems[selectedIndex], 52, 13);
			}
			else
			{
				clearKeys();
			}
			// The title pieces move left while menuX1 is above a third of the screen width; from
			// 270 with steps 21, 20, 19 and so on it stops after 13 frames at 75, with menuX2 at
			// 121.
			if (menuX1 > screenWidth / 3)
			{
				menuX1 -= menuSpeed;
				menuX2 -= menuSpeed;
				if (menuSpeed > 4)
				{
					menuSpeed -= 1;
				}
				menuSprites[0].originX = menuX1;
				menuSprites[1].originX = menuX2;
			}
			menuSprites[0].paint(g);
			menuSprites[1].paint(g);
			menuSprites[1].nextFrame();
			menuSprites[0].nextFrame();
		}
		catch (Exception e) {}
	} 

	/**
	 * Draws the shared menu background; showBack works as a two-bit mask where 1 adds the
	 * bottom-left button, 2 the bottom-right button and 3 both.
	 */
	private void paintBackground(Graphics g, int showBack)
	{
		if (uiImages == null)
		{
			initMenuResources();
		}
		g.drawImage(uiImages[3], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[4], 24, 26, Graphics.TOP | Graphics.LEFT); /*titleTVbg2*/
		// One more tile than fits whole covers the remainder: a 100-pixel strip on a 320-pixel
		// screen gives four tiles reaching down to 400.
		int offset = screenHeight / uiImages[5].getHeight() + 1;
		int heightSum = 0; int i = 0;
		while (i < offset)
		{
			g.drawImage(uiImages[5], screenWidth, heightSum, Graphics.TOP | Graphics.RIGHT);
			heightSum += uiImages[5].getHeight();
			i++;
		}
		if ((showBack == 1) || (showBack == 3))
		{
			g.drawImage(uiImages[6], 2, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
		}
		if ((showBack == 2) || (showBack == 3))
		{
			g.drawImage(uiImages[7], screenWidth - 2, screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
		}
	} 

	/**
	 * Shows one band of the selector strip image: the clip is a selW by selH box centred on (x, y)
	 * and the image is shifted up by row * selH, so row 3 with a height of 13 shows the band
	 * starting 39 pixels down.
	 */
	private void drawSelector(Graphics g, int x, int y, int row, int selW, int selH)
	/* come from paintIntro */
	{
		int halfW = selW >> 1;
		int halfH = selH >> 1;
		int xx = x - halfW;
		int yy = y - halfH;

		g.setClip(xx, yy, selW, selH);
		g.drawImage(uiImages[2], xx, yy -(row * selH), Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	} 

	/**
	 * Shows a logo for about 1.2 seconds, swaps in a second logo, and after about 2.4 seconds
	 * moves to the menu; each check fires on the single frame just before its threshold, for
	 * example at introTime 1120 with an 80 ms delay.
	 */
	private void paintLogo(Graphics g)
	{
		introTime += getFrameDelay();
		if (introTime + getFrameDelay() >= 1200L && introTime < 1200L)
		{
			logoImage = Resources.loadImage("/logo.png");
		}
		else if (introTime + getFrameDelay() >= 2400L && introTime < 2400L)
		{
			setState((byte) 1);
			initMenuResources();
		}
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int drawX = screenWidth >> 1;
		int drawY = screenHeight >> 1;
		g.drawImage(logoImage, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
	} 

	/**
	 * Animates a small piece bouncing 5 pixels per frame inside a bar along the bottom edge while
	 * on is true; passing false resets the position and phase and drops the images so the next
	 * call reloads them.
	 */
	public static final void paintSending(Graphics g, boolean on)
	{
		if (!on)
		{
			sendX = ((screenWidth - sendImages[0].getWidth()) / 2 + 12);
			sendPhase = 0;
			sendImages = null;
			return;
		}
		if (sendImages == null)
		{
			sendImages = new Image[2];
			for (byte i = 0; i < 2; i++)
			{
				sendImages[i] = Resources.loadImage(new StringBuffer("/send").append(i + 1)
					.append(".png")
					.toString());
			}
			System.gc();
			sendX = ((screenWidth - sendImages[0].getWidth()) / 2 + 12);
		}
		int baseY = screenHeight - sendImages[0].getHeight() / 2;
		g.drawImage(sendImages[0], screenWidth / 2, baseY, Graphics.HCENTER | Graphics.VCENTER);
		int leftBound;
		int rightBound;
		if (sendPhase == 0)
		{
			// The piece turns back once its right edge would pass 12 pixels inside the bar's right
			// end; the left bound below keeps the same 12-pixel inset.
			rightBound = (screenWidth + sendImages[0].getWidth()) / 2 - 12 - sendImages[1].getWidth();
			if (sendX + 5 <= rightBound)
			{
				sendX = (sendX + 5);
			}
			else
			{
				sendPhase = 1;
			}
		}
		if (sendPhase == 1)
		{
			leftBound = (screenWidth - sendImages[0].getWidth()) / 2 + 12;
			if (sendX - 5 >= leftBound)
			{
				sendX = (sendX - 5);
			}
			else
			{
				sendPhase = 0;
			}
		}
		g.drawImage(sendImages[1], sendX, baseY, Graphics.LEFT | Graphics.VCENTER);
	} 

	/**
	 * Draws the name prompt and the text entry box; once creatingPlayer is set, a notice below
	 * says whether the name already existed or was created.
	 */
	private void paintNameInput(Graphics g)
	{
		g.setFont(this.font);
		// With ten or more players a message box announcing the limit is raised on every frame,
		// and updateNameInput's select then leads to the player list instead of creating a name.
		if ((this.playerNames != null) && (this.playerNames.length >= 10))
		{
			messages 
				= new String[] { "玩家数已达上限,", "最多可创建10位玩家." };
		}
		g.setColor(255, 255, 255);
		int x = 100;
		int y = screenHeight / 3;
		g.drawString("请输入你的大名:", x, y, Graphics.TOP | Graphics.LEFT);
		y += 25;
		textEntry.setSize(110, this.fontHeight + 2);
		textEntry.setLocation(x, y);
		textEntry.paint(g);
		y += 80;
		if (this.creatingPlayer)
		{
			String msg;
			if (this.playerExists)
			{
				msg = "玩家已存在!";
			} else 
			{
				msg = "创建成功!";
			}
			int w = 120;
			drawNoticeBar(g, x, y, w, msg);
		}
	} 

	/**
	 * Opens the notice with two lines that move apart 2 pixels per frame until textScroll reaches
	 * 13, with frames shortened to 20 ms during that animation; afterwards the 80 ms delay returns
	 * and the message is centred between the lines.
	 */
	private void drawNoticeBar(Graphics g, int x, int y, int width, String msg)
	/* comes from:  paintNameInput */
	{
		g.setColor(255, 255, 255);
		g.setFont(font);
		g.drawLine(x, y - textScroll, x + width, y - textScroll);
		g.drawLine(x, y + textScroll, x + width, y + textScroll);
		if (textScroll < 13)
		{
			frameDelay = 20L;
			textScroll += 2;
		}
		else
		{
			frameDelay = 80L;
			int textX = x + (width - font.stringWidth(msg)) / 2;
			g.drawString(msg, textX, y - 6, Graphics.TOP | Graphics.LEFT);
		}
	} 

	/**
	 * Lists players ten to a page; visibleCount grows by one row per frame, so a page reveals
	 * itself row by row, and the arrow marks playerIndex.
	 */
	private void paintCharacterSelect(Graphics g)
	{
		g.setFont(font);
		if (playerNames == null)
		{
			// With no players a message box is raised on every frame, asking the user to create a
			// name first.
			messages = new String[] { "进入游戏前", "请创建一个角色名." };
		} else 
		{
			g.setColor(255, 255, 255);
			int menuH = (fontHeight + 2) * 10;
			int uiH = (screenHeight - menuH) >> 1;
			int menuLeft = 100 + uiImages[9].getWidth();
			g.drawString("选择角色:", menuLeft, uiH - 20, Graphics.TOP | Graphics.LEFT);
			uiH += 12;
			if (visibleCount < 10)
			{
				visibleCount = (visibleCount + 1);
			}
			// The page start is the index rounded down to a multiple of ten, so index 13 shows
			// entries 10 to 19.
			int offI = (playerIndex / 10) * 10;
			byte j = 0;
			while ((j < visibleCount) && (j + offI < playerNames.length))
			{
				if (offI + j == playerIndex)
				{
					g.drawImage(uiImages[9], menuLeft, uiH + j * (fontHeight + 2) + 2, Graphics.TOP | Graphics.RIGHT);
				}
				g.drawString(playerNames[(j + offI)], menuLeft + 2, uiH + j * (fontHeight + 2) + 1, Graphics.TOP | Graphics.LEFT);
				j++;
			}
		}
	} 

	/**
	 * Draws the two mode buttons cut from one image holding both stacked: each band is half the
	 * image's height, and the second button is placed three band heights below the first.
	 */
	private void paintModeSelect(Graphics g)
	{
		int menuLeft = 100 + uiImages[9].getWidth();
		int uiH = 0;
		int btnH = uiImages[8].getHeight() >> 1;
		int btnW = uiImages[8].getWidth();
		uiH += (screenHeight - btnH * 4 >> 1);
		// selectedItem is shared with other screens, so any value other than 0 or 1 left behind is
		// reset here before drawing.
		if ((selectedItem < 0) || (selectedItem > 1))
		{
			selectedItem = 0;
		}
		for (byte i = 0; i < 2; i++)
		{
			int offY = i * btnH;
			if (i == selectedItem)
			{
				g.drawImage(uiImages[9], menuLeft, uiH, Graphics.TOP | Graphics.RIGHT);
			}
			g.setClip(menuLeft, uiH, btnW, btnH);
			g.drawImage(uiImages[8], menuLeft, uiH - offY, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
			uiH += 3 * btnH;
		}
	} 

	/**
	 * Lists levels 1 to currentLevel + 1 ten to a page in the same row-by-row way as the player
	 * list; selectedItem is the zero-based level under the arrow.
	 */
	private void paintLevelSelect(Graphics g)
	{
		g.setColor(255, 255, 255);
		int menuH = (fontHeight + 2) * 10;
		int uiH = (screenHeight - menuH) >> 1;
		int menuLeft = 100 + uiImages[9].getWidth();
		g.drawString("选择关卡:", menuLeft, uiH - 20, Graphics.TOP | Graphics.LEFT);
		uiH += 12;
		if (visibleCount < 10)
		{
			visibleCount = (visibleCount + 1);
		}
		int offI = (selectedItem / 10) * 10;
		byte j = 0;
		while ((j < visibleCount) && (j + offI < currentLevel + 1))
		{
			if (offI + j == selectedItem)
			{
				g.drawImage(uiImages[9], menuLeft, uiH + j * (fontHeight + 2) + 2, Graphics.TOP | Graphics.RIGHT);
			}
			String levelLabel = new StringBuffer("第").append(j + offI + 1).append("关")
				.toString();
			g.drawString(levelLabel, menuLeft + 2, uiH + j * (fontHeight + 2) + 1, Graphics.TOP | Graphics.LEFT);
			j++;
		}
	} 

	/**
	 * Puts the arrow beside the first line when sound is on and beside the second when it is off.
	 */
	private void paintSound(Graphics g)
	{
		g.setFont(font);
		g.setColor(255, 255, 255);
		g.drawString("声音设计", 120, 60, Graphics.TOP | Graphics.LEFT);
		int imageOffset = soundOn ? 30 : 60;
		g.drawImage(uiImages[9], 120, 90 + imageOffset, Graphics.TOP | Graphics.RIGHT);
		g.drawString("开", 125, 120, Graphics.TOP | Graphics.LEFT);
		g.drawString("关", 125, 150, Graphics.TOP | Graphics.LEFT);
	} 

	/**
	 * Shows up to ten ranked names starting at selectedItem, which updateRanking moves in steps of
	 * ten; the number beside each name is its position in the sorted list plus one.
	 */
	private void paintRanking(Graphics g)
	{
		g.setFont(this.font);
		int menuH = (this.fontHeight + 2) * 11;
		int uiH = (screenHeight - menuH) >> 1;
		g.setColor(0, 0, 255);
		g.drawString("玩家姓名", 90, uiH, Graphics.TOP | Graphics.LEFT);
		g.setColor(0, 255, 0);
		g.drawString("名次", 180, uiH, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 0, 0);
		g.fillRect(80, uiH + menuH, screenWidth - 100, 1);
		uiH += (this.fontHeight + 1);
		g.fillRect(80, uiH, screenWidth - 100, 1);
		uiH += 2;
		if (this.visibleCount < 10)
		{
			this.visibleCount += 1;
		}
		if (this.rankings != null)
		{
			int i = 0;
			for (; (i < this.visibleCount) && (i + this.selectedItem < this.rankings.length); i++)
			{
				g.setColor(0, 0, 255);
				g.drawString(this.rankings[(this.selectedItem + i)][0], 94, uiH, Graphics.TOP | Graphics.LEFT);
				g.setColor(0, 255, 0);
				g.drawString(new StringBuffer().append(this.selectedItem + i + 1).toString(), 186, uiH, Graphics.TOP | Graphics.LEFT);
				uiH += this.fontHeight + 2;
			}
		}
	} 

	/**
	 * Draws the help lines from firstLine downward, starting at textY, which moves above textTop
	 * as the text scrolls; the clip keeps partly scrolled lines inside the text area.
	 */
	private void paintHelp(Graphics g)
	{
		g.setFont(this.font);
		g.setColor(255, 255, 255);
		g.setClip(this.textX, this.textTop - 1, this.textWidth, this.textAreaHeight + 1);
		int i = 0;
		while ((i < this.visibleLines) && (i + this.firstLine < this.scrollLines.length))
		{
			if (this.scrollLines[(i + this.firstLine)] != null)
				g.drawString(this.scrollLines[(i + this.firstLine)], this.textX, this.textY + (this.lineHeight + this.lineGap) * i, Graphics.TOP | Graphics.LEFT);
			i++;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	} 

	/**
	 * Shows fixed contact text; updateLogic has no branch for this state, so the back key is read
	 * here in paint.
	 */
	private void paintService(Graphics g)
	{
		g.setColor(255, 255, 255);
		g.setFont(this.font);
		int y;
		y = screenHeight - this.fontHeight * 5 >> 1;
		g.drawString("客服电话: ", 100, y, 0);
		y += (this.fontHeight + 3);
		g.drawString("02000000000", 100, y, 0);
		y += (this.fontHeight + 3);
		g.drawString("客服邮箱: ", 100, y, 0);
		y += (this.fontHeight + 3);
		g.drawString("game@", 100, y, 0);
		g.drawString("studio.example", 100, y + (this.fontHeight + 3), 0);
		if (consumeKey(2))
		{
			setState((byte) 1);
		}
	} 

	/**
	 * Draws a message box centred on screen and moved 25 pixels down: a top piece, the body tile
	 * repeated until it covers the text height, and a bottom piece. The text height leaves room
	 * for two extra lines, so two lines at font height 12 give 13 * 4 = 52 pixels. Returns the y
	 * where the body starts.
	 */
	private int paintMessageBox(Graphics g, int windowType, String[] lines, String title)
	{
		if (windowImages == null)
		{
			windowImages = Resources.loadImages(windowNames);
		}
		g.setFont(font);
		byte fontHeight = (byte) font.getHeight();
		int pad = 1;
		int textHeight = (fontHeight + pad) * (lines.length + 2);
		int imgsHeight = windowImages[windowLayout[windowType][0]].getHeight() +
				  windowImages[windowLayout[windowType][1]].getHeight();
		int topY = (screenHeight - imgsHeight - textHeight) >> 1;
		topY += 25;
		int leftX = screenWidth - windowImages[windowLayout[windowType][0]].getWidth() >> 1;
		g.drawImage(windowImages[windowLayout[windowType][0]], leftX, topY, Graphics.TOP | Graphics.LEFT);
		if ((title != null) && (title.length() > 0))
		{
			int titleX = screenWidth - font.stringWidth(title) >> 1;
			g.setColor(35, 84, 163);
			int titleY = topY + (windowImages[windowLayout[windowType][0]].getHeight() - fontHeight) / 2;
			g.drawString(title, titleX, titleY, Graphics.TOP | Graphics.LEFT);
		}
		int contentY = topY + windowImages[windowLayout[windowType][0]].getHeight();
		int contentX = screenWidth - windowImages[windowLayout[windowType][2]].getWidth() >> 1;
		g.setClip(0, contentY, screenWidth, textHeight);
		int i = contentY;
		// The body tile is stacked until it covers textHeight, with the clip trimming the last
		// copy so it does not spill below the box.
		for (; i - contentY < textHeight; i += windowImages[windowLayout[windowType][2]].getHeight())
		{
			g.drawImage(windowImages[windowLayout[windowType][2]], contentX, i, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		int bottomY = contentY + textHeight - 5;
		g.drawImage(windowImages[windowLayout[windowType][1]], screenWidth >> 1, bottomY, Graphics.HCENTER | Graphics.TOP);
		g.setColor(255, 0, 0);
		contentX += 15;
		// Text starts one body-tile height below the top of the body, leaving that band as a
		// margin.
		int textY = contentY + windowImages[windowLayout[windowType][2]].getHeight();
		int line = 0;
		for (; ((lines != null) && (line < lines.length)); line++)
		{
			g.drawString(lines[line], contentX, textY, Graphics.TOP | Graphics.LEFT);
			textY += fontHeight + 1;
		}
		return contentY;
	} 

	public final void paint(Graphics g)
	{
		try 
		{
			// Logic runs before drawing, so each frame shows the state as it is after this frame's
			// input.
			updateLogic();
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(60, 60, 60);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setFont(font);

			switch (state)
			{
			case 0: 
				paintLogo(g);
				break;
			case 1: 
				paintIntro(g);
				break;
			case 2: 
				paintBackground(g, 3);
				paintNameInput(g);
				break;
			case 3: 
				paintBackground(g, 3);
				paintCharacterSelect(g);
				break;
			case 6: 
				paintBackground(g, 3);
				paintModeSelect(g);
				break;
			case 5: 
			// State 12 shows the level list behind the payment prompt raised in state 9.
			case 12: 
				paintBackground(g, 3);
				paintLevelSelect(g);
				break;
			case 13: 
				paintBackground(g, 3);
				paintLevelSelect(g);
				paintSending(g, saving);
				break;
			case 4: 
				paintBackground(g, 2);
				paintHelp(g);
				break;
			case 7: 
				paintBackground(g, 2);
				paintRanking(g);
				break;
			case 14: 
				paintBackground(g, 2);
				paintSound(g);
				break;
			case 15: 
				paintBackground(g, 2);
				paintService(g);
				break;

			case 9:
				/*load level state*/
				g.setColor(255, 255, 255);
				// Loading screen; the bar below grows by a tenth of its width for each loading
				// step counted in loadProgress.
				g.drawString("加载关卡 " + (currentLevel + 1), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
				int barW = screenWidth * 2 / 3;
				int barX = screenWidth / 6;
				int barY = screenHeight - 60;
				g.setColor(230, 230, 230);
				g.drawRect(barX, barY, barW, 3);
				g.setColor(245, 255, 245);
				g.drawRect(barX - 1, barY + 1, barW + 2, 1);
				g.setColor(255, 0, 0);
				if (loadProgress > 30)
				{
					loadProgress = 30;
				}
				g.fillRect(barX, barY + 1, (barW * loadProgress / 10), 2);
				break;
			case 10: //playing level state
				this.map.paintMap(g);

				this.map.paintObjects(g);
				for (byte i = 0; (this.sprites != null) && (i < this.sprites.length); i++) {
					if (this.sprites[i] != null) {
						this.sprites[i].paint(g);
					}
				}
				// The time bar is centred horizontally and placed 10 pixels below the map, but
				// pulled up if it would run off the bottom of the screen.
				int timeBarX = screenWidth - this.timeImages[1].getWidth() >> 1;
				int timeBarY = this.map.mapY + this.map.blockHeight * this.map.rows + 10;
				if (timeBarY + this.timeImages[1].getHeight() >= screenHeight)
				{
					timeBarY = screenHeight - this.timeImages[1].getHeight();
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(this.timeImages[1], timeBarX, timeBarY, Graphics.TOP | Graphics.LEFT);
				timeBarX += this.timeBarOffset[0];
				timeBarY += this.timeBarOffset[1];
				if (this.elapsed > 30000)
				{
					this.elapsed = 30000;
					this.timeUp = true;
					this.failed = true;
				}
				// The filled part is proportional to elapsed: with a 150-pixel bar and 15000 ms
				// elapsed, 75 pixels are shown.
				int wPortion = this.elapsed * this.timeImages[1].getWidth() / 30000; /* wide to use*/
				g.setClip(timeBarX, timeBarY, wPortion, this.timeImages[0].getHeight());
				g.drawImage(this.timeImages[0], timeBarX, timeBarY, Graphics.TOP | Graphics.LEFT);

				g.setClip(0, 0, screenWidth, screenHeight);
				// endImages[0] is the text piece drawn above the centre, and the animated picture
				// below it is chosen by endFrame from the remaining images.
				if ((this.failed) || (this.passed))
				{
					g.drawImage(this.endImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
					g.drawImage(this.endImages[(1 + this.endFrame)], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
				}
				
				if ((this.leftSoftText != null) || (this.rightSoftText != null))
				{
					g.setColor(255, 255, 255);
					g.fillRect(0, screenHeight - this.fontHeight - 1, screenWidth, this.fontHeight + 1);
					g.setColor(0);
					if (this.leftSoftText != null)
					{
						g.drawString(this.leftSoftText, 0, screenHeight - this.fontHeight, 0);
					}
					if (this.rightSoftText != null)
					{
						g.drawString(this.rightSoftText, screenWidth, screenHeight - this.fontHeight, Graphics.TOP | Graphics.RIGHT);
					}
				}
				// The paused banner is drawn last so it sits over everything in the level.
				if (this.paused)
				{
					g.setColor(0, 0, 255);
					g.fillRect(0, screenHeight - this.fontHeight - 2 >> 1, screenWidth, this.fontHeight + 1);
					g.setColor(255, 255, 255);
					g.drawString("暂停", screenWidth >> 1, screenHeight - this.fontHeight >> 1, Graphics.HCENTER | Graphics.TOP);
				}
	
				break;
			case 11: 
				paintIntro(g);
			}			 
		}
		catch (Exception e)
		{
			System.out.println(new StringBuffer("paint err:").append(e)
				.append(",nState = ").append(this.state)
				.toString());
		}
		// The message box is drawn outside the try, so it still appears over a frame whose drawing
		// failed.
		if (messages != null)
		{
			paintMessageBox(g, 0, messages, null);
		}
	}

	/**
	 * Advances the game by one frame for the current state; most states hand off to an update
	 * method, while play, quit and loading are handled inline. Exceptions are caught and logged,
	 * so a failing frame leaves the state unchanged.
	 */
	private void updateLogic()
	{
		try
		{
			switch (this.state)
			{
			case 10: //playing level
				// While paused only two keys act: the right soft key leaves to the menu after
				// freeing the level, and the left soft key resumes and clears both soft-key
				// labels.
				if (paused) {
					if (consumeKey(2))
					{
						resetGame();
						menuItems = new int[] { 1, 0, 3, 5, 4, 6, 2 };
						selectedIndex = 0;
						frameDelay = 80L;
						setState((byte) 1);
						if ((soundOn) && (bgMusic != null))
						{
							bgMusic.stop();
							bgMusic.release();
						}
						System.gc();
						messages = null;
						paused = false;
						return;
					}
					if (consumeKey(0))
					{
						paused = false;
						setSoftKey(null, 0);
						setSoftKey(null, 1);
					}
					if (paused) {
						return;
					}
				}
				// A message during play can only be the free-last-level notice raised below;
				// select dismisses it and starts loading that level.
				if ( messages != null) {
					if (isSelectPressed()) {
						messages = null;
						setState((byte) 9);
					}
					return;
				}
				// The clock stops once the level is decided, so the time bar freezes where it
				// ended.
				if ((!timeUp) && (!passed) && (!failed))
				{
					elapsed += getFrameDelay();
				}
				
				// Running out of time sets failed as well as timeUp.
				if (elapsed >= 30000)
				{
					elapsed = 30000;
					timeUp = true;
					failed = true;
				}
				if ((soundOn) && (bgMusic != null) && (!failed) && (!passed)) {
					bgMusic.play();
				}
/* player move */
				updateBusy();
				// Each direction slot becomes one sprite action: 15 moves down (3), 16 up (2), 18
				// left (1) and 17 right (0).
				if (consumeKey(15))
				{
					setSpriteAction((byte)3);
				} else if (consumeKey(16))
				{
					setSpriteAction((byte) 2);
				} else if (consumeKey(18))
				{
					setSpriteAction((byte) 1);
				} else if (consumeKey(17))
				{
					setSpriteAction((byte) 0);
				}
				moveSprites();

				// When failed, endImages doubles as a run-once flag: the images, music and soft keys
				// are set up only on the first frame.
				if (failed)
				{
					if (this.endImages == null)
					{
						this.endImages = Resources.loadImages(this.endImageNames[0]);

						if (soundOn)
						{
							loadEndMusic(false);
							endMusic.play();
						}
						setSoftKey("返回", 1);
						setSoftKey("继续", 0);
					}
					// The left soft key retries the same level, since currentLevel is unchanged
					// and state 9 reloads everything.
					if (consumeKey(0))
					{
						resetGame();
						if (bgMusic != null)
						{
							bgMusic.stop();
							bgMusic.release();
						}
						setState((byte) 9);
						break;
					}
					if (consumeKey(2))
					{
						menuItems = new int[] { 1, 0, 3, 5, 4, 6, 2 };
						selectedIndex = 0;
						frameDelay = 80L;
						resetGame();
						if (bgMusic != null)
						{
							bgMusic.stop();
							bgMusic.release();
						}
						setState((byte) 1);
					}
					break;
				}
				if (this.passed)
				{
					if (this.endImages == null)
					{
						this.endImages = Resources.loadImages(this.endImageNames[1]);
						
						if (this.soundOn)
						{
							loadEndMusic(true);
							if (this.bgMusic != null)
							{
								this.bgMusic.stop();
							}
							this.endMusic.play();
						}
					}
					// The win picture cycles over every image after the first: with three images
					// endFrame alternates 0 and 1, showing images 1 and 2.
					this.endCounter += 1;
					this.endFrame = (++this.endFrame % (this.endImages.length - 1));
					// After 19 frames of the win animation the game moves on, either to the next
					// level or, after the last one, to the rankings.
					if (this.endCounter > 18)
					{
						if (this.currentLevel < this.maxLevel - 1)
						{
							this.currentLevel++;
							this.passed = false;
							this.endCounter = 0;
							this.endImages = null;
							// Reaching the last level for the first time shows a notice instead of
							// loading at once; the player's stored level is read here before
							// savePlayerProgress below raises it.
							if ((this.currentLevel == 30) && (this.currentLevel > readPlayerValue(this.currentPlayer, 1)))
							{
								this.messages = new String[] { "为酬谢玩家的支持", "最后一关免费试玩" };
							}
							else
							{
								setState((byte) 9);
							}
							// timeUsed is the level's own time, stored in units of 10 ms and added
							// to the player's total time.
							int timeUsed = elapsed;
							savePlayerProgress(this.currentPlayer, this.currentLevel, timeUsed / 10, -1);
							this.loadProgress = 0;
							this.elapsed = 0;
							if (this.bgMusic != null)
							{
								this.bgMusic.release();
							}
						}
						else
						{
							// After the final level the rankings open at the top, with the player
							// list as the source.
							this.selectedItem = 0;
							this.frameDelay = 80L;
							loadRankings(this.playerNames);
							if (this.bgMusic != null)
							{
								this.bgMusic.release();
							}
							setState((byte) 7);
						}
					}
					break;
				} 
				// The right soft key pauses the level and stops the background music; the star key
				// ends the level as passed only while canAdvance is set.
				if (consumeKey(2))
				{
					paused = true;
					setSoftKey("返回菜单", 1);
					setSoftKey("继续", 0);
					if (bgMusic != null)
					{
						bgMusic.stop();
					}
				} else if ((canAdvance) && (consumeKey(14)))
				{
					passed = true;
				}
				break;
			case 3: 
				updateCharacterSelect();
				break;
			case 6: 
				updateModeSelect();
				break;
			case 5: // level-select
				updateLevelSelect();
				break;
			case 7: // ranking 
				updateRanking();
				break;
			case 2:// input player name 
				updateNameInput();
				break;
			case 1: // menu ui
				updateMenu();
				break;
			case 14: // sound 
				updateSound();
				break;
			case 12: // payment prompt
				updateSaving();
				break;
			case 13: // payment result
				updateSaveResult();
				break;
			case 4: // help
				updateHelpScroll();
				break;
			case 11: // quit_game 
				// The quit dialog: select frees everything and asks the midlet to exit, while the
				// right soft key closes the dialog and returns to the menu.
				if (messages != null)
				{
					if (isSelectPressed())
					{
						releaseResources();
					}
					else
					{
						if (consumeKey(2))
						{
							messages = null;
							setState((byte) 1);
						}
					}
				}
				break;

			case 9: // loading level
				// Levels at or past the paid limit, apart from the final one, open the payment
				// prompt: with one paid block levels 0 to 4 load directly and level 5 asks for
				// payment.
				if ((currentLevel >= unlockedLevels * 5) && (currentLevel < 30))
				{
					setState((byte) 12);
					messages = new String[] { "本游戏按关收费", "交费标准：前五关", "免费试玩,第6关起", "每玩五关收费0元 user01破解" };
				}
				else
				{
					// Loading is spread over frames, one step each: at 1 the menu images are
					// dropped and an empty 28-pixel map is made, at 3 the map loads, at 5 the
					// shared object sprites, at 7 the level sprites, at 8 the time bar images, at
					// 10 the level flags are reset and music loads, and at 11 play begins.
					loadProgress++;
					System.gc();
					if (loadProgress == 1)
					{
						menuSprites = null;
						uiImages = null;
						// A 10 ms frame during loading makes the eleven steps pass quickly.
						frameDelay = 10L;
						map = null;
						map = new TileMap(screenWidth, screenHeight);
						map.setBlockSize(28, 28);
					}
					if (loadProgress == 3)
					{
						loadLevel(this.currentLevel);
					}
					if (loadProgress == 5)
					{
						loadOtherSprites();
					}
					if (loadProgress == 7)
					{
						loadLevelSprites(this.currentLevel);
					}
					if ((this.timeImages == null) && (loadProgress == 8))
					{
						this.timeImages = Resources.loadImages(this.timeImageNames);
					}
					if (loadProgress == 10)
					{
						this.endImages = null;
						this.endFrame = (this.endCounter = this.elapsed = 0);
						this.timeUp = false;
						this.failed = (this.passed = this.busy = false);
						System.gc();
						if (this.soundOn)
						{
							loadBgMusic();
						}
					}
					if (loadProgress >= 11)
					{
						// The current player is moved to the head of the stored list, so they
						// appear first in later player lists.
						movePlayerFirst(this.currentPlayer, this.playerIndex);
						setState((byte) 10); // playing level
						// Play runs at 20 ms frames, which also sets how fast elapsed and the
						// sprites advance.
						this.frameDelay = 20L;
						this.elapsed = 0;
						setSoftKey(null, 0);
						setSoftKey(null, 1);
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(new StringBuffer("logicProcess err: ").append(e)
				.append(",nState = ").append(this.state)
				.toString());
		}
	} 

	/**
	 * Drops the map, the sprites and their images so the next load starts from nothing;
	 * loadProgress returns to 0 so state 9 runs all its steps again.
	 */
	private void resetGame()
	{
		this.loadProgress = 0;
		this.map = null;
		this.sprites = null;
		this.spriteImages = null;
		System.gc();
		this.otherSprites = null;
		System.gc();
		this.otherImages = null;
		System.gc();
		System.gc();
	} 

	private void setSoftKey(String text, int key)
	{
		if (key == 0)
		{
			this.leftSoftText = text;
		} else if (key == 1)
		{
			this.rightSoftText = text;
		}
	} 

	/**
	 * Builds one row of name, level and total time per player from each player's store, with empty
	 * records shown as "0", then sorts the rows; a store that fails to open leaves its row with
	 * only the name.
	 */
	private void loadRankings(String[] names)
	{
		if (names == null)
		{
			return;
		}
		rankings = new String[names.length][3];
		int i = 0;
		for (; i < rankings.length; i++) {
			rankings[i][0] = names[i];
			try {
				recordStore.open(names[i]);
				rankings[i][1] = recordStore.getRecordString(1);
				rankings[i][2] = recordStore.getRecordString(2);
				if (rankings[i][1] == "") {
					rankings[i][1] = "0";
				}
				if (rankings[i][2] == "") {
					rankings[i][2] = "0";
				}
				recordStore.close();
			} catch (Exception e) {
			}
		}
		rankings = sortRankings(rankings);
	} 

	/**
	 * Bubble-sorts the rows in place: a higher level comes first, and on equal levels the lower
	 * total time comes first, so ("a", "5", "900") ranks above ("b", "5", "1200"). Both values
	 * must parse as integers.
	 */
	private String[][] sortRankings(String[][] rankings)
	{
		if (rankings == null)
		{
			return null;
		}
		String[] temp = null;
		for (int i = 0; i < rankings.length; i++)
		{
			for (int j = 0; j < rankings.length - i - 1; j++)
			{
				if ((Integer.parseInt(rankings[j][1]) < Integer.parseInt(rankings[(j + 1)][1])) ||
						((rankings[j][1].equals(rankings[(j + 1)][1])) &&
						(Integer.parseInt(rankings[j][2]) > Integer.parseInt(rankings[(j + 1)][2]))))
				{
					temp = rankings[j];
					rankings[j] = rankings[(j + 1)];
					rankings[(j + 1)] = temp;
				}
			}
		}
		return rankings;
	} 

	/**
	 * Reads one record of a player's store as an integer; a missing record or any failure gives 0,
	 * and the result is cut to a byte.
	 */
	private byte readPlayerValue(String name, int recordId)
	{
		int value = 0;
		try
		{
			this.recordStore.open(name);
			if (this.recordStore.hasRecord(recordId))
			{
				value = Integer.parseInt(this.recordStore.getRecordString(recordId));
			}
			this.recordStore.close();
		} catch (Exception e)
		{
		}
		return (byte) value;
	}

	/**
	 * Deletes the player's store, then lowers the count in record 1 of RMS_Player, never below 0.
	 * The names after the player's move down one record, so they stay in records 2 to count + 1.
	 */
	private void deletePlayer(String name)
	{
		try
		{
			this.recordStore.deleteStore(name);
			this.recordStore.open("RMS_Player");
			int count = 0;
			if (this.recordStore.hasRecord(1))
			{
				count += Integer.parseInt(this.recordStore.getRecordString(1));
			}
			int i = 0;
			// Finds the name among records 2 to count + 1; if it is missing, i ends at count and
			// nothing is shifted.
			while ((i < count) && (!name.equals(this.recordStore.getRecordString(i + 2))))
			{
				i++;
			}
			// Each later name moves down one record: deleting the first of three names copies
			// record 3 to 2 and record 4 to 3.
			for (; i < count - 1; i++)
			{
				this.recordStore.saveRecordString(i + 2, this.recordStore.getRecordString(i + 3));
			}
			if (--count < 0)
			{
				count = 0;
			}
			this.recordStore.saveRecordString(1, new StringBuffer().append(count).toString());
			this.recordStore.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Swaps the player at `index` with the name in record 2, both in the store and in playerNames,
	 * and moves playerIndex to 0 with it. Index 0 is already first, so nothing is written.
	 */
	private void movePlayerFirst(String name, int index)
	{
		try
		{
			this.recordStore.open("RMS_Player");
			if (index > 0)
			{
				String oldName = this.recordStore.getRecordString(2);
				// The old first name goes to the record the player is leaving, for example index 3
				// means record 5.
				this.recordStore.saveRecordString(index + 2, oldName);
				this.recordStore.saveRecordString(2, name);
				this.playerNames[0] = name;
				this.playerNames[index] = oldName;
				this.playerIndex = 0;
			}
			this.recordStore.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Writes a player's progress: record 1 is the highest level and record 2 the total time, both
	 * written only when level goes above the stored value or is 0, and record 3 is the count of
	 * paid blocks, written only when levelsCount is positive.
	 */
	private void savePlayerProgress(String name, int level, int timeUsed, int levelsCount)
	{
		try
		{
			byte currentLevel = readPlayerValue(name, 1);
			this.recordStore.open(name);
			// Level 0 always writes, which is how a new player's records are created; replaying an
			// old level adds no time because its level is not higher than the stored one.
			if (((level > 0) && (currentLevel < level)) || (level == 0))
			{
				this.recordStore.saveRecordString(1, new StringBuffer().append(level).toString());
				int totalTime = timeUsed;
				if (this.recordStore.hasRecord(2))
				{
					// Time is added to the stored total: a stored 2000 plus 1234 saves 3234.
					totalTime += Integer.parseInt(this.recordStore.getRecordString(2));
				}
				this.recordStore.saveRecordString(2, String.valueOf(totalTime));
			}
			if (levelsCount > 0)
			{
				this.recordStore.saveRecordString(3, String.valueOf(levelsCount));
			}
			this.recordStore.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Drops every image and sprite before asking the midlet to exit; failures are ignored.
	 */
	private void releaseResources()
	{
		try
		{
			uiImages = null;
			spriteImages = null;
			otherImages = null;
			System.gc();
			map = null;
			sprites = null;
			menuSprites = null;
			otherSprites = null;
			System.gc();
			if (midlet != null)
				midlet.quitApp();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Handles the title menu: the next and previous keys move the selection with wrap-around, so
	 * previous from item 0 of seven goes to item 6, and select runs the chosen item's action.
	 */
	private void updateMenu()
	{
		if (consumeKey(17)) // dpad next
		{ 
			selectedIndex = ((selectedIndex + 1) % menuItems.length);
			return;
		} 
		if (consumeKey(18)) // dpad prev
		{
			selectedIndex = ((selectedIndex - 1 + menuItems.length) % menuItems.length);
			return;
		}
		if (isSelectPressed())
		{
			switch (menuItems[selectedIndex])
			{
				case 0: // new player
					textEntry.setText("");
					// The entry is set up for a new name of at most six characters, with slot 19
					// as its clear key.
					textEntry.multiTapMode = 2;
					textEntry.maxLength = 6;
					textEntry.setClearKey(19);
					creatingPlayer = false;
					setState((byte) 2);
					break;
				case 1: // sel player 
					setState((byte) 3);
					textScroll = 0;
					playerIndex = 0;
					break;
				case 2: // rankings
					selectedItem = 0;
					loadRankings(playerNames);
					setState((byte) 7);
					break;
				case 3: // help
					// The help text is wrapped to the right strip's width less 40 pixels, using
					// the Graphics kept by paintIntro.
					setupTextScroll("help", font, uiImages[5].getWidth() - 40, this.graphics);
					setState((byte) 4);
					break;
				case 4: // sound
					setState((byte) 14);
					break;
				case 5: // service
					setState((byte) 15);
					break;
				case 6: // quit game
					this.messages = null; 
					this.messages = new String[] { "你要退出游戏吗?" };

					setState((byte) 11);
					break;
				case 7: // back to playing
					setState((byte) 10);
					break;
				case 8: // load level
					loadProgress = 0;
					elapsed = 0;

					menuSprites = null;
					uiImages = null;

					System.gc();
					setState((byte) 9);

					break;
			}
			return;
		}
	} 

	/**
	 * The payment prompt: back closes it and returns to the menu; select, while the prompt is
	 * shown, starts the charge on its own thread and moves to state 13 to wait.
	 */
	private void updateSaving()
	{
		if (consumeKey(2))
		{
			messages = null;
			setState((byte) 1);
			return;
		}
		if (isSelectPressed())
		{
			if (messages != null)
			{
				saving = true;
				messages = null;
				setState((byte) 13);
				// The charge runs off the frame thread so the waiting animation keeps playing; the
				// thread stores the result before clearing saving, which is what updateSaveResult
				// waits for.
				new Thread()
				 {
				     public final GameCanvas canvas;
				     {
				         canvas = GameCanvas.this;
				     }
						

					public final void run()
					{
						if (canvas.downloader == null)
						{
							canvas.downloader = new PaymentClient();
						}
						GameCanvas.setSaveResult(canvas, canvas.downloader.charge((byte) 10));
						GameCanvas.setSaving(canvas, false);
					}
				}
				.start();
			}
		}
	}

	/**
	 * Once the charge has finished, raises a result message; after it is dismissed, select goes on
	 * to load the level after a success or back to the menu after a failure, and the back key
	 * returns to the level list.
	 */
	private void updateSaveResult()
	{
		if ((!saving) && (messages == null))
		{
			if (saveResult == 0)
			{
				// A success adds one block and saves it: with one block the new limit shown is
				// level 10.
				unlockedLevels += 1;
				messages = new String[] { "收费成功!", "本次收费后可玩至", new StringBuffer("关卡:").append(unlockedLevels * 5).append(".").toString() };
				savePlayerProgress(currentPlayer, currentLevel, 0, unlockedLevels);
			}
			else
			{
				messages = new String[] { "收费失败!" };
			}
		}
		if (messages != null)
		{
			if (isSelectPressed())
			{
				if (saveResult == 0)
				{
					setState((byte) 9);
				}
				else
				{
					setState((byte) 1);
				}
				messages = null;
			}
			else if (consumeKey(2))
			{
				setState((byte) 5);
				messages = null;
			}
		}
	}

	/**
	 * Handles name entry: the first select on a non-empty name stores it if new and shows the
	 * result notice, and the next select clears the entry and goes to the player list.
	 */
	private void updateNameInput()
	{
		textEntry.update();

		if ( isSelectPressed() )
		{
			if (messages != null)
			{
				messages = null;
				setState((byte) 3);
				return;
			}

			// With creatingPlayer clear and an empty name, select falls through to the else branch
			// and goes straight to the player list.
			if ((!creatingPlayer) && (textEntry.text.length() > 0))
			{
				currentPlayer = textEntry.text;
				try
				{
					recordStore.open("RMS_Player");
					int count = 0;

					playerExists = false;
					if (this.recordStore.hasRecord(1))
					{
						count += Integer.parseInt(this.recordStore.getRecordString(1));
					}
					int i = 0;
					// Names sit in records 2 to count + 1, so with three players records 2, 3 and
					// 4 are compared.
					while ((i < count) && (!playerExists))
					{
						if (currentPlayer.equals(this.recordStore.getRecordString(i + 2)))
						{
							playerExists = true;
							break;
						}
						i++;
					}
					if (!playerExists)
					{
						// A new name raises the count in record 1 and takes record count + 1, so
						// the fourth player goes into record 5.
						count++;
						this.recordStore.saveRecordBytes( 1, Integer.toString(count).getBytes());
						this.recordStore.saveRecordString(count + 1, currentPlayer);
						this.playerNames = Resources.appendString(this.playerNames, currentPlayer);
						this.playerIndex = (this.playerNames.length - 1);
					}
					this.textScroll = 0;
					this.creatingPlayer = true;
					this.recordStore.close();

					if (!playerExists)
					{
						// Level 0 and one paid block are written for the new player, so levels 0
						// to 4 open without payment.
						savePlayerProgress(currentPlayer, 0, 0, 1);
					}

				}
				catch (Exception e)
				{
				}
			}
			else
			{
				if (textEntry.text.length() > 0)
				{
					creatingPlayer = false;

					textEntry.setClearKey(19);
					textEntry.setText("");
					currentPlayer = "";
					playerExists = false;
				}
				if (this.playerNames != null)
				{
					playerIndex = (this.playerNames.length - 1);
				}
				setState((byte) 3);
			}
		}
		else if (consumeKey(2))
		{
			creatingPlayer = false;
			playerExists = false;
			currentPlayer = "";

			messages = null;
			setState((byte) 1);
		}

	}


	/**
	 * Handles the player list: back closes a message or returns to the menu, the list keys move
	 * with wrap-around, and select loads the chosen player's level and paid blocks and opens the
	 * mode screen.
	 */
	private void updateCharacterSelect()
	{
		if (consumeKey(2))
		{
			visibleCount = 0;
			if (messages != null)
			{
				messages = null;
				return;
			}
			setState((byte) 1);
			return;
		}
		if ((playerNames != null) && (consumeKey(15)))
		{
			playerIndex = ((playerIndex + 1) % playerNames.length);
			// Landing on a multiple of ten starts a new page, so the row-by-row reveal restarts.
			if (playerIndex % 10 == 0)
			{
				visibleCount = 0;
			}
			return;
		}
		if ((playerNames != null) && (consumeKey(16)))
		{
			// Moving up from a multiple of ten leaves the page, so the reveal restarts before the
			// index changes.
			if (playerIndex % 10 == 0)
			{
				visibleCount = 0;
			}
			playerIndex = ((playerIndex - 1 + playerNames.length) % playerNames.length);
			return;
		}
		if (isSelectPressed())
		{
			// The only message here is the no-players notice from paint, and select on it leads to
			// name entry.
			if (messages != null)
			{
				messages = null;
				setState((byte) 2);
				return;
			}

			deleting = false;
			selectedItem = 0;
			visibleCount = 0;
			currentPlayer = playerNames[playerIndex];

			currentLevel = readPlayerValue(currentPlayer, 1);
			unlockedLevels = readPlayerValue(currentPlayer, 3);

			setState((byte) 6);
		}
	}

	/**
	 * Handles the two-item mode screen: item 0 opens the level list, and item 1 asks for
	 * confirmation, deletes the player on the next select and shows a cleared notice that a third
	 * select dismisses.
	 */
	private void updateModeSelect()
	{
		if (consumeKey(2))
		{
			deleting = false;
			if (messages != null)
			{
				messages = null;
			}
			else
			{
				setState((byte) 3);
			}

			selectedItem = 0;
			return;
		}
		if (consumeKey(15))
		{
			selectedItem = (++selectedItem % 2);
			return;
		}
		if (consumeKey(16))
		{
			selectedItem = ((selectedItem - 1 + 2) % 2);
			return;
		}
		if (isSelectPressed())
		{
			if (messages != null)
			{
				if (deleting)
				{
					messages = null;
					deleting = false;
					setState((byte) 3);
				}
				else
				{
					messages = new String[] { "玩家" + playerNames[playerIndex], "数据已清除!" };

					deletePlayer(playerNames[playerIndex]);

					deleting = true;
					this.playerNames = Resources.removeString(this.playerNames, this.playerIndex);
					// After removing a name the index steps back if it fell off the end: deleting
					// index 2 of three players leaves index 1.
					if ((this.playerNames == null) || (this.playerIndex >= this.playerNames.length))
					{
						this.playerIndex -= 1;
					}
					if (this.playerNames == null)
					{
						setState((byte) 3);
					} 
				}
			}
			else
			{
				if (this.selectedItem == 0)
				{
					setState((byte) 5);
					// The level list opens on the highest level reached.
					this.selectedItem = this.currentLevel;
				} else if (this.selectedItem == 1)
				{
					messages = new String[] { "你确定要从记录中", "删除玩家" + this.currentPlayer + "吗?" };
				}
			}
		}
	}

	/**
	 * Handles the level list: the list keys wrap over currentLevel + 1 entries, so with
	 * currentLevel 4 moving down from entry 4 goes to 0, and select loads the chosen level.
	 */
	private void updateLevelSelect()
	{
		if (consumeKey(2))
		{
			setState((byte) 6);
			visibleCount = 0;
		} 
		else if ((currentLevel > 0) && (consumeKey(15)))
		{
			selectedItem = ((selectedItem + 1) % (currentLevel + 1));
			if (selectedItem % 10 == 0)
			{
				visibleCount = 0;
			}
		} 
		else if ((currentLevel > 0) && (consumeKey(16)))
		{
			if (this.selectedItem % 10 == 0)
			{
				this.visibleCount = 0;
			}
			this.selectedItem = ((this.selectedItem - 1 + this.currentLevel + 1) % (this.currentLevel + 1));
		} 
		else if ( isSelectPressed())
		{
			this.currentLevel = (byte) this.selectedItem;
			this.loadProgress = 0;
			this.visibleCount = 0;
			setState((byte) 9);
		}
	} 

	/**
	 * The down key turns sound off and stops the background music; the up key turns it on and
	 * loads the music for the current level.
	 */
	private void updateSound()
	{
		if (consumeKey(2))
		{
			setState((byte) 1);
		}
		else if (consumeKey(15))
		{
			this.soundOn = false;
			if (this.bgMusic != null)
			{
				this.bgMusic.stop();
			}
		}
		else if (consumeKey(16))
		{
			this.soundOn = true;
			loadBgMusic();
		}
	}

	/**
	 * Pages through the rankings ten at a time, stopping before the start or past the end; a list
	 * of 15 allows pages starting at 0 and 10.
	 */
	private void updateRanking()
	{
		if (consumeKey(2))
		{
			setState((byte) 1);
			visibleCount = 0;
		} 
		else if ((rankings != null) && (consumeKey(15)))
		{
			if (selectedItem + 10 < rankings.length)
			{
				selectedItem += 10;
				visibleCount = 0;
			}
		} 
		else if ((rankings != null) && (consumeKey(16)))
		{
			if (selectedItem - 10 >= 0)
			{
				selectedItem -= 10;
				visibleCount = 0;
			}
		}
	} 

	/**
	 * Advances the help text one frame. By default it scrolls forward on its own, a pixel at a
	 * time, and loops back to the top after the last line; the up key reverses the scroll.
	 * Scrolling runs only when the text is taller than the area plus one line.
	 */
	private void updateHelpScroll()
	{
		if (scrollLines == null)
		{
			return;
		}

		scrollTimer += 1;
		// Direction keys act only once scrollTimer has reached scrollRepeat, ten frames after the
		// last reset, so a press in the first frames is taken and ignored.
		if (consumeKey(15))
		{
			if (scrollTimer < scrollRepeat)
			{
				return;
			}
			scrollDir = 1;
		} 
		else if (consumeKey(16))
		{
			if (scrollTimer < scrollRepeat)
			{
				return;
			}
			textTarget = textY;
			scrollDir = -1;
		}
		else if (consumeKey(2))
		{
			scrollLines = null;
			System.gc();
			setState((byte) 1);
			return;
		}
		scrollCounter += 1;
		if ((scrollDir == 1) && (scrollCounter > scrollDelay) && (
				(lineHeight + lineGap) * scrollLines.length > textAreaHeight + lineHeight))
		{
			// At the very top the text waits until scrollTimer reaches scrollRepeat before it
			// starts moving.
			if ((firstLine == 0) && (textY == textTop) && (scrollTimer < scrollRepeat))
			{
				return;
			}
			if (firstLine < scrollLines.length - 1)
			{
				textY -= scrollStep;
				// Once the text has moved up more than one line height, it jumps back to textTop
				// and firstLine advances, so the next line takes the top row.
				if (textTop - textY > lineHeight)
				{
					textY += (textTop - textY);
					firstLine += 1;
					scrollCounter = 0;
				}
			}
			if (firstLine < scrollLines.length - 1)
			{
				// While lines remain, the timer is held at twice scrollRepeat, so on the last line
				// it needs another scrollRepeat frames to reach the three-times wait.
				scrollTimer = scrollRepeat * 2;
			}
			if (firstLine == scrollLines.length - 1)
			{
				if (scrollTimer < scrollRepeat * 3)
				{
					return;
				}
				if (scrollCounter > scrollDelay + 1)
				{
					scrollCounter = 0;
					firstLine = 0;
					textY = textTop;
					return;
				}
			}
		}
		else if ((scrollDir == -1) && (scrollCounter > scrollDelay) && (
				(lineHeight + lineGap) * scrollLines.length > textAreaHeight + lineHeight))
		{
			if (firstLine > 0)
			{
				// Reverse scrolling starts by stepping firstLine back and moving textY and
				// textTarget up one pitch, so the earlier line is drawn above the area and slides
				// into view.
				if ((textTop - textTarget < lineHeight) && (firstLine > 0) && (textTarget == textY))
				{
					firstLine -= 1;
					textTarget -= (lineHeight + lineGap);
					textY -= (lineHeight + lineGap);
				}
				textY += scrollStep;
				if (textY - textTarget > lineHeight)
				{
					if (textY - textTarget > lineHeight)
					{
						textY = textTarget;
					}
					firstLine -= 1;
					scrollCounter = 0;
				}
			}
			// At the first line the text eases down to textTop, then the scroll turns forward
			// again with the timer reset, so it pauses at the top before moving.
			if ((firstLine == 0) && (textTop - textY > scrollStep))
			{
				textY += scrollStep;
			}
			else if (firstLine == 0)
			{
				textY = textTop;
				firstLine = 0;
				scrollCounter = 0;
				scrollTimer = 0;
				scrollDir = 1;
			}
		}
	}

	/**
	 * Loads the named text file and splits it into lines that fit the given width, breaking also
	 * at "#", then lays out the scroll area: 40 pixels shorter than the screen, centred vertically
	 * and placed against the right edge.
	 */
	private void setupTextScroll(String fileName, Font font, int width, Graphics g)
	/* come from : updateMenu*/
	{
		try
		{
			String rawText = readUtfFile(new StringBuffer("/").append(fileName).toString());
			char[] rawChars = rawText.toCharArray();
			scrollLines = Resources.splitText(rawChars, font, width, g, "#");
			firstLine = 0;
			scrollTimer = 0;
			lineGap = scrollStep;
			lineHeight = fontHeight;
			textAreaHeight = (screenHeight - 40);
			// Three extra lines are drawn beyond those that fit, so partly scrolled rows at the
			// bottom are filled: 280 / 13 + 3 gives 24.
			visibleLines = (textAreaHeight / (lineHeight + lineGap) + 3);
			textWidth = width;
			textTop = (textY = (screenHeight - textAreaHeight) >> 1);
			textX = (screenWidth - width - 2);
			scrollDir = 1;
			System.out.println(new StringBuffer("stringw =").append(width)
				.append(",font_ht =").append(lineHeight)
				.toString());
		}
		catch (Exception e)
		{
			System.out.println(new StringBuffer("slipText err:").append(e).toString());
		}
	}

	/**
	 * Reads one string written in DataOutputStream's format, a two-byte length followed by
	 * modified UTF-8; any failure is logged and gives an empty string.
	 */
	public final String readUtfFile(String fileName)
	{
		String utfString = "";
		try
		{
			DataInputStream in = Resources.openStream(fileName);
			utfString = in.readUTF();
			in.close();
		}
		catch (Exception e)
		{
			System.out.println(new StringBuffer("getFileUTF err:").append(e)
				.append("getFileUFT=")
				.append(fileName)
				.toString());
		}
		return utfString;
	} 

	/**
	 * Picks one of three background tunes by the level index, for example level 4 gets "bg2.mid";
	 * a new tune is loaded only while the player reports it is released.
	 */
	private void loadBgMusic()
	{
		System.out.println("loadBGMusic");
		if (bgMusic == null)
		{
			bgMusic = new SoundPlayer();
		}
		if ((bgMusic.isReleased()) && (currentLevel % 3 >= 0))
		{
			bgMusic.setPlayer(Resources.loadPlayer(new StringBuffer("bg").append(currentLevel % 3 + 1)
				.append(".mid")
				.toString()));
		}
	} 

	/**
	 * Loads the sound for an object: code 3 gets one tune and code 4 another, and other codes
	 * leave the player as it was.
	 */
	private void loadObjMusic(byte objCode)
	{
		System.out.println("loadObjMusic");
		if (objMusic == null)
		{
			objMusic = new SoundPlayer();
		}
		switch (objCode)
		{
		case 3: 
			objMusic.setPlayer(Resources.loadPlayer("bomb.mid"));
			break;
		case 4: 
			objMusic.setPlayer(Resources.loadPlayer("hole.mid"));
		}
	}

	/**
	 * Stopping before playing makes the object sound restart from the beginning even if it was
	 * already playing.
	 */
	public final void resumeObjMusic()
	{
		if (objMusic != null)
		{
			objMusic.stop();
		}
		if ((soundOn) && (objMusic != null))
		{
			objMusic.play();
		}
	}

	/**
	 * Loads the win tune when pass is true and the loss tune otherwise.
	 */
	private void loadEndMusic(boolean pass)
	{
		System.out.println("loadEndMusic");
		if (endMusic == null)
		{
			endMusic = new SoundPlayer();
		}
		endMusic.setPlayer(Resources.loadPlayer(new StringBuffer(pass ? "pass" : "dead")
			.append(".mid")
			.toString()));
	} 

	/**
	 * Reads the player count from record 1 and the names from records 2 to count + 1; with no
	 * count record, or a count of 0, playerNames becomes null. A failure leaves the array as it
	 * was.
	 */
	private void loadPlayerNames()
	{
		try
		{
			recordStore.open("RMS_Player");
			int count = 0;
			if (recordStore.hasRecord(1))
			{
				count += Integer.parseInt(recordStore.getRecordString(1));
			}
			if (count > 0)
			{
				playerNames = new String[count];
			} else
			{
				playerNames = null;
			}
			for (int i = 0; i < count; i++)
			{
				playerNames[i] = recordStore.getRecordString(i + 2);
			}
			recordStore.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * New directions are accepted only during play and while no sprite is still moving. Only
	 * active sprites receive them.
	 */
	private void setSpriteAction(byte direction)
	{
		if ((sprites == null) || (timeUp) || (failed) || (passed) || (busy))
			return;
		for (byte i = 0; i < sprites.length; i++)
		{
			if (sprites[i].active)
			{
				sprites[i].setAction(direction);
			}
		}
	}

	/**
	 * Sets busy when any sprite has a requestedAction of 0 or more, which is how setSpriteAction
	 * refuses new directions until every move has finished.
	 */
	private void updateBusy()
	{
		if ( sprites == null || timeUp || failed || passed) busy = false;
		
		busy = false;
		for (byte i = 0; (i < sprites.length) && (!busy); i++) {
			if (sprites[i].requestedAction >= 0) {
				busy = true;
			}
		}
	}

	/**
	 * Moves every active sprite that has a requested action 4 pixels per frame toward the centre
	 * of its current cell, clamped so it never passes the centre. Once it is within 3 pixels on
	 * both axes it has arrived: the code applies the cell object, edge exits and collisions, then
	 * either steps row/column to the next cell or sets a negative stop action.
	 */
	private void moveSprites()
	{
		if ((sprites == null) || (timeUp) || (failed) || (passed) || (!busy)) {
			return;
		}
		int targetY;
		int targetX; 
		// Moving sprites keep their direction after each cell: on arrival they step their row or
		// column on, so they slide across cells until a wall, the edge, an object or another
		// sprite stops them.
		for (byte i = 0; i < sprites.length; i++) {
			// With 28-pixel blocks, column 2 gives targetX = mapX + 56 + 14.
			targetX = map.mapX + map.blockWidth * sprites[i].column + map.block_Width_half;
			targetY = map.mapY + map.blockHeight * sprites[i].row + map.block_Height_half;
			// At 4 pixels a frame, crossing a 28-pixel cell takes seven frames.
			if ((sprites[i].active) && (sprites[i].requestedAction >= 0)) {
				sprites[i].nextFrame();
				switch (sprites[i].requestedAction) {
				case 0: 
					sprites[i].originX += 4;
					if (sprites[i].originX > targetX) {
						sprites[i].originX = targetX;
					}
					break;
				case 1: 
					sprites[i].originX -= 4;
					if (sprites[i].originX < targetX) {
						sprites[i].originX = targetX;
					}
					break;
				case 2: 
					sprites[i].originY -= 4;
					if (sprites[i].originY < targetY) {
						sprites[i].originY = targetY;
					}
					break;
				case 3: 
					sprites[i].originY += 4;
					if (sprites[i].originY > targetY) {
						sprites[i].originY = targetY;
					}
					break;
				}
			}
			if ( (sprites[i].active)
					&&(sprites[i].requestedAction >= 0)
					&& (Math.abs(sprites[i].originX - targetX) <= 3)
					&& (Math.abs(sprites[i].originY - targetY) <= 3))
			{
				/* the sprite has arrived at its target cell */
				switch (map.objectCodes[sprites[i].row][sprites[i].column])
				{
				// Object code 1, the door, counts a target only for type 0 sprites. Reaching
				// totalTargets here sets passed.
				case 1: 
					if (sprites[i].type == 0)
					{
						collectedTargets += 1;
						if (this.collectedTargets >= this.totalTargets)
						{
							this.passed = true;
						}
						sprites[i].setAction((byte) -7);
						sprites[i].stop();
					}
					break;
				// A sprite stops on a code 2 cell only after taking at least one step, so a sprite
				// that starts on one can leave it.
				case 2: 
					if (sprites[i].steps > 0)
					{
						sprites[i].setAction((byte) -13);
					}
					break;
				case 3: 
					map.removeEffectRef(sprites[i].row, sprites[i].column);
					if (this.soundOn)
					{
						loadObjMusic((byte) 3);
					}
					resumeObjMusic();
					sprites[i].stop();
					if (sprites[i].type == 0)
					{
						onMouseLost();
					}
					break;
				case 4: 
					sprites[i].stop();
					if (this.soundOn)
					{
						loadObjMusic((byte) 4);
					}
					resumeObjMusic();
					if (sprites[i].type == 0)
					{
						onMouseLost();
					}
					break;
				}
				// Leaving the map through an edge counts as a lost mouse only when animatedObjects
				// has a row whose first byte names that edge: 3 right, 1 left, 2 top, 4 bottom.
				if ((this.map.animatedObjects != null) && (sprites[i].active) && (sprites[i].requestedAction >= 0))
				{
					boolean edgeReached = false;
					switch (sprites[i].requestedAction)
					{
					case 0: 
						if ((sprites[i].column == this.map.cols - 1) && (containsCode(this.map.animatedObjects, (byte) 3, (byte) 0)))
						{
							edgeReached = true;
						}
						break;
					case 1: 
						if ((sprites[i].column == 0) && (containsCode(this.map.animatedObjects, (byte) 1, (byte) 0)))
						{
							edgeReached = true;
						}
						break;
					case 2: 
						if ((sprites[i].row == 0) && (containsCode(this.map.animatedObjects, (byte) 2, (byte) 0)))
						{
							edgeReached = true;
						}
						break;
					case 3: 
						if ((sprites[i].row == this.map.rows - 1) && (containsCode(this.map.animatedObjects, (byte) 4, (byte) 0)))
						{
							edgeReached = true;
						}
						break;
					}
					if ((edgeReached) && (sprites[i].type == 0))
					{
						onMouseLost();
					}
				}
				// Only a type 0 and a type 1 sprite within 3 pixels of each other count as a hit.
				// Other pairs, non-active sprites and the sprite itself are skipped.
				for (int j = 0; j < this.sprites.length; j++)
				{
					if (( !sprites[j].active) || (i == j)
							|| (((sprites[j].type != 1) || (sprites[i].type != 0)) && (
							(sprites[i].type != 1) || (sprites[j].type != 0))))
					{
						continue;
					}
					if ( (Math.abs(sprites[j].originX - sprites[i].originX) <= 3) &&
					  (Math.abs(sprites[j].originY - sprites[i].originY) <= 3))
					{
						if (sprites[i].type == 0)
						{
							sprites[i].stop();
						}
						if (sprites[j].type == 0)
						{
							sprites[j].stop();
						}
						onMouseLost();
					}
				} 
				// Sprites stopped by anything above skip the step to the next cell.
				if ((!sprites[i].active) || (sprites[i].requestedAction < 0))
				{
					continue;
				}
				switch (sprites[i].requestedAction)
				{ 
				case 0: 
					// Wall codes are read as sides of a cell: 3 is a wall on the right, 1 on the
					// left, 2 on top and 4 at the bottom, so moving right is stopped by a 3 in
					// this cell or a 1 in the next.
					if ((sprites[i].column == this.map.cols - 1) ||
						Math.abs(this.map.wallCodes[sprites[i].row][sprites[i].column]) == 3 ||
						Math.abs(this.map.wallCodes[sprites[i].row][(sprites[i].column + 1)]) == 1)
					{
						sprites[i].setAction((byte) -4);
					}
					else
					{
						// Another sprite in the next cell stops this one, unless isBlocked finds
						// that sprite is moving away with a free path ahead.
						if (isBlocked(this.sprites, sprites[i].originX + this.map.blockWidth, sprites[i].originY, (byte) i, sprites[i].row, sprites[i].column + 1))
						{
							sprites[i].setAction((byte) -23);
						} else
						{
							sprites[i].column += 1;
							sprites[i].steps += 1;
						}
					}
					break;
				case 1: 
					if ((sprites[i].column == 0) ||
						(Math.abs(this.map.wallCodes[sprites[i].row][sprites[i].column]) == 1) ||
						(Math.abs(this.map.wallCodes[sprites[i].row][(sprites[i].column - 1)]) == 3))
					{
						sprites[i].setAction((byte) -3);
					}
					else
					{
						if (isBlocked(this.sprites, sprites[i].originX - this.map.blockWidth, sprites[i].originY, (byte) i, sprites[i].row, sprites[i].column - 1))
						{
							sprites[i].setAction((byte) -22);
						} else
						{
							sprites[i].column -= 1;
							sprites[i].steps += 1;
						}
					}
					break;
				case 2: 
					if ((sprites[i].row == 0) ||
						(Math.abs(this.map.wallCodes[sprites[i].row][sprites[i].column]) == 2) ||
						(Math.abs(this.map.wallCodes[(sprites[i].row - 1)][sprites[i].column]) == 4))
					{
						sprites[i].setAction((byte) -25);
					}
					else
					{
						if (isBlocked(this.sprites, sprites[i].originX, sprites[i].originY - this.map.blockHeight, (byte) i, sprites[i].row - 1, sprites[i].column))
						{
							sprites[i].setAction((byte) -24);
						} else
						{
							sprites[i].row -= 1;
							sprites[i].steps += 1;
						}
					}
					break;
				case 3: 
					if ((sprites[i].row == this.map.rows - 1) ||
							(Math.abs(this.map.wallCodes[sprites[i].row][sprites[i].column]) == 4) ||
							(Math.abs(this.map.wallCodes[(sprites[i].row + 1)][sprites[i].column]) == 2))
					{
						sprites[i].setAction((byte) -26);
					}
					else
					{
						if (isBlocked(this.sprites, sprites[i].originX, sprites[i].originY + this.map.blockHeight, (byte) i, sprites[i].row + 1, sprites[i].column))
						{
							sprites[i].setAction((byte) -29);
						} else
						{
							sprites[i].row += 1;
							sprites[i].steps += 1;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Each call adds one to collectedTargets. Reaching totalTargets sets failed, so every path that
	 * counts a target must go through here or through the code 1 branch above.
	 */
	private void onMouseLost()
	{
		// The order of events decides the result: with three mice, two exits through the door then
		// one loss reaches the total here and fails the level, while one loss followed by two
		// exits reaches it in the door branch and passes.
		collectedTargets += 1;
		if (this.collectedTargets >= this.totalTargets)
		{
			this.failed = true;
		}
	}

	/**
	 * Checks whether a move of sprite `index` into cell (row, column) at pixel (x, y) is
	 * stopped. Only active sprites with the same sequence that sit on that cell or at that pixel
	 * are considered. When the sprite found is itself moving, the check recurses one cell further
	 * in its direction, so a chain of sprites moving the same way is judged by its front one.
	 */
	private boolean isBlocked(Sprite[] list, int x, int y, byte index, int row, int column)
	/* come from : moveSprites*/
	{
		if (list == null)
		{
			return false;
		}
		boolean blocked = false;
		byte j = 0;
		int blockCode = 0;
		for (; j < list.length; j++)
		{
			// A sprite is considered only if it is active, is not the mover, has the same action
			// value, and sits on the target cell or exactly at the target pixel.
			if ((!list[j].active) || (j == index) || (list[j].action != list[index].action) || (
					(list[j].row != row) || (list[j].column != column)) && (
					(list[j].originX != x) || (list[j].originY != y)))
			{
				continue;
			}
			// A type 0 sprite and a type 1 sprite never block each other here. Their meeting is
			// handled by the collision loop in moveSprites, which counts it as a lost mouse.
			if (((list[j].type == 0) && (list[index].type == 1)) || (
					(list[j].type == 1) && (list[index].type == 0)))
			{
				blocked = false;
			}
			else if ((list[j].requestedAction < 0) || ((blockCode = blockingCode(list[index], row, column)) < 0))
			{
				// Code -91 marks an object cell of code 2. It does not block a sprite whose
				// step count is still 0.
				if ((blockCode == -91) && (list[index].steps == 0))
				{
					blocked = false;
				}
				else
				{
					blocked = true;
				}
			}
			if (blocked)
			{
				break;
			}
			// The recursion reads the sprites field rather than list; moveSprites passes that same
			// array, so both name the same sprites there.
			switch (sprites[j].requestedAction)
			{
			case 0: 
				if (column < this.map.cols - 1)
				{
					blocked = isBlocked(list, x + this.map.blockWidth, y, j, row, column + 1);
				}
				break;
			case 1: 
				if (column > 0)
				{
					blocked = isBlocked(list, x - this.map.blockWidth, y, j, row, column - 1);
				}
				break;
			case 2: 
				if (row > 0)
				{
					blocked = isBlocked(list, x, y - this.map.blockHeight, j, row - 1, column);
				}
				break;
			case 3: 
				if (row < this.map.rows - 1)
				{
					blocked = isBlocked(list, x, y + this.map.blockHeight, j, row + 1, column);
				}
				break;
			}
		}
		return blocked;
	} 

	/**
	 * Tells whether a sprite could leave the given cell in its requested direction: -41, -31, -51
	 * and -61 mean a wall or edge going right, left, up and down, -91 means the cell holds object
	 * code 2, and otherwise the requested action itself comes back, so only a stopped sprite gives
	 * another negative value.
	 */
	private int blockingCode(Sprite sprite, int row, int column)
	/* come from : isBlocked*/
	{
		switch (sprite.requestedAction)
		{ 
		case 0: 
			if ((column == this.map.cols - 1) 
				|| (Math.abs(this.map.wallCodes[row][column]) == 3)
				|| (Math.abs(this.map.wallCodes[row][(column + 1)]) == 1))
			{
				return -41;
			}
			break;
		case 1: 
			if ((column == 0) 
				|| (Math.abs(this.map.wallCodes[row][column]) == 1) 
				|| (Math.abs(this.map.wallCodes[row][(column - 1)]) == 3))
			{
				return -31;
			}
			break;
		case 2: 
			if ((row == 0) 
				|| (Math.abs(this.map.wallCodes[row][column]) == 2) 
				|| (Math.abs(this.map.wallCodes[(row - 1)][column]) == 4))
			{
				return -51;
			}
			break;
		case 3: 
			if ((row == this.map.rows - 1) 
				|| (Math.abs(this.map.wallCodes[row][column]) == 4) 
				|| (Math.abs(this.map.wallCodes[(row + 1)][column]) == 2))
			{
				return -61;
			}
			break;
		}
		if (this.map.objectCodes[row][column] == 2)
		{
			return -91;
		}
		return sprite.requestedAction;
	}

	/**
	 * Reports whether any row of data has value at the given column; a null table gives false.
	 */
	private boolean containsCode(byte[][] data, byte value, byte columnIndex)
	/* come from : moveSprites*/
	{
		if (data == null)
		{
			return false;
		}
		for (byte rowIndex = 0; rowIndex < data.length; rowIndex++)
		{
			if (data[rowIndex][columnIndex] == value)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The frame delay as an int, which is also the amount the game clocks add per frame.
	 */
	public final int getFrameDelay()
	{
		return (int) this.frameDelay;
	} 

	/**
	 * Converts the raw code through GameMidlet.minisoyoKeyConvert, then latches the mapped slot;
	 * codes that map to -1 are ignored.
	 */
	public final void keyPressed(int key)
	{
		key = GameMidlet.minisoyoKeyConvert(key);
		setKeyState(this.keyStates, mapKey(key), true);
	}

	/**
	 * The converted code is not used, so a slot stays set after release until consumeKey or
	 * clearKeys clears it.
	 */
	public final void keyReleased(int keycode)
	{
		keycode = GameMidlet.minisoyoKeyConvert(keycode);
	}

	private void setKeyState(boolean[] keyStates, byte key, boolean pressed)
	{
		
		if (key < 0)
		{
			return;
		}
		keyStates[key] = pressed;
	} 

	/**
	 * Reads a slot and clears it in one step, so a single press can be taken by only one check;
	 * negative slots give false.
	 */
	public final boolean consumeKey(int key)
	{
		if (key < 0)
		{
			return false;
		}
		boolean pressed = keyStates[key];
		keyStates[key] = false;
		return pressed;
	} 

	/**
	 * Reads a slot without clearing it.
	 */
	public final boolean isKeyDown(int key)
	{
		if (key < 0)
			return false;
		return this.keyStates[key];
	}

	public final boolean isSelectPressed()
	{
		// The left soft key and the select key both count as select; when the left soft key is
		// set, the select slot is left untouched because the second check is skipped.
		return  consumeKey(0) 
			|| consumeKey(1);
	}

	/**
	 * Translates a converted key code into a slot index: the standard digit, star and pound codes,
	 * then the negative codes -1 to -8 for the directions, select, soft keys and clear; anything
	 * else gives -1.
	 */
	private byte mapKey(int key)
	{
		switch (key)
		{
		case KEY_POUND: 
			return 13;
		case KEY_STAR: 
			return 14;
		case KEY_NUM0: 
			return 3;
		case KEY_NUM1: 
			return 4;
		case KEY_NUM2: 
			return 5;
		case KEY_NUM3: 
			return 6;
		case KEY_NUM4: 
			return 7;
		case KEY_NUM5: 
			return 8;
		case KEY_NUM6: 
			return 9;
		case KEY_NUM7: 
			return 10;
		case KEY_NUM8: 
			return 11;
		case KEY_NUM9: 
			return 12;
		case -5: 
			return 1;
		case -6: 
			return 0;
		case -7: 
			return 2;
		case -8: 
			return 19;
		case -1: 
			return 16;
		case -2: 
			return 15;
		case -3: 
			return 18;
		case -4: 
			return 17;
		}
		return -1;
	}

	/**
	 * Used by the payment thread to store its result in the canvas.
	 */
	public static final void setSaveResult(GameCanvas canvas, byte flag)
	{
		canvas.saveResult = flag;
	}

	/**
	 * Used by the payment thread to clear the saving flag once the charge has finished.
	 */
	public static final void setSaving(GameCanvas canvas, boolean flag)
	{
		canvas.saving = flag;
	}


}
