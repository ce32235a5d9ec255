/*
 * Persists game progress in MIDP record stores and runs the two-slot save and load screen. save
 * and load move one global record in the store "game": the option flag, the two slot labels, the
 * purchase arrays, the coin count, and per-slot level and map summaries. saveSlot and loadSlot
 * write and read a full game snapshot in "game1" or "game2". runSlotScreen polls keys and calls
 * saveSlot or loadSlot for the selected slot; after a successful save it relabels the slot and
 * calls save so the summary that paint shows is also on disk. The static savedNames array is the
 * shared state: an entry equal to messages[81] marks an empty slot, and resetSlots or load must
 * fill it before paint or runSlotScreen compares it.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * 存档管理：两个 RMS 存档槽位的保存、读取与选择界面。
 */
public final class AutoWalker {
    /**
     * Taken from game.engine in the constructor; supplies key input, texts and music, and holds
     * the purchase and scene arrays that get saved.
     */
    private Session engine;
    private GameWorld game;
    /**
     * Base record-store name: the global record lives in it directly, and slot n uses it with n
     * appended, e.g. "game" plus 2 gives "game2".
     */
    private String storeName;
    /**
     * Labels of the two slots, indexed by selected; static, so every instance shares them, and the
     * value messages[81] means the slot is empty.
     */
    protected static String[] savedNames;
    /**
     * Selected slot, 0 for the upper box and 1 for the lower; saveSlot and loadSlot receive it
     * plus one.
     */
    private int selected;
    /**
     * Inward shift of both separator lines in drawSeparator; while it is nonzero, paint also
     * leaves out the bottom prompt.
     */
    protected byte separatorOffset;
    /**
     * True while a save is pending or running, so paint shows the in-progress text instead of the
     * slot label.
     */
    private boolean saving = false;
    /**
     * Store read only by loadLegacy.
     */
    private String legacyStoreName;

    static {
        // Two entries are allocated but left null; resetSlots or load must fill them before any
        // equals call in paint or runSlotScreen.
        AutoWalker.savedNames = new String[2];
    }

    /** 初始化 AutoWalker，绑定游戏引用并重置状态。 */
    public AutoWalker(final GameWorld game) {
        this.storeName = "game";
        this.legacyStoreName = "games";
        this.game = game;
        this.engine = game.engine;
        this.separatorOffset = 0;
        this.selected = 0;
    }

    /** 将两个存档槽位标记为空。 */
    protected final void resetSlots() {
        // Both slots get the empty marker, so both boxes show the empty text until load or a
        // successful save relabels them.
        AutoWalker.savedNames[0] = this.game.messages[81];
        AutoWalker.savedNames[1] = this.game.messages[81];
    }

    /** 保存全局数据到 RMS：设置、槽位名称及两个槽位的摘要。 */
    final boolean save() {
        boolean result = false;
        Object o = null;
        // The record is built fully in memory first, so the store is rewritten with a single
        // addRecord.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            try {
                // This field order is the format load reads back. Array lengths go out as one
                // signed byte, so each array must hold at most 127 entries, or load will read back
                // a negative size.
                dataOutputStream.writeBoolean(this.engine.optionEnabled);
                dataOutputStream.writeUTF(AutoWalker.savedNames[0]);
                dataOutputStream.writeUTF(AutoWalker.savedNames[1]);
                dataOutputStream.writeByte(this.engine.purchaseStates.length);
                dataOutputStream.write(this.engine.purchaseStates);
                dataOutputStream.writeByte(this.engine.purchaseTimers.length);
                dataOutputStream.write(this.engine.purchaseTimers);
                dataOutputStream.writeShort(this.game.coinsEarned);
                dataOutputStream.writeByte(this.game.slotLevels.length);
                dataOutputStream.write(this.game.slotLevels);
                dataOutputStream.writeByte(this.game.slotMaps.length);
                dataOutputStream.write(this.game.slotMaps);
                // The old store is deleted only after every field is written. If the store does
                // not exist yet, the exception is printed and the save still goes on to create it.
                RecordStore.deleteRecordStore(this.storeName);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Opening with create=true after the delete gives a fresh store, so the global data is
            // normally its only record.
            final RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            store.addRecord(byteArray, 0, byteArray.length);
            store.closeRecordStore();
            // Reached only after addRecord and closeRecordStore both returned; an exception from
            // opening or adding leaves false.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 从 RMS 加载全局数据。 */
    final void load() {
        Object o = null;
        try {
            // create=true means a first run gets an empty store; the loop then does nothing and
            // the current values stay in place.
            final RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            // Record IDs start at 1, and every ID below getNextRecordID is tried. If several
            // records exist, each is applied in turn and the last one's fields win. A deleted ID
            // makes getRecordSize throw, which ends the walk through the outer catch.
            int recordId = 1;
            while (true) {
                if (recordId >= store.getNextRecordID()) {
                    break;
                }
                if (store.getRecordSize(recordId) > 0) {
                    final byte[] record = store.getRecord(recordId);
                    if (record != null) {
                        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record, 0, record.length);
                        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                        try {
                            // Reads mirror save's write order exactly; a failure part way is
                            // printed and leaves the fields read so far already assigned.
                            this.engine.optionEnabled = dataInputStream.readBoolean();
                            AutoWalker.savedNames[0] = dataInputStream.readUTF();
                            AutoWalker.savedNames[1] = dataInputStream.readUTF();
                            // Counts are signed bytes, so a saved length over 127 reads back
                            // negative and the array allocation throws into the catch below.
                            final byte flagCount = dataInputStream.readByte();
                            this.engine.purchaseStates = new byte[flagCount];
                            dataInputStream.read(this.engine.purchaseStates);
                            final byte valueCount = dataInputStream.readByte();
                            this.engine.purchaseTimers = new byte[valueCount];
                            dataInputStream.read(this.engine.purchaseTimers);
                            this.game.coinsEarned = dataInputStream.readShort();
                            final byte dirCount = dataInputStream.readByte();
                            this.game.slotLevels = new byte[dirCount];
                            dataInputStream.read(this.game.slotLevels);
                            final byte targetCount = dataInputStream.readByte();
                            this.game.slotMaps = new byte[targetCount];
                            dataInputStream.read(this.game.slotMaps);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        dataInputStream.close();
                    }
                }
                ++recordId;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 从 legacyStoreName 存档读取一个 short 值到 player.defaultFace。 */
    final void loadLegacy() {
        Object o = null;
        try {
            // Same record walk as load, but each record supplies only one short for
            // player.defaultFace, so the last readable record wins.
            final RecordStore store = RecordStore.openRecordStore(this.legacyStoreName, true);
            int recordId = 1;
            while (true) {
                if (recordId >= store.getNextRecordID()) {
                    break;
                }
                if (store.getRecordSize(recordId) > 0) {
                    final byte[] record = store.getRecord(recordId);
                    if (record != null) {
                        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record, 0, record.length);
                        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                        try {
                            // Read here as a two-byte short, whereas saveSlot and loadSlot store
                            // the same field as a single byte.
                            this.game.player.defaultFace = dataInputStream.readShort();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        dataInputStream.close();
                    }
                }
                ++recordId;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 存档管理主循环：处理方向键选择槽位、确认保存/加载/取消。返回用户操作结果码。 */
    final byte runSlotScreen(final boolean saveMode) {
        // The caller's screen state is kept so the exits can restore it; screenState holds 5 while
        // this loop runs.
        final byte previousState = GameUtil.screenState;
        GameUtil.screenState = 5;
        // Pending input is cleared before polling, so only presses made on this screen are
        // handled.
        this.engine.resetKeys();
        while (true) {
            // Polling loop: a zero key means nothing was pressed; each pass ends with flush and a
            // 50 ms sleep.
            final int key = this.engine.getKey();
            if (key != 0) {
                switch (key) {
                    // Confirm keys. Every branch below ends in return or break, so control never
                    // falls through into the cancel case.
                    case -6:
                    case -5:
                    case 53: {
                        boolean confirmed = false;
                        if (saveMode) {
                            // An occupied slot in save mode needs an overwrite confirmation.
                            // saving is set before the dialog, and cleared again if the player
                            // declines, which leaves the screen open.
                            if (!AutoWalker.savedNames[this.selected].equals(this.game.messages[81])) {
                                this.saving = true;
                                if (TextDialog.getInstance(this.game).showConfirm(this.engine.getText(4, 6), 3)) {
                                    confirmed = true;
                                }
                                else {
                                    this.saving = false;
                                }
                            }
                            else {
                                // An empty slot is saved without asking.
                                this.saving = true;
                                confirmed = true;
                            }
                            // Both a successful and a failed save return 2; only the dialog shown
                            // differs.
                            byte saveResult = 2;
                            if (confirmed) {
                                // Slot stores are numbered from 1, so selection 0 writes store
                                // name plus 1.
                                if (this.saveSlot(this.selected + 1)) {
                                    this.saving = false;
                                    TextDialog.getInstance(this.game).showWithImages(GameUtil.textLine(this.engine.texts[4], 4), null, 3);
                                    // The label is changed only after saveSlot succeeds. save then
                                    // writes it together with the slotLevels and slotMaps entries
                                    // that saveSlot just filled, so the on-disk summary matches
                                    // the new snapshot.
                                    AutoWalker.savedNames[this.selected] = this.game.messages[82 + this.selected];
                                    this.save();
                                }
                                else {
                                    this.saving = false;
                                    TextDialog.getInstance(this.game).showWithImages(this.engine.getText(4, 5), null, 3);
                                }
                                // Restores the caller state, clears input, sets dirtyFlags to 127
                                // and moves the selection back to the first slot for the next
                                // visit.
                                GameUtil.screenState = previousState;
                                this.engine.resetKeys();
                                this.game.dirtyFlags = 127;
                                this.selected = 0;
                                return saveResult;
                            }
                            break;
                        }
                        else {
                            // In load mode an empty slot only shows a message and keeps the screen
                            // open; an occupied one asks for confirmation first.
                            if (!AutoWalker.savedNames[this.selected].equals(this.game.messages[81])) {
                                if (TextDialog.getInstance(this.game).showConfirm(this.engine.getText(4, 8), 3)) {
                                    // restoring stays raised during loadSlot and is lowered again
                                    // on the paths that reach the common exit below.
                                    this.engine.restoring = true;
                                    byte loadResult = 1;
                                    if (!this.loadSlot(this.selected + 1)) {
                                        // A failed load from any screen state other than 100 sets
                                        // game.idle and returns 1 at once, skipping the restore
                                        // steps. From state 100 a message is shown instead and 2
                                        // is returned.
                                        if (previousState != 100) {
                                            this.game.idle = true;
                                            return 1;
                                        }
                                        TextDialog.getInstance(this.game).showWithImages(GameUtil.textLine(this.engine.texts[4], 2), null, 3);
                                        loadResult = 2;
                                    }
                                    this.engine.restoring = false;
                                    GameUtil.screenState = previousState;
                                    this.engine.resetKeys();
                                    this.game.dirtyFlags = 127;
                                    this.selected = 0;
                                    return loadResult;
                                }
                                break;
                            }
                            TextDialog.getInstance(this.game).showWithImages(GameUtil.textLine(this.engine.texts[4], 10), null, 3);
                            break;
                        }
                    }
                    // Cancel key: returns 0 after restoring the caller state, without touching
                    // either slot.
                    case -7: {
                        this.selected = 0;
                        GameUtil.screenState = previousState;
                        this.engine.resetKeys();
                        this.game.dirtyFlags = 127;
                        return 0;
                    }
                    case -2:
                    case -1:
                    case 50:
                    case 56: {
                        // Navigation keys change the selection through wrapIndex over two slots;
                        // input is cleared so one press moves once.
                        this.selected = GameUtil.wrapIndex(this.selected, 2, key, 2);
                        this.engine.resetKeys();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            this.engine.flush();
            GameUtil.sleep(50);
        }
    }

    /** 绘制存档管理界面：两个存档槽位摘要（等级/名称）。 */
    protected final void paint(final Graphics graphics) {
        final short width = GameUtil.screenWidth;
        // The whole screen is filled with the background before anything else is drawn.
        graphics.setColor(2296324);
        graphics.fillRect(0, 0, width, GameUtil.screenHeight);
        final short[] lowerBox = new short[2];
        // Both boxes are 120 wide and centred horizontally. The upper one spans from mid-height
        // minus 60 to minus 10, the lower from plus 10 to plus 60. For example, on a 240x320
        // screen boxX is 60, the upper top is 100 and the lower top is 170.
        final short boxX = (short)((GameUtil.screenWidth - 120) / 2);
        final short boxY = (short)(GameUtil.screenHeight / 2 - 60);
        lowerBox[0] = (short)((GameUtil.screenWidth - 120) / 2);
        lowerBox[1] = (short)(GameUtil.screenHeight / 2 + 10);
        // The selected box is outlined with colour 16777215 and the other with 7829367; the text
        // colours below follow the same choice.
        if (this.selected == 0) {
            graphics.setColor(7829367);
            graphics.drawRect(lowerBox[0], lowerBox[1], 120, 50);
            graphics.setColor(16777215);
            graphics.drawRect(boxX, boxY, 120, 50);
        }
        else {
            graphics.setColor(7829367);
            graphics.drawRect(boxX, boxY, 120, 50);
            graphics.setColor(16777215);
            graphics.drawRect(lowerBox[0], lowerBox[1], 120, 50);
        }
        // An occupied slot shows two lines, level then map name, split by equal gaps. For example,
        // font height 16 gives gap (50-32)/3 = 6, so the lines start at top+6 and top+28.
        if (!AutoWalker.savedNames[0].equals(this.game.messages[81])) {
            final String levelText = new StringBuffer().append(this.game.slotLevels[0]).toString();
            // The map name is line slotMaps[0] of texts[7]. slotLevels and slotMaps come from load
            // or from the last saveSlot.
            final String nameText = GameUtil.textLine(this.engine.texts[7], this.game.slotMaps[0]);
            final int gap = (50 - (GameUtil.font.getHeight() << 1)) / 3;
            if (this.selected == 0) {
                graphics.setColor(16777215);
                // Each string is centred by subtracting half its pixel width from the box centre
                // at boxX+60.
                graphics.drawString(new StringBuffer("等级").append(levelText).toString(), boxX + 60 - GameUtil.font.stringWidth(new StringBuffer("等级").append(levelText).toString()) / 2, boxY + gap, 0);
                graphics.drawString(nameText, boxX + 60 - GameUtil.font.stringWidth(nameText) / 2, boxY + (gap << 1) + GameUtil.font.getHeight(), 0);
            }
            else {
                graphics.setColor(7829367);
                graphics.drawString(new StringBuffer("等级").append(levelText).toString(), boxX + 60 - GameUtil.font.stringWidth(new StringBuffer("等级").append(levelText).toString()) / 2, boxY + gap, 0);
                graphics.drawString(nameText, boxX + 60 - GameUtil.font.stringWidth(nameText) / 2, boxY + (gap << 1) + GameUtil.font.getHeight(), 0);
            }
        }
        else if (this.selected == 0) {
            graphics.setColor(16777215);
            graphics.drawString(this.game.messages[81], boxX + 60 - GameUtil.font.stringWidth(this.game.messages[81]) / 2, boxY + 25 - GameUtil.font.getHeight() / 2, 0);
        }
        else {
            graphics.setColor(7829367);
            graphics.drawString(this.game.messages[81], boxX + 60 - GameUtil.font.stringWidth(this.game.messages[81]) / 2, boxY + 25 - GameUtil.font.getHeight() / 2, 0);
        }
        // The lower box repeats the same layout, with the colour choice reversed.
        if (!AutoWalker.savedNames[1].equals(this.game.messages[81])) {
            final String levelText2 = new StringBuffer().append(this.game.slotLevels[1]).toString();
            final String nameText2 = GameUtil.textLine(this.engine.texts[7], this.game.slotMaps[1]);
            final int gap2 = (50 - (GameUtil.font.getHeight() << 1)) / 3;
            if (this.selected == 0) {
                graphics.setColor(7829367);
                graphics.drawString(new StringBuffer("等级").append(levelText2).toString(), lowerBox[0] + 60 - GameUtil.font.stringWidth(new StringBuffer("等级").append(levelText2).toString()) / 2, lowerBox[1] + gap2, 0);
                graphics.drawString(nameText2, lowerBox[0] + 60 - GameUtil.font.stringWidth(nameText2) / 2, lowerBox[1] + (gap2 << 1) + GameUtil.font.getHeight(), 0);
            }
            else {
                graphics.setColor(16777215);
                graphics.drawString(new StringBuffer("等级").append(levelText2).toString(), lowerBox[0] + 60 - GameUtil.font.stringWidth(new StringBuffer("等级").append(levelText2).toString()) / 2, lowerBox[1] + gap2, 0);
                graphics.drawString(nameText2, lowerBox[0] + 60 - GameUtil.font.stringWidth(nameText2) / 2, lowerBox[1] + (gap2 << 1) + GameUtil.font.getHeight(), 0);
            }
        }
        else if (this.selected == 0) {
            graphics.setColor(7829367);
            graphics.drawString(this.game.messages[81], lowerBox[0] + 60 - GameUtil.font.stringWidth(this.game.messages[81]) / 2, lowerBox[1] + 25 - GameUtil.font.getHeight() / 2, 0);
        }
        else {
            graphics.setColor(16777215);
            graphics.drawString(this.game.messages[81], lowerBox[0] + 60 - GameUtil.font.stringWidth(this.game.messages[81]) / 2, lowerBox[1] + 25 - GameUtil.font.getHeight() / 2, 0);
        }
        // The bottom prompt, placed at three quarters of the screen height, is drawn only while no
        // dialog lines are up and separatorOffset is zero.
        if (TextDialog.lines == null && this.separatorOffset == 0) {
            graphics.setColor(16777215);
            if (!this.saving) {
                // Shows messages[82 + selected], the same entry that becomes the slot's label when
                // a save there succeeds.
                graphics.drawString(this.game.messages[82 + this.selected], width / 2 - GameUtil.font.stringWidth(this.game.messages[82 + this.selected]) / 2, GameUtil.screenHeight - GameUtil.screenHeight / 4, 0);
            }
            else {
                graphics.drawString("保存中...", width / 2 - GameUtil.font.stringWidth("保存中...") / 2, GameUtil.screenHeight - GameUtil.screenHeight / 4, 0);
            }
        }
        ItemMenu.drawLabels(graphics, "确定", "返回", 5, GameUtil.screenHeight, 16777215);
    }

    /** 在指定位置绘制上下两条水平线。 */
    final void drawSeparator(final Graphics graphics, final int left, final int top, final int right) {
        // The two lines are symmetric about the middle of a text line starting at top, barHeight
        // apart, each moved inward by separatorOffset. For example, barHeight 20, offset 4, font
        // height 16 and top 0 give lines at y 2 and 14.
        final int centerY = top + GameUtil.font.getHeight() / 2;
        graphics.setColor(16777215);
        graphics.drawLine(left, centerY - GameUtil.barHeight / 2 + this.separatorOffset, right, centerY - GameUtil.barHeight / 2 + this.separatorOffset);
        graphics.drawLine(left, centerY + GameUtil.barHeight / 2 - this.separatorOffset, right, centerY + GameUtil.barHeight / 2 - this.separatorOffset);
    }

    /** 保存单个存档槽位：序列化当前游戏状态到目标槽位。 */
    private boolean saveSlot(final int slot) {
        // Becomes true once the snapshot record is added; an exception while opening or adding the
        // record leaves false, and nothing is printed.
        boolean result = false;
        Object o = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            try {
                // This write order is the slot format. loadSlot must read in exactly this order
                // and with its fixed row widths: 5 for task rows and stacks, 10 for equipment and
                // items, 4 for cost rows, 2 for achievement rows, 8 for achievementPeak and 6 for
                // shortcuts.
                GameUtil.writeArray(dataOutputStream, this.game.counters, 1);
                for (int i = 0; i < this.game.levelFlags.length; ++i) {
                    // A null level entry is written as length 0, which loadSlot turns back into
                    // null; a non-null empty array therefore also loads as null.
                    if (this.game.levelFlags[i] == null) {
                        dataOutputStream.writeByte(0);
                    }
                    else {
                        dataOutputStream.writeByte(this.game.levelFlags[i].length);
                        dataOutputStream.write(this.game.levelFlags[i]);
                    }
                }
                dataOutputStream.writeByte(this.game.taskProgress.length);
                for (int i = 0; i < this.game.taskProgress.length; ++i) {
                    dataOutputStream.write(this.game.taskProgress[i]);
                }
                this.game.player.writeState(dataOutputStream);
                // The sprite count goes out as a short, followed by each Actor's own state, so
                // loadSlot can rebuild the list before reading the inventory.
                dataOutputStream.writeShort((short)this.game.spriteList.size());
                for (int i = 0; i < this.game.spriteList.size(); ++i) {
                    ((Actor)this.game.spriteList.elementAt(i)).writeState(dataOutputStream);
                }
                dataOutputStream.write(this.game.player.shortcuts);
                dataOutputStream.writeByte(this.game.player.equipment.length);
                for (int i = 0; i < this.game.player.equipment.length; ++i) {
                    dataOutputStream.write(this.game.player.equipment[i]);
                }
                // The item count is cast to byte and read back as a signed byte, so it has to stay
                // at most 127 to survive the round trip.
                dataOutputStream.writeByte((byte)this.game.player.items.size());
                for (int i = 0; i < this.game.player.items.size(); ++i) {
                    dataOutputStream.write((byte[])this.game.player.items.elementAt(i));
                }
                dataOutputStream.writeByte((byte)this.game.player.stacks.length);
                for (int i = 0; i < this.game.player.stacks.length; ++i) {
                    dataOutputStream.write(this.game.player.stacks[i]);
                }
                dataOutputStream.writeByte((byte)this.game.player.seenFlags.length);
                dataOutputStream.write(this.game.player.seenFlags);
                GameUtil.writeArray(dataOutputStream, this.game.player.experience, 1);
                dataOutputStream.writeShort(this.game.player.skillPoints);
                dataOutputStream.writeShort(this.game.player.statPoints);
                dataOutputStream.writeByte(this.game.achievementLevels.length);
                int levelIndex = 0;
                while (levelIndex < this.game.achievementLevels.length) {
                    dataOutputStream.write(this.game.achievementLevels[levelIndex]);
                    ++levelIndex;
                }
                dataOutputStream.write(this.game.achievementPeak);
                dataOutputStream.writeShort(this.game.normalKills);
                dataOutputStream.writeShort(this.game.orcKills);
                dataOutputStream.writeShort(this.game.undeadKills);
                dataOutputStream.writeShort(this.game.skeletonKills);
                dataOutputStream.writeShort(this.game.potionsUsed);
                dataOutputStream.writeByte(this.game.player.defaultFace);
                dataOutputStream.writeByte(this.game.player.selectedSlot);
                dataOutputStream.writeInt(this.game.player.gold);
                dataOutputStream.writeByte(this.game.player.comboStep);
                dataOutputStream.writeByte(this.game.levelId);
                dataOutputStream.writeByte(this.game.player.costTable.length);
                int costIndex = 0;
                while (costIndex < this.game.player.costTable.length) {
                    dataOutputStream.write(this.game.player.costTable[costIndex]);
                    ++costIndex;
                }
                dataOutputStream.writeByte(this.game.player.activeEntry);
                // The track is stored plus one, and loadSlot plays the read value minus one; e.g.
                // track 0 is stored as 1 and replayed as 0.
                dataOutputStream.writeByte(this.engine.musicTrack + 1);
                dataOutputStream.writeByte(this.engine.musicLoops);
                dataOutputStream.writeByte(this.engine.sceneFlags.length);
                dataOutputStream.write(this.engine.sceneFlags);
                // packedState(0, 0, false) yields one int that loadSlot hands back through
                // packedState(0, value, true) after the sprites are rebuilt.
                dataOutputStream.writeInt(this.game.packedState(0, 0, false));
                dataOutputStream.writeByte(this.engine.gameMode);
                dataOutputStream.writeBoolean(EventManager.mounted);
                dataOutputStream.writeShort(this.game.player.rangeValue);
                // The slot-screen summary is recorded only in memory here; it reaches disk when
                // runSlotScreen calls save after a success.
                this.game.slotLevels[slot - 1] = this.game.player.state[5];
                this.game.slotMaps[slot - 1] = this.game.levelId;
                dataOutputStream.writeBoolean(this.game.dirty);
                dataOutputStream.writeByte(this.game.level43Visits);
                // The slot's store is deleted once the snapshot bytes are complete and is then
                // recreated below to hold the new record.
                RecordStore.deleteRecordStore(new StringBuffer(String.valueOf(this.storeName)).append(slot).toString());
            } catch (Exception ex) {}
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            final RecordStore store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(this.storeName)).append(slot).toString(), true);
            // finally closes the store even when addRecord throws; the exception still reaches the
            // outer catch, so result stays false.
            try {
                store.addRecord(byteArray, 0, byteArray.length);
            } finally {
                store.closeRecordStore();
            }
            result = true;
        } catch (Exception e) {}
        return result;
    }

    /** 从指定槽位加载存档：读取游戏状态并应用。 */
    private boolean loadSlot(final int slot) {
        // initSystems runs before anything is read, so even a failed load leaves the systems
        // freshly initialised.
        this.game.initSystems();
        boolean result = false;
        Object o = null;
        try {
            // loading is set before reading and is not cleared anywhere in this method.
            this.game.loading = true;
            // create=true means a missing slot gives an empty store; the loop then finds nothing
            // and false is returned.
            final RecordStore store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(this.storeName)).append(slot).toString(), true);
            int recordId = 1;
            while (true) {
                if (recordId >= store.getNextRecordID()) {
                    break;
                }
                if (store.getRecordSize(recordId) > 0) {
                    final byte[] record = store.getRecord(recordId);
                    if (record != null) {
                        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record, 0, record.length);
                        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                        try {
                            this.game.counters = (int[])GameUtil.readArray(dataInputStream, 0, 1);
                            int i = 0;
                            // levelFlags keeps its current length; only its entries are replaced,
                            // with length 0 meaning null.
                            while (i < this.game.levelFlags.length) {
                                final byte length = dataInputStream.readByte();
                                if (length == 0) {
                                    this.game.levelFlags[i] = null;
                                }
                                else {
                                    this.game.levelFlags[i] = new byte[length];
                                    dataInputStream.read(this.game.levelFlags[i]);
                                }
                                ++i;
                            }
                            final byte taskCount = dataInputStream.readByte();
                            // Each task row is fixed at 5 bytes, which must match the row length
                            // saveSlot wrote.
                            this.game.taskProgress = new byte[taskCount][5];
                            int j = 0;
                            while (j < taskCount) {
                                dataInputStream.read(this.game.taskProgress[j]);
                                ++j;
                            }
                            this.game.idle = false;
                            // A new player object replaces the old one before its state is read.
                            this.game.player = new Map(this.game);
                            this.game.player.readState(dataInputStream);
                            // The level is loaded from packedState index 2 before the sprites are
                            // read. If loadLevel returns false, the rest of the record is skipped
                            // and result stays false.
                            if (this.game.loadLevel(this.game.packedState(2, 0, false), -1, -1, 0, true)) {
                                final int unitCount = dataInputStream.readShort();
                                int k = 0;
                                while (k < unitCount) {
                                    this.game.spriteList.addElement(new Actor(this.game));
                                    ((Actor)this.game.spriteList.elementAt(k)).readState(dataInputStream);
                                    // A sprite with a negative spriteIndex gets no frames from
                                    // engine.sprites.
                                    if (((Actor)this.game.spriteList.elementAt(k)).spriteIndex >= 0) {
                                        ((Actor)this.game.spriteList.elementAt(k)).frames = this.engine.sprites[((Actor)this.game.spriteList.elementAt(k)).spriteIndex];
                                    }
                                    ++k;
                                }
                                this.game.player.shortcuts = new byte[6];
                                dataInputStream.read(this.game.player.shortcuts);
                                final int slotCount = dataInputStream.readByte();
                                this.game.player.equipment = new byte[slotCount][10];
                                int slotIndex = 0;
                                while (slotIndex < this.game.player.equipment.length) {
                                    dataInputStream.read(this.game.player.equipment[slotIndex]);
                                    ++slotIndex;
                                }
                                // Slot image 9 is chosen from the first byte of the first
                                // equipment row: value 1 gives image 9, value 2 gives 10.
                                this.engine.setSlotImage(9, this.game.player.equipment[0][0] - 1 + 9);
                                final int itemCount = dataInputStream.readByte();
                                this.game.player.items = new Vector<byte[]>(itemCount);
                                int itemIndex = 0;
                                while (itemIndex < itemCount) {
                                    final byte[] entry = new byte[10];
                                    dataInputStream.read(entry);
                                    this.game.player.items.addElement(entry);
                                    ++itemIndex;
                                }
                                final int stackCount = dataInputStream.readByte();
                                this.game.player.stacks = new byte[stackCount][5];
                                int stackIndex = 0;
                                while (stackIndex < this.game.player.stacks.length) {
                                    dataInputStream.read(this.game.player.stacks[stackIndex]);
                                    ++stackIndex;
                                }
                                final int seenCount = dataInputStream.readByte();
                                this.game.player.seenFlags = new byte[seenCount];
                                dataInputStream.read(this.game.player.seenFlags);
                                this.game.player.experience = (int[])GameUtil.readArray(dataInputStream, 0, 1);
                                this.game.player.skillPoints = dataInputStream.readShort();
                                this.game.player.statPoints = dataInputStream.readShort();
                                final int levelCount = dataInputStream.readByte();
                                this.game.achievementLevels = new byte[levelCount][2];
                                int levelIndex = 0;
                                while (levelIndex < this.game.achievementLevels.length) {
                                    dataInputStream.read(this.game.achievementLevels[levelIndex]);
                                    ++levelIndex;
                                }
                                this.game.achievementPeak = new byte[8];
                                dataInputStream.read(this.game.achievementPeak);
                                this.game.normalKills = dataInputStream.readShort();
                                this.game.orcKills = dataInputStream.readShort();
                                this.game.undeadKills = dataInputStream.readShort();
                                this.game.skeletonKills = dataInputStream.readShort();
                                this.game.potionsUsed = dataInputStream.readShort();
                                this.game.player.defaultFace = dataInputStream.readByte();
                                this.game.player.selectedSlot = dataInputStream.readByte();
                                this.game.player.gold = dataInputStream.readInt();
                                this.game.player.comboStep = dataInputStream.readByte();
                                this.game.levelId = dataInputStream.readByte();
                                final int costCount = dataInputStream.readByte();
                                this.game.player.costTable = new byte[costCount][4];
                                int costIndex = 0;
                                while (costIndex < this.game.player.costTable.length) {
                                    dataInputStream.read(this.game.player.costTable[costIndex]);
                                    ++costIndex;
                                }
                                this.game.player.activeEntry = dataInputStream.readByte();
                                // musicTrack keeps the stored plus-one value; playback uses that
                                // value minus one.
                                this.engine.musicTrack = dataInputStream.readByte();
                                this.engine.musicLoops = dataInputStream.readByte();
                                this.engine.playMusic(this.engine.musicTrack - 1, this.engine.musicLoops);
                                final int sceneFlagCount = dataInputStream.readByte();
                                this.engine.sceneFlags = new byte[sceneFlagCount];
                                dataInputStream.read(this.engine.sceneFlags);
                                // This packed int is applied only after the camera and the draw
                                // order are rebuilt below.
                                final int statValue = dataInputStream.readInt();
                                final short[] scroll = new short[2];
                                // The camera target is the player's position offset by the
                                // directions entry that state[9] selects, converted to screen
                                // coordinates.
                                this.game.mapToScreen(this.game.player.state[0] + GameWorld.directions[this.game.player.state[9]][0], this.game.player.state[1] + GameWorld.directions[this.game.player.state[9]][1], scroll);
                                this.game.scrollX = scroll[0];
                                this.game.scrollY = scroll[1];
                                this.game.updateCamera(this.game.scrollX, this.game.scrollY, false, true);
                                // The draw-order list is rebuilt from scratch, with the player
                                // first and then every loaded sprite.
                                this.game.sortedSprites.removeAllElements();
                                this.game.addSortedSprite(this.game.player);
                                int spriteIndex = 0;
                                while (spriteIndex < this.game.spriteList.size()) {
                                    this.game.addSortedSprite((Actor)this.game.spriteList.elementAt(spriteIndex));
                                    ++spriteIndex;
                                }
                                this.game.packedState(0, statValue, true);
                                this.engine.gameMode = dataInputStream.readByte();
                                EventManager.mounted = dataInputStream.readBoolean();
                                this.game.player.rangeValue = dataInputStream.readShort();
                                this.game.dirty = dataInputStream.readBoolean();
                                this.game.level43Visits = dataInputStream.readByte();
                                // The achievement check on the last index runs only after every
                                // field is in place, and only then does result become true.
                                this.game.checkAchievement(this.game.achievementCount - 1, false);
                                result = true;
                            }
                        } catch (Exception ex) {}
                        dataInputStream.close();
                        // 只读取第一条有效记录
                        break;
                    }
                }
                ++recordId;
            }
            // Reached whether or not a record was found; the store is always closed unless an
            // earlier call threw.
            store.closeRecordStore();
        } catch (Exception e) {}
        return result;
    }
}
