/*
 * Animates a sprite made of actions, where each action is a list of frames and each frame is a
 * list of five-value pieces that name an image, a block in it and a transform. loadActionData
 * fills the frame, offset and collision-box tables from a resource, and frameRects, which paint
 * uses for each block's source rectangle, must be assigned before paint. readFrameTable reads that
 * same five-value layout. Callers set originX, originY and anchorMode and call paint. They call
 * nextFrame once per tick, and the last frame of an action is held for maxRepeat extra ticks.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

public static short titleFrameTable[][];
public static short buttonFrameTable[][];
public static short spriteFrameTable[][];
public static short otherFrameTable[][];

// 创建精灵(图片数组，类型,图片列表文件）
public Sprite(Image[] images, byte type, String actionFileName) {
    this.images = images;
    this.type = type;
    loadActionData(actionFileName);
}
//定义精灵
public Sprite() {
}


public int originX = 0, originY = 0;
public Image[] images;
/**
 * Two entries per action, the x offset and then the y offset from the action file, each 0..255.
 */
public int[] actionOffsets;
/**
 * actionFrames[action][frame] holds five shorts per piece (image, block, x, y, transform).
 * frameRects[image] holds five per block, and paint reads entries 1 to 4 as source x, y, width and
 * height. frameBoxes[action] holds six collision values per frame.
 */
public short actionFrames[][][], frameRects[][],frameBoxes[][];
public byte action = 0;//当前动作
/**
 * Keeps the last value passed to setAction, even a negative one that leaves action unchanged.
 */
public byte requestedAction = 0;  //记录动作
public byte frame = 0;//当前帧
public byte type;
public boolean visible = true;
public int anchorX = 0, anchorY = 0, anchorMode = 0;
public byte row, column;
/**
 * Both are bytes, so values above 127 wrap when set through the int setters.
 */
public byte maxRepeat = 0;
public byte repeatCount = 0;
public boolean active = true;
public int steps = 0;

/**
 * Size of the last piece painted; code that reads these before any paint gets 0.
 */
public int drawWidth = 0, drawHeight = 0;

//设置重复次数(重复的轮数)
public final void setMaxRepeat(int maxTurns) {
	this.maxRepeat = (byte)maxTurns;
}
//设置循环播放当前次数
public final void setRepeatCount(int cnt) {
	this.repeatCount = (byte)cnt;
}
//获取帧总数
public final int getFrameCount() {
	// Counts the frames of the current action; this throws if no action data has been loaded.
	return actionFrames[action].length;
}

// 设置当前帧
public final void setFrame(int frameIndex) {
	this.frame = (byte)frameIndex;
}
//设置所在格子(行, 列)
public final void setCell(byte row, byte column) {
	this.column = column;
	this.row = row;
}

//设置动作
public final void setAction(byte newAction) {
	requestedAction = newAction;
	
	// -1 gets commandeerd for sequence termination.  
	if (newAction >= 0) {  //如果该动作全程只运行一次，而且要运行两次的话，请修改此处。
		this.action = newAction;
		this.frame = 0;
		this.steps = 0;
	}
}

//停止触发
public final void stop() {
	this.active = false;
	visible = false;
	// -1 marks the sequence as ended while keeping the current action and frame.
	setAction((byte) -1);
}

//绘图代码
public final void paint(Graphics g) {
	if (this.visible) {

		// ps records the last stage reached (2 indices, 3 rectangle, 4 size, 5 draw), so the error
		// message shows where a bad index failed.
		int ps = 1;// debug
		short f = 0, f1 = 0;

		try {

			// Each five-short group is one piece; every piece is placed from the same origin and
			// anchor mode.
			for(int j=0;j<actionFrames[action][frame].length;j=j+5)
			{
				ps = 2;// debug 获取图片编号
				f = actionFrames[action][frame][j+0];
				f1 = actionFrames[action][frame][j+1];

				ps = 3;// debug添加 变量
				int cx = frameRects[f][f1 * 5 + 1];
				int cy = frameRects[f][f1 * 5 + 2];
				ps = 4;// debug 获取图片大小
				this.drawWidth = frameRects[f][f1 * 5 + 3];
				this.drawHeight = frameRects[f][f1 * 5 + 4];

				// Anchor offsets depend on this piece's size, so they are recomputed per piece:
				// with a centred anchor and a 20×10 piece, x = originX − 10 and y = originY − 5.
				this.setAnchor(anchorMode, drawWidth, drawHeight);   //设置图片摆放方法
				int x = this.originX + this.anchorX;
				int y = this.originY + this.anchorY;

				ps = 5;// debug 绘制精灵
				short transform = actionFrames[action][frame][j+4];
				int tx = 0, ty = 0, t = 0; // x,y translate //扭曲参数
				switch (transform) {
				case 0:
					// Transform 0 draws the block unchanged, and the clip keeps the drawing inside
					// the piece's rectangle.
					g.setClip(x, y, drawWidth, drawHeight);
					g.drawRegion(
							this.images[f],    //源图片
							cx,    //图片起点X
							cy,    //图片起点Y
							drawWidth,
							drawHeight,
							transform,    //扭曲参数
							x,    //定画点X
							y,    //定画点Y
							Graphics.LEFT | Graphics.TOP);
					break;
				case 1:
					g.setClip(x, y, drawWidth, drawHeight);
					tx = images[f].getHeight() - this.frameRects[f][f1 * 5 + 1]
							- 1;
					ty = 0;
					t = 5;
					break;
				case 2: 
					g.setClip(x, y, drawWidth, drawHeight);
					// The whole image is drawn mirrored and shifted so that only the block shows
					// at x. With image width 100, block x 10 and width 20, tx = 70, so mirrored
					// columns 70..89 land at x..x+19 inside the clip. ty lifts the image by the
					// block's source y.
					tx = images[f].getWidth()-this.frameRects[f][ f1 * 5 + 1] 
					                   -this.frameRects[f][(f1) * 5 + 3];
					ty = this.frameRects[f][ f1 * 5 + 2];
					 DirectUtils.getDirectGraphics(g).drawImage(
								images[f], 
								x - tx ,
								y - ty,
								Graphics.TOP | Graphics.LEFT,
								DirectGraphics.FLIP_HORIZONTAL);		
					break;
				case 3:
					g.setClip(x, y, drawWidth, drawHeight);
					ty = images[f].getWidth()
							- this.frameRects[f][f1 * 5 + 1];
					tx = images[f].getWidth()
							- this.frameRects[f][f1 * 5 + 2];
					break;

				case 4:
					g.setClip(x, y, drawHeight, drawWidth);
					ty = this.frameRects[f][f1 * 5 + 2];
					t = 6;
					break;
				case 5:
					g.setClip(x, y, drawHeight, drawWidth);
					tx = images[f].getHeight()
							- this.frameRects[f][f1 * 5 + 1];
					t = 5;
					break;
				case 6:
					g.setClip(x, y, drawHeight, drawWidth);
					ty = this.frameRects[f][f1 * 5 + 1];
					tx = images[f].getWidth()
							- this.frameRects[f][f1 * 5 + 2]
							- this.frameRects[f][(f1) * 5 + 3] + 1;
					t = 4;
					break;
				case 7:
					g.setClip(x, y, drawHeight, drawWidth);
					tx = images[f].getHeight()
							- this.frameRects[f][f1 * 5 + 2]
							- this.frameRects[f][(f1) * 5 + 3] + 1;
					ty = images[f].getWidth()
							- this.frameRects[f][f1 * 5 + 1]
							- this.frameRects[f][(f1) * 5 + 4];
					t = 7;
					break;
				default:
					break;
				}
			
				// Resets the clip to the whole screen.
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}//for end 
			
		} catch (Exception err) {
			System.out.println("Sprite paint err:" + err + ",action ="
					+ this.action + ",currentFrame=" + this.frame
					+ ",picIndex=" + f + ",blockIndex=" + f1 + ",sin ="
					+ ps);
			err.printStackTrace();
		}
		
	}
}
//设置锚点(混合模式,宽,高)
public final void setAnchor( int anchor, int w, int h )
{
	// -w >> 1 negates first and then shifts, rounding toward minus infinity, so w = 21 gives −11.
	// Anchor modes not listed here leave the previous offsets in place.
	if( anchor == (Graphics.HCENTER | Graphics.VCENTER) )
	{
		anchorX = - w >> 1;
		anchorY = - h >> 1;
	} 
	else if( anchor == (Graphics.HCENTER | Graphics.BOTTOM) )
	{
		anchorX = -w >> 1;
		anchorY = -h;
	} 
	else if( anchor == (Graphics.TOP | Graphics.LEFT) )
	{
		anchorX = 0;
		anchorY = 0;
	}
	else if( anchor == (Graphics.HCENTER | Graphics.TOP) )
	{
		anchorX = - w >> 1;
		anchorY = 0;
	}
	else if( anchor == (Graphics.LEFT | Graphics.VCENTER) )
	{
		anchorX = 0;
		anchorY = - h >> 1;
	}
}

//移到下一张
public final void nextFrame() {
	// At the last frame the repeat count rises instead of the frame until it reaches maxRepeat,
	// then resets and wraps. With 3 frames and maxRepeat 2, successive calls from frame 0 give 1,
	// 2, 2, 2, 0. A one-frame action keeps frame 0 but still counts.
	if (this.actionFrames != null) {
		
		if (this.frame == this.actionFrames[action].length - 1) {
			if (this.repeatCount < this.maxRepeat) {
				this.repeatCount++;
				return;
			} else {
				this.repeatCount = 0;
			}
		}
		if (this.actionFrames[action].length > 1) {
			this.frame = (byte)(++this.frame
					% this.actionFrames[action].length);
		}
		
	}
}

//读入帧表文件
public final short[][] readFrameTable(String filename) {
	try {

		InputStream in =getClass().getResourceAsStream(filename);
		// The stream holds a byte giving the number of tables, then for each table a byte count of
		// entries followed by five unsigned bytes per entry, so stored values lie in 0..255. A
		// missing resource throws inside the try, and the method returns null.
		short[][] result = new short[in.read()][];

		for (int i = 0; i < result.length; ++i) {
			int capacity = in.read();
			result[i] = new short[(capacity * 5)];
			for (int j = 0; j < capacity; ++j) {
				for (int k = 0; k < 5; ++k) {
					result[i][j * 5 + k] = (short) in.read();
				}
			}
		}
		in.close();
		in = null;
		
		System.gc();
		
		return result;
	} catch (Exception err) {
		err.printStackTrace();
	}
	return null;
}

// 载入精灵动作数据
public final void loadActionData(String fileName) {
	try {
		InputStream is = Resources.openStream(fileName);
		// Layout: a count of actions; for each action a frame count and x, y offsets; for each
		// frame a group count, six collision-box bytes, then five bytes per group. Every value is
		// one unsigned byte, so counts and offsets run 0..255. On failure the error is printed and
		// the tables stay partly filled.
		int size = is.read(); // 动作总数
		this.actionOffsets = new int[size * 2];
		this.actionFrames = new short[size][][]; // 动作设置帧数量
		this.frameBoxes = new short[size][]; //碰撞盒
		for (int i = 0; i < size; i++) {		// 动作
			int len2 = is.read();	//动作帧总数
			this.actionOffsets[i * 2 + 0] = is.read();// x //动作偏移量
			this.actionOffsets[i * 2 + 1] = is.read();// y

			this.actionFrames[i] = new short[len2][];
			this.frameBoxes[i] = new short[len2 * 6]; //碰撞盒
			for (int k = 0; k < len2; k++) {	// 帧
				int len3 = is.read();		//获取组数

				// 碰撞盒
				this.frameBoxes[i][k * 6 + 0] = (short)is.read();
				this.frameBoxes[i][k * 6 + 1] = (short)is.read();
				this.frameBoxes[i][k * 6 + 2] = (short)is.read();
				this.frameBoxes[i][k * 6 + 3] = (short)is.read();
				this.frameBoxes[i][k * 6 + 4] = (short)is.read();
				this.frameBoxes[i][k * 6 + 5] = (short)is.read();

				this.actionFrames[i][k] = new short[len3 * 5];
				for (int j = 0; j < len3 * 5; j=j+5) {

					// 图片索引
					this.actionFrames[i][k][j+0] = (short)is.read();
					
					// 图块索引
					this.actionFrames[i][k][j+1] = (short)is.read();
					
					// x
					this.actionFrames[i][k][j+2] = (short)is.read();
					// y
					this.actionFrames[i][k][j+3] = (short)is.read();
					
					// 变换类型
					this.actionFrames[i][k][j+4] = (short)is.read();

				}

			}
		}
		is.close();
	} catch (Exception err) {
		System.out.println("loadActionData err:" + err);
		err.printStackTrace();
	}
}
}
