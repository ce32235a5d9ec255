/*
 * Draws a vertical strip of page slots over the menu sprite and hosts one sub-page at a time,
 * chosen by pageIndex. Only the page for the current index is built; moving the selection drops
 * the old page reference and builds the new one in createPage. While the static focused flag is
 * set, keys go to the open page; otherwise they move the selection, give the page focus or close
 * the menu. A positive static startPage makes the next MenuScreen open straight onto that page
 * with focus.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Advanced menu screen with side-scroller that contains
 * all other smaller menu windows.
 */
public final class MenuScreen extends ItemMenu{
	/**
	 * slotCount is the number of selectable slots; slotSpacing is the vertical gap between slots,
	 * taken from the menu sprite's layout.
	 */
	private int slotCount, slotSpacing;
	private short[] slotOrigin;
	
	//	Static
	static boolean focused;
	/**
	 * Static, so focus and the start page outlive a single MenuScreen instance.
	 */
	static short startPage;
	
	//	Optimize loading to access only one window at a time
	private StatusScreen
		statusPage;
	private ItemMenu2
		itemPage;
	private TalentScreen
		talentPage;
	private TaskListView
		taskPage;
	private SkillPanel
		mapPage;
	private UpgradeView
		achievementPage;
	private MusicOptionView
		systemPage;
	private ShopMenu
		secretPage;

	public MenuScreen(GameWorld game){
		super(game);
		this.engine = game.engine;
		try{
			slotCount = 7;
			slotOrigin = new short[2];
			slotOrigin = engine.layoutPosition(null, engine.menuSprite, (GameUtil.screenWidth / 2), (GameUtil.screenHeight / 2), 0, 0);
			// Spacing is the y of layout element 1 minus the y of element 0, e.g. 58 - 40 gives 18
			// pixels per slot.
			slotSpacing = engine.layoutPosition(null, engine.menuSprite, (GameUtil.screenWidth / 2), (GameUtil.screenHeight / 2), 0, 1)[1] - slotOrigin[1];

			// A positive startPage reopens that page already focused; otherwise startPage is reset
			// to 0 and the slot strip keeps focus.
			if (startPage > 0){
				pageIndex = (byte) startPage;
				focused = true;
			}else{
				startPage = 0;
				focused = false;
			}

			createPage();
		}catch (Exception e){e.printStackTrace();}
	}

	final void paint(Graphics g){
		try{
			// Draw scroller
			engine.drawImage(g, engine.menuSprite, (GameUtil.screenWidth / 2), (GameUtil.screenHeight / 2),
					pageIndex, -1, null);

			// Loop through each of the available options from the scroller
			for (int i = 0; i < slotCount; i++){
				// If the current scrollItem iteration is the same as the current selection
				// move the option by 5 pixels
				engine.drawImage(g, engine.menuSprite,
						slotOrigin[0] - 2 + ((pageIndex == i) ? 5 : 0),
						slotOrigin[1] + (i * slotSpacing),
						10, i, null);
			}

			// A failing page paint is caught here, so it is reported apart from a failure drawing
			// the scroller.
			try{
				switch (pageIndex){
				case 0:
					statusPage.paint(g);
					break;
				case 1:
					itemPage.paint(g);
					break;
				case 2:
					talentPage.paint(g);
					break;
				case 3:
					taskPage.paint(g);
					break;
				case 4:
					mapPage.paint(g);
					break;
				case 5:
					achievementPage.paint(g);
					break;
				case 6:
					systemPage.paint(g);
					break;
				case 7:
					secretPage.paint(g);
					break;
				}
			}catch(Exception e){e.printStackTrace();}
		}catch (Exception e){e.printStackTrace();}
	}

	/**
	 * When focused, every key goes to the open page and the method returns before openPage and
	 * dirtyFlags are touched.
	 */
	final void handleKey(int keyCode, int section){
		if (focused){
			switch (pageIndex){
			case 0:
				statusPage.handleKey(keyCode, section);
				break;
			case 1:
				itemPage.handleKey(keyCode, section);
				break;
			case 2:
				talentPage.handleKey(keyCode, section);
				break;
			case 3:
				taskPage.handleKey(keyCode, section);
				break;
			case 4:
				mapPage.handleKey(keyCode, section);
				break;
			case 5:
				achievementPage.handleKey(keyCode, section);
				break;
			case 6:
				systemPage.handleKey(keyCode, section);
				break;
			case 7:
				secretPage.handleKey(keyCode, section);
				break;
			}
			return;
		}

		switch (keyCode){
		// Closes the menu and clears startPage, so the next opening starts unfocused.
		case -7:
			game.shaking = false;
			closePage();
			startPage = 0;
			engine.flush();
			break;
		case -6:
		case -5:
		case 53:
			if (!focused)
				focused = true;
			engine.flush();
			break;
		// Navigation keys drop the current page, step the index with wrapping and build the page
		// for the new slot.
		case -2:
		case -1:
		case 50:
		case 56:
			switch (pageIndex){
			case 0:
				statusPage = null;
				break;
			case 1:
				itemPage = null;
				break;
			case 2:
				talentPage = null;
				break;
			case 3:
				taskPage = null;
				break;
			case 4:
				mapPage = null;
				break;
			case 5:
				achievementPage = null;
				break;
			case 6:
				systemPage = null;
				break;
			case 7:
				secretPage = null;
				break;
			}
			pageIndex = (byte) GameUtil.wrapIndex(pageIndex,
					slotCount,
					keyCode,
					6);
			// An index past the last slot falls back to slot 0.
			if ((byte) pageIndex > (slotCount - 1))
				pageIndex = 0;
			
			createPage();
			engine.flush();
			break;
		}

		// Reached for every unfocused key, including ones no case matches.
		openPage = 8;
		game.dirtyFlags |= 1;
	}

	private void createPage(){
		switch (pageIndex){
		case 0:
			statusPage = new StatusScreen(game);
			break;
		case 1:
			itemPage = new ItemMenu2(game);
			break;
		case 2:
			talentPage = new TalentScreen(game);
			break;
		case 3:
			// The task list also receives this menu.
			taskPage = new TaskListView(game, this);
			break;
		case 4:
			mapPage = new SkillPanel(game);
			break;
		case 5:
			achievementPage = new UpgradeView(game);
			break;
		case 6:
			systemPage = new MusicOptionView(game);
			break;
		case 7:
			secretPage = new ShopMenu(game);
			break;
		}
	}
}
