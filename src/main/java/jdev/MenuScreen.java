package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Advanced menu screen with side-scroller that contains
 * all other smaller menu windows.
 */
public final class MenuScreen extends ItemMenu{
	private int slotCount, slotSpacing;
	private short[] slotOrigin;
	
	//	Static
	static boolean resumed;
	static short savedIndex;
	
	//	Optimize loading to access only one window at a time
	private StatusScreen
		panel0;
	private ItemMenu2
		panel1;
	private TalentScreen
		panel2;
	private TaskListView
		panel3;
	private SkillPanel
		panel4;
	private UpgradeView
		panel5;
	private MusicOptionView
		panel6;
	private ShopMenu
		panel7;

	public MenuScreen(GameWorld game){
		super(game);
		this.engine = game.engine;
		try{
			slotCount = 7;
			slotOrigin = new short[2];
			slotOrigin = engine.layoutPosition(null, engine.menuSprite, (GameUtil.screenWidth / 2), (GameUtil.screenHeight / 2), 0, 0);
			slotSpacing = engine.layoutPosition(null, engine.menuSprite, (GameUtil.screenWidth / 2), (GameUtil.screenHeight / 2), 0, 1)[1] - slotOrigin[1];

			if (savedIndex > 0){
				pageIndex = (byte) savedIndex;
				resumed = true;
			}else{
				savedIndex = 0;
				resumed = false;
			}

			createPanel();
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

			try{
				switch (pageIndex){
				case 0:
					panel0.paint(g);
					break;
				case 1:
					panel1.paint(g);
					break;
				case 2:
					panel2.paint(g);
					break;
				case 3:
					panel3.paint(g);
					break;
				case 4:
					panel4.paint(g);
					break;
				case 5:
					panel5.paint(g);
					break;
				case 6:
					panel6.paint(g);
					break;
				case 7:
					panel7.paint(g);
					break;
				}
			}catch(Exception e){e.printStackTrace();}
		}catch (Exception e){e.printStackTrace();}
	}

	final void onSizeChanged(int keyCode, int section){
		if (resumed){
			switch (pageIndex){
			case 0:
				panel0.onSizeChanged(keyCode, section);
				break;
			case 1:
				panel1.onSizeChanged(keyCode, section);
				break;
			case 2:
				panel2.onSizeChanged(keyCode, section);
				break;
			case 3:
				panel3.onSizeChanged(keyCode, section);
				break;
			case 4:
				panel4.onSizeChanged(keyCode, section);
				break;
			case 5:
				panel5.onSizeChanged(keyCode, section);
				break;
			case 6:
				panel6.onSizeChanged(keyCode, section);
				break;
			case 7:
				panel7.onSizeChanged(keyCode, section);
				break;
			}
			return;
		}

		switch (keyCode){
		case -7:
			game.shaking = false;
			clearSelection();
			savedIndex = 0;
			engine.flush();
			break;
		case -6:
		case -5:
		case 53:
			if (!resumed)
				resumed = true;
			engine.flush();
			break;
		case -2:
		case -1:
		case 50:
		case 56:
			switch (pageIndex){
			case 0:
				panel0 = null;
				break;
			case 1:
				panel1 = null;
				break;
			case 2:
				panel2 = null;
				break;
			case 3:
				panel3 = null;
				break;
			case 4:
				panel4 = null;
				break;
			case 5:
				panel5 = null;
				break;
			case 6:
				panel6 = null;
				break;
			case 7:
				panel7 = null;
				break;
			}
			pageIndex = (byte) GameUtil.wrapIndex(pageIndex,
					slotCount,
					keyCode,
					6);
			if ((byte) pageIndex > (slotCount - 1))
				pageIndex = 0;
			
			createPanel();
			engine.flush();
			break;
		}

		selectedIndex = 8;
		game.dirtyFlags |= 1;
	}

	private void createPanel(){
		switch (pageIndex){
		case 0:
			panel0 = new StatusScreen(game);
			break;
		case 1:
			panel1 = new ItemMenu2(game);
			break;
		case 2:
			panel2 = new TalentScreen(game);
			break;
		case 3:
			panel3 = new TaskListView(game, this);
			break;
		case 4:
			panel4 = new SkillPanel(game);
			break;
		case 5:
			panel5 = new UpgradeView(game);
			break;
		case 6:
			panel6 = new MusicOptionView(game);
			break;
		case 7:
			panel7 = new ShopMenu(game);
			break;
		}
	}
}
