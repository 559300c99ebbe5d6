/*
 * Holds one room laid out as a rows × cols grid of equal blocks, centred in a reference area, and
 * paints it in layers. loadMap reads the wall, object and edge-animation codes, and createFloor
 * picks a ground image set and fills a random tile grid. paintMap draws the cached ground, the
 * walls through sprites 7 and 8, the edge animations and the removal effects, and paintObjects
 * then draws each cell's object. setBlockSize must run before loadMap, and loadMap before
 * createFloor, because both compute positions and sizes from the block size and grid size.
 * setSprites needs at least nine sprites.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	/**
	 * Base names for the object images; object codes 1 and 2 pick entries 0 and 1.
	 */
	public String imageObjectfile[] = { "door", "roadblock" };

	public Image objectImage[];
	public Image groundImage[];// 地面图片数组
	public byte groundGrid[][];//地面矩阵
	public Image bgImage; // 地面实体图
	/**
	 * Signed bytes read straight from the map file, so values above 127 cannot be held.
	 */
	public byte cols, rows;//map结构
	public byte blockHeight;
	public byte blockWidth;
	/**
	 * Screen position of the grid's top-left corner, set by loadMap.
	 */
	public int mapX, mapY;
	public int refWidth, refHeight;
	public byte block_Width_half, block_Height_half;//一半大小

	/**
	 * In paintObjects, 0 is empty, 1 and 2 draw an image from objectImage, 3 draws sprite 0 and 4
	 * draws sprite 6. In paintWalls, the sign and size of each wall code choose which cell edges
	 * get walls.
	 */
	public byte objectCodes[][]; // 物品层数据
	public byte wallCodes[][];// 可行走区域层数据

	/**
	 * Actions for wall sprites 7 and 8. createFloor sets them to 7 + 2·set and 8 + 2·set, and
	 * setSprites applies them.
	 */
	public byte horizontal = 7;
	public byte vertical = 8;
	public Sprite sprites[];

	// 地面图片名称
	public String groundNames[][] = {{"ground0-1", "ground0-2", "ground0-3"},
					   {"ground1-1", "ground1-2", "ground1-3"},
					   {"ground2"}};

	public TileMap(int w, int h) {
		refWidth = w;
		refHeight = h;
	}

	// 创建地面
	public final void createFloor(int floorIndex) {

		int indexL = 0;

		// floorIndex must not be negative, because Java's % keeps the sign and −1 would index −1
		// and throw. For example, floorIndex 4 gives set 1, the ground1 images, horizontal 9 and
		// vertical 10.
		indexL = floorIndex % 3;
		groundImage = Resources.loadImages(groundNames[indexL]);
		
		horizontal = (byte)(7 + indexL * 2);
		vertical = (byte)(8 + indexL * 2);
		 
		// cols, rows and the block size must already be set, or the area is 0.
		createFloor(groundImage[0].getWidth(), groundImage[0].getHeight());
	}

	// 地图层
	private void createFloor( int imgwd, int imght) {
		System.out.println("createFloor imgwd=" + imgwd + ",imght=" + imght);
		
		areaWidth = cols * blockWidth;
		areaHeight = rows * blockHeight;
		System.out.println("createFloor areaWD=" + areaWidth + ",imght="
				+ areaHeight);
		// Two extra tiles cover the remainder and the half-block left shift in paintGround: an
		// area 240 wide with 64-pixel tiles gives 3 + 2 = 5 columns, or 320 pixels.
		tileCols = (areaWidth / imgwd) + 2;
		tileRows = (areaHeight / imght) + 2;
		System.out.println("createFloor imgwd=" + imgwd + ",imght=" + imght);

		groundGrid = new byte[tileRows][tileCols];

		int imageCount = groundImage.length;

		for (int i = 0; i < tileRows; i++) {
			for (int j = 0; j < tileCols; j++) {
				if (imageCount > 1) {
					// Each cell gets an image index from Resources.randomInt; with a single image
					// every cell uses index 0.
					groundGrid[i][j] = (byte) Resources.randomInt((imageCount));
				} else {
					groundGrid[i][j] = 0;
				}
			}
		}
	}
	
	// 格子宽和高
	public final void setBlockSize(int bwd,int bht) {
		// Both sizes are cast to byte, so sizes over 127 wrap negative. Halves use >> 1, so 30
		// gives 15.
		blockWidth = (byte) bwd;
		blockHeight = (byte) bht;
		block_Width_half = (byte)(blockWidth >> 1);
        block_Height_half = (byte)(blockHeight >> 1);
		System.out.println("blockwd_half = " + block_Width_half
				+ ",blockht_half=" + block_Height_half);

	}
	
	// 移除物品并在该格子上添加效果动画
	public final void removeEffectRef( byte row, byte column)
	{
		// Each effect is {row, column, frame counter} with the counter starting at 0. Clearing the
		// object code stops paintObjects from drawing that cell.
		byte effect[] = new byte[3];
		effect[0] = row;
		effect[1] = column;
		effect[2] = 0;
		effects = Resources.appendBytes(effects, effect);
		objectCodes[row][column] = 0;
	}
	  public final void setSprites(Sprite sprites[])
	    {
		  
		  this.sprites = sprites;
		  
		  // Actions are assigned directly, so frame and steps are not reset. Starting sprite 8's
		  // count at −15 makes it hold its last frame for 46 ticks the first time instead of 31,
		  // so the two wall animations run out of step.
		  this.sprites[7].action = this.horizontal;
		  this.sprites[8].action = this.vertical;
		  
          this.sprites[7].setMaxRepeat(30);		  
		  this.sprites[8].setMaxRepeat(30);		  
		  this.sprites[8].setRepeatCount(-15);
	    }
	
	private void paintGround(Graphics gbuffer) {
		if (groundGrid == null)
			return;
		
		// Rows start half a block left of mapX, and each row's height comes from its first tile.
		// The clip keeps tiles inside the map area.
		int tileY = mapY;

		gbuffer.setClip(mapX, mapY, this.areaWidth, this.areaHeight);

		for (int i = 0; i < tileRows; i++) {
			int tileX = mapX - block_Width_half;
			for (int j = 0; j < tileCols; j++) {
				gbuffer.drawImage(groundImage[groundGrid[i][j]], tileX,
						tileY, Graphics.LEFT | Graphics.TOP);
				tileX += groundImage[groundGrid[i][j]].getWidth();
			}
			tileY += groundImage[groundGrid[i][0]].getHeight();
		}

		// Restores the clip to the whole reference area.
		gbuffer.setClip(0, 0, refWidth, refHeight);
	}

	private void paintWalls(Graphics gbuffer) {

		if (wallCodes == null)
			return;
		int inity = mapY;
		int initx;

		// Both wall sprites advance once per call, before the loop, so every wall piece in one
		// paint shows the same frame.
		sprites[7].nextFrame();
		sprites[8].nextFrame();

		for (byte m = 0; m < wallCodes.length; m++) {
			initx = this.mapX;
			for (byte n = 0; n < wallCodes[m].length; n++) {
				// With no images loaded, 6-pixel red bars centred on the cell edges are drawn
				// instead of the wall sprites.
				if (sprites[7].images == null) {
					if (Math.abs(wallCodes[m][n]) == 4 || m == rows - 1
							&& wallCodes[m][n] >= 0) {
						drawRect(gbuffer, initx, inity - 3 + blockHeight,
								blockWidth, 6);
					}
					if (m == 0 && wallCodes[m][n] >= 0 || Math.abs(wallCodes[m][n]) == 2) {
						drawRect(gbuffer, initx, inity - 3, blockWidth, 6);
					}
				} else {
					// && binds tighter than ||: a bottom wall is drawn when |code| is 4, or on the
					// last row when the code is not negative. A negative code therefore drops the
					// outer border but not a matching inner wall.
					if (Math.abs(wallCodes[m][n]) == 4 || m == rows - 1
							&& wallCodes[m][n] >= 0) {
						sprites[7].originX = (initx + block_Width_half);
						sprites[7].originY = (inity + blockHeight);
						sprites[7].paint(gbuffer);
					}
					// 最高层的第一墙面
					if (m == 0 && wallCodes[m][n] >= 0 || Math.abs(wallCodes[m][n]) == 2) {
						sprites[7].originX = (initx + block_Width_half);
						sprites[7].originY = (inity);
						sprites[7].paint(gbuffer);
					}
				}
				if (sprites[8].images == null) {
					if (wallCodes[m][n] == 3 || n == cols - 1) {

						drawRect(gbuffer, initx + blockWidth - 3, inity, 6, blockHeight);
					}
					if (n == 0 || wallCodes[m][n] == 1) {
						drawRect(gbuffer, initx - 3, inity, 6, blockHeight);
					}
				} else {
					// Right and left edges follow the same rule, using codes 3 and 1 and the last
					// and first columns.
					if (Math.abs(wallCodes[m][n]) == 3 || n == cols - 1 && wallCodes[m][n] >= 0) {
						sprites[8].originX = (initx + blockWidth);
						sprites[8].originY = (inity + block_Height_half);
						sprites[8].paint(gbuffer);
					}
					// 最左的一墙面
					if (n == 0 && wallCodes[m][n] >= 0 || Math.abs(wallCodes[m][n]) == 1) {
						sprites[8].originX = (initx);
						sprites[8].originY = (inity + block_Height_half);
						sprites[8].paint(gbuffer);
					}
				}
				initx += this.blockWidth;
			}
			inity += this.blockHeight;
		}

	}

	public final void paintMap(Graphics gbuffer) {
		try {

			// The ground is rendered once into an off-screen image of the whole reference area.
			// Changes from a later createFloor only show if bgImage is set back to null.
			if (bgImage == null){
				bgImage = Image.createImage(refWidth, refHeight);
				paintGround(bgImage.getGraphics());
			}

			gbuffer.setClip(this.mapX, this.mapY, this.areaWidth, this.areaHeight);
			// Drawn at 0,0 because paintGround used screen coordinates; the clip shows only the
			// map area.
			gbuffer.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			gbuffer.setClip(0, 0, refWidth, refHeight);

			paintWalls(gbuffer);		

			int spriteIndex = 0;
			/*
			 * 绘制飞行物体
			 */
			if (animatedObjects != null) {
				for (byte index = 0; index < animatedObjects.length; index++) {
					int wx = 0, wy = 0, xIndex = 0;
					spriteIndex = 0;
					// Code 1 tiles sprite 3 down the left edge, code 3 tiles sprite 2 down the
					// right edge, code 2 tiles sprite 5 along the top and code 4 tiles sprite 4
					// along the bottom. The step is the sprite's drawWidth or drawHeight from its
					// previous paint, which is 0 before its first paint.
					int x = this.mapX, y = this.mapY;
					// case 1 = 3 offset y
					// case 2 = 5 offset x
					// case 3 = 2 offset y
					// case 4 = 4 offset x
					switch (animatedObjects[index][0]) {
					case 2:
						spriteIndex = 5;
						wx = sprites[spriteIndex].drawWidth;
						sprites[spriteIndex].anchorMode = Graphics.LEFT | Graphics.VCENTER;
						break;
					case 1:
						spriteIndex = 3;
						wy = sprites[spriteIndex].drawHeight;
						
						sprites[spriteIndex].anchorMode = Graphics.HCENTER | Graphics.TOP;
						break;
					case 4:
						y += this.areaHeight;
						spriteIndex = 4;
						wx = sprites[spriteIndex].drawWidth;
						sprites[spriteIndex].anchorMode = Graphics.LEFT | Graphics.VCENTER;
						break;
					case 3:
						x += this.areaWidth;
						spriteIndex = 2;
						wy = sprites[spriteIndex].drawHeight;
						sprites[spriteIndex].anchorMode = Graphics.HCENTER | Graphics.TOP;
						break;
					}
					sprites[spriteIndex].originX = x;
					sprites[spriteIndex].originY = y;

					// At most 20 copies are drawn. Once the next copy would pass the far edge, it
					// is pulled back to end exactly at that edge and the loop stops. An area 240
					// wide from mapX 0 with 50-pixel pieces gives copies at 0, 50, 100, 150 and
					// 190.
					for (int t = 0; t < 20; t++) {

						switch (animatedObjects[index][0]) {

						case 2:
						case 4:
							if (x > this.mapX + this.areaWidth - wx) {
								t = 20;
								x = this.mapX + this.areaWidth - wx;
							}
							sprites[spriteIndex].originX = x;
							break;
							case 3:
							case 1:

								if (y > this.mapY + this.areaHeight - wy) {
									t = 20;
									y = this.mapY + this.areaHeight - wy;
								}
								sprites[spriteIndex].originY = y;
								break;
						}
						sprites[spriteIndex].paint(gbuffer);
						x = x + wx;
						y = y + wy;
					}
					// One frame advance per animated object, so a sprite shared by two objects
					// advances twice per call.
					sprites[spriteIndex].nextFrame();
				}
			}

			/*
			 * 效果动画
			 */
			if (this.effects != null) {
				for (int aa = 0; this.effects != null
						&& aa < this.effects.length; aa++) {
					// Each effect draws sprite 1 centred on its cell at the stored frame, then
					// counts up by one per call. It is removed when its counter reaches the
					// action's last frame index, and the loop re-checks effects for null after
					// each removal.
					if (this.effects[aa][2] == sprites[1].getFrameCount() - 1) {
						this.effects = Resources.removeBytes(effects, aa);
						continue;
					}
					sprites[1].originX = this.mapX + this.blockWidth
							* this.effects[aa][1] + this.block_Width_half;
					sprites[1].originY = this.mapY + this.blockHeight
							* this.effects[aa][0] + this.block_Height_half;
					sprites[1].setFrame(this.effects[aa][2]);
					sprites[1].paint(gbuffer);
					this.effects[aa][2] = (byte)(this.effects[aa][2]+1);
				}
			}
			
		} catch (Exception err) {
			// An exception skips every layer after the failing one for this call.
			System.out.println("paintMap err:" + err);
		}
	}

	// DEBUG 格子墙
	private void drawRect(Graphics gbuffer, int x, int y, int w, int h) {

		gbuffer.setColor(0xff0000);
		gbuffer.fillRect(x, y, w, h);
	}

	public final void paintObjects(Graphics gbuffer) {
		try {
			if (objectCodes == null) {
				return;
			}
			
			int initx;
			int inity = mapY;
			// x walks rows and y walks columns. initx advances one block per cell, including empty
			// cells.
			for (byte x = 0; x < objectCodes.length; x++) {
				initx = this.mapX;

				for (byte y = 0; y < objectCodes[x].length; y++) {
					if (objectCodes[x][y] == 0) {
						initx += this.blockWidth;
						continue;
					}

					switch (objectCodes[x][y]) {
					case 0:
						break;
					case 1:
					case 2:
						// Codes 1 and 2 are centred in the cell. objectImage must be loaded
						// through loadObjectImage first, or the null access ends this call in the
						// catch.
						gbuffer.setClip(0, 0, this.refWidth, this.refHeight);
						drawImage(gbuffer, objectImage[objectCodes[x][y] - 1], initx + block_Width_half,
								inity + block_Height_half);
						break;
					case 3:
						sprites[0].originX = (initx + block_Width_half);
						sprites[0].originY = (inity + block_Height_half);
						sprites[0].paint(gbuffer);
						// Sprites 0 and 6 advance once per cell drawn, so three cells with code 3
						// move sprite 0 on three frames per call.
						sprites[0].nextFrame();
						break;
					case 4:
						sprites[6].originX = (initx + block_Width_half);
						sprites[6].originY = (inity + block_Height_half);
						sprites[6].paint(gbuffer);
						sprites[6].nextFrame();

						break;
					}
					initx += this.blockWidth;

				}
				inity += this.blockHeight;
			}
		} catch (Exception err) {
			System.out.println("paintObj err:" + err);
		}
	}

	/**
	 * One row per edge animation, with every row the same length as read from the file; paintMap
	 * reads only the first byte, the edge code.
	 */
	public byte animatedObjects[][]; 
	
	
	private void drawImage(Graphics g, Image img, int x, int y) {
		g.drawImage(img, x, y, Graphics.VCENTER | Graphics.HCENTER);
	}
	public byte effects[][];
	
	public int tileCols, tileRows,areaWidth,areaHeight;
	public final void loadObjectImage() {
		// Loads only once; later calls keep the first images.
		if (objectImage == null)
			objectImage = Resources.loadImages(imageObjectfile);
	}
public final void loadMap( String filename){
	try {

		DataInputStream in = Resources.openStream(filename);
		System.gc();

		// Layout: a rows byte and a cols byte, rows × cols wall codes, rows × cols object codes,
		// then an animation count and, when it is positive, a row length followed by count ×
		// length bytes. All values are signed bytes, so codes can be negative.
		this.rows = in.readByte();
		this.cols = in.readByte();
		// Centres the grid; - binds before >>, so with refWidth 240, 7 columns and 30-pixel
		// blocks, mapX = (240 − 210) >> 1 = 15. blockWidth must already be set, and mapY is then
		// lifted 4 pixels.
		this.mapX = this.refWidth-this.cols*this.blockWidth>>1;
		this.mapY =this.refHeight-this.rows*this.blockHeight>>1;
		this.mapY -= 4;
		this.wallCodes = new byte[this.rows][this.cols];
		this.objectCodes = new byte[this.rows][this.cols];
		for (byte i = 0; i < this.rows; i++) {
			for (byte j = 0; j < this.cols; j++) {
				this.wallCodes[i][j] = in.readByte();
			}
		}

		for (byte i = 0; i < this.rows; i++) {
			for (byte j = 0; j < this.cols; j++) {
				this.objectCodes[i][j] = in.readByte();
			}
		}

		// 动画层
		byte objectCount = 0;
		animatedObjects = null;
		objectCount = in.readByte();
		// A count of 0 or below leaves animatedObjects null and reads no row length.
		if (objectCount > 0) {
			animatedObjects = new byte[objectCount][in.readByte()];
		}else {
			animatedObjects = null;
		}

		if (animatedObjects != null) {
			for (byte i = 0; i < this.animatedObjects.length; i++) {
				for (byte j = 0; j < this.animatedObjects[i].length; j++) {
					this.animatedObjects[i][j] = in.readByte();
				}
			}
		}

		// 关闭文件
		in.close();
		in = null;
		System.gc();
	} catch (Exception err) {
		// A failure is only printed, leaving whichever tables were already replaced.
		System.out.println("getFileUTF err:" + err+",filename="+filename);
	}
}
}
