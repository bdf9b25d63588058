/*
 * Runs the screen of a phone game played with coloured gems on a 9 by 9 board. It is a full-screen
 * canvas with its own thread that repaints every delayMs. keyPressed moves one state field through
 * the splash, title, menu, help, settings, save, load, score, play and other-games screens. paint
 * draws whichever state is current, and in play it also drives the board each frame: it feeds held
 * direction keys to the PuzzleBoard, scrolls the view, updates the board and draws it. Settings, a
 * top-five score table and five saved boards live in one RecordStore, read at startup and written
 * when they change. startGame must run first, because it opens the store, loads images and music,
 * computes the layout, splits the help text and starts the thread.
 */
package lorrador;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * 游戏进程控制类
 */
public class GameScreen extends GameCanvas implements Runnable {
	String text = "";
	String appName = "lorrador";// 应用名称
	/**
	 * Absolute resource prefix, so image paths resolve as /lorrador/<name>.png from the root of
	 * the application's resources.
	 */
	String resourcePath = "/" + appName + "/";// 程序需要访问的资源的根路径

	MyMIDlet midlet;

	/**
	 * Cleared only on exit. It ends the run loop and stops paint drawing menus whose images have
	 * been released.
	 */
	boolean running = true;// 是否在运行
	/**
	 * Volatile because hideNotify and showNotify write it from the UI side while the run thread
	 * reads it.
	 */
	volatile boolean repaintEnabled = true;// 是否需要刷新
	/**
	 * Sleep between passes of the run loop. Because paint advances the game, this also sets the
	 * game's pace. It is replaced by gameSpeed when the speed screen is confirmed.
	 */
	int delayMs = 100;// 图象刷新延时

	/**
	 * Changed through setState or by direct assignment. Direct assignment skips the entry actions
	 * that setState performs.
	 */
	int state;// 当前状态
	final int STATE_SPLASH_1 = 0;// 片头第一张
	final int STATE_SPLASH_2 = 1;// 片头第二张
	final int STATE_SPLASH_3 = 2;// 片头第三张
	final int STATE_TITLE = 3;// 标题画面（按任意键开始）
	final int STATE_MAIN_MENU = 4;// 主菜单
	final int STATE_GAME_MENU = 5;// 游戏中菜单
	final int STATE_HELP = 6;// 游戏帮助
	final int STATE_ABOUT = 7;// 关于
	final int STATE_SPEED = 8;// 游戏速度
	final int STATE_SAVE = 9;// 存储记录
	final int STATE_LOAD = 10;// 读取记录
	final int STATE_SCORES = 11;// 最高得分
	final int STATE_PLAY = 12;// 游戏中
	final int STATE_OTHER_GAMES = 13;// 其它游戏界面

	int bgColor = 0x942435;// 背景色
	int fontColor = 0xffffff;// 字体颜色

	/**
	 * An empty name skips that splash image in startGame, loadImages and run.
	 */
	String startBgName = "";// 片头第一张界面
	String secondBgName = "";// 片头第二张界面
	String thirdBgName = "";// 片头第三张界面

	int tileSize = 20;// 背景瓦片的宽度、高度
	/**
	 * Counts are one more than the exact quotient so a partial tile covers the leftover strip. For
	 * example, width 176 gives 8 + 1 = 9 tiles spanning 180 pixels.
	 */
	int tilesPerRow;// 每行瓦片数
	int tileRows;// 行数
	/**
	 * 31 for 20-pixel cells and 34 for 22-pixel cells; it picks which boardBar_*_31 or _34 images
	 * loadImages reads.
	 */
	int barSize; // 棋盘边框图片尺寸

	/**
	 * "word" draws the current item's text from menuWords. "image" cuts a menuImageWidth by
	 * menuImageHeight strip from menu.png at row item * menuImageHeight.
	 */
	String bgMode = "word";// 菜单显示模式 word/image
	/**
	 * Item texts addressed by index from the menu arrays below. The order here must match those
	 * indices.
	 */
	String[] menuWords = { "开始游戏", "游戏帮助", "关于", "设置", "退出游戏", "继续游戏", "重新开始", "存储记录",
			"读取记录", "其它游戏" };
	/**
	 * Position within the main menu array. keyPressed maps positions 0 to 6 to actions in the same
	 * order as mainMenuItems lists them.
	 */
	int menuIndex;
	int subMenuIndex;
	/**
	 * Main menu order as menuWords indices: start, help, about, settings, load, exit, other games.
	 */
	int[] mainMenuItems = { 0, 1, 2, 3, 8, 4, 9 };
	int[] mainMenuItemsNoSave = { 0, 1, 2, 3, 8, 4, 9 };
	/**
	 * In-game menu order as menuWords indices: continue, help, restart, about, settings, save,
	 * load, exit, other games. The subMenuIndex cases 0 to 8 in keyPressed follow this order.
	 */
	int[] fullMenuItems = { 5, 1, 6, 2, 3, 7, 8, 4, 9 };
	int[] fullMenuItemsAlt = { 5, 1, 6, 2, 3, 7, 8, 4, 9 };
	int menuImageWidth = 64;
	int menuImageHeight = 15;

	String[] authorLines = { "制作：示例游戏工作室" };

	/**
	 * saveSlot may reach savedCount, capped at 4, so a save either overwrites a filled slot or
	 * fills the next empty one. loadSlot stays below savedCount.
	 */
	int saveSlot;
	/**
	 * Number of filled slots. loadBoards counts slots with any nonzero cell, and saveBoard
	 * increments it when writing at the end.
	 */
	int savedCount;
	int loadSlot;
	/**
	 * Set on entering play through setState or through a load. The help, about, speed, load and
	 * other-games screens read it to pick the menu they return to.
	 */
	boolean inGame;

	int spacingB;
	int spacingA;
	Image otherGameImage;
	/**
	 * Image base names under othergame/. otherGameIndex cycles through them with wraparound at
	 * both ends.
	 */
	String[] otherGameNames = { "huoyun", "huarongdao", "seawar", "trunk",
			"wusong", "mask", "quanji" };
	int otherGameIndex = 0;

	// 菜单布局
	int menuFrameWidth;
	int menuFrameHeight;
	int arrowWidth;
	int arrowHeight;
	int listHeight;
	int listInnerHeight;
	int listTop;
	int listInnerTop;
	int frameCount;
	/**
	 * Y positions of four frame bands filled by layoutMenu: the top edge, below the header line,
	 * above the list, and the bottom edge.
	 */
	int[] rowY = new int[4];
	int listX;
	int listY;
	int listWidth;
	int textWidth;
	int listAreaHeight;
	/**
	 * Filled by layoutMenu from the size of the list area. splitHelpText and drawWrappedText
	 * divide by charsPerLine, so layoutMenu must run before them.
	 */
	int linesPerPage = 0;
	int charsPerLine = 0;
	int charsPerLineSmall = 0;
	int lineGap = 3;

	// 帮助内容
	String[][] helpText = {
			{ "游戏中共有七种颜色的宝石，每走一步可将一颗宝石移动到新的位置，同时有3颗新的宝石出现，如果水平、垂直、倾斜的方向上同种颜色宝石数达到5颗则消去得分，直到棋盘被填满为止。" },
			{ "右软键显示上一层菜单，左软键确认", "方向上/2：向上移", "方向左/4：向左移",
					"方向右/6：向右移", "方向下/8：向下移", "确认键/5：选择棋子或将棋子走到新的位置",
					"1/3:调节音量大小", "*：悔棋，只能悔一步，而且会被扣分，左上角为悔棋标志",
					"#：查看5个最高得分" }, {
					"注意事项：",
					"a.试玩版只能走15步，而且不能存盘和调取记录",
					"b.有的机型开始游戏时声音很低，需要手动调节音量",
					"c.不同机型运行速度有差异，可以在设置菜单中用左右方向键或4、6调节游戏速度" } };
	int helpPages;
	int helpPage;
	/**
	 * One Vector of fixed-width line chunks per help page, built by splitHelpText.
	 */
	Vector[] helpLines;
	/**
	 * Index [page][1] is reset to 0 on every entry to the help screen. It is kept so that the
	 * offset plus linesPerPage does not pass [page][0].
	 */
	int[][] helpScroll; // 0:总行数 1:滚动位置

	// 屏幕与棋盘尺寸
	int screenWidth;
	int screenHeight;
	int boardWidth;
	int boardHeight;
	/**
	 * The view spans the full width from originX to viewEndX. topMargin and bottomY frame a
	 * 260-pixel band on 320-high screens and the whole height otherwise.
	 */
	int originX;
	int viewEndX; 
	int topMargin;
	int bottomY;
	int viewWidth; 
	int viewHeight;

	final int CELL_SIZE_MIN = 20;
	// 字体
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	/**
	 * Width of one CJK glyph. All layout here treats every character, Latin or not, as this wide
	 * when placing and wrapping text.
	 */
	int charWidth = font.stringWidth("键");
	int fontHeight = font.getHeight();
	int digitWidth = font.stringWidth("0");
	int lineHeight = fontHeight;

	/**
	 * Scroll offsets count whole steps of scrollStepX or scrollStepY pixels, kept between the min
	 * and max limits set by computeScrollLimits.
	 */
	int scrollOffsetX; 
	int maxScrollX;
	int minScrollX;
	int scrollStepX;
	/**
	 * Distance in pixels the cursor cell must keep from the screen edge before the view scrolls.
	 * It is 0 on layouts whose board is not scrolled.
	 */
	int scrollPadX;

	int scrollOffsetY;
	int maxScrollY;
	int minScrollY;
	int scrollStepY;
	int scrollPadY;

	/**
	 * Device key codes for the navigation and soft keys, reassigned in the constructor for some
	 * screen heights. In keyPressed, keyUp pairs with 2, keyUpAlt with 4, keyDown with 6 and
	 * keyLeft with 8.
	 */
	int keyUp = -1;
	int keyLeft = -2;
	int keyUpAlt = -3;

	int keyDown = -4;
	int keySoftLeft = -5;
	int keySoftRight = -6;
	int keyFire = -7;

	int key1 = '1';
	int key2 = '2';
	int key3 = '3';
	int key4 = '4';
	int key5 = '5';
	int key6 = '6';
	int key7 = '7';
	int key8 = '8';
	int key9 = '9';
	int keyHash = '#';
	int KEY_STAR = '*';
	int key0 = '0';

	/**
	 * Set by the first direction pressed during play, so a second direction is ignored until
	 * keyReleased clears every held flag.
	 */
	boolean keyLocked;
	boolean leftHeld;
	boolean rightHeld;
	boolean upHeld;
	boolean downHeld;
	boolean keyHeldFlag;
	boolean flagA;
	boolean flagB;
	boolean flagC;
	boolean flagD;
	boolean flagE;
	boolean flagF;
	boolean flagG;
	boolean flagH;
	boolean flagI;
	boolean flagJ;
	boolean flagK;
	boolean flagL;
	boolean flagM;
	boolean flagN;
	boolean flagO;

	// 片头图
	Image startImage;
	Image secondImage;
	Image thirdImage;
	Image startBanner;
	Image tileImage;

	// 游戏界面图象
	Image menuBackground;
	Image menuFrame;
	Image menuArrow;
	Image yellowArrow;

	Image boardCorner;
	Image barEast;
	Image barSouth;
	Image barWest;
	Image barNorth;

	Image numberImage;
	Image frameImage;
	Image finishImage;
	Image pauseImage;
	Image charImage;
	Image withdrawImage;
	Image flagImage;

	Image blockImage;// 方块图形
	Image diamondImage;// 宝石图形
	Image lightBigImage;
	Image lightMiddleImage;
	Image lightSmallImage;
	Image glintFrame;

	/**
	 * Pending speed edited on the speed screen. It is copied from delayMs on entry and written
	 * back to delayMs only on confirm, moving in steps of 20 between 20 and 200.
	 */
	int gameSpeed = delayMs;// 游戏速度
	RecordStore recordStore;
	/**
	 * Contents of record 1: byte 0 is the saved-data flag, bytes 1 to 10 hold five scores as
	 * hundreds and remainder pairs, and byte 11 holds lastScore.
	 */
	byte[] recordBytes = new byte[12];
	boolean musicLoaded = false;

	// 常量定义
	static final int STATE_NONE = 0;
	static final int STATE_DEFAULT = 1;
	static final int STATE_LAST = 2;

	int lastScore;
	/**
	 * Read from byte 0 of record 1, and set by startGame when that byte was 0 on a first run. The
	 * menus, save, load and restart's score keeping check it.
	 */
	boolean recordLoaded;
	/**
	 * Kept in descending order by insertScore, so scores[4] is the lowest score kept.
	 */
	int[] scores = new int[5];// 得分记录
	/**
	 * Board cells per save slot, indexed [slot][y][x]. Slot i is stored in record i + 2, after the
	 * five meta bytes.
	 */
	byte[][][] boards = new byte[5][9][9];// 棋盘记录
	/**
	 * The year is stored minus 2000 and the month is one-based. The load screen shows a slot as
	 * empty when its year byte is 0.
	 */
	byte[][] boardMeta = new byte[5][5];// 棋盘的附加信息/年/月/日/分数除以100/分数除以100的余数

	// 日期实例
	Calendar calendar;

	// 背景音乐输入流
	InputStream musicStream;
	Player player;// 播放器实例

	boolean soundOn = true;// 声音开关(开)

	VolumeControl volumeControl = null;// 声音调节

	/**
	 * Created when the title screen is dismissed. paint and keyPressed use it in play, save, load
	 * and restart, which are reachable only after that.
	 */
	PuzzleBoard game;// 棋盘实例
	int boardOffset;
	int boardOffsetY;
	int cellPixels;
	/**
	 * False on the larger layouts whose board fits the screen. When true, light_big_A.png is
	 * loaded instead of light_big.png.
	 */
	boolean smallBoard = true;

	/**
	 * Chooses a layout for the resolution. Full-screen mode is set first so that getWidth and
	 * getHeight report the whole canvas.
	 */
	public GameScreen(MyMIDlet midlet) {
		super(false);

		setFullScreenMode(true);

		this.midlet = midlet;

		screenWidth = getWidth();
		screenHeight = getHeight();

		// Heights are remapped before any layout choice, so all later branches match on the
		// adjusted value. For example, a reported 102 continues as 118.
		if (screenHeight == 144) {
			screenHeight = 208;
		} else if (screenHeight == 96
				|| screenHeight == 102
				|| screenHeight == 131
				|| screenHeight == 182
				|| screenHeight == 266
				|| screenHeight == 269
		) {
			// 部分机型：重新设置按键码并修正屏幕高度
			if (appName.equals("lorrador_v303"))
			{
				keyUp = 1;
				keyLeft = 6;
				keyUpAlt = 2;

				keyDown = 5;
				keySoftLeft = 20;
				keySoftRight = 21;
				keyFire = 22;
			} else {
				keyUp = -1;
				keyLeft = -6;
				keyUpAlt = -2;

				keyDown = -5;
				keySoftLeft = -20;
				keySoftRight = -21;
				keyFire = -22;
			}

			if (screenHeight == 96)
			{
				screenHeight = 116;
			} else if (screenHeight == 102)
			{
				screenHeight = 118;
			} else if (screenHeight == 131)
			{
				screenHeight = 149;
			} else if (screenHeight == 182)
			{
				screenHeight = 204;
			} else if (screenHeight == 266)
			{
				screenHeight = 300;
			} else if (screenHeight == 269)
			{
				screenHeight = 300;
			}
		}

		// The frame delay depends on the adjusted height: 40 ms at 208, 20 ms at 204 and 100 ms
		// otherwise. gameSpeed starts equal to it so the speed screen shows the same value.
		if (screenHeight == 208) {
			delayMs = 40;
			gameSpeed = 40;
		} else if (screenHeight == 204) {
			delayMs = 20;
			gameSpeed = 20;
		} else {
			delayMs = 100;
			gameSpeed = 100;
		}

		// Each branch fixes the board's pixel size, its drawing offset, the cell size and the
		// scrolling. Branches with a board larger than the screen get 40-pixel pads, 20-pixel
		// steps and computed scroll limits; the others keep pads of 0 and leave the steps at 0.
		if (screenWidth == 240 && screenHeight == 320) {
			boardWidth = screenWidth;
			boardHeight = 260;
			boardOffset = 21;
			boardOffsetY = 70;
			scrollPadY = 0;
			scrollPadX = 0;
			cellPixels = 22;
			smallBoard = false;
		} else if (screenWidth == 208 && screenHeight == 255) {
			boardWidth = 240;
			boardHeight = 260;
			boardOffset = 5;
			boardOffsetY = 30;
			scrollPadY = 0;
			scrollPadX = 0;
			cellPixels = 22;
			smallBoard = false;
		} else if (screenWidth == 176 && screenHeight == 220) {
			boardWidth = 180;
			boardHeight = 220;
			boardOffset = -2;
			boardOffsetY = 29;
			scrollPadY = 0;
			scrollPadX = 0;
			cellPixels = 20;
			smallBoard = false;
		} else if (screenWidth == 176 && screenHeight == 208) {
			boardWidth = 180;
			boardHeight = 208;
			boardOffset = -2;
			boardOffsetY = 23;
			scrollPadY = 0;
			scrollPadX = 0;
			cellPixels = 20;
			smallBoard = false;
		} else if (screenWidth == 176 && screenHeight == 204) {
			boardWidth = 180;
			boardHeight = 204;
			boardOffset = -2;
			boardOffsetY = 21;
			scrollPadY = 0;
			scrollPadX = 0;
			cellPixels = 20;
		} else if (screenWidth == 128 && screenHeight == 160) {
			// A 188 by 200 board on a 128 by 160 screen. computeScrollLimits gives (188 - 128) /
			// 20 = 3 horizontal steps and (200 - 160) / 20 = 2 vertical steps.
			boardWidth = 188;
			boardHeight = 200;
			boardOffset = 4;
			boardOffsetY = 10;
			scrollPadY = 40;
			scrollPadX = 40;
			cellPixels = 20;
			scrollStepY = 20;
			scrollStepX = 20;
			// The steps must be set before this call because the limits divide by them.
			computeScrollLimits();
		} else if (screenWidth == 128 && screenHeight == 116)
		{
			boardWidth = 188;
			boardHeight = 198;
			boardOffset = 4;
			boardOffsetY = 4;
			scrollPadY = 40;
			scrollPadX = 40;
			cellPixels = 20;
			scrollStepY = 20;
			scrollStepX = 20;
			computeScrollLimits();
		} else if (screenWidth == 128 && screenHeight == 118)
		{
			boardWidth = 188;
			boardHeight = 198;
			boardOffset = 4;
			boardOffsetY = 4;
			scrollPadY = 40;
			scrollPadX = 40;
			cellPixels = 20;
			scrollStepY = 20;
			scrollStepX = 20;
			computeScrollLimits();
		} else if (screenWidth == 128 && screenHeight == 149)
		{
			boardWidth = 188;
			boardHeight = 200;
			boardOffset = 4;
			boardOffsetY = 10;
			scrollPadY = 40;
			scrollPadX = 40;
			cellPixels = 20;
			scrollStepY = 20;
			scrollStepX = 20;
			computeScrollLimits();
		} else if (screenHeight == 300)
		{
			boardWidth = 240;
			boardHeight = 260;
			boardOffset = 21;
			boardOffsetY = 50;
			scrollPadY = 0;
			scrollPadX = 0;
			cellPixels = 22;
			smallBoard = false;
		} else {
			// Fallback for unlisted sizes: a scrolled, 188-pixel square board.
			boardWidth = 188;
			boardHeight = 188;
			boardOffset = 4;
			boardOffsetY = 4;
			scrollPadY = 40;
			scrollPadX = 40;
			cellPixels = 20;
			scrollStepY = 20;
			scrollStepX = 20;
			computeScrollLimits();
		}

		originX = 0;
		viewEndX = screenWidth;

		viewWidth = viewEndX - originX;
		// On 320-high screens the view keeps 30 pixels free at top and bottom, which
		// drawBottomBars paints black. Elsewhere the view spans the whole height.
		topMargin = screenHeight == 320 ? 30 : 0;
		bottomY = screenHeight == 320 ? 290 : screenHeight;
		viewHeight = bottomY - topMargin;

		tilesPerRow = viewWidth / tileSize + 1;
		tileRows = viewHeight / tileSize + 1;

		// The spacings and frame bar size follow the cell size. The branches above only ever set
		// cellPixels to 20 or 22.
		if (cellPixels == 20) {
			spacingA = 3;
			spacingB = 3;
			barSize = 31;
		} else if (cellPixels == 22) {
			spacingA = 3;
			spacingB = 3;
			barSize = 34;
		}

	}

	/**
	 * Must be called once before the screen is used. It starts the run thread last, so the thread
	 * never paints before the images and layout exist.
	 */
	public void startGame() {
		openRecord();
		loadSettings();

		// On a first run the flag byte is 0, so the flag is set and written at once. After this,
		// recordLoaded is true and the save and load menu items respond.
		if (!musicLoaded && !recordLoaded) {
			recordLoaded = true;
			saveRecord(STATE_NONE);
		}

		// Order matters here. layoutMenu reads the sizes of menuFrame and menuArrow loaded by this
		// call, and splitHelpText needs the charsPerLine and linesPerPage that layoutMenu
		// computes.
		loadImages("start");
		loadMusic();
		layoutMenu();
		splitHelpText();

		// Enters at the first splash that has an image name, otherwise straight at the title,
		// whose setState call starts the music.
		if (!startBgName.equals(""))
			setState(STATE_SPLASH_1);
		else if (!secondBgName.equals(""))
			setState(STATE_SPLASH_2);
		else if (!thirdBgName.equals(""))
			setState(STATE_SPLASH_3);
		else
			setState(STATE_TITLE);

		new Thread(this).start();
	}

	/**
	 * Called once, when the title is dismissed, right after loadImages("play").
	 */
	public void createGame() {
		game = new PuzzleBoard(this);
	}

	/**
	 * Opens the store named after appName, or creates it. A new store gets record 1 (settings) and
	 * then records 2 to 6 (board slots), so record ids match the indices used elsewhere. An
	 * existing store is read into the fields.
	 */
	public void openRecord() {
		try {
			recordStore = RecordStore.openRecordStore(appName, true);
			if (recordStore.getNumRecords() == 0) {
				addEmptyRecord();
				initScoreRecords();
			} else {
				loadSettings();
				loadBoards();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the 12-byte settings record from the zero-filled recordBytes, so a new store starts
	 * with the flag cleared and every score at 0.
	 */
	public void addEmptyRecord() {
		try {
			recordStore.addRecord(recordBytes, 0, 12);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds each score from its byte pair; for example, bytes 12 and 34 give 12 * 100 + 34 =
	 * 1234. Any read failure is printed and swallowed.
	 */
	public void loadSettings() {
		try {
			recordBytes = recordStore.getRecord(1);
			recordLoaded = recordBytes[0] == 1;
			for (int i = 0; i < 5; i++) {
				scores[i] = recordBytes[i * 2 + 1] * 100
						+ recordBytes[i * 2 + 2];
			}
			lastScore = recordBytes[11]; // 第1字节：是否有记录 第2-11字节：得分记录 第12字节：lastScore
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates only the part of recordBytes named by type, then writes all 12 bytes, so the other
	 * parts keep the values last loaded or set.
	 */
	public void saveRecord(int type) {
		try {
			if (type == STATE_NONE) {
				recordLoaded = true;
				recordBytes[0] = (byte) (recordLoaded ? 1 : 0);
			} else if (type == STATE_DEFAULT) {
				for (int k = 0; k < 5; k++) {
					recordBytes[k * 2 + 1] = (byte) (scores[k] / 100);
					recordBytes[k * 2 + 2] = (byte) (scores[k] % 100);
				}
			} else if (type == STATE_LAST) {
				recordBytes[11] = (byte) lastScore;
			}

			recordStore.setRecord(1, recordBytes, 0, 12);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a score above the lowest of the five enters the table.
	 */
	public void saveScore() {
		if (game.score > scores[4]) {
			insertScore(game.score);
		}
	}

	/**
	 * Inserts the new score before the first lower entry and shifts the rest down, dropping the
	 * last. For example, {50,40,30,20,10} with 35 stops at i = 2, moves 30 and 20 down one place
	 * and gives {50,40,35,30,20}. A score equal to an entry goes after it.
	 */
	public void insertScore(int newScore) {
		for (int i = 0; i < 5; i++) {
			if (newScore > scores[i]) {
				for (int k = 4; k >= i + 1; k--) {
					scores[k] = scores[k - 1];
				}

				scores[i] = newScore;
				break;
			}
		}

		saveRecord(STATE_DEFAULT);
	}

	/**
	 * Creates the five 86-byte board records, each 5 meta bytes plus 81 cells, all zero, which
	 * loadBoards reads as empty slots.
	 */
	public void initScoreRecords() {
		byte[] bytes = new byte[86];
		try {
			for (int i = 0; i < 5; i++) {
				recordStore.addRecord(bytes, 0, 86);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies records 2 to 6 into boardMeta and boards, offsetting cells past the 5 meta bytes so
	 * that cell (y, x) is at 5 + 9y + x. It also counts the slots that have any nonzero cell.
	 */
	public void loadBoards() {
		try {
			savedCount = 0;

			byte[] bytes;
			for (int i = 0; i < 5; i++) {
				bytes = recordStore.getRecord(i + 2);
				for (int k = 0; k < 5; k++) {
					boardMeta[i][k] = bytes[k];
				}

				boolean hasBoard = false;
				for (int y = 0; y < 9; y++) {
					for (int x = 0; x < 9; x++) {
						boards[i][y][x] = bytes[y * 9 + x + 5];
						if (boards[i][y][x] > 0) {
							hasBoard = true;
						}
					}
				}

				if (hasBoard) {
					savedCount++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stamps the slot with today's date and the score split into hundreds and remainder, copies
	 * the 9 by 9 grid, then writes the packed 86 bytes to record index + 2.
	 */
	public void saveBoard(int index) {
		calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DATE);
		// Calendar months are zero-based, hence the + 1 below.
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);

		boardMeta[index][0] = (byte) (year - 2000);
		boardMeta[index][1] = (byte) (month + 1);
		boardMeta[index][2] = (byte) day;
		boardMeta[index][3] = (byte) (game.score / 100);
		boardMeta[index][4] = (byte) (game.score % 100);

		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				boards[index][y][x] = (byte) game.grid[y][x];
			}
		}

		byte[] bytes = new byte[86];
		for (int i = 0; i < 5; i++) {
			bytes[i] = boardMeta[index][i];
		}

		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				bytes[y * 9 + x + 5] = boards[index][y][x];
			}
		}

		try {
			recordStore.setRecord(index + 2, bytes, 0, 86);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Writing at savedCount extends the filled range by one. Overwriting an earlier slot
		// leaves the count unchanged.
		if (index >= savedCount) {
			savedCount++;
		}
	}

	/**
	 * Restores a saved slot into the existing board instead of starting a new game. It runs the
	 * board's clear and reset calls, zeroes score, turnCount and hasSnapshot, copies the cells,
	 * rebuilds the score from meta bytes 3 and 4, then calls startSpawn.
	 */
	public void loadBoard(int loadSlot) {
		game.clearAnchorCoords();
		game.resetCursor();
		game.clearEnd();
		game.clearGrid();
		game.clearDistances();
		game.clearPath();
		game.score = 0;
		game.turnCount = 0;
		game.hasSnapshot = false;

		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				game.grid[y][x] = boards[loadSlot][y][x];
			}
		}

		// For example, meta bytes 12 and 34 restore a score of 1234.
		game.score = boardMeta[loadSlot][3] * 100 + boardMeta[loadSlot][4];

		game.startSpawn();
	}

	/**
	 * Stores the new state and runs its entry action. Callers that must skip that action, such as
	 * resuming play without a reset, assign state directly.
	 */
	public void setState(int newState) {
		state = newState;

		if (state == STATE_TITLE) {
			if (soundOn) {
				try {
					player.start();
					if (volumeControl == null) {
						volumeControl = (VolumeControl) player
								.getControl("VolumeControl");
					}
					// The volume control is fetched once here and reused by adjustVolume.
					volumeControl.setLevel(30); // 音量默认30
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (state == STATE_MAIN_MENU) {
			// With inGame cleared, the help, author, speed and other-games screens return to the
			// main menu instead of the in-game menu.
			inGame = false;
		} else if (state == STATE_HELP) {
			// Each visit to help starts on the first page, with every page scrolled to its top.
			helpPage = 0;
			for (int i = 0; i < helpPages; i++) {
				helpScroll[i][1] = 0;
			}
		} else if (state == STATE_SPEED) {
			// Starts the slider from the delay now in use.
			gameSpeed = delayMs;
		} else if (state == STATE_PLAY) {
			inGame = true;
			// Every entry to play through setState starts a new game.
			game.resetGame();
		} else if (state == STATE_OTHER_GAMES) {
			// Starts the gallery at the first game, dropping any previous image first.
			otherGameIndex = 0;
			releaseOtherGameImage();
			loadOtherGameImage();
		}
	}

	/**
	 * Loads one group of images: "start" for the splash, title and menu artwork, and "play" for
	 * the board, pieces and effects. File choices follow the constructor's layout: the banner by a
	 * width of 128, the bars by barSize, the pieces by a width over 176, and the light image by
	 * smallBoard. Any failure is printed and skips the rest of that group.
	 */
	public void loadImages(String type) {
		try {
			if (type.equals("start")) {
				if (!startBgName.equals("")) {
					startImage = Image.createImage(resourcePath + startBgName
							+ ".png");
				}
				if (!secondBgName.equals("")) {
					secondImage = Image.createImage(resourcePath
							+ secondBgName + ".png");
				}
				if (!thirdBgName.equals("")) {
					thirdImage = Image.createImage(resourcePath + thirdBgName
							+ ".png");
				}

				if (screenWidth == 128) {
					startBanner = Image.createImage(resourcePath
							+ "start1_128.png");
				} else {
					startBanner = Image.createImage(resourcePath
							+ "start1_176.png");
				}
				tileImage = Image.createImage(resourcePath + "start2.png");
				menuFrame = Image.createImage(resourcePath + "menuFrame.png");
				menuArrow = Image.createImage(resourcePath + "menuArrow.png");
				yellowArrow = Image
						.createImage(resourcePath + "yellowArrow.png");
			} else if (type.equals("play")) {
				if (bgMode.equals("image")) {
					menuBackground = Image
							.createImage(resourcePath + "menu.png");
				}

				boardCorner = Image.createImage(resourcePath
						+ "boardCorner.png");

				if (barSize == 31) {
					barEast = Image.createImage(resourcePath
							+ "boardBar_E_31.png");
					barSouth = Image.createImage(resourcePath
							+ "boardBar_S_31.png");
					barWest = Image.createImage(resourcePath
							+ "boardBar_W_31.png");
					barNorth = Image.createImage(resourcePath
							+ "boardBar_N_31.png");
				} else if (barSize == 34) {
					barEast = Image.createImage(resourcePath
							+ "boardBar_E_34.png");
					barSouth = Image.createImage(resourcePath
							+ "boardBar_S_34.png");
					barWest = Image.createImage(resourcePath
							+ "boardBar_W_34.png");
					barNorth = Image.createImage(resourcePath
							+ "boardBar_N_34.png");
				}

				frameImage = Image.createImage(resourcePath + "frame.png");
				finishImage = Image.createImage(resourcePath + "finish.png");
				numberImage = Image.createImage(resourcePath + "number.png");
				withdrawImage = Image.createImage(resourcePath
						+ "withdraw.png");
				flagImage = Image.createImage(resourcePath + "flag.png");

				if (screenWidth > 176) {
					diamondImage = Image.createImage(resourcePath
							+ "diamond_21.png");
					blockImage = Image.createImage(resourcePath
							+ "block_21.png");
					glintFrame = Image.createImage(resourcePath
							+ "glintFrame_21.png");
				} else {
					diamondImage = Image.createImage(resourcePath
							+ "diamond_19.png");
					blockImage = Image.createImage(resourcePath + "block_19.png");
					glintFrame = Image.createImage(resourcePath
							+ "glintFrame_19.png");
				}

				if (smallBoard) {
					lightBigImage = Image.createImage(resourcePath
							+ "light_big_A.png");
				} else {
					lightBigImage = Image.createImage(resourcePath
							+ "light_big.png");
				}
				lightMiddleImage = Image.createImage(resourcePath
						+ "light_middle.png");
				lightSmallImage = Image.createImage(resourcePath
						+ "light_small.png");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops references so the images can be collected. "start" frees only the splash images, since
	 * the menus still need the frame, arrows, tiles and banner; "play" frees those too and is used
	 * only on exit.
	 */
	public void releaseImages(String type) {
		if (type.equals("start")) {
			startImage = null;
			secondImage = null;
			thirdImage = null;
		} else if (type.equals("play")) {
			boardCorner = null;
			barEast = null;
			barSouth = null;
			barWest = null;
			barNorth = null;

			menuArrow = null;
			yellowArrow = null;
			tileImage = null;
			startBanner = null;
			menuFrame = null;
			menuBackground = null;
			diamondImage = null;
			lightBigImage = null;
			lightMiddleImage = null;
			lightSmallImage = null;
			glintFrame = null;
		}
	}

	/**
	 * Reads othergame/<name>.png for the current index.
	 */
	public void loadOtherGameImage() {
		try {
			otherGameImage = Image.createImage(resourcePath
					+ "othergame/" + otherGameNames[otherGameIndex] + ".png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests collection right after dropping the reference, before the next image is read.
	 */
	public void releaseOtherGameImage() {
		otherGameImage = null;
		System.gc();
	}

	public void loadMusic() {
		try {
			// A relative name resolves against this class's package, so the file is read from the
			// lorrador folder. A loop count of -1 repeats without end.
			musicStream = this.getClass().getResourceAsStream("music.mid");
			player = Manager.createPlayer(musicStream, "audio/midi");
			player.setLoopCount(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used only on the exit paths.
	 */
	public void stopMusic() {
		try {
			player.stop();
			player.close();
			player = null;
			musicStream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles each key according to the current state. Menu lists wrap at both ends, confirm uses
	 * either soft key or 5, and keys 1 and 3 adjust the volume on the title, in the menus and in
	 * play. An exception in any action is printed rather than propagated.
	 */
	public void keyPressed(int keyCode) {
		try {
			// On the title, any navigation, soft, fire, digit, * or # key moves to the main menu.
			// It first swaps the start images for the play images and creates the board.
			if (state == STATE_TITLE) {
				if (keyCode == keySoftLeft || keyCode == keySoftRight
						|| keyCode == keyFire || keyCode == keyUp
						|| keyCode == keyLeft || keyCode == keyUpAlt
						|| keyCode == keyDown || keyCode >= key0
						&& keyCode <= key9 || keyCode == KEY_STAR
						|| keyCode == keyHash) {
					releaseImages("start");
					loadImages("play");
					createGame();
					setState(STATE_MAIN_MENU);
				}

				adjustVolume(keyCode);

			} else if (state == STATE_MAIN_MENU) {
				if (keyCode == keyUpAlt || keyCode == key4) {
					menuIndex--;
					if (menuIndex < 0) {
						// Wraps from the first item to the last.
						menuIndex = (recordLoaded ? mainMenuItems.length : mainMenuItemsNoSave.length) - 1;
					}
				} else if (keyCode == keyDown || keyCode == key6) {
					menuIndex++;
					if (menuIndex == (recordLoaded ? mainMenuItems.length : mainMenuItemsNoSave.length)) {
						menuIndex = 0;
					}
				} else if (keyCode == keySoftLeft || keyCode == keySoftRight
						|| keyCode == key5) {
					if (menuIndex == 0) {
						setState(STATE_PLAY);
					} else if (menuIndex == 1) {
						setState(STATE_HELP);
					} else if (menuIndex == 2) {
						setState(STATE_ABOUT);
					} else if (menuIndex == 3) {
						setState(STATE_SPEED);
					} else if (menuIndex == 4) {
						if (recordLoaded) {
							setState(STATE_LOAD);
						}
					} else if (menuIndex == 5) {
						// Exit stops the loop first, so paint no longer draws menus whose images
						// are about to be released. It then frees resources and ends the MIDlet.
						running = false;
						releaseImages("play");
						stopMusic();
						recordStore.closeRecordStore();
						midlet.destroyApp(false);
						midlet.notifyDestroyed();
					} else if (menuIndex == 6) {
						setState(STATE_OTHER_GAMES);
					}
				}

				adjustVolume(keyCode);

			} else if (state == STATE_GAME_MENU) {
				if (keyCode == keyUpAlt || keyCode == key4) {
					// 上一项 数字键4
					subMenuIndex--;
					if (subMenuIndex < 0) {
						subMenuIndex = (recordLoaded ? fullMenuItems.length : fullMenuItemsAlt.length) - 1;
					}
				} else if (keyCode == keyDown || keyCode == key6) {
					// 下一项 数字键6
					subMenuIndex++;
					if (subMenuIndex == (recordLoaded ? fullMenuItems.length : fullMenuItemsAlt.length)) {
						subMenuIndex = 0;
					}
				} else if (keyCode == keySoftLeft || keyCode == keySoftRight
						|| keyCode == key5) {
					// 确认键 数字键5
					if (subMenuIndex == 0) {
						// 继续游戏
						state = STATE_PLAY;
					} else if (subMenuIndex == 1) {
						// 游戏帮助
						setState(STATE_HELP);
					} else if (subMenuIndex == 2) {
						// Restart records the finished score in the table before
						// setState(STATE_PLAY) resets the board.
						if (recordLoaded) {
							// 重新开始 （保存得分）
							saveScore();
						}
						setState(STATE_PLAY);
					} else if (subMenuIndex == 3) {
						// 关于
						setState(STATE_ABOUT);
					} else if (subMenuIndex == 4) {
						// 设置
						setState(STATE_SPEED);
					} else if (subMenuIndex == 5) {
						if (recordLoaded) {
							// 存储记录
							setState(STATE_SAVE);
						}
					} else if (subMenuIndex == 6) {
						if (recordLoaded) {
							// 读取记录
							setState(STATE_LOAD);
						}
					} else if (subMenuIndex == 7) {
						running = false;
						releaseImages("play");
						stopMusic();
						recordStore.closeRecordStore();
						midlet.destroyApp(false);
						midlet.notifyDestroyed();
					} else if (subMenuIndex == 8) {
						setState(STATE_OTHER_GAMES);
					}
				}

				adjustVolume(keyCode);

			} else if (state == STATE_HELP) {
				if (keyCode == keySoftLeft || keyCode == keySoftRight
						|| keyCode == keyFire || keyCode == key5) {
					// Returns to the in-game menu if a game has been entered, otherwise to the
					// main menu.
					setState(inGame ? STATE_GAME_MENU : STATE_MAIN_MENU);
				} else if (keyCode == keyUpAlt || keyCode == key4) {
					helpPage--;
					if (helpPage < 0) {
						helpPage = helpPages - 1;
					}
					repaint();
				} else if (keyCode == keyDown || keyCode == key6) {
					helpPage++;
					if (helpPage == helpPages) {
						helpPage = 0;
					}
					repaint();
				} else if (keyCode == keyUp || keyCode == key2) {
					if (helpScroll[helpPage][1] > 0) {
						helpScroll[helpPage][1]--;
					}

					repaint();
				} else if (keyCode == keyLeft || keyCode == key8) {
					// Scrolls down only while another line remains below the page. For example, 12
					// lines with 8 per page stop at offset 4.
					if (helpScroll[helpPage][1] + linesPerPage < helpScroll[helpPage][0]) {
						helpScroll[helpPage][1]++;
					}
					repaint();
				}
			} else if (state == STATE_ABOUT) {
				if (keyCode == keySoftLeft || keyCode == keySoftRight
						|| keyCode == keyFire || keyCode == key5) {
					setState(inGame ? STATE_GAME_MENU : STATE_MAIN_MENU);
				}
			} else if (state == STATE_SPEED) {
				if (keyCode == keySoftRight || keyCode == keySoftLeft
						|| keyCode == key5) {
					// Confirm commits the pending speed; fire leaves without committing it.
					delayMs = gameSpeed;
					setState(inGame ? STATE_GAME_MENU : STATE_MAIN_MENU);
				} else if (keyCode == keyFire) {
					setState(inGame ? STATE_GAME_MENU : STATE_MAIN_MENU);
				} else if (keyCode == keyUpAlt || keyCode == key4) {
					// A lower delay makes the game faster. The value stays between 20 and 200 in
					// steps of 20.
					if (gameSpeed > 20) {
						gameSpeed -= 20;
					}
				} else if (keyCode == keyDown || keyCode == key6) {
					if (gameSpeed < 200) {
						gameSpeed += 20;
					}
				}
			} else if (state == STATE_SAVE) {
				// Only the keyUp and keyLeft codes move the slot here, not 2 and 8.
				if (keyCode == keyUp) {
					if (saveSlot > 0) {
						saveSlot--;
					}
				} else if (keyCode == keyLeft) {
					// The highest selectable slot is the first empty one, or slot 4 when all five
					// are filled.
					if (saveSlot < Math.min(savedCount, 4)) {
						saveSlot++;
					}
				} else if (keyCode == keySoftLeft || keyCode == keySoftRight
						|| keyCode == key5) {
					// Saves, then returns to the in-game menu, which is the only place the save
					// screen is opened from.
					saveBoard(saveSlot);
					setState(STATE_GAME_MENU);
				} else if (keyCode == keyFire) {
					setState(STATE_GAME_MENU);
				}
			} else if (state == STATE_LOAD) {
				if (keyCode == keySoftLeft || keyCode == keySoftRight
						|| keyCode == key5) {
					// With nothing saved, confirm just goes back.
					if (savedCount == 0) {
						setState(inGame ? STATE_GAME_MENU : STATE_MAIN_MENU);
					} else {
						loadBoard(loadSlot);
						// Assigned directly, not through setState, because
						// setState(STATE_PLAY) calls game.resetGame() and would wipe the
						// board just loaded. inGame is set as setState would, so the sub-screens
						// return to the in-game menu.
						inGame = true;
						state = STATE_PLAY;
					}
				} else if (keyCode == keyFire) {
					setState(inGame ? STATE_GAME_MENU : STATE_MAIN_MENU);
				} else if (keyCode == keyUp || keyCode == key2) {
					if (loadSlot > 0) {
						loadSlot--;
					}
				} else if (keyCode == keyLeft || keyCode == key8) {
					// Loading is limited to the filled slots 0 to savedCount - 1.
					if (loadSlot < savedCount - 1) {
						loadSlot++;
					}
				}
			} else if (state == STATE_SCORES) {
				if (keyCode == keySoftLeft || keyCode == keySoftRight
						|| keyCode == keyFire || keyCode == key5) {
					// Direct assignment returns to the running game without the reset that
					// setState would do.
					state = STATE_PLAY;
				}
			} else if (state == STATE_PLAY) {
				// Fire opens the in-game menu and # opens the score table; neither resets the
				// board.
				if (keyCode == keyFire) {
					setState(STATE_GAME_MENU);
				} else if (keyCode == keyHash) { 
					setState(STATE_SCORES);
				} else if (keyCode == keyUpAlt || keyCode == key4) {
					// Only the first direction pressed is latched. handleMove repeats it each
					// frame until the key is released.
					if (!keyLocked) {
						leftHeld = true;
						keyLocked = true;
					}
				} else if (keyCode == keyDown || keyCode == key6) {
					if (!keyLocked) {
						rightHeld = true;
						keyLocked = true;
					}
				} else if (keyCode == keyUp || keyCode == key2) {
					if (!keyLocked) {
						upHeld = true;
						keyLocked = true;
					}
				} else if (keyCode == keyLeft || keyCode == key8) {
					if (!keyLocked) {
						downHeld = true;
						keyLocked = true;
					}
				} else if (keyCode == keySoftRight || keyCode == keySoftLeft
						|| keyCode == key5) {
					// Select and undo act only in STATE_PICK or STATE_MOVE. In STATE_OVER the confirm
					// key returns to the main menu.
					if (game.state == PuzzleBoard.STATE_PICK || game.state == PuzzleBoard.STATE_MOVE) {
						game.onSelect();
					} else if (game.state == PuzzleBoard.STATE_OVER) {
						setState(STATE_MAIN_MENU);
					}
				} else if (keyCode == KEY_STAR) {
					if ((game.state == PuzzleBoard.STATE_PICK || game.state == PuzzleBoard.STATE_MOVE)) {
						// Undo goes through the board only while it is picking or moving a piece.
						game.stepUndo();
					}
				}

				adjustVolume(keyCode);

			} else if (state == STATE_OTHER_GAMES) {
				if (keyCode == keySoftLeft || keyCode == keySoftRight
						|| keyCode == keyFire || keyCode == key5) {
					releaseOtherGameImage();
					setState(inGame ? STATE_GAME_MENU : STATE_MAIN_MENU);
				} else if (keyCode == keyUpAlt || keyCode == key4) {
					otherGameIndex--;
					if (otherGameIndex < 0) {
						otherGameIndex = otherGameNames.length - 1;// 前一款游戏
					}
					releaseOtherGameImage();
					loadOtherGameImage();
					repaint();
				} else if (keyCode == keyDown || keyCode == key6) {
					otherGameIndex++;
					if (otherGameIndex == otherGameNames.length) {
						otherGameIndex = 0;
					}
					releaseOtherGameImage();
					loadOtherGameImage();
					repaint();
				}
			}

		} catch (Exception e) {
			System.out.println("keyPressed error!");
			e.printStackTrace();
		}
	}

	/**
	 * Steps the volume by 10 within 0 to 100; for example, 30 becomes 20 on key 1 and 40 on key 3.
	 * Other keys do nothing.
	 */
	public void adjustVolume(int keyCode) {
		if (keyCode == key1) {
			int level = volumeControl.getLevel();
			level -= 10;
			if (level < 0) {
				level = 0;
			}
			volumeControl.setLevel(level);
		} else if (keyCode == key3) {
			int level = volumeControl.getLevel();
			level += 10;
			if (level > 100) {
				level = 100;
			}
			volumeControl.setLevel(level);
		}
	}

	/**
	 * Releasing any direction key clears all held flags and the lock, whichever key set them.
	 */
	public void keyReleased(int keyCode) {
		if (keyCode == keyUpAlt || keyCode == key4) {
			downHeld = false;
			upHeld = false;
			rightHeld = false;
			leftHeld = false;
			keyLocked = false;
		} else if (keyCode == keyDown || keyCode == key6) {
			downHeld = false;
			upHeld = false;
			rightHeld = false;
			leftHeld = false;
			keyLocked = false;
		} else if (keyCode == keyUp || keyCode == key2) {
			downHeld = false;
			upHeld = false;
			rightHeld = false;
			leftHeld = false;
			keyLocked = false;
		} else if (keyCode == keyLeft || keyCode == key8) {
			downHeld = false;
			upHeld = false;
			rightHeld = false;
			leftHeld = false;
			keyLocked = false;
		}
	}

	public boolean isKeyHeld() {
		return leftHeld || downHeld || upHeld || rightHeld;
	}

	/**
	 * Maps the held flag to the board's direction code: up 2, down 3, left 0, right 1, or -1 when
	 * none is held.
	 */
	public int getDirection() {
		int dir = -1;
		if (upHeld) {
			dir = 2;
		} else if (downHeld) {
			dir = 3;
		} else if (leftHeld) {
			dir = 0;
		} else if (rightHeld) {
			dir = 1;
		}
		return dir;
	}

	/**
	 * Called from paint on each play frame, so a held key moves the board once per frame. Nothing
	 * moves while the board is in any other state.
	 */
	public void handleMove() {
		if (game.state == PuzzleBoard.STATE_PICK || game.state == PuzzleBoard.STATE_MOVE) {
			if (isKeyHeld()) {
				game.onDirection(getDirection());
			}
		}
	}

	/**
	 * Clears to black, then draws the current state. In play it also advances the game, so the run
	 * loop's frame rate sets the game's pace. Exceptions are printed so that one bad frame does
	 * not end painting.
	 */
	public void paint(Graphics g) {
		try {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setFont(font);
			g.setColor(fontColor);

			// Splash images are centred on a white fill.
			if (state == STATE_SPLASH_1) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g
						.drawImage(startImage, screenWidth / 2
								- startImage.getWidth() / 2, screenHeight / 2
								- startImage.getHeight() / 2, Graphics.TOP
								| Graphics.LEFT);
			} else if (state == STATE_SPLASH_2) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g
						.drawImage(secondImage, screenWidth / 2
								- secondImage.getWidth() / 2, screenHeight / 2
								- secondImage.getHeight() / 2, Graphics.TOP
								| Graphics.LEFT);
			} else if (state == STATE_SPLASH_3) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g
						.drawImage(thirdImage, screenWidth / 2
								- thirdImage.getWidth() / 2, screenHeight / 2
								- thirdImage.getHeight() / 2,
								Graphics.TOP | Graphics.LEFT);
			} else if (state == STATE_TITLE) {
				drawTiles(g);
				g
						.drawImage(startBanner, screenWidth / 2
								- startBanner.getWidth() / 2, screenHeight / 2
								- startBanner.getWidth() / 2 - 15, Graphics.TOP
								| Graphics.LEFT);
				g.drawString("按任意键开始", screenWidth / 2 - 3 * charWidth,
						bottomY - 2 * fontHeight, Graphics.TOP
								| Graphics.LEFT);
				drawBottomBars(g);
			} else if (state == STATE_MAIN_MENU) {
				// Skipped once exit has started, when running is false and the menu images may
				// already be released.
				if(running){
				drawMenu(g, recordLoaded ? mainMenuItems : mainMenuItemsNoSave, fontHeight + 3, menuIndex);
				}
			} else if (state == STATE_GAME_MENU) {
				if(running){
				drawMenu(g, recordLoaded ? fullMenuItems : fullMenuItemsAlt, fontHeight + 3, subMenuIndex);
				}
			} else if (state == STATE_HELP) {
				drawHelpMenu(g);
			} else if (state == STATE_ABOUT) {
				drawAuthor(g);
			} else if (state == STATE_SPEED) {
				drawSpeedMenu(g);
			} else if (state == STATE_SAVE) {
				drawBackground(g, MENU_DRAW);
				g.setColor(0xffffff);
				// Five rows centred on the middle of the view, with row 2 at the centre and each
				// row fontHeight + 3 apart. Filled slots show their saved date; the others show
				// dashes.
				for (int i = 0; i < 5; i++) {
					g.drawString("" + (i + 1) + ".", screenWidth / 2 - 30,
							topMargin + viewHeight / 2 + (i - 2)
									* (fontHeight + 3), Graphics.TOP
									| Graphics.LEFT);

					if (i < savedCount) {
						g.drawString("" + (2000 + boardMeta[i][0]) + "-"
								+ boardMeta[i][1] + "-" + boardMeta[i][2],
								screenWidth / 2 - 15, topMargin + viewHeight
										/ 2 + (i - 2) * (fontHeight + 3),
								Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawString("-------", screenWidth / 2 - 15,
								topMargin + viewHeight / 2 + (i - 2)
										* (fontHeight + 3), Graphics.TOP
										| Graphics.LEFT);
					}
				}
				// The arrow sits to the left of the saveSlot row, 4 pixels down to line up with
				// the text.
				g.drawImage(menuArrow, screenWidth / 2 - 40, topMargin
						+ viewHeight / 2 + (saveSlot - 2) * (fontHeight + 3)
						+ 4, Graphics.TOP | Graphics.LEFT);
				drawSoftKeys(g, "保存", "返回");
			} else if (state == STATE_LOAD) {
				drawBackground(g, MENU_DRAW);
				g.setColor(0xffffff);
				for (int i = 0; i < 5; i++) {
					// Here a slot counts as empty when its year byte is 0.
					if (boardMeta[i][0] == 0) {
						g.drawString("-------", screenWidth / 2 - 15,
								topMargin + viewHeight / 2 + (i - 2)
										* (fontHeight + 3), Graphics.TOP
										| Graphics.LEFT);
					} else {
						g.drawString("" + (2000 + boardMeta[i][0]) + "-"
								+ boardMeta[i][1] + "-" + boardMeta[i][2],
								screenWidth / 2 - 15, topMargin + viewHeight
										/ 2 + (i - 2) * (fontHeight + 3),
								Graphics.TOP | Graphics.LEFT);
					}
				}
				// The arrow appears only when there is something to load.
				if (savedCount > 0) {
					g.drawImage(menuArrow, screenWidth / 2 - 30, topMargin
							+ viewHeight / 2 + (loadSlot - 2)
							* (fontHeight + 3) + 4, Graphics.TOP
							| Graphics.LEFT);
				}
			} else if (state == STATE_SCORES) {
				drawBackground(g, MENU_DRAW);
				g.setColor(0xffffff);
				for (int i = 0; i < 5; i++) {
					g.drawString("" + scores[i], screenWidth / 2 - 20,
							topMargin + viewHeight / 2 + (i - 2)
									* (fontHeight + 3), Graphics.TOP
									| Graphics.LEFT);
				}
			} else if (state == STATE_PLAY) {
				// Order per frame: apply the held direction, move the view to follow the cursor,
				// update the board, draw it, then black out the bars.
				handleMove();
				updateScroll();
				game.update();
				game.paint(g);
				drawBottomBars(g);
			} else if (state == STATE_OTHER_GAMES) {
				drawOtherGame(g);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only on screens taller than 220 pixels, blacking out the strips above topMargin and
	 * below bottomY, for example 30 pixels each on a 320-high screen. With topMargin 0 and bottomY
	 * at the bottom edge, both rectangles are empty.
	 */
	public void drawBottomBars(Graphics g) {
		if (screenHeight > 220) {
			g.setColor(0x000000);
			g.fillRect(0, 0, viewWidth, topMargin);
			g.fillRect(0, bottomY, viewWidth, screenHeight - bottomY);
		}
	}

	/**
	 * Draws a region of src at x0, y0 with one of eight Sprite transforms chosen by the letters A
	 * to H, where A is untransformed and B is mirrored. Any other letter draws nothing. Failures
	 * print the region and are swallowed.
	 */
	public void drawRegionByDir(Graphics g, Image src, int x, int y, int w,
			int h, int x0, int y0, char dir) {
		try {
			if (dir == 'A') {
				g.drawRegion(src, x, y, w, h, Sprite.TRANS_NONE, x0, y0,
						Graphics.TOP | Graphics.LEFT);
			} else if (dir == 'B') {
				g.drawRegion(src, x, y, w, h, Sprite.TRANS_MIRROR, x0, y0,
						Graphics.TOP | Graphics.LEFT);
			} else if (dir == 'C') {
				g.drawRegion(src, x, y, w, h, Sprite.TRANS_MIRROR_ROT180, x0, y0,
						Graphics.TOP | Graphics.LEFT);
			} else if (dir == 'D') {
				g.drawRegion(src, x, y, w, h, Sprite.TRANS_ROT180, x0, y0,
						Graphics.TOP | Graphics.LEFT);
			} else if (dir == 'E') {
				g.drawRegion(src, x, y, w, h, Sprite.TRANS_ROT270, x0,
						y0, Graphics.TOP | Graphics.LEFT);
			} else if (dir == 'F') {
				g.drawRegion(src, x, y, w, h, Sprite.TRANS_MIRROR_ROT90, x0,
						y0, Graphics.TOP | Graphics.LEFT);
			} else if (dir == 'G') {
				g.drawRegion(src, x, y, w, h, Sprite.TRANS_ROT90, x0,
						y0, Graphics.TOP | Graphics.LEFT);
			} else if (dir == 'H') {
				g.drawRegion(src, x, y, w, h, Sprite.TRANS_MIRROR_ROT270, x0, y0,
						Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
			System.out.println("drawImageArea error! x0:" + x0 + " y0:" + y0
					+ " x:" + x + " y:" + y + " w:" + w + " h:" + h);
			e.printStackTrace();
		}
	}

	/**
	 * Modes for drawBackground: frames along the screen edges, or frames at the four rowY bands.
	 */
	public static final int MENU_DRAW = 2;
	public static final int GAME_DRAW = 4;

	/**
	 * Fills the view with bgColor. MENU_DRAW tiles menuFrame along the top and bottom edges.
	 * GAME_DRAW tiles it at each rowY, alternating plain frames with frames flipped by transform
	 * C.
	 */
	public void drawBackground(Graphics g, int type) {
		g.setColor(bgColor);
		g.fillRect(0, topMargin, viewWidth, viewHeight);

		if (type == MENU_DRAW) {
			// frameCount copies cover the full width; the last copy may be cut off.
			for (int i = 0; i < frameCount; i++) {
				g.drawImage(menuFrame, i * menuFrame.getWidth(), topMargin,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(menuFrame, i * menuFrame.getWidth(), bottomY
						- menuFrame.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		} else if (type == GAME_DRAW) {
			for (int i = 0; i < frameCount; i++) {
				drawRegionByDir(g, menuFrame, 0, 0, menuFrameWidth,
						menuFrameHeight, i * menuFrameWidth, rowY[0], 'A');
				drawRegionByDir(g, menuFrame, 0, 0, menuFrameWidth,
						menuFrameHeight, i * menuFrameWidth, rowY[1], 'C');
				drawRegionByDir(g, menuFrame, 0, 0, menuFrameWidth,
						menuFrameHeight, i * menuFrameWidth, rowY[2], 'A');
				drawRegionByDir(g, menuFrame, 0, 0, menuFrameWidth,
						menuFrameHeight, i * menuFrameWidth, rowY[3], 'C');
			}
		}
	}

	/**
	 * Covers the view with tileImage from topMargin down, tilesPerRow by tileRows tiles.
	 */
	public void drawTiles(Graphics g) {
		for (int row = 0; row < tileRows; row++) {
			for (int col = 0; col < tilesPerRow; col++) {
				g.drawImage(tileImage, col * tileSize, topMargin + row
						* tileSize, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Shows only the selected item, centred between two arrows, over the tile backdrop and the
	 * banner.
	 */
	public void drawMenu(Graphics g, int[] items, int yStart, int currentIndex) {
		drawTiles(g);

		g
				.drawImage(startBanner, screenWidth / 2 - startBanner.getWidth() / 2,
						screenHeight / 2 - startBanner.getWidth() / 2 - 15,
						Graphics.TOP | Graphics.LEFT);

		int itemCount = items.length;

		if (bgMode.equals("word")) {
			g.setColor(fontColor);
			drawWord(g, menuWords[items[currentIndex]]);
		} else if (bgMode.equals("image")) {
			// Image mode places the strip two font heights above the bottom band, flanked by
			// yellowArrow and its mirror image.
			int areaY = rowY[3] - 2 * fontHeight;
			drawRegionByDir(g, menuBackground, 0, items[currentIndex]
					* menuImageHeight, menuImageWidth, menuImageHeight, viewWidth
					/ 2 - menuImageWidth / 2, areaY, 'A');
			g.drawImage(yellowArrow, viewWidth / 2 + 32 + 10,
					areaY + fontHeight / 2 - 4, Graphics.TOP | Graphics.LEFT);
			drawRegionByDir(g, yellowArrow, 0, 0, 12, 9, viewWidth / 2
					- 32 - 10 - 12,
					areaY + fontHeight / 2 - 4, 'B');
		}

		drawBottomBars(g);
	}

	/**
	 * Draws a menu word one character at a time, centred on the view and two font heights above
	 * the bottom band, for lengths 2, 4 or 5; other lengths draw only the arrows. Two-character
	 * words use the outer slots of the four-character layout, for example x = w/2 - 24 and w/2 +
	 * 12 with a charWidth of 12.
	 */
	public void drawWord(Graphics g, String word) {
		int areaY = rowY[3] - 2 * fontHeight;
		int len = word.length();
		if (len == 2) {
			g.drawChar(word.charAt(0), viewWidth / 2 - charWidth * 2, areaY,
					Graphics.TOP | Graphics.LEFT);
			g.drawChar(word.charAt(1), viewWidth / 2 + charWidth, areaY,
					Graphics.TOP | Graphics.LEFT);
		} else if (len == 4) {
			g.drawChar(word.charAt(0), viewWidth / 2 - charWidth * 2, areaY,
					Graphics.TOP | Graphics.LEFT);
			g.drawChar(word.charAt(1), viewWidth / 2 - charWidth, areaY,
					Graphics.TOP | Graphics.LEFT);
			g.drawChar(word.charAt(2), viewWidth / 2, areaY, Graphics.TOP
					| Graphics.LEFT);
			g.drawChar(word.charAt(3), viewWidth / 2 + charWidth, areaY,
					Graphics.TOP | Graphics.LEFT);
		} else if (len == 5) {
			g.drawChar(word.charAt(0), viewWidth / 2 - charWidth * 2
					- charWidth / 2, areaY, Graphics.TOP | Graphics.LEFT);
			g.drawChar(word.charAt(1),
					viewWidth / 2 - charWidth - charWidth / 2, areaY,
					Graphics.TOP | Graphics.LEFT);
			g.drawChar(word.charAt(2), viewWidth / 2 - charWidth / 2, areaY,
					Graphics.TOP | Graphics.LEFT);
			g.drawChar(word.charAt(3), viewWidth / 2 + charWidth / 2, areaY,
					Graphics.TOP | Graphics.LEFT);
			g.drawChar(word.charAt(4), viewWidth / 2 + charWidth + charWidth
					/ 2, areaY, Graphics.TOP | Graphics.LEFT);
		}

		// The arrow pair sits outside the four-character span. The right arrow is 10 pixels past
		// two charWidths from the centre, and the left arrow is mirrored at the same distance
		// before it.
		g.drawImage(menuArrow, viewWidth / 2 + charWidth * 2 + 10, areaY
				+ fontHeight / 2 - menuArrow.getHeight() / 2, Graphics.TOP
				| Graphics.LEFT);
		drawRegionByDir(g, menuArrow, 0, 0, arrowWidth, arrowHeight, viewWidth
				/ 2 - charWidth * 2 - 10 - arrowWidth, areaY + fontHeight / 2
				- menuArrow.getHeight() / 2, 'B');

	}

	/**
	 * Author lines are centred about the middle of the screen, starting five charWidths left of
	 * centre.
	 */
	public void drawAuthor(Graphics g) {
		drawBackground(g, MENU_DRAW);

		g.setColor(fontColor);
		for (int i = 0; i < authorLines.length; i++) {
			g.drawString(authorLines[i], screenWidth / 2 - 5 * charWidth,
					screenHeight / 2 + (i - authorLines.length / 2)
							* (fontHeight + 3), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The slider runs from 50 pixels left of centre to 49 pixels right of it. The knob's left edge
	 * is at (gameSpeed - 20) / 2, so 20 puts it at the left end and 200 puts it at 90, where its
	 * 10-pixel width reaches the end. The fast label sits on the left because lower delays mean
	 * faster play.
	 */
	public void drawSpeedMenu(Graphics g) {
		drawBackground(g, MENU_DRAW);

		g.setColor(fontColor);
		g.drawLine(screenWidth / 2 - 50, screenHeight / 3, screenWidth / 2 + 49,
				screenHeight / 3);
		g
				.fillRect(screenWidth / 2 - 50 + (gameSpeed - 20) / 2, screenHeight
						/ 3 - 5, 10, 10);
		g.drawString("游戏速度", screenWidth / 2 - 2 * charWidth, screenHeight / 3
				+ 10, Graphics.TOP | Graphics.LEFT);
		if (screenWidth == 128) {
			g.drawString("快", screenWidth / 2 - 40 - 14,
					screenHeight / 3 - 20, Graphics.TOP | Graphics.LEFT);
			g.drawString("慢", screenWidth / 2 + 40, screenHeight / 3 - 20,
					Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString("快", screenWidth / 2 - 56 - 14,
					screenHeight / 3 - 8, Graphics.TOP | Graphics.LEFT);
			g.drawString("慢", screenWidth / 2 + 56, screenHeight / 3 - 8,
					Graphics.TOP | Graphics.LEFT);
		}

		drawSoftKeys(g, "确定", "取消");
	}

	/**
	 * The gallery image's top-left corner is 64 pixels left of the centre and 80 pixels above it.
	 * Arrows sit in both bottom corners, the left one mirrored.
	 */
	public void drawOtherGame(Graphics g) {
		drawBackground(g, MENU_DRAW);

		g.drawImage(otherGameImage, screenWidth / 2 - 64, screenHeight / 2 - 80,
				Graphics.TOP | Graphics.LEFT);

		drawRegionByDir(g, menuArrow, 0, 0, 7, 12, 3, screenHeight - 15, 'B');
		g.drawImage(menuArrow, screenWidth - 10, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Header line under the top frame: the title and, when there is more than one page, a page
	 * counter such as 2-3 with arrows at both edges.
	 */
	public void drawLevelInfo(Graphics g, String name, int totalLevels,
			int currentLevel) {
		g.setColor(fontColor);
		drawWord(g, name, screenWidth / 2 - 2 * charWidth, topMargin
				+ menuFrameHeight + 1);
		if (totalLevels > 1) {
			g.drawString("" + (currentLevel + 1) + "-" + totalLevels,
					screenWidth / 2 + 3 * charWidth, topMargin
							+ menuFrameHeight + 1, Graphics.TOP | Graphics.LEFT);
		}

		if (totalLevels > 1) {
			drawRegionByDir(g, menuArrow, 0, 0, arrowWidth, arrowHeight, 1,
					topMargin + menuFrameHeight + (fontHeight + 2) / 2
							- arrowHeight / 2, 'B');
			drawRegionByDir(g, menuArrow, 0, 0, arrowWidth, arrowHeight,
					viewWidth - 1 - arrowWidth, topMargin + menuFrameHeight
							+ (fontHeight + 2) / 2 - arrowHeight / 2, 'A');
		}
	}

	/**
	 * Labels sit just above the bottom frame band. The right label is right-aligned by counting
	 * each character as charWidth. A null label is not drawn.
	 */
	public void drawSoftKeys(Graphics g, String left, String right) {
		g.setColor(fontColor);
		if (left != null) {
			g.drawString(left, 5, rowY[3] - 2 - fontHeight,
					Graphics.TOP | Graphics.LEFT);
		}
		if (right != null) {
			g
					.drawString(right, screenWidth - 5 - right.length()
							* charWidth, rowY[3] - 2 - fontHeight,
							Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws lines start to end - 1 and, when there are more lines than fit, a scrollbar at the
	 * right edge. single reserves fontHeight + 4 pixels and one line at the bottom. The thumb's
	 * top offset is innerHeight * start / total and its length is innerHeight * visible / total;
	 * for example, 100, 5, 8 and 20 give an offset of 25 and a length of 40.
	 */
	public void drawScrollList(Graphics g, Vector lines, int start, int end,
			int total, boolean single) {
		for (int i = start; i < end; i++) {
			drawWord(g, (String) lines.elementAt(i), listX, listY + (i - start)
					* (fontHeight + lineGap));
		}

		// 行数超过一页时绘制滚动条
		if (lines.size() > (single ? linesPerPage - 1 : linesPerPage)) {

			drawRegionByDir(g, menuArrow, 0, 0, arrowWidth, arrowHeight,
					viewWidth - 12, rowY[2] + menuFrameHeight, 'E');
			drawRegionByDir(g, menuArrow, 0, 0, arrowWidth, arrowHeight,
					viewWidth - 12, rowY[3] - arrowWidth
							- (single ? fontHeight + 4 : 0), 'G');

			g.setColor(0xffffff);
			g.fillRect(viewWidth - 9, listTop,
					6, listHeight - (single ? fontHeight + 4 : 0));

			g.setColor(128, 128, 128);
			g
					.fillRect(viewWidth - 8, listInnerTop
							+ (listInnerHeight - (single ? fontHeight + 4
									: 0))
							* start / total, 4,
							(listInnerHeight - (single ? fontHeight + 4
									: 0)) * (single ? linesPerPage - 1 : linesPerPage)
									/ total);
		}
	}

	/**
	 * Draws the current help page from its scroll offset. It ends at the page's line count or one
	 * page further, whichever comes first.
	 */
	public void drawHelpMenu(Graphics g) {
		drawBackground(g, GAME_DRAW);

		drawLevelInfo(g, "游戏帮助 ", helpPages, helpPage);
		drawScrollList(
				g,
				helpLines[helpPage],
				helpScroll[helpPage][1],
				Math.min(helpLines[helpPage].size(), helpScroll[helpPage][1]
						+ linesPerPage), helpScroll[helpPage][0], false);
	}

	/**
	 * Places characters at fixed charWidth steps, so a string of n characters takes n * charWidth
	 * pixels.
	 */
	public void drawWord(Graphics g, String text, int x, int y) {
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);
			g.drawChar(ch, x + i * charWidth, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws text cut every charsPerLine characters and returns the line count. For example, 30
	 * characters at 14 per line draw lines of 14, 14 and 2 and return 3.
	 */
	public int drawWrappedText(Graphics g, String text, int x, int y) {
		int extraLine = 0;
		int lines = text.length() / charsPerLine;
		for (int i = 0; i < lines; i++) {
			drawWord(g, text.substring(i * charsPerLine, (i + 1)
					* charsPerLine), x, y + i * (fontHeight + lineGap));
		}

		if (text.length() % charsPerLine != 0) {
			drawWord(g, text.substring(lines * charsPerLine, text.length()), x,
					y + lines * (fontHeight + lineGap));
			return lines + 1;
		}
		return lines;
	}

	/**
	 * Derives the four frame bands, the list rectangle, the text capacity and the scrollbar track
	 * from the frame and arrow image sizes and the view size.
	 */
	public void layoutMenu() {
		menuFrameWidth = menuFrame.getWidth();
		menuFrameHeight = menuFrame.getHeight();

		arrowWidth = menuArrow.getWidth();
		arrowHeight = menuArrow.getHeight();

		// Rounds up so the frames cover the width; for example, a 30-pixel frame over 176 pixels
		// needs 6 copies.
		if (viewWidth % menuFrame.getWidth() == 0) {
			frameCount = viewWidth / menuFrameWidth;
		} else {
			frameCount = viewWidth / menuFrameWidth + 1;
		}

		rowY[0] = topMargin;
		// Bands 0 and 1 enclose a header line of fontHeight + 2 pixels, band 2 follows directly,
		// and band 3 rests on the bottom edge.
		rowY[1] = topMargin + menuFrameHeight + fontHeight + 2;
		rowY[2] = topMargin + menuFrameHeight * 2 + fontHeight + 2;
		rowY[3] = bottomY - menuFrameHeight;

		listX = 4;
		listY = rowY[2] + menuFrameHeight + 4;

		listWidth = viewWidth - 8;
		// textWidth leaves 8 more pixels for the scrollbar when a page needs one.
		textWidth = viewWidth - 16;

		// The list starts 4 pixels below band 2 and ends 4 pixels above band 3. linesPerPage is
		// how many lines of fontHeight + lineGap fit in that space.
		listAreaHeight = rowY[3] - 4 - listY;

		charsPerLine = listWidth / charWidth;
		charsPerLineSmall = textWidth / charWidth;
		linesPerPage = listAreaHeight / (fontHeight + lineGap);

		// The scrollbar track runs between the two arrows, each arrowWidth long, less 2 pixels.
		// Its inner part is 1 pixel in from each side.
		listHeight = rowY[3] - arrowWidth - 2 - (rowY[2] + menuFrameHeight + arrowWidth);
		listInnerHeight = listHeight - 2;

		listTop = rowY[2] + menuFrameHeight + arrowWidth;
		listInnerTop = listTop + 1;
	}

	/**
	 * Splits each help paragraph into chunks of charsPerLine characters. A page whose lines exceed
	 * linesPerPage is split again at the narrower charsPerLineSmall to leave room for the
	 * scrollbar; for example, 70 characters give 5 lines at 14 per line but 6 at 12. The final
	 * line count goes into helpScroll[page][0].
	 */
	public void splitHelpText() {
		helpPages = helpText.length;
		helpLines = new Vector[helpPages];
		helpScroll = new int[helpPages][2];

		for (int level = 0; level < helpPages; level++) {
			helpLines[level] = new Vector();

			for (int i = 0; i < helpText[level].length; i++) {
				int lines = helpText[level][i].length() / charsPerLine;
				for (int k = 0; k < lines; k++) {
					helpLines[level].addElement(helpText[level][i].substring(
							k * charsPerLine, (k + 1) * charsPerLine));
				}

				if (helpText[level][i].length() % charsPerLine != 0) {
					helpLines[level].addElement(helpText[level][i].substring(
							lines * charsPerLine, helpText[level][i].length()));
				}
			}

			if (helpLines[level].size() > linesPerPage) {
				helpLines[level].removeAllElements();

				for (int i = 0; i < helpText[level].length; i++) {
					int lines = helpText[level][i].length() / charsPerLineSmall;
					for (int k = 0; k < lines; k++) {
						helpLines[level].addElement(helpText[level][i]
								.substring(k * charsPerLineSmall,
										(k + 1) * charsPerLineSmall));
					}

					if (helpText[level][i].length() % charsPerLineSmall != 0) {
						helpLines[level]
								.addElement(helpText[level][i].substring(lines * charsPerLineSmall,
												helpText[level][i].length()));
					}
				}
			}

			helpScroll[level][0] = helpLines[level].size();
		}
	}

	/**
	 * Number of whole steps the board can scroll past the screen on each axis. Any leftover
	 * smaller than one step stays off-screen.
	 */
	public void computeScrollLimits() {
		maxScrollX = (boardWidth - screenWidth) / scrollStepX;
		minScrollX = 0;
		maxScrollY = (boardHeight - screenHeight) / scrollStepY;
		minScrollY = 0;
	}

	/**
	 * Keeps the cursor cell at least scrollPad pixels inside the visible area, moving the view by
	 * whole steps and clamping to the limits. Example: width 128, cell 20, pad 40, cursorX 5 gives
	 * 100 + 10 + 40 = 150 > 128, so scrollOffsetX = min(22 / 20, 3) = 1.
	 */
	public void updateScroll() {
		if (cellPixels * game.cursorX + cellPixels / 2 + scrollPadX > screenWidth + scrollOffsetX
				* scrollStepX) {
			scrollOffsetX = Math.min((cellPixels * game.cursorX + cellPixels / 2 + scrollPadX - screenWidth)
					/ scrollStepX, maxScrollX);
		} else if (cellPixels * game.cursorX - scrollPadX < scrollOffsetX * scrollStepX) {
			scrollOffsetX = Math.max((cellPixels * game.cursorX - scrollPadX)
					/ scrollStepX, minScrollX);
		}

		// Same rule on the vertical axis. For example, with height 160 and cursorY 7, 140 + 10 +
		// 40 = 190 exceeds 160, so scrollOffsetY = min(30 / 20, maxScrollY) = 1.
		if (cellPixels * game.cursorY + cellPixels / 2
				+ scrollPadY > screenHeight + scrollOffsetY * scrollStepY) {
			scrollOffsetY = Math.min((cellPixels * game.cursorY + cellPixels / 2 + scrollPadY
					- screenHeight)
					/ scrollStepY, maxScrollY);
		} else if (cellPixels * game.cursorY - scrollPadY < scrollOffsetY * scrollStepY) {
			scrollOffsetY = Math.max((cellPixels * game.cursorY - scrollPadY)
					/ scrollStepY, minScrollY);
		}
	}

	/**
	 * Frame loop: each pass repaints and waits for paint to finish, so the game updates made in
	 * paint happen once per pass, then sleeps for delayMs. Splash states also hold their image for
	 * 2 seconds and then advance to the next named splash or to the title.
	 */
	public void run() {
		while (running) {
			if (repaintEnabled) {
				repaint();
				serviceRepaints();
				if (state == STATE_SPLASH_1) {
					if (!startBgName.equals(""))
						sleepMs(2000);
					if (!secondBgName.equals("")) {
						setState(STATE_SPLASH_2);
					} else if (!thirdBgName.equals("")) {
						setState(STATE_SPLASH_3);
					} else {
						setState(STATE_TITLE);
					}
				} else if (state == STATE_SPLASH_2) {
					if (!secondBgName.equals(""))
						sleepMs(2000);
					if (!thirdBgName.equals("")) {
						setState(STATE_SPLASH_3);
					} else {
						setState(STATE_TITLE);
					}
				} else if (state == STATE_SPLASH_3) {
					if (!thirdBgName.equals(""))
						sleepMs(2000);
					setState(STATE_TITLE);
				}

				sleepMs(delayMs);
			}
		}
	}

	/**
	 * An interruption is printed and cuts the sleep short.
	 */
	public void sleepMs(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the loop repainting while the canvas is hidden; showNotify turns repainting back on.
	 */
	protected void hideNotify() {
		repaintEnabled = false;
	}

	protected void showNotify() {
		repaintEnabled = true;
	}

}
