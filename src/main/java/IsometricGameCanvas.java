/*
 * Runs an isometric action game on a fixed 224-pixel-high MIDP canvas: a 50-pixel status strip on
 * top, a scrolling view of a 64×64 tile map below, and paged text screens and menus around play.
 * onUpdate is the state machine driven by gameState: it advances play in fixed 37 ms ticks, moves
 * the player from latched key bits and eases the camera. drawContent paints whichever screen the
 * state selects. loadLevel builds tileMap, objects and scripts from resource files; tileMap is a
 * packed int grid that loading, drawing and saving all read and write. Level progress and a
 * resumable save are kept in two RecordStores, LevelsInfo and SaveData.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * gameState values handled below: 1 play, 2 text panel over play, 5 level list, 6 main list, 7
 * intro text, 8 finished, 9 loading, 10 result text, 11 and 12 result triggers, 13 start, 15 text
 * after level 7, 16 resume from save, 111 load level.
 */
public class IsometricGameCanvas extends NumberScreen
{
	/**
	 * viewHeight is the screen minus the 50-pixel status strip; cameraX and cameraY are pixel
	 * offsets in isometric screen space, where a tile (x, y) sits at ((x+y)*14, (x-y)*7).
	 */
	public int viewWidth, viewHeight, cameraX, cameraY; // 视口尺寸与摄像机位置
	public Actor playerObject;
	/**
	 * Width and height of the ring-shaped ground buffer, each rounded up to a multiple of 8;
	 * ground pixels wrap around these sizes as the camera scrolls.
	 */
	public int tileStepX, tileStepY; // 地面缓冲尺寸
	public Image backBuffer; // 地面缓冲Image
	/**
	 * Indexed by the stored map type minus one, so a map type of 0 means nothing to draw; entries
	 * stay null if their image fails to load.
	 */
	public Image tileImages[];//地砖图片
	public String tileImagePaths[];
	public boolean drawRoofs = true;
	public boolean godView = false;
	public long nextTickAt;
	public long currentTime;
	public boolean firstRun = true;
	public int objectCount = 0;
	public Actor objects[]; // 人和物
	public int objectBase = 0;
	public int scrollTileBase = 0;
	/**
	 * Tile anchor of the last ground strip painted into backBuffer; drawGround steps it one tile
	 * at a time toward the tile under the current view edge.
	 */
	public int scrollTileX = 50; // 开始滚动位置
	public int scrollTileY = 50;
	/**
	 * Eight direction vectors indexed by (stats[7]-1)&7 to offset weapon sprites;
	 * drawVisibleObjects briefly doubles the y of entries 2 and 6 and halves them back, so the
	 * table must not be read elsewhere while that happens.
	 */
	public int[][] directionOffsets = {
			{ 3, 0 }, { 2, 2 }, { 0, 3 }, { -3, 3 },
			{ -3, 0 }, { -2, -2 }, { 0, -3 }, { 3, -3 }
	};
	private List levelMenu;
	public List mainMenu;
	private List activeList = null;
	public static Command backCommand;
	private static Command okCommand;
	private int listWidth; // 可以写字的宽度
	private int listHeight; // 可以写字的高度
	private Font font;
	private int itemTotal = 0;
	private String[] itemLines;
	private int firstItemIndex = 0;
	/**
	 * Number of text lines that fit one page, recomputed by setViewSize from the text box height
	 * and the font height.
	 */
	private int linesPerPage = 2;
	public long lastFrameMs = 1;
	/**
	 * Packed cell lists: each int holds two 16-bit cells, the low half first, with the first map
	 * index in the high byte and the second in the low byte.
	 */
	public int[] burntTiles;
	public int[] clearedTiles;
	public int burntCount = 0, clearedCount = 0;
	public int currentOwner; // 当前用户标志
	public int spriteSize = 8;
	/**
	 * Indexed by the player's stats[1]: the low byte becomes stats[2] when an attack starts, and
	 * the top byte is the sprite drawn in the status bar while stats[8] is 3.
	 */
	public int[] attackTable = { 1746667532, 1768164362, 1780220466, 1746864144 };
	/**
	 * Key bits: 0 up, 1 down, 2 left, 3 right, 4 automap, 5 fire, 15 toggle, 17 page up, 18 page
	 * down, 19 to 22 the diagonal keys 9, 7, 3 and 1.
	 */
	public int inputBits; // 当前按键状态
	public int gameState = 0; // 游戏状态
	public int saveCursor = 0;
	public byte[] saveBytes; // 存档数据
	public long lastSaveMs = 0;
	public Image spriteSheet; // 人和物的精灵图
	public int drawCount = 0;
	/**
	 * Count of character objects kept at the front of objects; addObject inserts each new
	 * character at this index.
	 */
	public int pendingSpawns = 0; // 排在对象数组前部的人物数量
	public int[][] tileMap; // 地图[64][64]
	/**
	 * 地图中各位数的含义
	 * 		0-5:地砖类型
	 * 		6-10:物品类型
	 * 		11-17:Objects序号+1
	 * 		18-23:墙面图片类型
	 * 		24-28:所属房间
	 * 		30-31:墙标志
	 */
	public long[] scripts;
	public int scriptCount = 0;
	public int targetCamX = 0, targetCamY = 0;
	public int randomSeed = 1;
	public boolean redrawNeeded = true;
	public boolean drawEnabled = true;
	public int loadProgress, frameCount, levelFlags = 1;
	/**
	 * Per screen-column slot, the top y of the last wall drawn, so the dark roof fill can be drawn
	 * down to the next wall; -65535 marks no pending wall.
	 */
	public int[] labelSlots = new int[50];
	/**
	 * Each entry packs x in bits 0-9, y in bits 10-19 and a colour from bit 20, whose bit 24
	 * requests a target frame around the marker.
	 */
	public long[] labelQueue = new long[70]; // 被屋顶挡住的人物，每个一项
	public int labelCount = 0;
	public int introIndex, winTextIndex, introValueA, workerGoal, gunmanGoal,
			tankGoal, plantGoal;
	public int workerKills, gunmanKills, tankKills, plantKills;
	public int levelNumber, score;
	public int criticalBonus, workerScore, bouncerScore, tankScore, plantScore, gunmanScore, snakeScore, roomParamH, roomParamI, threeStarScore, roomParamK, roomParamL;
	public int targetScore, turnsLeft;
	public byte extraParam;
	public int savedCamX, savedCamY;
	public long gameTicks;
	public Graphics graphics;
	public int screenHeight, screenWidth, lineHeight;
	public String[] lockImageNames = { "/lock.png", "/question.png", "/1star.png", "/2star.png" };
	/**
	 * One byte per level: 0 locked, 1 unlocked, 2 cleared, 3 cleared at three-star score; the
	 * value also indexes starImages and lockImageNames.
	 */
	public byte[] levelStars;
	public boolean pendingQuit = false;
	public int roofCount;
	public short[] spriteData;
	public int starCount;
	public int imageHeight, imageWidth;
	public Image portraitImage;
	public int resultKind;
	public int inputSaved;
	public int tickCounter;
	public final int loadLevelState = 111;
	public int fpsValue;
	public Image[] starImages = new Image[4];
	private Loader loader;
	private boolean finished = false, runningFlag;
	private int savedScore = 0;
	public boolean hasSaveData = false;

	/**
	 * 构造函数调用
	 */
	public IsometricGameCanvas()
	{
		// Height is fixed at 224 rather than read from the canvas, and the top 50 pixels are kept
		// for the status strip.
		screenHeight = 224;
		screenWidth = getWidth();
		viewWidth = screenWidth;
		viewHeight = screenHeight - 50;
		loadLevelsInfo();
		tileImages = new Image[32];
		// Buffer must cover the view plus a margin of tiles on each side; with a 176-pixel-wide
		// view, 176+56+14=246 rounds up to 248, and height 174+28+7=209 rounds up to 216.
		tileStepX = viewWidth + 56;
		tileStepY = viewHeight + 28;
		tileStepX += 14;
		tileStepY += 7;
		tileStepX = tileStepX + 7 & ~7;
		tileStepY = tileStepY + 7 & ~7;
		// Image load failures are swallowed, leaving those tileImages entries null; the ground
		// buffer and its Graphics are created once here and reused by every drawGround call.
		if (spriteSheet == null)
		{
			try
			{
				portraitImage = Image.createImage("/don.png");
				spriteSheet = Image.createImage("/ms");
				tileImages[9] = Image.createImage("/objects_chair.png");//椅子
				tileImages[12] = Image.createImage("/objects_plant.png");
				tileImages[0] = Image.createImage("/ground_grass.png");//草坪
				tileImages[30] = Image.createImage("/ground_road_burnt.png");
				tileImages[4] = Image.createImage("/ground_pavement.png");//便道
				tileImages[6] = Image.createImage("/ground_road.png");//路面
				tileImages[1] = Image.createImage("/ground_floorA.png");
				tileImages[2] = Image.createImage("/ground_floorB.png");
				tileImages[23] = Image.createImage("/ground_wall.png");//墙
				tileImages[11] = Image.createImage("/objects_lamppost.png");
				tileImages[13] = Image.createImage("/objects_tree.png");//树
				GameScreen.keypadImage = Image.createImage("/kbb.png");
			}
			catch (Exception e)
			{
			}

			backBuffer = Image.createImage(tileStepX, tileStepY);
			graphics = backBuffer.getGraphics();
		}
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Line height is the smaller of a twelfth of the screen and one less than the font height,
		// forced even; for 224 pixels a tall font gives 18, a 14-pixel font gives 12.
		if (font.getHeight() > screenHeight / 12)
		{
			lineHeight = screenHeight / 12 & 0xfe;
		}
		else
		{
			lineHeight = font.getHeight() - 1 & 0xfe;
		}
		// Both lists share the same back and OK commands, so commandAction tells them apart by the
		// Displayable it receives.
		mainMenu = new List(GameMIDlet.getLabel(43), List.IMPLICIT);
		levelMenu = new List(GameMIDlet.getLabel(42), List.IMPLICIT);
		backCommand = new Command("返回", Command.BACK, 3);
		okCommand = new Command("确定", Command.OK, 3);
		mainMenu.addCommand(backCommand);
		mainMenu.addCommand(okCommand);
		levelMenu.addCommand(backCommand);
		levelMenu.addCommand(okCommand);
	}

	/**
	 * 把4字节整数写入存档缓存
	 */
	public void writeInt(int value)
	{
		// Stores the value little-endian: 0x01020304 is written as 04 03 02 01, which readInt
		// reassembles in the same order.
		saveBytes[saveCursor] = (byte) (value & 0xFF);
		saveBytes[saveCursor + 1] = (byte) ((value >>> 8) & 0xFF);
		saveBytes[saveCursor + 2] = (byte) ((value >>> 16) & 0xFF);
		saveBytes[saveCursor + 3] = (byte) ((value >>> 24) & 0xFF);
		saveCursor += 4;
	}

	/**
	 * Advances the cursor first and then reads the four bytes just passed, so reads must follow
	 * exactly the order of the matching writeInt calls.
	 */
	public int readInt()
	{
		saveCursor += 4;
		return ((saveBytes[saveCursor - 1]) & 0xFF) << 24
				| ((saveBytes[saveCursor - 2]) & 0xFF) << 16
				| ((saveBytes[saveCursor - 3]) & 0xFF) << 8
				| ((saveBytes[saveCursor - 4]) & 0xFF);
	}

	/**
	 * 保存关卡信息到RMS
	 */
	public void saveLevelsInfo()
	{
		// Keeps a single record holding the first 7 bytes of levelStars, adding it on first save
		// and overwriting the last record afterwards.
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("LevelsInfo", true);
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(levelStars, 0, 7);
			}
			else
			{
				rs.setRecord(rs.getNextRecordID() - 1, levelStars, 0, 7);
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			try {rs.closeRecordStore();} catch (Exception err) {}
		}
	}

	/**
	 * On an empty store getNextRecordID returns 1, so getRecord(0) throws and the catch installs
	 * the default: eight bytes with only the first level unlocked.
	 */
	public void loadLevelsInfo() 
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("LevelsInfo", true);
			levelStars = rs.getRecord(rs.getNextRecordID() - 1);
			rs.closeRecordStore();
			if (levelStars != null) return;
		}
		catch (Exception e)
		{
			try {rs.closeRecordStore();} catch (Exception err) {}
			levelStars = new byte[8];
			levelStars[0] = 1;
		}
	}

	/**
	 * Shows the loading screen, reads the last SaveData record, rebuilds the level from its
	 * resource file and then overlays the saved counters, changed cells and objects; returns false
	 * when no record can be read.
	 */
	public boolean loadSaveData()  //加载游戏进度
	{
		gameState = 9;
		refreshScreen();
		saveCursor = 0;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("SaveData", true);
			saveBytes = rs.getRecord(rs.getNextRecordID() - 1);
			if (saveBytes == null) 
			{ 
				rs.closeRecordStore();
				return false;
			}
			// The record is deleted once read, so a save can be resumed only once.
			rs.deleteRecord(rs.getNextRecordID() - 1);
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			try {rs.closeRecordStore();} catch (Exception err) {}
			saveBytes = null;
			return false;
		}

		workerKills = 0;
		gunmanKills = 0;
		tankKills = 0;
		plantKills = 0;
		byte savedState = saveBytes[saveCursor++];
		levelNumber = saveBytes[saveCursor++];
		gameState = 9;
		// loadLevel rebuilds tileMap and objects and zeroes score and kill counts, so it must run
		// before the saved values are read back over them.
		loadLevel();
		workerKills = saveBytes[saveCursor++];
		gunmanKills = saveBytes[saveCursor++];
		tankKills = saveBytes[saveCursor++];
		plantKills = saveBytes[saveCursor++];
		score = readInt();
		levelFlags = readInt();
		burntCount = readInt();
		// (burntCount>>1)+1 ints are read, matching writeSaveData: 3 cells take 2 ints, and 0
		// cells still take 1 int.
		for (int i = 0; i < (burntCount >> 1) + 1; i++)
			burntTiles[i] = readInt();
		int cell, cellX, cellY, flags;
		for (int i = 0; i < burntCount; i++) 
		{
			// Cell i lives in int i>>1, shifted by 16 when i is odd; for i=3 that is the high half
			// of burntTiles[1].
			cell = burntTiles[i >> 1] >>> ((i & 1) * 16);
			cellX = (cell >> 8) & 0xff;
			cellY = cell & 0xff;
			flags = tileMap[cellX][cellY];
			// A burnt cell loses its ground and item, moves a bit-30 flag to bit 31 and gets
			// ground type 31, which draws tileImages[30], the burnt road image.
			tileMap[cellX][cellY] &= ~0x7ff; // 清除地砖和物品类型
			if ((flags & 0x40000000) != 0) 
			{
				tileMap[cellX][cellY] |= 0x80000000;
			}
			tileMap[cellX][cellY] |= 31;
		}
		clearedCount = readInt();
		for (int i = 0; i < (clearedCount >> 1) + 1; i++) 
		{
			clearedTiles[i] = readInt();
		}
		for (int i = 0; i < clearedCount; i++) 
		{
			cell = clearedTiles[i >> 1] >>> ((i & 1) * 16);
			// Cleared cells only lose their item bits 6-10; their ground stays.
			tileMap[(cell >> 8) & 0xff][cell & 0xff] &= ~0x7c0;
		}

		Actor actor;
		objectCount = saveBytes[saveCursor++];
		for (int i = 0; i < objectCount; i++) 
		{
			// Per-object bytes are read in the same stats order writeSaveData wrote them; any
			// change to one side must be made to both.
			objects[i] = new Actor(this, 0, 0, 0, 0, 0, 0, 0);
			actor = objects[i];
			actor.stats[0] = saveBytes[saveCursor++];
			actor.stats[3] = saveBytes[saveCursor++];
			actor.stats[1] = saveBytes[saveCursor++];
			actor.stats[2] = saveBytes[saveCursor++];
			actor.stats[7] = saveBytes[saveCursor++];
			actor.stats[6] = saveBytes[saveCursor++];
			actor.stats[4] = saveBytes[saveCursor++];
			actor.stats[8] = saveBytes[saveCursor++];
			actor.frame = saveBytes[saveCursor++];
			actor.frame |= saveBytes[saveCursor++] << 8;
			actor.stats[5] = saveBytes[saveCursor++];
			if (actor.stats[5] == 6)
			{
				// An object of type 6 becomes the player, so the camera and HUD follow it after
				// loading.
				playerObject = actor;
			}
			// Health is packed in the upper 16 bits and age in the lower 16; positions likewise
			// pack posX high and posY low, both in 1/256-tile units.
			actor.age = readInt();
			actor.health = (short) (actor.age >>> 16);
			actor.age &= 0xffff;
			actor.posY = readInt();
			actor.posX = actor.posY >>> 16;
			actor.posY &= 0xffff;
			actor.flags = readInt();
		}
		saveBytes = null;
		gameTicks = 0;
		gameState = savedState;
		// Play resumes in state 1 regardless of the state byte read at the start.
		gameState = 1;
		frameCount = 0;
		return true;
	}

	public void writeSaveData() 
	{
		// clearLevel(true) returns at once, so the map and objects stay live while they are
		// serialised.
		clearLevel(true);
		// The buffer is fixed at 3500 bytes; only saveCursor bytes are written to the record.
		saveBytes = new byte[3500];
		saveCursor = 0;
		saveBytes[saveCursor++] = (byte) gameState;
		saveBytes[saveCursor++] = (byte) levelNumber;
		saveBytes[saveCursor++] = (byte) workerKills;
		saveBytes[saveCursor++] = (byte) gunmanKills;
		saveBytes[saveCursor++] = (byte) tankKills;
		saveBytes[saveCursor++] = (byte) plantKills;
		writeInt(score);
		writeInt(levelFlags);
		int i;
		writeInt(burntCount); 
		for (i = 0; i < (burntCount >> 1) + 1; i++) 
		{
			writeInt(burntTiles[i]);
		}
		writeInt(clearedCount);
		for (i = 0; i < (clearedCount >> 1) + 1; i++) 
		{
			writeInt(clearedTiles[i]);
		}
		saveBytes[saveCursor++] = (byte) objectCount;

		for (i = 0; i < objectCount; i++) 
		{
			Actor actor = objects[i];
			saveBytes[saveCursor++] = actor.stats[0];
			saveBytes[saveCursor++] = actor.stats[3];
			saveBytes[saveCursor++] = actor.stats[1];
			saveBytes[saveCursor++] = actor.stats[2];
			saveBytes[saveCursor++] = actor.stats[7];
			saveBytes[saveCursor++] = actor.stats[6];
			saveBytes[saveCursor++] = actor.stats[4];
			saveBytes[saveCursor++] = actor.stats[8];
			saveBytes[saveCursor++] = (byte) actor.frame;
			saveBytes[saveCursor++] = (byte) (actor.frame >> 8);
			saveBytes[saveCursor++] = actor.stats[5];
			// Packs health and age into one int, the reverse of the split in loadSaveData.
			writeInt((actor.health << 16) | actor.age);
			writeInt((actor.posX << 16) | actor.posY);
			writeInt(actor.flags);
		}

		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("SaveData", true);
			if (rs.getNumRecords() == 0) 
			{
				rs.addRecord(saveBytes, 0, saveCursor);
			}
			else 
			{
				rs.setRecord(rs.getNextRecordID() - 1, saveBytes, 0, saveCursor);
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			try {rs.closeRecordStore();} catch (Exception err) {}
		}
		saveBytes = null;
	}

	/**
	 * Removes by moving the last object into the freed slot and giving it the freed slot index in
	 * stats[0]; both actors' object bits 11-17 are then cleared from their map cells so no cell
	 * keeps an index that has changed.
	 */
	public void removeObject(Actor actor) // 删除actor
	{
		objectCount--;
		objects[objectCount].stats[0] = actor.stats[0]; // 把最后一个对象移到被删除的位置
		objects[actor.stats[0]] = objects[objectCount];
		tileMap[(actor.posY >> 8) + 1][(actor.posX >> 8) - 1] &= ~(127 << 11);
		actor = objects[objectCount];
		tileMap[(actor.posY >> 8) + 1][(actor.posX >> 8) - 1] &= ~(127 << 11);
	}

	public void drawDirectionArrow(Graphics graphics) // 画方向箭头
	{
		// The player's stats[4] selects the current script; ops 10, 6 and 18 point at an object,
		// whose tile then replaces the script's fixed target.
		long script = scripts[playerObject.stats[4]];
		int targetX = (int) (script >> 0) & 255;
		int targetY = (int) (script >> 8) & 255;
		int op = (int) (script >> 48) & 255;
		if (op == 10 || op == 6 || op == 18)
		{
			int objectIndex = (int) (script >> 32) & 255;
			targetX = objects[objectIndex].posX >>> 8;
			targetY = objects[objectIndex].posY >>> 8;
		}
		int targetScreenX = -cameraX + (targetX + targetY) * 14;
		int targetScreenY = -cameraY + (targetX - targetY) * 7;
		int beginTileX = playerObject.posX >> 8;
		int beginTileY = playerObject.posY >> 8;
		int beginX = -cameraX + (beginTileX + beginTileY) * 14;
		int beginY = -cameraY + (beginTileX - beginTileY) * 7;
		int deltaX = targetScreenX - beginX;
		int deltaY = targetScreenY - beginY;
		int hintWidth = viewWidth / 2;
		int hintHeight = viewHeight / 2;
		// No arrow is drawn when the target lies within half a view of the player on both axes.
		if ((deltaX > 0 && deltaX < hintWidth) || (deltaX < 0 && -deltaX < hintWidth)) //目标在屏幕范围内时不画箭头
		{
			if ((deltaY > 0 && deltaY < hintHeight) || (deltaY < 0 && -deltaY < hintHeight))
			{
				return;
			}
		}
		graphics.setClip(0, 50, viewWidth, viewHeight);
		// gameTicks/50 cycles 0..31 and is folded into a 0..15 triangle wave; at 1000 ticks it
		// gives 20, folded to 11, colour 0xB0B0.
		int subFrame = (int) gameTicks / 50 & 31;
		if (subFrame > 15)
		{
			subFrame = 31 - subFrame;
		}
		int arrowColor = 0x1010 * subFrame;
		// Two passes one pixel apart make the arrow two pixels thick.
		for (int i = 0; i < 2; i++) 
		{
			graphics.translate(0, 50 + i);
			// The two sums compare the offset against the view's diagonals: above both diagonals
			// the arrow goes on the top edge, right of them on the right edge, then bottom, else
			// left. For dx=0, dy=-100 the top branch runs and the arrow sits at the view centre.
			if (viewHeight * deltaX / viewWidth - deltaY > 0) 
			{
				if (-viewHeight * deltaX / viewWidth - deltaY > 0) 
				{
					int arrowX = -viewHeight * deltaX / (deltaY << 1) + viewWidth / 2;
					graphics.setColor(arrowColor);
					graphics.drawLine(arrowX, 0, arrowX - 4, 6);
					graphics.drawLine(arrowX, 0, arrowX + 4, 6);
					graphics.drawLine(arrowX - 4, 6, arrowX + 4, 6);
				}
				else 
				{
					int arrowY = viewWidth * deltaY / (deltaX << 1) + viewHeight / 2;
					graphics.setColor(arrowColor);
					graphics.drawLine(viewWidth, arrowY, viewWidth - 6,
							arrowY - 5);
					graphics.drawLine(viewWidth, arrowY, viewWidth - 6,
							arrowY + 5);
					graphics.drawLine(viewWidth - 6, arrowY - 5, viewWidth - 6,
							arrowY + 5);
				}
			}
			else if (-viewHeight * deltaX / viewWidth - deltaY < 0) 
			{
				int arrowX = viewHeight * deltaX / (deltaY << 1) + viewWidth / 2;
				graphics.setColor(arrowColor);
				graphics.drawLine(arrowX, viewHeight, arrowX - 5,
						viewHeight - 6);
				graphics
						.drawLine(arrowX, viewHeight, arrowX + 5, viewHeight - 6);
				graphics.drawLine(arrowX - 5, viewHeight - 6, arrowX + 5,
						viewHeight - 6);
			}
			else 
			{
				int arrowY = -viewWidth * deltaY / (deltaX << 1) + viewHeight / 2;
				graphics.setColor(arrowColor);
				graphics.drawLine(0, arrowY, 6, arrowY - 5);
				graphics.drawLine(0, arrowY, 6, arrowY + 5);
				graphics.drawLine(6, arrowY - 5, 6, arrowY + 5);
			}
			graphics.translate(0, -(50 + i));
		}
	}

	/**
	 * Paints one map cell into the ring buffer at its projected position modulo the buffer size,
	 * but only when it lies within half a view of the player's tile.
	 */
	public void drawTile(int cellX, int cellY, Graphics graphics) 
	{
		int baseX = (cellX + cellY) * 14;
		int baseY = (cellX - cellY) * 7;
		int centerX = (playerObject.posX >> 8) + (playerObject.posY >> 8);
		int centerY =( (playerObject.posX >> 8)- (playerObject.posY >> 8) );
		centerX *= 14;
		centerY *= 7;
		int deltaX = centerX - baseX;
		int left = baseX % tileStepX;
		int deltaY = centerY - baseY;
		int top = baseY % tileStepY;
		if (deltaX * deltaX < viewWidth * viewWidth >> 2)
		{
			if (deltaY * deltaY < viewHeight * viewHeight >> 2)
			{
				int groundType = (tileMap[cellY][cellX] & 63) - 1;
				left = left < 0 ? left + tileStepX : left;
				top = top < 0 ? top + tileStepY : top;
				graphics.drawImage(tileImages[groundType], left, top, Graphics.LEFT | Graphics.BOTTOM);
				boolean topWrap = false;
				boolean topLeftWrap = false;
				// Tiles are anchored at their bottom-left, so one within 28 pixels of the right
				// edge is also drawn one buffer width to the left, and one whose bottom is above y
				// 14 is also drawn one buffer height lower; both at once need the diagonal copy.
				if (left >= tileStepX - 28) 
				{
					graphics.drawImage(tileImages[groundType], left - tileStepX,
							top, Graphics.LEFT | Graphics.BOTTOM);
					topWrap = true;
					drawCount++;
				}
				if (top < 14) 
				{
					graphics.drawImage(tileImages[groundType], left, top
							+ tileStepY, Graphics.LEFT | Graphics.BOTTOM);
					topLeftWrap = true;
					drawCount++;
				}
				if (topWrap && topLeftWrap) 
				{
					graphics.drawImage(tileImages[groundType], left - tileStepX,
							top + tileStepY, Graphics.LEFT | Graphics.BOTTOM);
				}
			}
		}
	}

	/**
	 * Keeps the ring buffer current by moving scrollTileX/Y one tile at a time toward the tile
	 * under the view's right edge and painting the row and column of tiles each move exposes.
	 */
	public void drawGround(Graphics graphics) 
	{
		// Inverts the projection: pixel x/14 gives x+y and y/7 gives x-y, so half their sum is one
		// tile coordinate and the difference gives the other.
		int diamondX = (viewWidth + cameraX) / 14 + cameraY / 7 >> 1;
		int diamondY = (viewWidth + cameraX) / 14 - diamondX;
		if (frameCount == 0) 
		{
			// On the first frame the anchor is set about viewHeight/7 tiles away, so the loop
			// repaints that many strips and the whole buffer is refreshed.
			scrollTileY = diamondY - viewHeight / 7 + 5;
			this.scrollTileX = diamondX;
		}
		int diamondHeight = (viewHeight / 14) + 2;
		int diamondWidth = (viewWidth / 28) + 1;
		while (this.scrollTileX != diamondX || scrollTileY != diamondY) {
			int rightDx, rightDy, leftDx, leftDy;
			if (scrollTileY > diamondY) 
			{
				scrollTileY--;
				rightDx = 1;
				rightDy = 1;
			}
			else if (scrollTileY < diamondY) 
			{
				scrollTileY++;
				rightDx = -1;
				rightDy = -1;
			}
			else if (this.scrollTileX > diamondX) 
			{
				this.scrollTileX--;
				rightDx = 1;
				rightDy = -1;
			}
			else 
			{
				this.scrollTileX++;
				rightDx = -1;
				rightDy = 1;
			}
			leftDx = scrollTileY;
			leftDy = this.scrollTileX;
			int rightStartX = this.scrollTileX;
			int rightStartY = scrollTileY;
			int leftStartX, leftStartY;
			if (rightDy > 0) 
			{
				leftStartX = leftDx - diamondHeight;
				leftStartY = leftDy + diamondHeight;
			}
			else 
			{
				leftStartX = leftDx;
				leftStartY = leftDy;
			}
			// Horizontal run of diamondWidth+1 tiles, each step 28 pixels left of the last.
			for (int step = diamondWidth; step >= 0; step--) 
			{
				int groundType;
				if (leftStartY >= 0 && leftStartY < 64) 
				{
					if (leftStartX >= 0 && leftStartX < 64)
					{
						groundType = tileMap[leftStartX][leftStartY] & 63;
						groundType--;
					}
					else
					{
						// Cells outside the 64×64 map are painted with tileImages[6], the road
						// image.
						groundType = 6;
					}
				}
				else 
				{
					groundType = 6;
				}
				int left = (leftStartY + leftStartX) * 14 % tileStepX;
				int top = (leftStartY - leftStartX) * 7 % tileStepY;
				left = left < 0 ? left + tileStepX : left;
				top = top < 0 ? top + tileStepY : top;
				graphics.drawImage(tileImages[groundType], left, top,Graphics.LEFT | Graphics.BOTTOM);
				drawCount++;
				boolean hitLeft = false;
				boolean hitTop = false;
				if (left >= tileStepX - 28) 
				{
					graphics.drawImage(tileImages[groundType], left - tileStepX,
							top, Graphics.LEFT | Graphics.BOTTOM);
					drawCount++;
					hitLeft = true;
				}
				if (top < 14) 
				{
					graphics.drawImage(tileImages[groundType], left, top
							+ tileStepY, Graphics.LEFT | Graphics.BOTTOM);
					drawCount++;
					hitTop = true;
				}
				if (hitLeft && hitTop)
				{
					graphics.drawImage(tileImages[groundType], left - tileStepX,
							top + tileStepY, Graphics.LEFT | Graphics.BOTTOM);
				}
				leftStartX--;
				leftStartY--;
			}
			if (rightDx > 0) 
			{
				rightStartY -= diamondWidth;
				rightStartX -= diamondWidth;
			}
			// Vertical run of diamondHeight+1 tiles, each step 14 pixels lower.
			for (int l = 0; l <= diamondHeight; l++) 
			{
				int groundType;
				int probeY = rightStartY;
				int probeX = rightStartX;
				rightStartY--;
				rightStartX++;
				// Bounds here exclude index 0, so map row and column 0 are painted as road in this
				// run.
				if (probeX > 0 && probeX < 64 && probeY > 0 && probeY < 64) 
				{
					groundType = tileMap[probeY][probeX] & 63;
					groundType--;
				}
				else 
				{
					groundType = 6;
				}
				int left = (probeX + probeY) * 14 % tileStepX;
				int top = (probeX - probeY) * 7 % tileStepY;
				left = left < 0 ? left + tileStepX : left;
				top = top < 0 ? top + tileStepY : top;
				graphics.drawImage(tileImages[groundType], left, top,
						Graphics.LEFT | Graphics.BOTTOM);
				drawCount++;
				boolean hadLeft = false;
				boolean hadTop = false;
				if (left >= tileStepX - 28) 
				{
					graphics.drawImage(tileImages[groundType], left - tileStepX,
							top, Graphics.LEFT | Graphics.BOTTOM);
					drawCount++;
					hadLeft = true;
				}
				if (top < 14)
				{
					graphics.drawImage(tileImages[groundType], left, top
							+ tileStepY, Graphics.LEFT | Graphics.BOTTOM);
					drawCount++;
					hadTop = true;
				}
				if (hadLeft && hadTop) 
				{
					graphics.drawImage(tileImages[groundType], left - tileStepX,
							top + tileStepY, Graphics.LEFT | Graphics.BOTTOM);
	 			}
			}
		}
	}

	/**
	 * Sprite indexes are 1-based into spriteData, four shorts each: sheet x, sheet y, width and
	 * height; sprite 5 reads entries 16 to 19.
	 */
	public void drawSprite(int index, int x, int y, Graphics graphics) // 从精灵图中裁剪绘制第index个精灵
	{
		index--;
		int base = index * 4;
		short originX = spriteData[base++];
		short originY = spriteData[base++];
		short spriteWidth = spriteData[base++];
		short spriteHeight = spriteData[base++];
		// The given point is the sprite's bottom centre.
		x -= spriteWidth >> 1;
		y -= spriteHeight;
		int targetX = x;
		int targetY = y;
		int targetWidth = spriteWidth;
		int targetHeight = spriteHeight;
		// Clips to the part of the sprite inside the view and then draws the whole sheet offset so
		// only this sprite's rectangle shows.
		if (targetX < viewWidth && targetY < viewHeight) 
		{
			if (targetX + targetWidth >= 0 && targetY + targetHeight >= 0) 
			{
				if (targetX < 0) 
				{
					targetX = 0;
					targetWidth += x;
				}
				else if (targetX + targetWidth >= viewWidth) 
				{
					targetWidth -= (targetX + targetWidth) - viewWidth;
				}
				if (targetY < 0) 
				{
					targetY = 0;
					targetHeight += y;
				}
				else if (targetY + targetHeight >= viewHeight) 
				{
					targetHeight -= (targetY + targetHeight) - viewHeight;
				}
				graphics.setClip(targetX, targetY, targetWidth, targetHeight);
				graphics.drawImage(spriteSheet, x - originX, y - originY,Graphics.LEFT | Graphics.TOP);
				drawCount++;
			}
		}
	}

	/**
	 * Walks cells back to front in staggered rows starting past the view's top-right, drawing each
	 * cell's chain of objects, its item and its wall, filling the dark roof between walls, and
	 * finally drawing coloured markers for people hidden under roofs.
	 */
	public void drawVisibleObjects(int originX, int originY, int viewWidth, int viewHeight, Graphics graphics) // 画物品、人物与墙
	{
		int scrollXTest = (originX + viewWidth + cameraX) / 14+ (originY + cameraY) / 7 >> 1;
		int scrollYTest = (originX + viewWidth + cameraX) / 14- scrollXTest;
		int rowCount = viewHeight / 7 + 11;
		int columnCount = viewWidth / 28+2;
		scrollYTest++;
		scrollXTest++;
		labelCount = 0;
		// Bit 18 marks an object drawn this frame; clearing it first lets each object be drawn
		// once even when reached from more than one cell.
		for (int i = 0; i < objectCount; i++) 
		{
			if (objects[i] != null) 
			{
				objects[i].flags &= ~(1 << 18);
			}
		}
		for (int row = 0; row < rowCount; row++) 
		{
			int scrollYCount = scrollYTest;
			int scrollXCount = scrollXTest;
			if ((row & 1) == 1) 
			{
				scrollYTest--;
			}
			else 
			{
				scrollXTest++;
			}
			for (int column = columnCount; column >= 0; column--) 
			{
				scrollYCount--;
				scrollXCount--;
				if (scrollXCount < 0 || scrollXCount >= 64 || scrollYCount < 0 || scrollYCount >= 64) continue;
				int cellValue = tileMap[scrollYCount][scrollXCount];
				// Slot per screen column and row parity, so alternating rows keep separate wall
				// tops.
				int index = (column << 1) + (row & 1);
				if ((cellValue >> 6) == 0) 
				{
					// A cell with no item, object or wall bits above bit 5 has nothing to draw
					// beyond ground.
					labelSlots[index] = -65535;
					continue;
				}
				int groundType = (cellValue >> 6) & 31;
				int objectIndex = (cellValue >> 11) & 127;
				int owner = (cellValue >> 18) & 63;
				int color = (cellValue >> 24) & 31;
				int cellX =-cameraX + (scrollXCount + scrollYCount) * 14;
				int cellY =-cameraY + (scrollXCount - scrollYCount) * 7;
				int previousTop = labelSlots[index];
				if (cellY < this.viewHeight + 24 + 10) 
				{
					// Map bits 11-17 hold object index plus one, and each object's flags bits
					// 24-31 hold the next object in the same cell the same way, so zero ends the
					// chain.
					while (objectIndex > 0) {
						objectIndex--;
						Actor actor = objects[objectIndex];
						if ((actor.flags & 262144) == 0) {
							actor.flags |= 262144;
							int posX = actor.posX;
							int posY = actor.posY;
							int spriteX =
									-cameraX + ((posX * 14) >> 8)
											+ ((posY * 14) >> 8) + 3;
							int spriteY =
									-cameraY + ((posX * 7) >> 8)
											- ((posY * 7) >> 8) - 19;
							// Flag bit 12 bobs the sprite: (age<<1)&15 folded to 0..7 and halved
							// gives up to 3 pixels of vertical offset.
							if ((actor.flags & (1 << 12)) != 0) {
								int phase = (actor.age << 1) & 15;
								if (phase > 7) {
									phase = 15 - phase;
								}
								spriteY += phase >> 1;
							}
							// The actor is hidden when its cell belongs to another room than
							// currentOwner, roofs are drawn, the actor is not in state
							// stats[8]==1, and either the cell has no bit-31 flag or the actor has
							// flag bit 17.
							if ((currentOwner != color
								&& (((cellValue & 0x80000000) == 0 || (actor.flags & (1 << 17)) != 0) && color != 0 && drawRoofs && actor.stats[8] != 1)))
							{
								// 被屋顶挡住的人物只画一个色块标记
								int barColor = 0;
								switch (actor.stats[5]) {
								case 2:
									barColor = 0x00ff00;
									break;
								case 3:
									barColor = 0xff0000;
									break;
								case 4:
									barColor = 0x0000ff;
									break;
								case 7:
									barColor = 0xff8800;
									break;
								case 9:
									barColor = 0x00ff00;
									break;
								}
								if (barColor != 0) 
								{
									if ((actor.flags & (1 << 7)) != 0) 
									{
										barColor |= (1 << 24);
									}
									// Only actor types 2, 3, 4, 7 and 9 get a marker; other types
									// under a roof draw nothing.
									labelQueue[labelCount++] = (spriteX & 1023)
											| ((spriteY & 1023) << 10)
											| ((long) barColor << 20);
								}
							}
							else if (((actor.flags & (1 << 17)) != 0)
									|| ((currentOwner == color && (cellValue & 0x80000000) != 0 && godView))
									|| ((cellValue & 0x80000000) == 0 && drawRoofs)
									|| actor == playerObject) {
								if ((actor.flags & (1 << 9)) != 0) 
								{
									// Doubling the vertical offsets of directions 2 and 6
									// lengthens the swing along those directions; they are halved
									// again after drawing.
									directionOffsets[2][1] <<= 1;
									directionOffsets[6][1] <<= 1;
									int swingSprite = (actor.stats[1] == 1) ? 97
											: 98;
									drawSprite(
											swingSprite,
											spriteX
													+ ((directionOffsets[(actor.stats[7] - 1)
															& 7][0] * 16) >> 2)
													+ 2,
											spriteY
													- ((directionOffsets[(actor.stats[7] - 1)
															& 7][1] * 9) >> 2)
													- 7, graphics);
									if ((actor.stats[1]) != 0) 
									{
										drawSprite(
												98,
												spriteX
														+ ((directionOffsets[(actor.stats[7] - 1)
																& 7][0] * 30) >> 2)
														+ 3,
												spriteY
														- ((directionOffsets[(actor.stats[7] - 1)
																& 7][1] * 16) >> 2)
														- 8, graphics);
									}
									actor.flags &= ~(1 << 9);
									directionOffsets[2][1] >>= 1;
									directionOffsets[6][1] >>= 1;
								}
								if ((actor.flags & (1 << 10)) != 0) 
								{
									drawSprite(99 + ((actor.age >> 1) & 1),
											spriteX, spriteY - 5, graphics);
								}
								// Sprite index is the high byte of frame plus its low byte.
								drawSprite((actor.frame >> 8)
										+ (actor.frame & 255), spriteX, spriteY, graphics);
								if ((actor.flags & (1 << 7)) != 0) 
								{
									drawTargetFrame(spriteX, spriteY, graphics);
								}
								// Types 2, 3, 4, 6, 7 and 9 use overlay sprites 1 and 2, others
								// 110 and 111; the choice flips with bit 1 of stats[3].
								if (actor.stats[3] > 0) 
								{
									int offset = 0;
									switch (actor.stats[5])
									{
									case 2:
									case 3:
									case 4:
									case 6:
									case 7:
									case 9:
										offset = 1;
										break;
									default:
										offset = 110;
										break;
									}
									drawSprite(
											offset + (((actor.stats[3] >> 1) + 1) & 1),
											spriteX, spriteY, graphics);
								}
								if ((actor.flags & (1 << 16)) != 0) 
								{
									drawSprite(101, spriteX, spriteY - 24,
											graphics);
								}
								graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
								// Flag bit 14 draws a red chevron above the head, bit 15 a green
								// one.
								if ((actor.flags & ((1 << 15) | (1 << 14))) != 0) 
								{
									if ((actor.flags & (1 << 14)) != 0) 
									{
										graphics.setColor(0x00ff0000);
									}
									else 
									{
										graphics.setColor(0x0000ff00);
									}
									graphics.drawLine(spriteX + 1, spriteY - 24
											- 4, spriteX + 4, spriteY - 24 - 2);
									graphics.drawLine(spriteX + 7, spriteY - 24
											- 4, spriteX + 4, spriteY - 24 - 2);
									graphics.drawLine(spriteX + 1, spriteY - 24
											- 5, spriteX + 4, spriteY - 24 - 3);
									graphics.drawLine(spriteX + 7, spriteY - 24
											- 5, spriteX + 4, spriteY - 24 - 3);
								}
							}
							// 同一格中的下一个对象
							objectIndex = (actor.flags >> 24) & 255;
						}
					}
				}
				// The item is drawn when the cell has no room colour, when it belongs to another
				// room and has no bit-31 flag, or when it is the current room with bit 31 set and
				// godView on.
				if (groundType > 0
						&& (color == 0
								|| (currentOwner != color && (cellValue & 0x80000000) == 0) || (currentOwner == color
								&& (cellValue & 0x80000000) != 0 && godView))) 
				{
					// Item image 11, the lamppost, is shifted right and up to stand at the tile's
					// corner.
					if ((groundType - 1) == 11) 
					{
						graphics.drawImage(tileImages[groundType - 1],	cellX + 14 - 3, cellY - 7, Graphics.LEFT | Graphics.BOTTOM);
					}
					else 
					{
						graphics.drawImage(tileImages[groundType - 1],
								cellX, cellY, Graphics.LEFT | Graphics.BOTTOM);
					}
					drawCount++;
				}
				// Walls are drawn only for other rooms; the dark fill spans from the slot's
				// previous wall top to 55 pixels above this cell, covering the roof between them.
				if (currentOwner != color) 
				{
					if (owner != 0) 
					{
						if (cellY > 20) 
						{
							graphics.drawImage(tileImages[owner - 1], cellX,	cellY - 24, Graphics.LEFT | Graphics.BOTTOM);
							drawCount++;
						}
						if (previousTop != -65535) 
						{
							graphics.setColor(0x26292c);
							graphics.fillRect(cellX + 2, previousTop + 1, 14, cellY - 48 - 7 - previousTop);
						}
						labelSlots[index] = (cellY - 48 - 7);
					}
				}
				else 
				{
					labelSlots[index] = -65535;
				}
				if ((cellValue & 0x80000000) != 0 && row < 2) 
				{
					labelSlots[index] = cellY - 7 - 48;
				}
				// Cells without a room colour or without wall flags end any pending roof span.
				if (color == 0 || (cellValue & 0xc0000000) == 0) 
				{
					labelSlots[index] = -65535;
				}
				// Only the last two rows close their open spans, filling down to the view's bottom
				// edge, and then reset the slots to 0.
				if (row < rowCount - 2) 
				{
					continue;
				}
				if (labelSlots[index] != -65535 && currentOwner != color) 
				{
					graphics.setColor(0x26292c);
					graphics.fillRect(cellX + 2, labelSlots[index] + 1, 14,
							this.viewHeight - labelSlots[index]);
				}
				labelSlots[index] = 0;
			}
		}
		// Markers are drawn after all cells so roofs and walls never cover them.
		for (int i = 0; i < labelCount; i++) 
		{
			int info = (int) labelQueue[i];
			int y = (info >> 10) & 1023;
			int x = info & 1023;
			info = (int) (labelQueue[i] >> 20);
			if ((info >> 24) != 0) 
			{
				drawTargetFrame(x, y, graphics);
			}
			graphics.setColor(info & 0xffffff);
			graphics.fillRect(x + 2, y - 10, 6, 6);
		}
	}

	/**
	 * Draws four corner brackets of a 12-pixel square; colour follows the player's stats[9]
	 * against 16: below 5 red, below 10 yellow, otherwise white.
	 */
	public void drawTargetFrame(int x, int y, Graphics graphics) // 画选中框，颜色表示主角与目标的距离
	{
		x -= 7;
		y -= 3;
		graphics.setClip(x, y - 24, 28, 25);
		int distance = playerObject.stats[9]; 
		int hit = 16;
		int frameColor;
		if (distance < hit / 3) 
		{
			frameColor = 0x00ff0000;
		}
		else if (distance < hit * 2 / 3) 
		{
			frameColor = 0x00ffff00;
		}
		else 
		{
			frameColor = 0x00ffffff;
		}
		graphics.setColor(frameColor);
		graphics.drawLine(x, y, x, y - 4);
		graphics.drawLine(x, y, x + 4, y);
		graphics.drawLine(x, y - 12, x + 4, y - 12);
		graphics.drawLine(x, y - 12, x, y - 8);
		graphics.drawLine(x + 12, y, x + 12, y - 4);
		graphics.drawLine(x + 12, y, x + 8, y);
		graphics.drawLine(x + 12, y - 12, x + 8, y - 12);
		graphics.drawLine(x + 12, y - 12, x + 12, y - 8);
		graphics.setClip(0, 0, viewWidth, viewHeight); // 后面的标记不受选中框的裁剪
	}

	/**
	 * serviceRepaints blocks until the paint completes, which lets long methods such as loadLevel
	 * show progress steps as they go.
	 */
	public void refreshScreen() // 显示当前场景
	{
		repaint();
		serviceRepaints();
	}

	/**
	 * Builds a rectangular room: floor cells tagged with room colour and bit 31, walls on all four
	 * sides with alternating wall images and ground type 24, a shadow of room colour outside,
	 * optional inner items and up to four doors.
	 */
	public void placeRoomTiles(int x, int y, int width, int height, int type, int type_b, int type_c,
							   int type_d, int type_e, int type_f, int groundType, int flags, int color) 
	{
		boolean hasDoor = (flags & 0x0f) != 0;
		if (hasDoor) 
		{
			loadTileImage(20);
		}
		loadTileImage(type_b);
		loadTileImage(type_e);
		loadTileImage(type);
		loadTileImage(type_d);
		// After these adjustments the walls run from row y to y+height and column x to x+width,
		// and every image type is stored plus one so 0 means none; e.g. x=10, y=5, w=6, h=4 gives
		// wall rows 6-9 and columns 10-15.
		y++;
		width --;
		height--;
		type++;
		type_d++;
		type_b++;
		type_e++;
		groundType++;
		color++;
		// One step of the linear congruential generator shared with scatterBlocks; bits 5-10 later
		// place the centre item.
		randomSeed = -1644122275 * randomSeed - 1644122275;
		// 房间内部地面
		for (int j = y + height; j > y; j--) 
		{
			for (int k = x + width - 1; k >= x; k--) 
			{
				tileMap[j][k] = groundType | (color << 24) | 0x80000000;
			}
		}
		int innerItem = 0;
		int centerItem = 0;
		int doorBits = Integer.MIN_VALUE;
		// Flag 16 puts item 13 (the plant image) beside inner walls, flag 32 requests item 10 (the
		// chair image), and flag 64 makes doors carry item 21, the door image, with bit 30.
		if ((flags & 16) != 0) 
		{
			innerItem = 13;
		}
		if ((flags & 32) != 0) 
		{
			centerItem = 10;
		}
		if ((flags & 64) != 0) 
		{
			doorBits = 0x40000540; // 门
		}
		int type_h;
		int type_g;
		for (int j = y + height; j >= y; j--) 
		{
			int i = 0;
			
			// Every row where (j+1) is a multiple of type_c uses the second wall image; with
			// type_c 3, row 8 does. type_f alternates the upper wall image the same way.
			if ((j + 1) % type_c == 0) 
			{
				type_h = type_b;
			}
			else 
			{
				type_h = type;
				if (j != y && j != (y + height)) 
				{
					i = innerItem;
				}
			}
			if (((j + 1) % type_f) == 0)
			{
				type_g = type_e;
			}
			else 
			{
				type_g = type_d;
			}
			// A wall with an image stands on ground type 24, the wall ground image; otherwise the
			// room's floor shows through.
			int bit_c = groundType;
			if (type_h != 0) 
			{
				bit_c = 24;
			}
			// Keeps bits 11-17 (objects) and 30-31 on the left wall before writing the new wall
			// fields.
			tileMap[j][x] &= 0xc003f800;
			tileMap[j][x] |= (type_h << 6) | (type_g << 18) | (color << 24)	| bit_c;
			tileMap[j][x + 1] |= i << 6;
			// Up to three cells diagonally outside the wall take the room colour if they hold no
			// item, wall or colour yet; the third and second steps need a wall image, the first
			// does not.
			for (int k = 1; k < 4; k++) //墙外的投影范围
			{
				int m = x - k;
				int n = j + k;
				if (m > 0 && n < 64 && (tileMap[n][m] & 0x3f0007c0) == 0) 
				{
					if ((tileMap[j][x] & (63 << 18)) != 0 || k < 2) 
					{
						tileMap[n][m] &= 0xc0ffffff;
						tileMap[n][m] |= color << 24;
					}
				}
			}
			// Right and top walls with an image get bit 30; those without an image get bit 31
			// instead.
			tileMap[j][x + width] &= 0x8003f800;
			if (type_h != 0) 
			{
				tileMap[j][x + width] |= (type_h << 6) | (type_g << 18)
											| (color << 24) | bit_c | (1 << 30);
			}
			else 
			{
				tileMap[j][x + width] |= (type_g << 18) | (color << 24)
						| bit_c | (1 << 31);
			}
		}
		// Top and bottom walls repeat the side-wall rules along columns; only the bottom row casts
		// the outside shadow.
		for (int j = x + width, k, l = 0; j >= x; j--) 
		{
			k = 0;
			if (((j + 1) % type_c) == 0) 
			{
				type_h = type_b;
			}
			else 
			{
				type_h = type;
				if (j != x && j != x + width) 
				{
					k = innerItem;
				}
			}
			if (((j + 1) % type_f) == 0) 
			{
				type_g = type_e;
			}
			else 
			{
				type_g = type_d;
			}
			l = groundType;
			if (type_h != 0) 
			{
				l = 24;
			}
			tileMap[y][j] &= 0x8003f800;
			if (type_h != 0) 
			{
				tileMap[y][j] |= (type_h << 6) | (type_g << 18)	| (color << 24) | l | (1 << 30);
			}
			else 
			{
				tileMap[y][j] |= (type_g << 18) | (color << 24) | l | (1 << 31);
			}
			tileMap[y + 1][j] |= k << 6;
			tileMap[y + height][j] &= 0xc003f800;
			tileMap[y + height][j] |= (type_h << 6) | (type_g << 18)| (color << 24) | l;
			for (int m, n, i1 = 1; i1 < 4; i1++) 
			{
				m = j - i1;
				n = (y + height) + i1;
				if (m > 0 && n < 64	&& (tileMap[n][m] & 0x3f0007c0) == 0) 
				{
					if ((tileMap[y + height][j] & (63 << 18)) != 0 || i1 < 2) 
					{
						tileMap[n][m] &= 0xc0ffffff;
						tileMap[n][m] |= color << 24;
					}
				}
			}
		}
		doorBits |= groundType;
		// Each door sits mid-wall (flag 1 left, 4 right, 8 top, 2 bottom), clears bit 30 and the
		// ground, empties the inside neighbour's item and writes doorBits.
		if ((flags & 1) != 0) 
		{
			tileMap[y + height / 2][x] &= 0xbffff800;
			tileMap[y + height / 2][x + 1] &= ~0x7c0;
			tileMap[y + height / 2][x] |= doorBits;
		}
		else if (centerItem != 0)
		{
			// Without a left door the centre item goes one cell inside the left wall, at a random
			// row in 0..height-3 from the generator's bits.
			int wallHeight = height - 2;
			int k = (wallHeight * ((randomSeed >> 5) & 63)) >> 6;
			tileMap[y + 1 + k][x + 1] &= ~0x7c0;
			tileMap[y + 1 + k][x + 1] |= centerItem << 6;
		}
		if ((flags & 4) != 0) 
		{
			tileMap[y + height / 2][x + width] &= 0xbffff800;
			tileMap[y + height / 2][x + width - 1] &= ~0x7c0;
			tileMap[y + height / 2][x + width] |= doorBits;
		}
		if ((flags & 8) != 0) 
		{
			tileMap[y][x + width / 2] &= 0xbffff800;
			tileMap[y + 1][x + width / 2] &= ~0x7c0;
			tileMap[y][x + width / 2] |= doorBits;
		}
		if ((flags & 2) != 0) 
		{
			tileMap[y + height][x + width / 2] &= 0xbffff800;
			tileMap[y + height - 1][x + width / 2] &= ~0x7c0;
			tileMap[y + height][x + width / 2] |= doorBits;
		}
	}

	/**
	 * Lays a strip width+1 cells across: road (ground 7) in the middle, pavement (ground 5) on the
	 * outer two cells each side, and a lamppost item on the inner edge cell every fourth row when
	 * width exceeds 7. Flag 2 runs it along the first map index, otherwise along the second.
	 */
	public void carveRoomWalls(int x, int y, int width, int flags)
	{
		int roofStart;
		int width_c;
		int height_c;
		int k;
		boolean outside = false;
		if ((flags & 2) != 0)
		{
			roofStart = y;
		}
		else 
		{
			roofStart = x;
		}
		height_c = 0;
		k = width;
		// Runs forward from the start and then backward; each direction stops after the first
		// cross-section meeting an existing road (unless flag 4 is set) or a wall, though the
		// other cells of that cross-section are still written.
		for (int p = roofStart; p < 63 && outside == false; p++)
		{
			for (int wallWidth = height_c; wallWidth <= k; wallWidth++)
			{
				width_c = 0;
				int brightness = 7;
				if (wallWidth == height_c || wallWidth == k || wallWidth == height_c + 1 || wallWidth == k - 1) 
				{
					brightness = 5;
					if ((p & 3) == 0 && wallWidth != k && wallWidth != height_c && width > 7)
					{
						width_c = 12;
					}
				}
				int cellX, cellY;
				if ((flags & 2) != 0) 
				{
					cellX = x + wallWidth;
					cellY = p;
				}
				else 
				{
					cellX = p;
					cellY = y + wallWidth;
				}
				int ceilingType = (tileMap[cellY][cellX] & 63) - 1;
				if (ceilingType == 6 && ((flags & 4) == 0) || ceilingType == 23) 
				{
					outside = true;
				}
				else 
				{
					tileMap[cellY][cellX] = width_c << 6 | brightness;
				}
			}
		}
		outside = false;
		for (int p = roofStart - 1; p > 0 && outside == false; p--) 
		{
			for (int wallWidth = height_c; wallWidth <= k; wallWidth++) 
			{
				width_c = 0;
				int brightness = 7;
				if (wallWidth == height_c || wallWidth == k || wallWidth == height_c + 1 || wallWidth == k - 1) {
					brightness = 5;
					if ((p & 3) == 0 && wallWidth != k && wallWidth != height_c && width > 7) 
					{
						width_c = 12;
					}
				}
				int cellX, cellY;
				if ((flags & 2) != 0) 
				{
					cellX = x + wallWidth;
					cellY = p;
				}
				else 
				{
					cellX = p;
					cellY = y + wallWidth;
				}
				int ceilingType = (tileMap[cellY][cellX] & 63) - 1;
				if (ceilingType == 6 && ((flags & 4) == 0)
						|| ceilingType == 23) 
				{
					outside = true;
				}
				else 
				{
					tileMap[cellY][cellX] = (width_c << 6) | brightness;
				}
			}
		}
	}
	
	/**
	 * Reseeds to 11 so the same count yields the same layout, then drops trees on plain grass
	 * cells.
	 */
	public void scatterBlocks(int count) // 随机添加count个障碍物
	{
		randomSeed = 11;
		for (int i, j, k = 0; k < count; k++) 
		{
			do 
			{
				randomSeed = -1644122275 * randomSeed - 1644122275;
				j = (randomSeed >>> 8) % 64;
				i = (randomSeed >>> 20) % 64;
			}
			while (tileMap[i][j] != 1);
			// 897 keeps grass ground (1) and sets item 14, the tree image.
			tileMap[i][j] = 3 * 256 + 129;
		}
	}

	/**
	 * Ignores the call once 70 objects exist; positions are stored shifted by one tile.
	 */
	public void addObject(int x, int y, int type, int att, int light) // 添加一个新的物
	{
		if (objectCount >= 70)
		{
			return ;
		}
		int kind = type & 31;
		// Kinds 2, 3, 4, 6 and 7 go to the front block: the object at pendingSpawns moves to the
		// end with its index updated, and the new one takes its place; with pendingSpawns 2 and 5
		// objects, objects[2] moves to slot 5.
		if (kind != 3 && kind != 2 && kind != 4 && kind != 6 && kind != 7) 
		{
			objects[objectCount] = new Actor(this, x + 1, y - 1, type, att, light, 0, objectCount);
			if (kind == 13) 
			{
				roofCount++;
			}
		}
		else 
		{
			objects[objectCount] = objects[pendingSpawns];
			if (objects[objectCount] != null) 
			{
				objects[objectCount].stats[0] = (byte) (objectCount);
			}
			objects[pendingSpawns] = new Actor(this, x + 1, y - 1, type, att, light, 0, pendingSpawns);
			pendingSpawns++;
		}
		objectCount++;
	}

	/**
	 * Frees the old level, then builds the map: walls around the edge, grass inside, then strips,
	 * rooms, scripts, objects, items and trees from the level file, showing progress between
	 * steps.
	 */
	public void loadLevel() // 载入当前关卡数据
	{
		clearLevel(false);
		tileImagePaths = new String[32];
		tileImagePaths[14] = ("/wall_A.png");
		tileImagePaths[15] = ("/window_A.png");
		tileImagePaths[16] = ("/wall_B.png");
		tileImagePaths[17] = ("/window_B.png");
		tileImagePaths[18] = ("/wall_C.png");
		tileImagePaths[19] = ("/window_C.png");
		tileImagePaths[21] = ("/window_D.png");
		tileImagePaths[22] = ("/window_E.png");
		tileImagePaths[10] = ("/objects_gravestone.png");
		tileImagePaths[20] = ("/door.png");
		tileImagePaths[24] = ("/pillar_A.png");
		tileImagePaths[8] = ("/objects_bartable.png");
		gameState = 9;
		loadProgress = 0;
		refreshScreen();
		tileMap = new int[64][64];
		for (int j = 0; j < 64; j++) 
		{
			for (int k = 0; k < 64; k++) 
			{
				// Border cells get ground and item 24, the wall image; interior cells get 1,
				// grass.
				if (j * k == 0 || j == 64 - 1 || k == (64 - 1)) 
				{ // 地图外圈为墙
					tileMap[k][j] |= 0x618;
				}
				else 
				{
					tileMap[k][j] = 1;
				}
			}
		}
		int j = 0;
		objectCount = 0;
		int k = 0;
		pendingSpawns = 0;
		scriptCount = 0;
		levelFlags = 0;
		roofCount = 0;
		loadProgress = 50;
		refreshScreen();
		try 
		{
			// Sprite table: a short count, then four values per sprite; a negative first byte
			// makes the loader read one more byte and combine it into the value.
			DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("mb"));
			j = dataInputStream.readShort(); 
			spriteData = new short[j * 4];
			for (j *= 4, k = 0; k < j; k++)
			{
				spriteData[k] = dataInputStream.readByte();
				if (spriteData[k] < 0) 
				{
					spriteData[k] &= 127 + (dataInputStream
							.readByte() << 7);
				}
				k++;
				spriteData[k] = dataInputStream.readByte();
				if (spriteData[k] < 0)
				{
					spriteData[k] &= 127 + (dataInputStream
							.readByte() << 7);
				}
				k++;
				spriteData[k] = dataInputStream.readByte();
				if (spriteData[k] < 0) 
				{
					spriteData[k] &= 127 + (dataInputStream
							.readByte() << 7);
				}
				k++;
				spriteData[k] = dataInputStream.readByte();
				if (spriteData[k] < 0) 
				{
					spriteData[k] &= 127 + (dataInputStream
							.readByte() << 7);
				}
			}
			dataInputStream.close();
		}
		catch (Exception e)
		{
		}
		try 
		{
			// Level file: 25-byte header, then counted blocks of 4-byte strips, 13-byte rooms,
			// 7-byte scripts, 5-byte spawns and 3-byte items, each led by a one-byte count.
			InputStream input = getClass().getResourceAsStream("/" + levelNumber); 
			byte[] data = new byte[100];
			input.read(data, 0, 25); // 关卡头
			introIndex = data[0];
			winTextIndex = data[1];
			introValueA = data[2];
			workerGoal = data[3];
			gunmanGoal = data[4];
			tankGoal = data[5];
			plantGoal = data[6];

			byte blockCount = data[7];

			workerScore = data[13];
			bouncerScore = data[14];
			tankScore = data[15];
			plantScore = data[16];
			gunmanScore = data[17];
			snakeScore = data[18];
			roomParamH = data[19];
			roomParamI = data[20];
			threeStarScore = data[21];
			roomParamK = data[22];
			roomParamL = data[23];
			extraParam = data[24];

			score = 0;
			workerKills = 0;
			gunmanKills = 0;
			tankKills = 0;
			plantKills = 0;
			input.read(data, 0, 1);
			byte wallCount = data[0];
			for (int h = 0; h < wallCount; h++) 
			{
				input.read(data, 0, 4);
				carveRoomWalls(data[0], data[1], data[2], data[3]);
			}
			int roomCount = input.read(); // room count
			for (int h = 0; h < roomCount; h++) 
			{
				input.read(data, 0, 13);
				placeRoomTiles(data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7], data[8],
						data[9], data[10], data[11], data[12]);
			}
			loadProgress = 100;
			refreshScreen();
			int infoCount = input.read();
			scripts = new long[infoCount];
			for (int h = 0; h < infoCount; h++) 
			{
				input.read(data, 0, 7);
				scripts[scriptCount++] = data[0] | ((long) data[1] << 8) | (data[2] / 2L << 16)
						| ((long) data[3] << 24) | ((long) data[4] << 48) | ((long) data[5] << 32)
						| ((long) data[6] << 40);
			}
			loadProgress = 150;
			refreshScreen();
			int spawnCount = input.read(); // object count
			objects = new Actor[70];
			for (int h = 0; h < spawnCount; h++) 
			{
				input.read(data, 0, 5);
				addObject(data[0], data[1], data[2], data[3], data[4]);
			}
			int itemCount = input.read(); // 多少个tiles
			for (int h = 0; h < itemCount; h++) 
			{
				input.read(data, 0, 3);
				// Items replace bits 6-10 of the cell at [second][first] with the item type plus
				// one and load its image on demand.
				tileMap[data[1]][data[0]] &= ~0x7c0;
				tileMap[data[1]][data[0]] |= ((data[2] + 1) << 6); 
				loadTileImage(data[2]);
			}
			input.close();
			clearedCount = 0;
			clearedTiles = new int[20];
			burntCount = 0;
			burntTiles = new int[100];
			// Trees are scattered last so they only land on grass untouched by strips, rooms and
			// items.
			scatterBlocks(blockCount); // 添加点障碍在空旷地
			loadProgress = 200;
			refreshScreen();
		}
		catch (Exception err)
		{
		}
		// Places the scroll anchor away from the player so the first drawGround call repaints the
		// buffer.
		scrollTileX = (playerObject.posX >> 8) + viewWidth / 14 + 12;
		scrollTileY = playerObject.posY >> 8;
		savedCamX = cameraX;
		savedCamY = cameraY;
		loadProgress = 256;
		refreshScreen();
		// Empty slots get placeholder type-8 actors so every index up to 70 is non-null.
		for (j = objectCount; j < 70; j++) 
		{
			objects[j] = new Actor(this, 0, 0, 8, 0, 0, 0, j); //填满其余的对象槽
		}
		// Paths are dropped after loading, so loadTileImage only works during loadLevel.
		tileImagePaths = null;
	}

	/**
	 * Loads an image once, only for types that have a path; failures are ignored and the slot
	 * stays null.
	 */
	public void loadTileImage(int type) // 按需加载图片
	{
		try 
		{
			if (type > -1 && tileImages[type] == null && tileImagePaths[type] != null)
			{
				tileImages[type] = Image.createImage(tileImagePaths[type]);
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Passing true keeps everything, which writeSaveData relies on.
	 */
	public void clearLevel(boolean saveLevel)// 清理等级内容
	{
		if (saveLevel)
		{
			return ;
		}
		objects = null;
		objectCount = 0;
		scriptCount = 0;
		tileMap = null;
		System.gc();
	}

	/**
	 * Snaps the camera to its target and restarts frameCount, so the next frames treat play as
	 * just begun.
	 */
	public void resetCamera() // 重置视角位置
	{
		try 
		{
			cameraX = targetCamX;
			cameraY = targetCamY;
			frameCount = 0;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Paints a two-part gradient backdrop with the framed portrait, then sizes the text box below
	 * the portrait and wraps the message into pages for drawMessageFrame.
	 */
	public void showMessage(String message, Graphics graphics) // 显示消息框
	{
		try 
		{
			imageWidth = portraitImage.getWidth();
			imageHeight = portraitImage.getHeight();
			drawBar(0, 0, screenWidth, screenHeight / 2, 155, 123, 91, 184, 158, 50, graphics);
			drawBar(0, screenHeight / 2, screenWidth, screenHeight / 2, 184, 158, 50, 59, 50, 46, graphics);
			graphics.drawImage(portraitImage, 5, 4, 0);
			graphics.setColor(0x423621);
			graphics.drawRect(4, 3, imageWidth + 1, imageHeight + 1);
			graphics.drawRect(2, 1, imageWidth + 5, imageHeight + 5);
			graphics.setColor(0xA67C52);
			setViewSize(screenWidth - 20, screenHeight - imageHeight - 10);
			wrapText(message);
		}
		catch (Exception e)
		{
		}
	}

	public void drawMessageFrame(Graphics graphics) 
	{
		drawBar(4, imageHeight + 8, screenWidth - 8, screenHeight - imageHeight - 10, 0, 0, 0, 100, 100, 100, graphics);
		graphics.setColor(0x423621);
		graphics.drawRect(2, imageHeight + 6, screenWidth - 4, screenHeight - imageHeight - 8);
		graphics.setColor(0xA67C52);
		graphics.drawRect(3, imageHeight + 7, screenWidth - 6, screenHeight - imageHeight - 10);
		graphics.setColor(0xA67C52);
		drawText(graphics, 10, imageHeight + 7, 0xffffff);
	}

	/**
	 * Draws lineCount horizontal lines blending from colour a to colour b; channels carry 18
	 * fraction bits so small per-line steps are not lost, and the first line is already one step
	 * past a.
	 */
	public void drawBar (int x, int y, int lineLength, int lineCount, int aRed, int aGreen, int aBlue, int bRed, int bGreen, int bBlue, Graphics graphics) // 画渐变色块
	{
		int a_r = aRed << 18, a_g = aGreen << 18, a_b = aBlue << 18;
		int b_r = bRed << 18, b_g = bGreen << 18, b_b = bBlue << 18;
		int s_r = (b_r - a_r) / lineCount, s_g = (b_g - a_g) / lineCount, s_b = (b_b - a_b)	/ lineCount;
		for (int k = 0; k < lineCount; k++) 
		{
			a_r += s_r;
			a_g += s_g;
			a_b += s_b;
			graphics.setColor((((a_r >> (6 * 3)) & 255) << 16)
					| (((a_g >> (6 * 3)) & 255) << 8)
					| ((a_b) >> (6 * 3)));
			graphics.drawLine(x, y, x + lineLength, y);
			y++;
		}
	}
	
	/**
	 * 程序直接退到后台的状况
	 */
	public void hideNotify()
	{
		// Only play states pass the event on to the superclass; every state marks the screen for a
		// full redraw.
		if (gameState == 1 || gameState == 2)
		{
			super.hideNotify();
		}
		redrawNeeded = true;
	}

	/**
	 * Called with the elapsed game time; each state advances here, and states 11, 12 and the menus
	 * only switch state so drawContent and commandAction take over.
	 */
	public void onUpdate(int inputState, int elapsedCPUTimeThisGame)
	{
		currentTime = elapsedCPUTimeThisGame;
		// A tick target more than a second ahead is reset; while it is still ahead, input is
		// discarded, so keys during the first second of a result screen are ignored.
		if (nextTickAt > currentTime + 1000) 
		{
			nextTickAt = currentTime;
		}
		if (nextTickAt > currentTime) 
		{
			inputBits = 0;
			inputSaved = 0;
		}
		switch (gameState) 
		{
		case 1:
		case 2: 
		{
			if (frameCount < 5)
			{
				inputBits = 0;
				inputSaved = 0;
			}
			// 所有目标计数都达到要求时过关
			if ((plantGoal | workerGoal | tankGoal | gunmanGoal) != 0
					&& (plantGoal == 0 || plantGoal <= plantKills)
					&& (tankGoal == 0 || tankGoal <= tankKills)
					&& (workerGoal == 0 || workerGoal <= workerKills)
					&& (gunmanGoal == 0 || gunmanGoal <= gunmanKills))
			{
				// For example, with workerGoal 3 and every other goal 0, the level ends as soon as
				// workerKills reaches 3.
				gameState = 11;
				redrawNeeded = true;
			}
			int tickLimit = elapsedCPUTimeThisGame;
			Actor actor = playerObject;
			if (gameTicks == 0)
			{
				gameTicks = elapsedCPUTimeThisGame;
			}
			// Fixed 37 ms steps catch the simulation up to the elapsed time, so slow frames run
			// several steps.
			while (gameTicks <= tickLimit)
			{
				gameTicks += 37;
				tickCounter++;
				if (gameState == 1) 
				{
					// Input and object updates run on every second step; player speed is 40, or 0
					// while stats[8] is 1.
					if ((tickCounter & 1) == 0)
					{
						int i = 40;
						if (actor.stats[8] == 1) 
						{
							i = 0;
						}
						actor.stats[6] = 0;
						if ((inputSaved & (1 << 0)) != 0) 
						{
							actor.stats[7] = 3;
							actor.stats[6] = (byte) i;
						}
						if ((inputSaved & (1 << 1)) != 0) 
						{
							actor.stats[7] = 7;
							actor.stats[6] = (byte) i;
						}
						if ((inputSaved & (1 << 2)) != 0) 
						{
							actor.stats[7] = 5;
							actor.stats[6] = (byte) i;
						}
						if ((inputSaved & (1 << 3)) != 0) 
						{
							actor.stats[7] = 1;
							actor.stats[6] = (byte) i;
						}
						// Diagonal keys, or two orthogonal keys held together, override the
						// single-axis directions set above.
						if ((inputSaved & (1 << 22)) != 0 || ((inputSaved & (1 << 0)) != 0 && (inputSaved & (1 << 2)) != 0)) {
							actor.stats[7] = 4;
							actor.stats[6] = (byte) i;
						}
						if ((inputSaved & (1 << 21)) != 0 || ((inputSaved & (1 << 0)) != 0 && (inputSaved & (1 << 3)) != 0)) {
							actor.stats[7] = 2;
							actor.stats[6] = (byte) i;
						}
						if ((inputSaved & (1 << 20)) != 0 || ((inputSaved & (1 << 1)) != 0 && (inputSaved & (1 << 2)) != 0)) {
							actor.stats[7] = 6;
							actor.stats[6] = (byte) i;
						}
						if ((inputSaved & (1 << 19)) != 0 || ((inputSaved & (1 << 1)) != 0 && (inputSaved & (1 << 3)) != 0)) {
							actor.stats[7] = 0;
							actor.stats[6] = (byte) i;
						}
						// The toggle key flips stats[8] between 2 and 3, starting an attack with
						// the table's low byte and age 20 when entering 3.
						if ((inputSaved & (1 << 15)) != 0
								&& gameState != 2) 
						{
							inputBits &= ~(1 << 15);
							if (actor.stats[8] == 2) 
							{
								actor.stats[8] = 3;
								actor.stats[2] = (byte) (attackTable[actor.stats[1]] & 255);
								actor.age = 20;
								redrawNeeded = true;
							}
							else 
							{
								actor.stats[8] = 2;
								actor.stats[2] = 0;
								redrawNeeded = true;
							}
						}
						if ((inputSaved & (1 << 5)) != 0) 
						{
							if (actor.stats[8] == 2) 
							{
								actor.stats[8] = 3;
								actor.stats[2] = (byte) (attackTable[actor.stats[1]] & 255);
								actor.age = 20;
								redrawNeeded = true;
							}
							else 
							{
								actor.flags |= (1 << 8);
							}
						}
						turnsLeft--;
						// Latches the currently held keys for the next input step.
						inputSaved = inputBits;
					}
					if ((tickCounter & 1) == 0)
					{
						for (int i = 0; i < objectCount; i++) 
						{
							try {objects[i].update();} catch (Exception e) {}
						}
					}
					int posX = playerObject.posX, posY = playerObject.posY;
					// Target centres the player in the view, 28 pixels higher; the first 5 frames
					// snap to it.
					targetCamX = (posX * 14 >> 8) + (posY * 14 >> 8) - (viewWidth >> 1);
					targetCamY = (posX * 7 >> 8) - (posY * 7 >> 8) - (viewHeight >> 1) - 28;			
					if (frameCount < 5) 
					{
						cameraX = targetCamX;
						cameraY = targetCamY;
					}
				}
				// Eases the camera by viewWidth/256 of the gap per step: with a 176-pixel view a
				// 100-pixel gap closes by 68.
				cameraX += ((targetCamX - cameraX) * viewWidth) >> 8;
				cameraY += ((targetCamY - cameraY) * viewHeight) >> 8;
			}
			// In state 2, up pages back and down or fire pages forward; leaving the last page
			// returns to play, or to result 12 on level 3 when pendingQuit is set.
			if (gameState == 2)
			{
				if ((inputSaved & (1 << 17)) != 0) {
					redrawNeeded = true;
					previousPage();
					inputBits = 0;
					inputSaved = 0;
				}
				else if ((inputSaved & ((1 << 18) | (1 << 5))) != 0) {
					inputBits = 0;
					inputSaved = 0;
					redrawNeeded = true;
					if (!nextPage()) 
					{
						if (levelNumber == 3 && pendingQuit)
						{
							gameState = 12;
							pendingQuit = false;
							return;
						}
						gameState = 1;
						return;
					}
					refreshScreen();
				}
			}
			frameCount++;
			return;
		}
		case 5:
		{
			runningFlag = false;
			if (activeList == null) 
			{
				showSelectMenu();
			}
			break;
		}
		case 6:
		{
			runningFlag = false;
			if (activeList == null) 
			{
				showLevelMenu();
			}
			break;
		}
		case 7:
		case 10:
		case 15: 
		{
			// Down or fire advances the page; after the last page state 7 starts play, 10 picks
			// the next screen, 15 finishes.
			if ((inputSaved & ((1 << 18) | (1 << 5))) != 0) 
			{
				inputBits = 0;
				inputSaved = 0;
				if (!nextPage())
				{
					switch (gameState) 
					{
					case 7: 
					{
						runningFlag = true;
						loadProgress = 0;
						resetCamera();
						gameState = 1;
						redrawNeeded = true;
						inputBits = 0;
						inputSaved = 0;
						gameTicks = 0;
						break;
					}
					case 10: 
					{
						runningFlag = false;
						// 进入下一关或游戏终止
						if (resultKind == 11) 
						{
							if (levelNumber < 7) 
							{
								levelNumber++;
								gameState = 5;
							}
							else if (levelNumber == 7) 
							{
								gameState = 15;
								redrawNeeded = true;
							}
							else 
							{
								gameState = 8;
							}
						}
						else 
						{
							if (levelNumber != 8)
							{
								gameState = 5;
							}
							else 
							{
								gameState = 8;
							}
						}
						break;
					}
					case 15:
					{
						runningFlag = false;
						gameState = 8;
						break;
					}
					default:
						break;
					}
				}
			}
			if (redrawNeeded)
			{
				refreshScreen();
			}
			if ((inputSaved & (1 << 17)) != 0) 
			{
				previousPage();
				inputBits = 0;
				inputSaved = 0;
			}
			inputSaved = inputBits;
			break;
		}
		case 8:
		{
			// For level 8 the score is kept for getScore and the level number reset.
			if (levelNumber == 8)
			{
				levelNumber = 0;
				savedScore = score;
			}
			runningFlag = false;
			finished = true;
			clearLevel(false);
			saveLevelsInfo();
			break;
		}
		case 11:
		{
			// States 11 and 12 record the result kind, free the level and block input for one
			// second before showing state 10.
			nextTickAt = currentTime + 1000;
			resultKind = 11;
			redrawNeeded = true;
			gameState = 10;
			clearLevel(false);
			break;
		}
		case 12:
		{
			nextTickAt = currentTime + 1000;
			resultKind = 12;
			redrawNeeded = true;
			clearLevel(false);
			gameState = 10;
			break;
		}
		case 13: 
		{
			score = 0;
			clearLevel(false);
			showLevelMenu();
			break;
		}
		case 16: 
		{
			// Resumes the saved game, then deletes the whole store so the save is gone.
			loadSaveData();
			try
			{
				RecordStore.deleteRecordStore("SaveData");
			}
			catch (Exception e)
			{
			}
			resetCamera();
			gameTicks = 0;
			hasSaveData = false;
			finished = false;
			savedScore = 0;
			runningFlag = true;
			gameState = 1;
			break;
		}
		case loadLevelState:
		{
		    //加载关卡
			redrawNeeded = true;
			clearLevel(false);
			loadLevel();
			gameState = 7;
			starCount = 0;
			runningFlag = true;
			inputBits = 0;
			inputSaved = 0;
			pendingQuit = false;
			break;
		}
		}
	}

	/**
	 * Each key sets its bit in both the held and latched sets, so a press is seen at the next
	 * input step even if released first.
	 */
	public void onGameKeyPressed(int keyCode, int gameAction) 
	{
		// Key code -21 raises the pause and menu requests and leaves full-screen mode without
		// setting any game bit.
		if (keyCode == -21)
		{
			GameScreen.pauseRequested = true;
			GameScreen.menuRequested = true;
			setFullScreenMode(false);
			return;
		}
		// 方向
		if (keyCode == '3') 
		{
			inputBits |= (1 << 21);
			inputSaved |= (1 << 21);
		}
		if (keyCode == '1') 
		{
			inputBits |= (1 << 22);
			inputSaved |= (1 << 22);
		}
		if (keyCode == '7') 
		{
			inputBits |= (1 << 20);
			inputSaved |= (1 << 20);
		}
		if (keyCode == '9') 
		{
			inputBits |= (1 << 19);
			inputSaved |= (1 << 19);
		}
		if (keyCode == '6' || gameAction == RIGHT) 
		{
			inputBits |= (1 << 3);
			inputSaved |= (1 << 3);
		}
		if (keyCode == '8' || gameAction == DOWN) 
		{
			// Down and up also set the page-down and page-up bits used by the text screens.
			inputBits |= (1 << 18) | (1 << 1);
			inputSaved |= (1 << 18) | (1 << 1);
		}
		if (keyCode == '4' || gameAction == LEFT) 
		{
			inputBits |= (1 << 2);
			inputSaved |= (1 << 2);
		}
		if (keyCode == '2' || gameAction == UP) 
		{
			inputBits |= (1 << 17) | (1 << 0);
			inputSaved |= (1 << 17) | (1 << 0);
		}
		// 特殊键
		if (keyCode == '#') 
		{
			inputBits |= (1 << 4);
			inputSaved |= (1 << 4);
		}
		if (keyCode == '0') 
		{
			inputBits |= (1 << 15);
			inputSaved |= (1 << 15);
		}
		if (keyCode == '5' || gameAction == FIRE) 
		{
			inputBits |= (1 << 5);
			inputSaved |= (1 << 5);
		}
	}

	public void onGameKeyReleased(int keyCode, int gameAction)
	{
		// 方向
		if (keyCode == '3') 
		{
			inputBits &= ~(1 << 21);
		}
		if (keyCode == '6' || gameAction == RIGHT) 
		{
			inputBits &= ~(1 << 3);
		}
		if (keyCode == '9') 
		{
			inputBits &= ~(1 << 19);
		}
		if (keyCode == '8' || gameAction == DOWN) 
		{
			inputBits &= ~(1 << 1);
		}
		if (keyCode == '7') 
		{
			inputBits &= ~(1 << 20);
		}
		if (keyCode == '4' || gameAction == LEFT) 
		{
			inputBits &= ~(1 << 2);
		}
		if (keyCode == '1') 
		{
			inputBits &= ~(1 << 22);
		}
		if (keyCode == '2' || gameAction == UP) 
		{
			inputBits &= ~(1 << 0);
		}
		// 特殊键
		if (keyCode == '5' || gameAction == FIRE) 
		{
			inputBits &= ~(1 << 5);
		}
		if (keyCode == '#') 
		{
			inputBits &= ~(1 << 4);
		}
		if (keyCode == '0') 
		{
			inputBits &= ~(1 << 15);
		}
		// Clearing everything at the end means any key release drops all held and latched bits.
		inputBits = 0;
		inputSaved = 0;
	}
	
	public void onGameKeyRepeated(int keyCode, int gameAction)
	{
	}
	
	/**
	 * Paints whichever screen gameState selects: loading, text screens, or during play the view
	 * with its status strip; any exception skips the rest of the frame.
	 */
	public void drawContent(Graphics graphics) // 显示游戏的图象
	{
		try 
		{
			if (keypadImage != null) 
			{
				graphics.drawImage(keypadImage, 0, 220, Graphics.LEFT | Graphics.TOP);
			}
			// The loading screen counts levels with three stars for its label and fills a bar of
			// (screenWidth-40)*loadProgress/256 pixels; at 256 it is full.
			if (gameState == loadLevelState || gameState == 9
					|| (gameState == 1 && frameCount <= 5)) // 载入画面
			{
				starCount = 0;
				for (int i = 1; i < 8; i++) 
				{
					if (levelStars[i - 1] > 2) 
					{
						starCount++;
					}
				}
				if (playerObject != null) 
				{
					playerObject.stats[8] = 2;
				}
				if (gameState == 1)
				{
					loadProgress = 1 * frameCount;
				}
				frameCount++;
				graphics.setColor(0xe7d393);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				int sx = screenWidth - 40;
				int sy = screenHeight / 2 + (font.getHeight() / 2);
				graphics.setColor(0);
				if (levelNumber != 8) 
				{
					setViewSize(screenWidth - 40, screenHeight);

					wrapText(GameMIDlet.getLabel(60));
					sy -= (5 + itemTotal * font.getHeight() + lineHeight);
					if (sy < 5) 
					{
						sy = 5;
					}
					drawText(graphics, 20, sy, 0x00);
					sy += itemTotal * font.getHeight() + lineHeight + 1;
					graphics.drawString(GameMIDlet.getLabel(52 + starCount), 45, sy, 0x00);
					sy += font.getHeight() + 4;
				}
				graphics.setColor(0xd08935);
				if ((sx * loadProgress) >> 8 > 4) 
				{
					graphics.drawRect(20, sy, sx, lineHeight);
					graphics.fillRect(20, sy, (sx * loadProgress) >> 8,	lineHeight); // 载入进度
					// Below 5 pixels of progress the text shows instead of the bar.
					return;
				}
				graphics.setColor(0x0);
				graphics.drawString("请稍候...", 45, sy, 0x00);
				return;
			}
			else if (gameState == 7) // 类似情节介绍
            {
				// The intro text is wrapped once per redraw request; later frames only repaint the
				// current page.
				if (introIndex > 0 && redrawNeeded) 
				{
					showMessage(GameMIDlet.getLabel(introIndex - 1), graphics);
					redrawNeeded = false;
				}
				drawMessageFrame(graphics);
				return;
			}
			else if (gameState == 15) 
			{
				if (redrawNeeded) 
				{
					clearLevel(false);
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					setViewSize(screenWidth - 20, screenHeight - 6);
					wrapText(GameMIDlet.getLabel(31));
					redrawNeeded = false;
					imageHeight = -6;
				}
				drawMessageFrame(graphics);
				return;
			}
			else if (gameState == 10)
			{
				clearLevel(false);
				if (redrawNeeded)
				{
					if (resultKind == 11)
					{
						if (winTextIndex == 0)
						{
							winTextIndex = 1;
						}
						if (levelNumber != 8) 
						{
							String msg;
							// Reaching threeStarScore sets three stars and names the new star
							// total; otherwise the level gets at least 2 stars, never lowering a
							// three.
							if (score >= threeStarScore) 
							{
								levelStars[levelNumber - 1] = 3;
								starCount = 0;
								for (int i = 1; i < 8; i++)
								{
									if (levelStars[i - 1] > 2) 
									{
										starCount++;
									}
								}
								msg = GameMIDlet.getLabel(winTextIndex - 1) + " " + GameMIDlet.getLabel(59) + " \"" + GameMIDlet.getLabel(52 + starCount) + "\".";
							}
							else 
							{
								if (levelStars[levelNumber - 1] < 2) // 已得的三星不降级
									levelStars[levelNumber - 1] = 2;
								msg = GameMIDlet.getLabel(winTextIndex - 1);
							}
							showMessage(msg, graphics);
						}
						else 
						{
							showMessage("" + score + " " + GameMIDlet.getLabel(61), graphics);
						}
						try
						{
							// 解锁下一关
							if (levelStars[levelNumber] == 0)
							{
								levelStars[levelNumber] = 1;
							}
						}
						catch (Exception e)
						{
						}
					}
					else 
					{
						showMessage(GameMIDlet.getLabel(8), graphics);
					}
					redrawNeeded = false;
				}
				drawMessageFrame(graphics);
				return;
			}
			else if (gameState == 1 || gameState == 2)
			{
				if (frameCount < 5) 
				{
					return;
				}
				// Every 8 frames lastFrameMs takes the elapsed time, divided by 8 to give average
				// milliseconds per frame, then becomes the new timestamp.
				if ((frameCount & 7) == 0)
				{
					lastFrameMs = System.currentTimeMillis() - lastFrameMs;
					fpsValue = (int) lastFrameMs / 8;
					lastFrameMs = System.currentTimeMillis();
				}
				graphics.translate(0, 50);
				if (backBuffer != null) 
				{ 
					// While the automap key is held, a 40×40-tile window around the player is
					// drawn at 2×1 pixels per tile instead of the view.
					boolean drawAutomap = (inputBits & (1 << 4)) != 0;
					if (drawAutomap)
					{ // 小地图
						int top, left, right, bottom, botY, topX;
						graphics.setColor(0);
						graphics.fillRect(0, 0, viewWidth, viewHeight);
						top = (playerObject.posX >> 8) - 20;
						left = (playerObject.posY >> 8) - 20;
						right = top + 20 * 2;
						bottom = left + 20 * 2;
						topX = -20;
						botY = -20;
						if (top < 0) 
						{
							topX -= top;
							top = 0;
						}
						if (left < 0) 
						{
							botY -= left;
							left = 0;
						}
						if (right > 64) 
						{
							right = 64;
						}
						if (bottom > 64)
						{
							bottom = 64;
						}
						int mapTileWidth = 2;
						int mapTileHeight = 1;
						for (int mapX = top, offsetY; mapX < right; mapX++) 
						{
							offsetY = botY;
							for (int mapY = left; mapY < bottom; mapY++) 
							{
								int cell = tileMap[mapY][mapX];
								int objectIndex = (cell >> 11) & 127;
								if (objectIndex != 0 && objects[objectIndex - 1].stats[8] != 1) // 绘制物体
								{
									// Window-relative tile offsets go through the same isometric
									// mapping as the view, with the player at the centre.
									int pointX = (topX + offsetY) * mapTileWidth
											+ (viewWidth >> 1);
									int pointY = (topX - offsetY) * mapTileHeight
											+ (viewHeight >> 1);
									int actorFlags = objects[objectIndex - 1].flags;
									if ((actorFlags & ((1 << 15) | (1 << 14))) != 0) 
									{
										if ((gameTicks >> 8 & 1) != 0) 
										{
											if ((actorFlags & (1 << 15)) != 0) 
											{
												graphics.setColor(0x00ff00);
											}
											else
											{
												graphics.setColor(0xff0000);
											}
										}
										else 
										{
											graphics.setColor(0x00ffffff);
										}
										graphics.drawLine(pointX, pointY, pointX + 3, pointY - 3);
										graphics.drawLine(pointX, pointY, pointX - 3, pointY - 3);
										graphics.drawLine(pointX, pointY - 1, pointX + 2,	pointY - 3);
										graphics.drawLine(pointX, pointY - 1, pointX - 2,	pointY - 3);
									}
									int tileColor;
									switch (objects[objectIndex - 1].stats[5]) 
									{
									case 1:
										tileColor = 0x88ff00;
										break;
									case 2:
										tileColor = 0x00ff00;
										break;
									case 3:
										tileColor = 0xff0000;
										break;
									case 4:
										tileColor = 0x0000ff;
										break;
									case 7:
										tileColor = 0xff8800;
										break;
									case 9:
										tileColor = 0x00ff00;
										break;
									default:
										tileColor = 0x0;
										break;
									}
									graphics.setColor(tileColor);
									graphics.drawLine(pointX, pointY, pointX + mapTileWidth, pointY);
								}
								else 
								{
									int itemType = (cell >> 6) & 31;
									if (itemType != 0 && itemType != 14) 
									{ // 绘制物品
										int pointX = (topX + offsetY) * mapTileWidth + (viewWidth >> 1);
										int pointY = (topX - offsetY) * mapTileHeight + (viewHeight >> 1);
										graphics.setColor(0x00ffffff);
										graphics.drawLine(pointX, pointY, pointX + mapTileWidth, pointY);
									}
								}
								offsetY++;
							}
							topX++;
						}
						graphics.setColor(0x88ff00);
						graphics.drawLine(viewWidth / 2 - 1, viewHeight / 2 - 1, viewWidth / 2 + 1,	viewHeight / 2 + 1);
						graphics.drawLine(viewWidth / 2 - 1, viewHeight / 2 + 1, viewWidth / 2 + 1,	viewHeight / 2 - 1);
						// Bit 0 of the player's stats[3], or flag bit 10 on even frames, fills the
						// map red.
						if (((playerObject.stats[3] & 1) != 0) || (playerObject.flags & (1 << 10)) != 0 && (frameCount & 1) == 0) 
						{
							graphics.setColor(0xff0000);
							graphics.fillRect(0, 0, viewWidth, viewHeight);
						}
						redrawNeeded = true;
						return;
					}
					else 
					{
						if (gameState == 1 || redrawNeeded) 
						{
							drawEnabled = false;
							try {drawGround(this.graphics);}catch (Exception err){}
							savedCamX = cameraX;
							savedCamY = cameraY;
							// The buffer wraps, so the camera offset modulo its size marks the
							// seam; the four clipped draws place it at combinations of -frameLeftX
							// or tileStepX-frameLeftX across and -frameTopY or
							// -tileStepY-frameTopY down to show continuous ground.
							int frameTopY = cameraY % tileStepY;
							if (frameTopY > 0)
							{
								frameTopY -= tileStepY;
							}
							int frameLeftX = cameraX % tileStepX;
							// 地面缓冲是环形的，分四块贴到屏幕上
							int drawTopX = tileStepX - frameLeftX;
							int drawTopY = 0;
							int drawWidth = viewWidth + frameLeftX - tileStepX;
							int drawHeight = -frameTopY;
							if (drawTopX + drawWidth > viewWidth) 
							{
								drawWidth -= (drawTopX + drawWidth) - viewWidth;
							}
							if (drawTopY + drawHeight > viewHeight) 
							{
								drawHeight -= (drawTopY + drawHeight) - viewHeight;
							}
							graphics.setClip(drawTopX, drawTopY, drawWidth, drawHeight);
							graphics.drawImage(backBuffer, tileStepX - frameLeftX, -tileStepY - frameTopY, Graphics.TOP | Graphics.LEFT);
							int drawLeftTopX = 0;
							int drawLeftTopWidth = viewWidth + frameLeftX + tileStepX;
							if (drawLeftTopX + drawLeftTopWidth > viewWidth) 
							{
								drawLeftTopWidth -= (drawLeftTopX + drawLeftTopWidth) - viewWidth;
							}
							graphics.setClip(drawLeftTopX, drawTopY, drawLeftTopWidth, drawHeight);
							graphics.drawImage(backBuffer, -frameLeftX, -tileStepY - frameTopY, Graphics.TOP | Graphics.LEFT);
							int drawLeftX = tileStepX - frameLeftX;
							int drawLeftY = -frameTopY;
							int drawLeftWidth = viewWidth + frameLeftX - tileStepX;
							int drawLeftHeight = viewHeight + frameTopY;
							if (drawLeftY < 0) 
							{
								drawLeftHeight += drawLeftY;
								drawLeftY = 0;
							}
							if (drawLeftX + drawLeftWidth > viewWidth)
							{
								drawLeftWidth -= (drawLeftX + drawLeftWidth) - viewWidth;
							}
							if (drawLeftY + drawLeftHeight > viewHeight) 
							{
								drawLeftHeight -= (drawLeftY + drawLeftHeight) - viewHeight;
							}
							graphics.setClip(drawLeftX, drawLeftY, drawLeftWidth, drawLeftHeight + 1);
							graphics.drawImage(backBuffer, tileStepX - frameLeftX, -frameTopY,Graphics.TOP | Graphics.LEFT);
							int drawBottomX = 0;
							int drawBottomWidth = -frameLeftX + tileStepX;
							if (drawBottomX + drawBottomWidth > viewWidth) 
							{
								drawBottomWidth -= (drawBottomX + drawBottomWidth) - viewWidth;
							}
							graphics.setClip(drawBottomX, drawLeftY, drawBottomWidth, drawLeftHeight + 1);
							graphics.drawImage(backBuffer, -frameLeftX, -frameTopY, Graphics.TOP | Graphics.LEFT);
							drawCount += 4;
							graphics.setClip(0, 0, viewWidth, viewHeight);
							drawVisibleObjects(0, 0, viewWidth, viewHeight,graphics);
						}
						graphics.translate(0, -50);
						graphics.setClip(0, 0, screenWidth, 50);
						drawEnabled = true;
						// Full health is 8000, giving the full 70 pixels; 4000 gives 35, and
						// negative health is clamped to 0.
						int healthWidth = 70 * playerObject.health / 8000;
						if (healthWidth < 0) 
						{
							healthWidth = 0;
						}
						// The status frame and its sprites are repainted only on redraw requests;
						// the health box is updated every frame.
						if (redrawNeeded) 
						{
							graphics.setColor(0xc69c6d);
							graphics.fillRect(0, 0, screenWidth, 50);
							graphics.setColor(0x875c2b);
							graphics.fillRect(2, 2, screenWidth - (2 * 2), 50 - (2 * 2));
							graphics.setColor(0x362f2d);
							// draw main box
							graphics.fillRect(4, 4, screenWidth	- (4 * 2), 50 - (4 * 2));
							graphics.setColor(0x875c2b);
							// draw health box outline
							graphics.fillRect(8, 19, 70, 14);
							if (playerObject.stats[8] == 3) 
							{
								drawSprite((attackTable[playerObject.stats[1]] >> 24) & 255, screenWidth * 8 / 10,32, graphics);
							}
							for (int i = 0; i < 5; i++) 
							{
								drawSprite(103, 15 + 14 * i, 32,	graphics);
							}
						}
						if (gameState == 1 && (levelFlags & 1) != 0) 
						{
							drawDirectionArrow(graphics);
						}
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(0xff00);
						if (levelNumber == 8)//show score
						{
							graphics.drawString("" + score + " ", screenWidth - 2, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
						}
						graphics.setColor(0x875c2b);
						// draw remaining health box
						graphics.fillRect(15 + healthWidth - 7, 19, 70 - healthWidth, 14);
						// State 2 draws the paged text panel over the view.
						if (gameState == 2) 
						{ // 绘制文字面板
							graphics.setClip(0, 0, screenWidth, screenHeight);
							graphics.setColor(0x641900);
							graphics.fillRect(5, (screenHeight - viewHeight) + 10, viewWidth - 10,viewHeight - (2 * 10));
							graphics.setColor(0xffffff);
							graphics.drawRect(5, (screenHeight - viewHeight) + 10,viewWidth - 10, viewHeight - (2 * 10));
							drawText(graphics, 10,	(screenHeight - viewHeight) + 10, 0xffffff);
							redrawNeeded = false;
						}
						redrawNeeded = false;
					}
				}
				drawCount = 0;
			}
		}
		catch (Exception e)
		{
		}
		if (keypadImage != null) 
		{
			graphics.drawImage(keypadImage, 0, 220, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Lines per page leave one line height above and below: with height 204, line height 18 and a
	 * 16-pixel font, 10 lines fit.
	 */
	public void setViewSize(int width, int height) // 设置显示的宽和长
	{
		listWidth = width;
		listHeight = height;
		linesPerPage = (listHeight - (lineHeight * 2)) / font.getHeight();
	}
	
	/**
	 * Returns false and drops the lines once the last page is shown, which callers treat as
	 * leaving the text screen.
	 */
	public boolean nextPage() // 下翻页
	{
		if (firstItemIndex + linesPerPage < itemTotal)
		{
			firstItemIndex += linesPerPage;
			refreshScreen();
			return true;
		}
		else
		{
			itemLines = null;
			return false;
		}
	}

	public void previousPage() // 上翻页
	{
		firstItemIndex -= linesPerPage;
		if (firstItemIndex < 0)
		{
			firstItemIndex = 0;
		}
		refreshScreen(); // 刷新屏幕
	}

	/**
	 * Replaces the first %WK with 0 and the first %MK with #, then word-wraps greedily on spaces
	 * into up to 40 lines no wider than listWidth.
	 */
	public void wrapText(String text) // 按显示宽度把文字拆成多行
	{
		int k = text.indexOf("%WK");
		if (k >= 0) 
		{
			text = text.substring(0, k) + "0" + text.substring(k + 3);
		}
		k = text.indexOf("%MK");
		if (k >= 0) 
		{
			text = text.substring(0, k) + "#" + text.substring(k + 3);
		}
		itemLines = null;
		System.gc();
		itemLines = new String[40];
		itemTotal = 0;
		firstItemIndex = 0;
		int lastBreak = -1, m = 0, n = 0;
		k = 0;
		while (k < text.length())
		{
			n = text.indexOf(' ', m);
			if (n == -1) 
			{
				n = text.length();
			}
			String str = text.substring(k, n);
			int string_width = font.stringWidth(str); // 获得字符长度
			// Keeps extending the candidate to the next space while it fits, remembering the last
			// fitting break.
			if (string_width <= listWidth && n != text.length()) 
			{
				lastBreak = n;
				m = n + 1;
				continue;
			}
			if (lastBreak != -1 && k < lastBreak)
			{
				if (n == text.length() && string_width <= listWidth)
				{
					lastBreak = text.length();
				}
				String aString = text.substring(k, lastBreak);
				itemLines[itemTotal] = aString;
				itemTotal++;
				k = lastBreak + 1;
				m = k;
				continue;
			}
			// With no earlier break, the run is emitted whole even if it is wider than the box.
			itemLines[itemTotal] = str;
			itemTotal++;
			k = n;
		}
		for (k = itemTotal; k < itemLines.length; k++)
		{
			itemLines[k] = null;
		}
		System.gc();
	}

	/**
	 * Draws up to linesPerPage lines from firstItemIndex, an up arrow when earlier pages exist,
	 * and either a down arrow or, for non-zero colours on the last page, a close button.
	 */
	public void drawText(Graphics graphics, int x, int y, int color) // 绘制当前页的文字
	{
		graphics.setFont(font);
		int xx = x + (listWidth / 2);
		int barSize = lineHeight * 3 >> 2;
		int yy = y + listHeight;
		if (firstItemIndex > 0) 
		{
			drawScrollArrow(graphics, xx, y, 1, barSize); //上滚动箭头
		}
		if (firstItemIndex + linesPerPage >= itemTotal)
		{
			if (color != 0) 
			{
				int closeY = y + listHeight - lineHeight;
				int closeX = xx - (lineHeight / 2);
				graphics.setColor(0xff0000); // draw close button
				graphics.fillRect(closeX, closeY, lineHeight, lineHeight);
				graphics.setColor(0xffffff); // draw <x>
				graphics.drawLine(closeX + 2, closeY + 2, closeX + lineHeight - 2, closeY + lineHeight - 2);
				graphics.drawLine(closeX + 2, closeY + lineHeight - 2, closeX + lineHeight - 2, closeY + 2);
				graphics.setColor(0);
				graphics.drawRect(closeX, closeY, lineHeight, lineHeight);
			}
		}
		else 
		{
			drawScrollArrow(graphics, xx, yy, -1, barSize); //下滚动箭头
		}
		graphics.setColor(color); //文字颜色
		int textY = y + (lineHeight + 1);
		for (int i = firstItemIndex; i < itemTotal
				&& i - firstItemIndex < linesPerPage; i++) 
		{
			graphics.drawString(itemLines[i], x + 22, textY, Graphics.TOP | Graphics.LEFT);
			textY += font.getHeight();
		}
	}

	/**
	 * Draws a triangle of h rows widening one pixel per side each row, in direction step, with a
	 * yellow centre brightening per row; for h 13 the colour goes from 0x333300 to 0xffff00.
	 */
	public static void drawScrollArrow(Graphics graphics, int x, int y, int step, int h) 
	{
		int color = 0xffff00 - (0x111100 * (h - 1));
		for (int i = 0, lineY; i < h; i++) 
		{
			graphics.setColor(0);
			lineY = y + i * step;
			graphics.drawLine(x - i, lineY, x + i, lineY);
			if (i != 0 && i != h - 1) 
			{
				graphics.setColor(color);
				graphics.drawLine(x + 1 - i, lineY, x - 1 + i, lineY);
			}
			color += 0x111100;
		}
	}

	/**
	 * On the main list, back in state 6 finishes; OK opens the level list or starts level 8 with a
	 * target score of 100. On the level list, back returns to the main list and OK starts the
	 * chosen level only if it is unlocked.
	 */
	public void commandAction(Command cmd, Displayable act) 
	{
		super.commandAction(cmd, act);
		Display display = Display.getDisplay(midlet);
		if (act == mainMenu) 
		{
			List menu = (List) display.getCurrent();
			if (cmd == backCommand) 
			{
				if (gameState == 6) 
				{
					gameState = 8;
					showGameScreen();
				}
			}
			else 
			{
				switch (gameState) 
				{
				case 6:
					switch (menu.getSelectedIndex()) 
					{
					case 0:
						showSelectMenu();
						break;
					case 1:
						levelNumber = 8;
						targetScore = 100;
						gameState = loadLevelState;
						showGameScreen();
						setFullScreenMode(true); // 游戏全屏
						break;
					}
				}
			}
		}
		if (act == levelMenu) 
		{
			List menu = (List) display.getCurrent();
			if (cmd == backCommand) 
			{
				if (gameState == 5) 
				{
					gameState = 6;
					display.setCurrent(mainMenu);
				}
			}
			else 
			{
				switch (gameState) 
				{
				case 5:
					levelNumber = menu.getSelectedIndex() + 1;
					if (levelStars[levelNumber - 1] != 0) 
					{
						gameState = loadLevelState;
						showGameScreen();
						setFullScreenMode(true);
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the two-entry main list, enters state 6 and shows it.
	 */
	public void showLevelMenu() 
	{
		while (mainMenu.size() > 0) 
		{
			mainMenu.delete(0);
		}
		activeList = mainMenu;
		gameState = 6;
		try 
		{
			mainMenu.append(GameMIDlet.getLabel(40), null);
			mainMenu.append(GameMIDlet.getLabel(41), null);
		}
		catch (Exception e) 
		{
		}
		mainMenu.setCommandListener(this);
		Display display = Display.getDisplay(midlet);
		display.setCurrent(mainMenu);
	}
	
	/**
	 * Rebuilds the level list with each level's star or lock image loaded on first use, enters
	 * state 5 and preselects the current level when it is 1 to 7.
	 */
	private void showSelectMenu()
	{ 
		while (levelMenu.size() > 0)
		{
			levelMenu.delete(0);
		}
		activeList = levelMenu;
		gameState = 5;
		for (int i = 1; i < 8; i++)
		{
			if (starImages[levelStars[i - 1]] == null)	
			{
				try 
				{
					starImages[levelStars[i - 1]] = Image.createImage(lockImageNames[levelStars[i - 1]]);
				}
				catch (Exception e) 
				{
				}
			}
			levelMenu.append(GameMIDlet.getLabel(44 + i), starImages[levelStars[i - 1]]); // 提供选择关卡的列表
			if (levelStars[i - 1] > 0 && levelStars[i - 1] > 2) 
			{
				starCount++;
			}
		}
		levelMenu.setCommandListener(this); // 增加监听事件
		if (levelNumber > 0 && levelNumber < 8) 
		{
			activeList.setSelectedIndex(levelNumber - 1, true);
		}
		Display display = Display.getDisplay(midlet);
		display.setCurrent(levelMenu);
	}

	private void showGameScreen() 
	{
		activeList = null;
		Display display = Display.getDisplay(midlet);
		display.setCurrent(this);
	}

	/**
	 * A store with exactly one record marks a resumable game and keeps the game running.
	 */
	public void initMenu(Object aLoader) throws Exception 
	{
		super.initMenu(aLoader);
		this.loader = (Loader) aLoader;
		try
		{
			RecordStore rs = RecordStore.openRecordStore("SaveData", false);
			if (rs.getNumRecords() == 1)
			{
				hasSaveData = true;
				runningFlag = true;
				hideNotify();
			}
			else 
			{
				hasSaveData = false;
				runningFlag = false;
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			hasSaveData = false;
			runningFlag = false;
		}
	}
	
	public int getScore ()
	{
		return savedScore;
	}

	/**
	 * Starting a new game deletes any save, frees the level and enters state 13, which shows the
	 * main list.
	 */
	public void start()
	{
		finished = false;
		savedScore = 0;
		runningFlag = true;
		super.start();
		if (hasSaveData)
		{
			try
			{
				RecordStore rs = RecordStore.openRecordStore("SaveData",false);
				rs.deleteRecord(rs.getNextRecordID() - 1);
				rs.closeRecordStore();
				hasSaveData = false;
				try
				{
					RecordStore.deleteRecordStore("SaveData");
				}
				catch (Exception e)
				{
				}

			}
			catch (Exception e)
			{
			}
		}
		clearLevel(false);
		gameState = 13;
	}
	
	public void pause()
	{
		super.pause();
		inputBits = 0;
		redrawNeeded = true;
		return ;
	}

	/**
	 * With a save present, the next update resumes it through state 16.
	 */
	public void reactivate()
	{
		super.reactivate();
		redrawNeeded = true;
		if (hasSaveData) 
		{
			gameState = 16;
		}
		setFullScreenMode(true);
	}
	
	public void stop()
	{
		super.stop();
		saveLevelsInfo();
	}
	
	/**
	 * Saves the game only while a level map exists; level progress is saved every time.
	 */
	public void onIdle()
	{
		if (tileMap != null)
		{
			writeSaveData();
		}
		saveLevelsInfo();
		return ;
	}
	
	public boolean isRunning ()
	{
		return runningFlag;
	}

	public boolean isFinished()
	{
		return finished;
	}
}
