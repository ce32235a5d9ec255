/*
 * Runs the game's scripts and drives NPC behaviour. Scripts are arrays of packed 32-bit words.
 * Each word carries a group, a frame filter, an opcode and its arguments. The words run dialogue,
 * map changes, loot, flags, camera pans and branches. Branch opcodes re-enter runScript on the
 * same array with group 9 or 10 (or 11 for menu choices), so one array holds both the "then" and
 * the "else" words. The AI half is a per-actor state machine kept in state[29]: wander, patrol,
 * wind-up and engage. In the engage phase chooseSkill picks a skill, queueSkill stores its steps,
 * and startQueuedStep plays them one at a time, gated by the countdown in state[38]. advanceFrame
 * and panCamera block the caller and tick the world one frame at a time with a 50 ms sleep per
 * frame.
 */
package jdev;

import java.util.Vector;

/**
 * Holds the world and the engine it came with. Every method works on game.player, game.spriteList
 * and the Actor state arrays rather than on state of its own, apart from the one-shot hint flag.
 */
public final class ActionRunner {
    /**
     * Copied from worldRef.engine once, in the constructor, and never refreshed afterwards.
     */
    private Session engine;
    private GameWorld game;
    /**
     * Read and set only by opcode 4, sub-op 3. Once set, it stays set for the life of this runner.
     */
    private boolean unlockHintShown;

    public ActionRunner(GameWorld worldRef) {
        unlockHintShown = false; // 解锁提示只显示一次
        this.game = worldRef;
        // Cached from the world so later calls can reach key resets, sprites, pause and
        // return-section fields directly.
        this.engine = worldRef.engine;
    }

    /**
     * Interprets every word of scriptData in order and runs only the words whose group equals
     * filterGroup and whose frame filter is 0 or equal to scriptState. Returns true straight away
     * when a map change runs; otherwise returns true only if at least one group-4 word matched.
     * dataB is never read here and is only passed on to nested calls. stringTable is indexed by
     * the text and prompt fields, so those indices must lie inside it.
     */
    final boolean runScript(int[] scriptData, int filterGroup, int scriptState, int dataB, String[] stringTable, Actor actor) {
        // A null script runs nothing. A scriptState of 7 skips the whole array, whatever its words
        // contain.
        if (scriptData == null || scriptState == 7) return false;
        boolean handled = false;
        for (int i = 0; i < scriptData.length; i++) {
            // 帧过滤：匹配组类型和子ID
            int groupId = scriptData[i] >> 28 & 0xf;
            int frameFilter = scriptData[i] >> 24 & 0xf;
            // 匹配条件：组要对 + (过滤器=0 或 过滤器=请求A)
            if (groupId != filterGroup) continue;
            // A filter of 0 matches any scriptState. Example: with scriptState 2, words with
            // filter 0 or 2 run and words with filter 1 are skipped.
            if (frameFilter != 0 && frameFilter != scriptState) continue;

            // This reset runs before every matching group-4 word, not once per call. The player's
            // action is changed only when it has no pending waypoints and state[10] is not 2.
            if (filterGroup == 4) {
                // 重置移动状态
                if (game.player.waypoints.size() == 0
                        && game.player.state[10] != 2) {
                    // mounted 时用动作 12，否则普通站立(0)
                    game.player.setAction(game.player.state[9],
                            game.player.state[11],
                            EventManager.mounted ? 12 : 0);
                }
                // Clears the engine's key state each time a group-4 word is reached.
                engine.resetKeys();
                handled = true;
            }
            // Opcodes 0-14 have handlers. Opcode 15 falls through the switch and does nothing.
            switch (scriptData[i] >> 20 & 0xf) {
                case 0:// 文本展示
                    // The text index is 6 bits wide (0-63) and the display mode is 4 bits. Modes
                    // other than 1, 2, 3, 4 and 6 show nothing, but the dialog is still reset
                    // below.
                    int textIndex = scriptData[i] >> 14 & 0x3f;
                    int displayMode = scriptData[i] >> 10 & 0xf;
                    // 分割字符串
                    String[] textLines = GameUtil.split(stringTable[textIndex], '\n');
                    // 分情况展示文本内容
                    switch (displayMode) {
                        // Modes 1, 2 and 6 show the lines one after another with speaker markup.
                        // Only mode 1 stops early once game.skipping becomes true; modes 2 and 6
                        // always show every line.
                        case 1:
                        case 2:
                        case 6:
                            for (int lineIdx = 0; lineIdx < textLines.length && (!game.skipping || displayMode != 1); lineIdx++) {
                                short[] speakerImage = null;
                                // Each line must hold at least one character, because its first
                                // character is read to detect markup.
                                char firstChar = textLines[lineIdx].charAt(0);
                                int layoutStyle = 0;
                                int portraitIndex = 0;
                                int npcId = 0;
                                // 人物动画标识
                                if (firstChar == '@' || firstChar == '^') {
                                    String npcIdStr;
                                    textLines[lineIdx] = textLines[lineIdx].substring(1);
                                    if (firstChar == '@') {
                                        // The two-digit layout value is stored into the dialog as
                                        // its speakerSide byte. Only '@' lines change it.
                                        layoutStyle = Integer.parseInt(textLines[lineIdx].substring(0, 2));
                                        textLines[lineIdx] = textLines[lineIdx].substring(2);
                                        portraitIndex = Integer.parseInt(textLines[lineIdx].substring(0, 1));
                                        TextDialog.getInstance(game).speakerSide = (byte) layoutStyle;
                                        textLines[lineIdx] = textLines[lineIdx].substring(1);
                                        // 读取角色头像
                                        if (portraitIndex > 0) {
                                            int portraitSheet = 0;
                                            for (int tIdx = 0; tIdx < game.spriteSets[1].length; tIdx++) {
                                                short tileId = game.spriteSets[1][tIdx];
                                                int typeFlags = engine.spriteTypes[tileId];
                                                // tileset 是否为角色图片
                                                if ((typeFlags >> 4 & 0x3f) != 51) continue;
                                                portraitSheet = tIdx;
                                                break;
                                            }
                                            speakerImage = engine.sprites[game.spriteSets[1][portraitSheet]][portraitIndex - 1];
                                        }
                                    }
                                    // 镜头移向说话者
                                    if (textLines[lineIdx].charAt(0) == '$') {
                                        textLines[lineIdx] = textLines[lineIdx].substring(1);
                                        npcIdStr = textLines[lineIdx].substring(0, 2);
                                        // Two digits are tried first, and one digit on a parse
                                        // failure. Example: "$12Hi" gives speaker 12 and text
                                        // "Hi". "$5Hi" fails on "5H", so it gives speaker 5 and
                                        // text "Hi".
                                        try {
                                            npcId = (byte) Integer.parseInt(npcIdStr);
                                            textLines[lineIdx] = textLines[lineIdx].substring(2);
                                        } catch (Exception e) {
                                            npcId = (byte) Integer.parseInt(textLines[lineIdx].substring(0, 1));
                                            textLines[lineIdx] = textLines[lineIdx].substring(1);
                                        }
                                        // Speaker 1 pans the camera to the player. Speaker 0
                                        // matches no actor, so the camera stays put. Any other id
                                        // pans to the first actor in spriteList whose state[13]
                                        // equals it, at 8 pixels per frame.
                                        if (npcId != 1) {
                                            for (int spIdx = 0; spIdx < game.spriteList.size(); spIdx++) {
                                                Actor unit = (Actor) game.spriteList.elementAt(spIdx);
                                                if (npcId != 0 && unit.state[13] == npcId) {
                                                    panCamera(game.scrollX, game.scrollY, unit.attributes[0], unit.attributes[1], 8);
                                                    break;
                                                }
                                            }
                                        } else {
                                            panCamera(game.scrollX, game.scrollY, game.player.attributes[0], game.player.attributes[1], 8);
                                        }
                                    }
                                    // 提取对话人物名字
                                    for (int cIdx = 0; cIdx < textLines[lineIdx].length(); cIdx++) {
                                        char currentChar = textLines[lineIdx].charAt(cIdx);
                                        if (currentChar == ':') {
                                            TextDialog.getInstance(game).title = textLines[lineIdx].substring(0, cIdx);
                                            // 切掉名字，剩余文本内容
                                            textLines[lineIdx] = textLines[lineIdx].substring(cIdx + 1);
                                            break;
                                        }
                                    }
                                }
                                // Set before each line so that every line can be skipped
                                // individually.
                                game.skipEnabled = true;
                                // 展示文本
                                TextDialog.getInstance(game).showWithImages(textLines[lineIdx], speakerImage, displayMode);
                            }
                            // Cleared after the loop so that a skip stops only the current text
                            // block, not the next one.
                            game.skipping = false;
                            break;
                        // Modes 3 and 4 show plain lines with no markup parsing and no image,
                        // using dialog modes 4 and 7.
                        case 3:
                        case 4:
                            for (int lineIdx = 0; lineIdx < textLines.length; lineIdx++) {
                                switch (displayMode) {
                                    case 3:
                                        TextDialog.getInstance(game).showWithImages(textLines[lineIdx], null, 4);
                                        break;
                                    case 4:
                                        TextDialog.getInstance(game).showWithImages(textLines[lineIdx], null, 7);
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Runs after every text opcode, including modes that displayed nothing.
                    TextDialog.getInstance(game).reset();
                    break;
                case 1:// 切图
                    // The map-change fields are a 6-bit level at bit 14, 6-bit x at bit 8, 6-bit y
                    // at bit 2, and a 2-bit facing. Returning at once means no later words of the
                    // old script run against the newly loaded level.
                    enterMap(scriptData[i] >> 14 & 0x3f,
                            scriptData[i] >> 8 & 0x3f,
                            scriptData[i] >> 2 & 0x3f,
                            scriptData[i] & 3);
                    return true;
                case 2:
                    // The low 20 bits are the value. With an attached actor, the value is cut to a
                    // short and stored in attributes[2]. Without one, it goes to packed slot 5
                    // when scriptData is the very array in game.scripts[0] (an identity check),
                    // and to slot 4 otherwise, for example for the global script.
                    int varVal = scriptData[i] & 0xfffff;
                    if (actor != null) {
                        actor.attributes[2] = (short) varVal;
                    } else {
                        if (scriptData == game.scripts[0]) {
                            game.packedState(5, varVal, true);
                        } else {
                            game.packedState(4, varVal, true);
                        }
                    }
                    break;
                case 3:
                    // Two 8-bit tile coordinates and a 4-bit flag value, written through levelFlag
                    // with its write argument set to true.
                    int tileX = scriptData[i] >> 12 & 0xff;
                    int tileY = scriptData[i] >> 4 & 0xff;
                    int tileFlag = scriptData[i] & 0xf;
                    game.levelFlag(tileX, tileY, tileFlag, true);
                    break;
                case 4:// 高级指令
                    // Sub-op fields are 3 bits at 17, then 5 bits at 12, 6 bits at 6 and 6 bits at
                    // 0. Which fields are read depends on the sub-op.
                    int subOp = scriptData[i] >> 17 & 7;
                    int subArg = scriptData[i] >> 12 & 0x1f;
                    int subArg2 = scriptData[i] >> 6 & 0x3f;
                    int subArg3 = scriptData[i] & 0x3f;
                    switch (subOp) {
                        case 0:
                            // Sub-op 0 needs an attached actor. Each line of the string is one
                            // decimal number stored as a byte. Patrol reads them as x,y pairs, so
                            // "4\n7\n9\n7" gives the two points (4,7) and (9,7). Setting state[29]
                            // to 1 puts the actor into the patrol branch of updateActor.
                            String[] posStrings = GameUtil.split(stringTable[subArg], '\n');
                            actor.patrolPoints = new byte[posStrings.length];
                            for (int sIdx = 0; sIdx < actor.patrolPoints.length; sIdx++) {
                                actor.patrolPoints[sIdx] = (byte) Integer.parseInt(posStrings[sIdx]);
                            }
                            actor.state[29] = 1;
                            break;
                        case 1:
                            // The shop sub-op sets packed bit 16, stores the shop bit and mode,
                            // empties the scene list and sets returnSection to 4. The unlock and
                            // save paths set returnSection to 4 in the same way.
                            game.packedState(0, 16, true);
                            game.shopBit = (byte) subArg2;
                            game.shopMode = (byte) subArg;
                            game.scenes.removeAllElements();
                            game.scenes.trimToSize();
                            engine.returnSection = 4;
                            break;
                        case 2:
                            // Pauses the engine only when the argument is exactly 1. Any other
                            // value unpauses it.
                            if (subArg == 1) {
                                engine.paused = true;
                            } else {
                                engine.paused = false;
                            }
                            break;
                        case 3:
                            // When purchaseStates[4] is 1, the group-9 words of this same array
                            // run as the branch body. When it is 0, the hint is shown at most once
                            // per runner.
                            if (engine.purchaseStates[4] == 1) {
                                runScript(scriptData, 9, scriptState, dataB, stringTable, actor);
                            }
                            if (!unlockHintShown && engine.purchaseStates[4] == 0) {
                                TextDialog.getInstance(game).showWithImages("请到秘籍购买宝箱解锁", null, 2);
                                unlockHintShown = true;
                            }
                            break;
                        case 4:
                            // Sub-op 4 is split by subArg. 0 warns when the level is 99, 1 runs
                            // group 9, 6-9 each set one unlock flag and then exit like the shop
                            // sub-op, and 10 sets sharedMenu. Any other value does nothing.
                            if (subArg == 0) {
                                // 等级已满时提示
                                if (game.player.state[5] == 99) {
                                    TextDialog.getInstance(game).showWithImages("等级已经最高", null, 2);
                                }
                            } else if (subArg == 1) {
                                runScript(scriptData, 9, scriptState, dataB, stringTable, actor);
                            } else if (subArg == 6) {
                                game.player.unlockFirst = true;
                                game.packedState(0, 14, true);
                                game.scenes.removeAllElements();
                                game.scenes.trimToSize();
                                engine.returnSection = 4;
                            } else if (subArg == 7) {
                                game.player.unlockSecond = true;
                                game.packedState(0, 14, true);
                                game.scenes.removeAllElements();
                                game.scenes.trimToSize();
                                engine.returnSection = 4;
                            } else if (subArg == 8) {
                                game.player.unlockThird = true;
                                game.packedState(0, 14, true);
                                game.scenes.removeAllElements();
                                game.scenes.trimToSize();
                                engine.returnSection = 4;
                            } else if (subArg == 9) {
                                game.player.unlockFourth = true;
                                game.packedState(0, 14, true);
                                game.scenes.removeAllElements();
                                game.scenes.trimToSize();
                                engine.returnSection = 4;
                            } else if (subArg == 10) {
                                game.player.sharedMenu = 1;
                            }
                            break;
                        case 5:
                            // 移动镜头
                            short[] cameraPos = new short[2];
                            game.mapToScreen(subArg2, subArg3, cameraPos);
                            game.scriptedScene = true;
                            panCamera(game.scrollX, game.scrollY, cameraPos[0], cameraPos[1], 16);
                            game.scriptedScene = false;
                            break;
                        case 6:
                            // With subArg 2, the script waits subArg2 * 10 frames. Example: 3
                            // gives 30 frames, each with a 50 ms sleep. With subArg 1, it enters
                            // scripted mode and opens the letterbox from height 0. With any other
                            // value, it leaves scripted mode. In both letterbox cases the wait
                            // happens only when subArg2 is nonzero. The wait loops depend on the
                            // canvas changing letterboxHeight or finished during each frame.
                            if (subArg == 2) {
                                int turnCount = 0;
                                while (turnCount < subArg2 * 10) {
                                    advanceFrame(true, true);
                                    turnCount++;
                                }
                            } else if (subArg == 1) {
                                // Copies state[31] into state[21] before the player is handed over
                                // to script control.
                                game.player.state[21] = game.player.state[31];
                                game.player.scripted = true;
                                game.canvas.letterboxing = true;
                                game.canvas.letterboxHeight = 0;
                                game.canvas.finished = false;
                                if (subArg2 != 0) {
                                    while (game.canvas.letterboxHeight < 40 && !game.canvas.finished) {
                                        advanceFrame(true, true);
                                    }
                                }
                            } else {
                                game.player.scripted = false;
                                game.canvas.letterboxing = false;
                                if (subArg2 != 0) {
                                    while (game.canvas.letterboxHeight > 0) {
                                        advanceFrame(true, true);
                                    }
                                }
                            }
                            break;
                        case 7:
                            // 存档
                            game.player.hitPoints[0] = game.player.hitPoints[1];
                            game.player.attributes[4] = game.player.attributes[6];
                            game.player.state[48] = 5;
                            if (TextDialog.getInstance(game).showConfirm(engine.getText(4, 9), 0)) {
                                engine.returnSection = 4;
                                engine.saveScreen = new AutoWalker(game);
                                engine.saveScreen.runSlotScreen(true);
                                engine.saveScreen = null;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    // 传送NPC，需附着NPC
                    if (actor != null) {
                        int npcId = scriptData[i] >> 14 & 0x3f;
                        int npcTargetX = scriptData[i] >> 8 & 0x3f;
                        int npcTargetY = scriptData[i] >> 2 & 0x3f;
                        int npcFacing = scriptData[i] & 3;
                        actor.state[13] = (byte) npcId;
                        actor.moveToward(npcTargetX, npcTargetY, false);
                        actor.setAction(npcFacing, npcFacing, 0);
                    }
                    break;
                case 6:
                    // The amount is stored in 9 bits biased by 255, giving a range of -255 to 256.
                    // Example: raw 355 gives 100. For type 4 the id is replaced by amount * 10, so
                    // raw 355 gives id 1000. When addLoot refuses, a drop is queued instead of
                    // being lost.
                    int lootId = scriptData[i] >> 12 & 0xff;
                    int lootAmount = scriptData[i] >> 3 & 0x1ff;
                    lootAmount -= 255;
                    int lootType = scriptData[i] & 7;
                    if (lootType == 4) {
                        lootId = lootAmount * 10;
                    }

                    if (!game.player.addLoot(lootId, lootType, lootAmount, true)) {
                        short[] drop = new short[5];
                        short[] dropPos = new short[2];
                        // The drop lands on the player's tile shifted by dropOffsets[0], then
                        // converted to screen coordinates. The array layout is [id, screenX,
                        // screenY, type, amount].
                        int dropX = (short) game.player.state[0] + game.eventManager.dropOffsets[0][0];
                        int dropY = (short) game.player.state[1] + game.eventManager.dropOffsets[0][1];
                        drop[0] = (short) lootId;
                        drop[3] = (short) lootType;
                        drop[4] = (short) lootAmount;
                        game.mapToScreen(dropX, dropY, dropPos);
                        drop[1] = dropPos[0];
                        drop[2] = dropPos[1];
                        game.eventManager.drops.addElement(drop);
                    }
                    break;
                case 7:
                    // The delta is 14 bits biased by 8000, so raw values 0-16383 map to
                    // -8000..8383. Example: raw 8050 adds 50. Kind 0 adds experience and kind 1
                    // changes moveSpeed. Other kinds are ignored.
                    int statKind = scriptData[i] >> 14 & 0x3f;
                    int statDelta = scriptData[i] & 0x3fff;
                    statDelta -= 8000;
                    if (statKind == 0) {
                        game.player.addExp(statDelta, false);
                    } else if (statKind == 1) {
                        game.player.moveSpeed += statDelta;
                    }
                    break;
                case 8:
                    // Fields are an 8-bit level at bit 12, a 4-bit new state at bit 8, and an
                    // 8-bit entry index. A new state of 0 leaves the stored flag alone but still
                    // removes actors. Levels whose flag array is null are skipped entirely,
                    // including the removal.
                    int currentLevel = game.packedState(2, 0, false);
                    int levelId = scriptData[i] >> 12 & 0xff;
                    int scriptIndex = scriptData[i] & 0xff;
                    int newState = scriptData[i] >> 8 & 0xf;
                    if (game.levelFlags[levelId] != null) {
                        if (newState > 0) {
                            game.levelFlags[levelId][scriptIndex] = (byte) newState;
                        }
                        // 当前地图则移除对应NPC
                        if (levelId == currentLevel) {
                            for (int spIdx = 0; spIdx < game.spriteList.size(); spIdx++) {
                                Actor unit = (Actor) game.spriteList.elementAt(spIdx);
                                if (unit.state[8] == scriptIndex) {
                                    // A state[7] of -1 makes updateActor return at once and makes
                                    // findPathTo stop blocking that actor's tile.
                                    unit.state[7] = -1;
                                }
                            }
                        }
                    }
                    break;
                case 9:
                    // Fields are a 5-bit argument at 15, a 3-bit command at 12, and two 6-bit tile
                    // coordinates, passed to the event manager as bytes.
                    int commandArg = scriptData[i] >> 15 & 0x1f;
                    int command = scriptData[i] >> 12 & 7;
                    int posX = scriptData[i] >> 6 & 0x3f;
                    int posY = scriptData[i] & 0x3f;
                    game.eventManager.processCommand(commandArg, command, (byte) posX, (byte) posY);
                    break;
                case 10:
                    // Fields are a 4-bit unit op at 16, a 5-bit task code at 11, an 8-bit value at
                    // 3, and a 3-bit option. Ops 2 and 4 branch here; every other op is handed to
                    // the event manager.
                    int unitOp = scriptData[i] >> 16 & 0xf;
                    int code = scriptData[i] >> 11 & 0x1f;
                    int value = scriptData[i] >> 3 & 0xff;
                    int option = scriptData[i] & 7;
                    switch (unitOp) {
                        // For value 1, task status 1 or 2 counts as a match. For any other value
                        // the status must equal the value. A match runs group 9 through
                        // game.scriptRunner; a mismatch runs group 10 on this runner.
                        case 2:
                            if (value == 1) {
                                if (game.taskProgress[code][0] == value || game.taskProgress[code][0] == 2) {
                                    game.scriptRunner.runScript(scriptData, 9, scriptState, dataB, stringTable, actor);
                                } else {
                                    runScript(scriptData, 10, scriptState, dataB, stringTable, actor);
                                }
                            } else {
                                if (game.taskProgress[code][0] == value) {
                                    game.scriptRunner.runScript(scriptData, 9, scriptState, dataB, stringTable, actor);
                                } else {
                                    runScript(scriptData, 10, scriptState, dataB, stringTable, actor);
                                }
                            }
                            break;
                        // When taskProgress[code][1] is 1 or 3, the player's holdings are checked
                        // with option, value and the target in taskProgress[code][3]. Otherwise
                        // the counter in [4] is compared with that target. Example: counter 5
                        // against target 5 takes group 9.
                        case 4:// 好感度比较
                            if (game.taskProgress[code][1] == 1 || game.taskProgress[code][1] == 3) {
                                if (game.player.hasEnough(option, value, game.taskProgress[code][3])) {
                                    runScript(scriptData, 9, scriptState, dataB, stringTable, actor);
                                } else {
                                    runScript(scriptData, 10, scriptState, dataB, stringTable, actor);
                                }
                            } else {
                                if (game.taskProgress[code][4] >= game.taskProgress[code][3]) {
                                    runScript(scriptData, 9, scriptState, dataB, stringTable, actor);
                                } else {
                                    runScript(scriptData, 10, scriptState, dataB, stringTable, actor);
                                }
                            }
                            break;
                        default:
                            game.eventManager.updateUnitState(actor, unitOp, code, value, option);
                            break;
                    }
                    break;
                case 11:
                    // && binds tighter than ||. If the required amount is positive and not held,
                    // the short-circuit skips the confirm dialog and group 10 runs. If the amount
                    // is 0, the dialog always appears, and only a yes reaches group 9.
                    int promptIndex = scriptData[i] >> 15 & 0x1f;
                    int requiredKind = scriptData[i] >> 12 & 7;
                    int requiredId = scriptData[i] >> 5 & 0x7f;
                    int requiredAmount = scriptData[i] & 0x1f;
                    if (requiredAmount > 0
                            && !game.player.hasEnough(requiredKind, requiredId, requiredAmount)
                            || !TextDialog.getInstance(game).showConfirm(stringTable[promptIndex], 0)) {
                        runScript(scriptData, 10, scriptState, dataB, stringTable, actor);
                    } else {
                        runScript(scriptData, 9, scriptState, dataB, stringTable, actor);
                    }
                    break;
                case 12:
                    // Fields are a 6-bit prompt, a 6-bit loot id and an 8-bit amount. If the loot
                    // amount is positive and addLoot of type 0 fails, the opcode ends with no
                    // menu.
                    int choicePromptIndex = scriptData[i] >> 14 & 0x3f;
                    int choiceLootId = scriptData[i] >> 8 & 0x3f;
                    int choiceLootAmount = scriptData[i] & 0xff;
                    if (choiceLootAmount > 0
                            && !game.player.addLoot(choiceLootId, 0, choiceLootAmount, true)) {
                        break;
                    }
                    String[] choiceStrings = GameUtil.split(stringTable[choicePromptIndex], '\n');
                    // The first line is the menu title and the rest are the options, so at least
                    // two lines are needed before anything is shown.
                    if (choiceStrings.length > 1) {
                        String choiceTitle = choiceStrings[0];
                        String[] choiceVariation = new String[choiceStrings.length - 1];
                        for (int choiceIdx = 0; choiceIdx < choiceVariation.length; choiceIdx++) {
                            choiceVariation[choiceIdx] = choiceStrings[choiceIdx + 1];
                        }
                        int selectedChoice = TextDialog.getInstance(game).showChoice(choiceTitle, choiceVariation);
                        if (selectedChoice >= 0) {
                            // Choice k runs group 11 with scriptState k + 2, so the words filtered
                            // on k + 2 (or 0) fire. Example: the second option (index 1) selects
                            // filter 3. A negative result runs nothing.
                            runScript(scriptData, 11, selectedChoice + 2, selectedChoice, stringTable, actor);
                        }
                    }
                    break;
                case 13:
                    // Fields are a 6-bit object index, a 2-bit action, and two 6-bit tile
                    // coordinates passed as bytes.
                    int objIdx = scriptData[i] >> 14 & 0x3f;
                    int action = scriptData[i] >> 12 & 3;
                    int objX = scriptData[i] >> 6 & 0x3f;
                    int objY = scriptData[i] & 0x3f;
                    game.eventManager.executeAction(objIdx, action, (byte) objX, (byte) objY);
                    break;
                case 14:
                    // 攻击
                    int extraGathers = scriptData[i] >> 17 & 7;
                    int dropCategory = scriptData[i] >> 5 & 0xfff;
                    if (extraGathers == 7) {
                        actor.state[7] = -1;
                    } else {
                        byte[] directionData = new byte[5];
                        game.player.computeDirection(directionData, actor.attributes[0], actor.attributes[1]);
                        game.player.gathersLeft = (byte) (game.randomInt(extraGathers + 1) + 3);
                        game.player.dropCategory = (short) dropCategory;
                        game.player.setAction(directionData[0], directionData[0], 2);
                    }
                    break;
            }
        }
        // Map changes have already returned true. Here the result is true only if a group-4 word
        // matched.
        return handled;
    }

    /**
     * 运行地图层脚本或全局脚本
     */
    public final void runMapScript(int trigger, boolean mapScript) {
        // The region code from packed slot 1 serves as dataB in both cases, and also as
        // scriptState for the global script.
        int regionCode = game.packedState(1, 0, false);
        if (mapScript) {
            // The map script uses its own string table and the state from levelFlag(-1, 0, 0,
            // false). Its scriptState comes from the level, not from the region.
            if (game.scripts != null) {
                runScript(game.scripts[0], trigger,
                        game.levelFlag(-1, 0, 0, false),
                        regionCode, game.scriptLines[0], null);
            }
        } else {
            runScript(engine.globalScript, trigger, regionCode, regionCode, engine.globalStrings, null);
        }
    }

    /**
     * 进入一个新地图
     */
    final void enterMap(int destLevel, int spawnX, int spawnY, int facing) {
        // Trigger 3 runs on the current map's script before the new level loads. Because of this
        // order, those words still see the old level's state.
        runMapScript(3, true);
        game.updateSprites(3, 0);
        game.busy = true;

        game.loadLevel(destLevel, spawnX, spawnY, facing, false);
        short[] cameraInit = new short[2];
        // 修正摄影机位置
        game.mapToScreen(spawnX + GameWorld.directions[game.player.state[9]][0], spawnY + GameWorld.directions[game.player.state[9]][1], cameraInit);
        game.scrollX = cameraInit[0];
        game.scrollY = cameraInit[1];
        game.updateCamera(game.scrollX, game.scrollY, false, false);

        // Only the player is in the draw list until the next advanceFrame rebuilds it with every
        // actor.
        game.sortedSprites.removeAllElements();
        game.addSortedSprite(game.player);
        game.dirtyFlags = 127;
    }

    // 推进一帧
    final void advanceFrame(boolean holdCamera, boolean playerOnly) {
        // Zeroing the timers and clearing locked on every frame keeps the player from turning or
        // idling on its own while a script waits.
        game.player.turnTimer = 0;
        game.player.idleTimer = 0;
        game.locked = false;
        game.player.update(-1, 0);
        // With playerOnly true, NPCs and effects are frozen. Every wait loop in runScript passes
        // true.
        if (!playerOnly) {
            game.updateSprites(-1, 0);
            game.updateEffects();
        }
        // holdCamera keeps the camera at the scroll values the caller wrote, which is how
        // panCamera steers it. Otherwise the camera follows the player unless cameraHeld is set.
        if (holdCamera) {
            game.updateCamera(game.scrollX, game.scrollY, false, false);
        } else if (!game.cameraHeld) {
            game.canvas.moveCamera(game.player);
        }
        // 更新屏幕精灵
        game.sortedSprites.removeAllElements();
        game.addSortedSprite(game.player);
        for (int spIdx = 0; spIdx < game.spriteList.size(); spIdx++) {
            game.addSortedSprite((Actor) game.spriteList.elementAt(spIdx));
        }
        game.counters[0] += 1;
        // Keys are cleared and the thread sleeps 50 ms on every frame, so input pressed during a
        // scripted wait is dropped.
        engine.resetKeys();
        GameUtil.sleep(50);
    }

    /**
     * 平滑控制摄影机移动到目标位置
     */
    private void panCamera(short startX, short startY, short targetX, short targetY,
                           int moveSpeed) {
        // Each axis steps by its sign times moveSpeed. Example: from (100,40) to (120,40) at speed
        // 8, dx is 8 and dy is 0. The frames land on 108, 116 and then 120, because the last gap
        // of 4 is smaller than a step.
        int dx = 0, dy = 0;
        if (Math.abs(targetX - startX) > 0) {
            // 标准化，带有速度
            dx = (targetX - startX) / Math.abs(targetX - startX) * moveSpeed;
        }
        if (Math.abs(targetY - startY) > 0) {
            dy = (targetY - startY) / Math.abs(targetY - startY) * moveSpeed;
        }
        // 逐帧推进移动，至目标
        int cx = startX, cy = startY;
        // An axis with a zero step is already at its target, because the step is zero only when
        // start equals target. The loop therefore ends once each moving axis arrives.
        while ((cx != targetX && dx != 0)
                || (cy != targetY && dy != 0)) {
            if (Math.abs(cx - targetX) >= Math.abs(dx)) {
                cx += dx;
            } else {
                cx = targetX;// 不足一步时补齐
            }
            if (Math.abs(cy - targetY) >= Math.abs(dy)) {
                cy += dy;
            } else {
                cy = targetY;
            }
            // 设置摄影机中心
            game.scrollX = (short) cx;
            game.scrollY = (short) cy;
            advanceFrame(true, true);
        }
        // After the last frame, input is cleared again and there is a 200 ms pause before the
        // script continues.
        engine.resetKeys();
        GameUtil.sleep(200);
    }

    /**
     * NPC 行为更新 (AI)
     */
    public final void updateActor(Actor actor,
                                  int action,
                                  int moveFlags,
                                  int kind) {
        // Actors with no frames, kinds 47-49, or a negative state[7] (the removal mark set by
        // opcodes 8 and 14) are never updated.
        if (actor.frames == null) return;
        if (kind == 47
                || kind == 49
                || kind == 48
                || actor.state[7] < 0) {
            return;
        }

        byte[] directionData = new byte[5];
        // Kind 0 only stands in place and kind 9 hands control to think(). Every other kind runs
        // the state machine below.
        switch (kind) {
            case 0:
                actor.setAction(actor.state[9], actor.state[11], 0);
                break;
            case 9:
                actor.scanned = 0;
                actor.think();
                break;
            default:
                // While a scripted scene runs, an actor whose moveFlags bit 0 is set drops its
                // target and path and stands. All other actors just wait.
                if (game.scriptedScene) {
                    if ((moveFlags & 1) != 0) {
                        actor.state[27] = -1;
                        actor.state[28] = -1;
                        actor.waypoints.removeAllElements();
                        actor.setAction(actor.state[9], actor.state[11], 0);
                    }
                    return;
                }

                // Hidden actors, and actors with a positive statusTimers[9] or [11], skip the
                // update entirely.
                if (!actor.visible
                        || actor.statusTimers[9] > 0
                        || actor.statusTimers[11] > 0) return;
                // NPC 与主角的距离
                int distance = Math.abs(Math.abs(actor.state[0] - game.player.state[0]) + Math.abs(actor.state[1] - game.player.state[1]));

                // While a queued step's duration is still counting down, the phase logic is
                // skipped. On each tick, with the roll at 6 or above, the actor stands. Otherwise,
                // if the player is within state[20] + 1, chooseMove runs.
                if (actor.state[38] > 0) {
                    actor.state[38] -= 1;
                    if (kind == 9) {
                        actor.think();
                        break;
                    }
                    if (game.randomInt(10) >= 6) {
                        actor.setAction(actor.state[11], actor.state[11], 0);
                        break;
                    }
                    if (distance < actor.state[20] + 1) {
                        chooseMove(actor, distance, 0);
                    }
                    break;
                }

                // The phase in state[29] is 0 for random wander, 1 for patrol points, 2 for the
                // wind-up countdown, and 3 for skill use.
                switch (actor.state[29]) {
                    case 0:
                        // 主角进入攻击范围
                        if (distance < actor.state[20] && actor.state[39] >= 2) {
                            actor.state[29] = 3;
                            clearPath(actor);
                            break;
                        }
                        if (distance < actor.state[20] + 1 && actor.state[39] >= 2) {
                            actor.state[29] = 2;
                            actor.state[4] = actor.state[30];
                            actor.computeDirection(directionData,
                                    game.player.attributes[0],
                                    game.player.attributes[1]);
                            actor.setAction(directionData[4],
                                    directionData[4],
                                    4);
                            clearPath(actor);
                            break;
                        }
                        if (kind == 9) {
                            actor.think();
                            break;
                        }

                        // A new wander target is drawn only after the state[4] wait has run out
                        // and while the current action is 0 or 7. The target lies within
                        // ±state[20] of the home tile (state[2], state[3]).
                        if (actor.state[4] <= 0
                                && (action == 0 || action == 7)) {
                            // 随机游走
                            if (actor.state[23] != 3) {
                                actor.state[21] = (byte) (actor.state[31] + 1);
                                actor.state[22] = (byte) (actor.state[32] - 1);
                            }

                            actor.state[27] = (byte) (game.randomInt(actor.state[20] << 1) + actor.state[2] - actor.state[20]);
                            actor.state[28] = (byte) (game.randomInt(actor.state[20] << 1) + actor.state[3] - actor.state[20]);
                            // 目标越界则原地重新计时
                            if (actor.state[27] < 0
                                    || actor.state[27] >= game.tileGrid[0].length - 1
                                    || actor.state[28] < 0
                                    || actor.state[28] >= game.tileGrid.length - 1) {
                                actor.state[4] = (byte) (game.randomInt(5) + 5);
                                actor.setAction(actor.state[9], actor.state[11], 0);
                                break;
                            }
                            // Only the longer axis is kept, so the walk is a straight line.
                            // Example: from (10,10) toward (13,11), 3 > 1, so the target becomes
                            // (13,10).
                            if (Math.abs(actor.state[27] - actor.state[0]) > Math.abs(actor.state[28] - actor.state[1])) {
                                actor.state[28] = actor.state[1];
                            } else {
                                actor.state[27] = actor.state[0];
                            }
                            walkToward(actor, actor.state[27], actor.state[28]);
                            break;
                        } else if (action == 0) {
                            // 随机换方向
                            if (game.randomInt(10) <= 2 && actor.state[23] != 3) {
                                actor.state[11] += 1;
                                if (game.randomInt(10) >= 5) {
                                    actor.state[11] -= 2;
                                    if (actor.state[11] == -1) {
                                        actor.state[11] = 3;
                                    }
                                }
                                actor.setAction(actor.state[11] % 4, actor.state[11] % 4, 7);
                                break;
                            }
                            break;
                        } else if (action == 1
                                && (moveFlags & 3) != 0) {
                            actor.state[27] = -1;
                            actor.state[28] = -1;
                            actor.state[4] = (byte) (game.randomInt(10) + 5);
                            actor.setAction(actor.state[11], actor.state[11], 0);
                            break;
                        }
                        break;
                    case 1:
                        // 主角进入攻击范围
                        if (distance < actor.state[20] && actor.state[39] >= 2) {
                            actor.state[29] = 3;
                            clearPath(actor);
                            break;
                        }
                        if (distance < actor.state[20] + 1 && actor.state[39] >= 2) {
                            actor.state[29] = 2;
                            actor.state[4] = actor.state[30];
                            actor.computeDirection(directionData,
                                    game.player.attributes[0],
                                    game.player.attributes[1]);
                            actor.setAction(directionData[4],
                                    directionData[4],
                                    4);
                            clearPath(actor);
                            break;
                        }
                        // Patrol picks a random pair index. A nonzero state[36] shares that index
                        // with every actor in the same group, but only this actor starts a path
                        // now. The others use the stored index later.
                        if (actor.state[4] <= 0
                                && (action == 0 || action == 7)) {
                            // 按巡逻点移动
                            if (actor.patrolPoints != null) {
                                actor.state[37] = (byte) game
                                        .randomInt(actor.patrolPoints.length / 2);
                                if (actor.state[36] != 0) {
                                    for (int tIdx = 0; tIdx < game.spriteList
                                            .size(); tIdx++) {
                                        Actor other = (Actor) game.spriteList
                                                .elementAt(tIdx);
                                        if (other.state[36] == actor.state[36]) {
                                            other.state[37] = actor.state[37];
                                        }
                                    }
                                }
                                // patrolPoints holds x,y pairs, so index k reads entries 2k and
                                // 2k+1.
                                findPathTo(actor, actor.patrolPoints[actor.state[37] << 1],
                                        actor.patrolPoints[(actor.state[37] << 1) + 1]);
                                break;
                            }
                            break;
                        } else if (action == 0) {
                            // 随机换方向
                            if (game.randomInt(10) <= 2 && actor.state[23] != 3) {
                                actor.state[11] += 1;
                                if (game.randomInt(10) >= 5) {
                                    actor.state[11] -= 2;
                                    if (actor.state[11] == -1) {
                                        actor.state[11] = 3;
                                    }
                                }
                                actor.setAction(actor.state[11] % 4, actor.state[11] % 4, 7);
                                break;
                            }
                            break;
                        } else if (action == 1
                                && (moveFlags & 3) != 0) {
                            actor.waypoints.removeAllElements();
                            actor.state[4] = (byte) (game.randomInt(10) + 5);
                            actor.setAction(actor.state[9], actor.state[11], 0);
                            break;
                        }
                        break;
                    case 2:
                        // 归位边界
                        actor.state[21] = actor.state[31];
                        actor.state[22] = actor.state[32];
                        if (distance < actor.state[20]) {
                            actor.state[29] = 3;
                            clearPath(actor);
                            break;
                        } else if (distance < actor.state[20] + 1) {
                            actor.state[4] -= 1;
                            if (actor.state[4] < 0) {
                                actor.state[29] = 3;
                                clearPath(actor);
                                break;
                            }
                        } else {
                            resetBehavior(actor);
                            break;
                        }
                        break;
                    case 3:
                        // This runs only after the state[38] countdown has reached zero, which
                        // makes that countdown the pacing between steps. If the step just started
                        // was the last one, the queue is now empty and chooseSkill can run in the
                        // same call.
                        startQueuedStep(actor);
                        if (distance < actor.state[20] + 1) {
                            // moveFlags bits 0-1 clear the back-off mark in state[40], so the next
                            // choice can pick a skill again.
                            if ((moveFlags & 3) != 0) {
                                actor.state[40] = 0;
                            }
                            // 动作队列已清空时重新选择技能
                            if (actor.stepQueue != null && actor.stepQueue.size() == 0) {
                                chooseSkill(actor, distance, action);
                            }
                        } else {
                            resetBehavior(actor);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Drops the path and marks the target as unset with -1 on both axes.
     */
    private static void clearPath(Actor actor) {
        actor.waypoints.removeAllElements();
        actor.state[27] = -1;
        actor.state[28] = -1;
    }

    // 按距离和随机数挑选得分最高的技能，失败时改为移动
    private void chooseSkill(Actor actor, int distance, int action) {
        short[] hitArea = {(short) (game.player.attributes[0] + game.player.hitBox[0]),
                (short) (game.player.attributes[1] + game.player.hitBox[1]),
                (short) (game.player.attributes[0] + game.player.hitBox[2]),
                (short) (game.player.attributes[1] + game.player.hitBox[3])};
        // Each eligible skill scores a base value for its type plus the length of its entry. Only
        // a strictly higher score replaces the current best, so ties keep the earlier skill. Entry
        // layout: [0] is the roll threshold, and from [1] on come kind/duration pairs whose first
        // kind is the skill type.
        int bestScore = 0;
        int bestSkill = -1;
        int roll = game.randomInt(10);
        // Selection is skipped while state[40] is 1, the back-off mark set by chooseMove. It is
        // also skipped while a step countdown is running, which leaves bestSkill at -1.
        if (actor.state[40] != 1) {
            if (actor.state[38] <= 0) {
                for (int s = 0; s < actor.skillChoices.length; s++) {
                    int score;
                    switch (actor.skillChoices[s][1]) {
                        case 1:
                            // Example: entry {6, 4, 10} of type 4, with roll 5 at distance 3. Both
                            // 5 ≤ 6 and 3 ≤ 4 hold, so the score is 4 + 3 = 7.
                            if (distance <= 3 && roll <= actor.skillChoices[s][0]
                                    && (score = 1 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 2:
                            if (distance <= 3 && roll <= actor.skillChoices[s][0]
                                    && (score = 2 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 3:
                            if (distance <= 3 && roll <= actor.skillChoices[s][0]
                                    && (score = 3 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 4:
                            if (distance <= 4 && roll <= actor.skillChoices[s][0]
                                    && (score = 4 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 5:
                            if (distance <= 3 && roll <= actor.skillChoices[s][0]
                                    && (score = 3 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 6:
                            if (distance <= 4 && roll <= actor.skillChoices[s][0]
                                    && (score = 4 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 7:
                            if (distance <= 3 && roll <= actor.skillChoices[s][0]
                                    && (score = 5 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 8:
                            if (distance >= 3 && distance <= 6 && roll <= actor.skillChoices[s][0]
                                    && (score = 2 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 10:
                            if (distance <= 3 && roll <= actor.skillChoices[s][0]
                                    && (score = 2 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 13:
                            // Type 13 ignores the roll. It needs the player's scrollCount under 5
                            // and a distance over 8.
                            if (game.player.scrollCount < 5 && distance > 8
                                    && (score = 7 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 14:
                            if (distance <= 2 && roll <= actor.skillChoices[s][0]
                                    && (score = 2 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 26:
                            if (distance > 10 && roll <= actor.skillChoices[s][0]
                                    && (score = 7 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 32:
                            if (distance >= 8 && distance <= 10 && roll <= actor.skillChoices[s][0]
                                    && (score = 10 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 33:
                            if (distance > 3 && distance < 8 && roll <= actor.skillChoices[s][0]
                                    && (score = 7 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 34:
                            // Type 34 has no roll or distance test, so it is always eligible and
                            // competes on score alone.
                            if ((score = 7 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 35:
                            if (distance <= 4 && roll <= actor.skillChoices[s][0]
                                    && (score = 7 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 36:
                            if (distance > 4 && distance <= 8 && roll <= actor.skillChoices[s][0]
                                    && (score = 7 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 38:
                            if (distance > 3 && distance <= 5 && roll <= actor.skillChoices[s][0]
                                    && (score = 7 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 39:
                            if (distance >= 3 && distance <= 6 && roll <= actor.skillChoices[s][0]
                                    && (score = 2 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 40:
                            // Types 40 and 46 have no distance test. They depend on the roll and
                            // on summonCount or groupId.
                            if (roll <= actor.skillChoices[s][0] && actor.summonCount <= 0
                                    && (score = 7 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 41:
                            if (distance > 5 && distance < 10 && roll <= actor.skillChoices[s][0]
                                    && (score = 7 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 42:
                            if (distance > 5 && roll <= actor.skillChoices[s][0]
                                    && (score = 7 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 44:
                            // Eligible only while at least one of the three linked ids is 0, with
                            // the player closer than 6 tiles.
                            if ((actor.linkedIds[0] == 0 || actor.linkedIds[1] == 0 || actor.linkedIds[2] == 0)
                                    && roll <= actor.skillChoices[s][0] && distance < 6
                                    && (score = 7 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 45:
                            if (distance >= 5 && distance <= 9 && roll <= actor.skillChoices[s][0]
                                    && (score = 10 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        case 46:
                            if (roll <= actor.skillChoices[s][0] && actor.groupId == 0
                                    && (score = 7 + actor.skillChoices[s].length) > bestScore) {
                                bestSkill = s;
                                bestScore = score;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // 施放技能的概率上限
            int chance;
            // The chance is the highest roll that still casts. Action 8 also clears the back-off
            // mark. Example: with state[25] = 2 and state[26] not 1, action 8 at distance 1 casts
            // only on a roll of 0 or 1.
            switch (action) {
                case 8:
                    chance = 9;
                    actor.state[40] = 0;
                    if (actor.state[25] == 2) {
                        if (actor.state[26] == 1) {
                            chance = 5;
                        } else if (distance <= 2) {
                            chance = distance;
                        } else {
                            chance = 7;
                        }
                    }
                    break;
                default:
                    chance = 9;
                    if (actor.state[25] == 2) {
                        if (actor.state[26] == 1) {
                            chance = 9;
                        } else if (distance <= 1) {
                            chance = 3;
                        } else {
                            chance = 8;
                        }
                    }
                    break;
            }
            // A chosen skill that fails its chance still makes the actor move, in mode 1, which
            // rules out the random wander choices in chooseMove.
            if (bestSkill >= 0) {
                if (game.randomInt(10) <= chance) {
                    queueSkill(actor, bestSkill);
                    return;
                }
                chooseMove(actor, distance, 1);
                return;
            }
        }
        // Reached when selection was skipped or nothing was eligible. Mode 0 allows random
        // wandering.
        chooseMove(actor, distance, 0);
    }

    // 把技能的动作步骤加入队列并执行第一步
    private void queueSkill(Actor actor, int skill) {
        // Appends pairs from index 1 onward without clearing the queue. Example: length 5 adds the
        // pairs ([1],[2]) and ([3],[4]). With an even length, the last byte is not read.
        for (int i = 0; i < actor.skillChoices[skill].length / 2; i++) {
            byte[] step = new byte[2];
            step[0] = actor.skillChoices[skill][(i << 1) + 1];
            step[1] = actor.skillChoices[skill][(i << 1) + 1 + 1];
            actor.stepQueue.addElement(step);
        }
        // The first queued step starts at once, and its duration gates the rest.
        startQueuedStep(actor);
    }

    // 决定追击、后退或游走的目标格
    private void chooseMove(Actor actor, int distance, int moveMode) {
        byte[] directionData = new byte[5];
        // Category 9, read from bits 4-9 of typeCode, hands control to think(). A state[23] of 4
        // means the actor never moves here, just as walkToward refuses it.
        int spriteCategory = actor.typeCode >> 4 & 0x3f;
        if (spriteCategory == 9) {
            actor.think();
            return;
        }
        if (actor.state[23] == 4) return;
        if (actor.state[25] == 2) {
            // Ranged actors (state[26] = 2) choose only while the back-off mark is clear. Each
            // branch that moves away sets the mark, which blocks skill choice until a reset clears
            // it.
            if (actor.state[26] == 2) {// 远程
                if (actor.state[40] == 0) {
                    if (distance <= 2 && game.randomInt(10) <= 8) {
                        actor.state[40] = 1;
                        // 逃离方向(后退)
                        actor.computeDirection(directionData,
                                game.player.attributes[0],
                                game.player.attributes[1]);
                        // Opposite facing: 0→2, 1→3, 2→0, 3→1. The actor retreats 1 or 2 tiles
                        // that way, clamped to the grid.
                        byte dir = (byte) (directionData[0] % 4 + 2 > 3 ? directionData[0] % 4 - 2 : (directionData[0] % 4 + 2));
                        actor.state[27] = (byte) (actor.state[0] + GameWorld.directions[dir][0] * (game.randomInt(2) + 1));
                        actor.state[28] = (byte) (actor.state[1] + GameWorld.directions[dir][1] * (game.randomInt(2) + 1));
                        if (actor.state[27] < 0) {
                            actor.state[27] = 0;
                        } else if (actor.state[27] > game.tileGrid[0].length - 1) {
                            actor.state[27] = (byte) (game.tileGrid[0].length - 1);
                        }
                        if (actor.state[28] < 0) {
                            actor.state[28] = 0;
                        } else if (actor.state[28] > game.tileGrid.length - 1) {
                            actor.state[28] = (byte) (game.tileGrid.length - 1);
                        }
                        if (actor.state[10] != 1) {
                            actor.setAction(dir, dir, 1);
                        }
                    } else if (moveMode == 0 && game.randomInt(10) < 3) {
                        actor.state[40] = 1;
                        wander(actor, 2, true);
                    } else if (distance >= 2 && game.randomInt(10) < 7) {
                        actor.state[27] = game.player.state[0];
                        actor.state[28] = game.player.state[1];
                        if (actor.state[10] != 1) {
                            actor.computeDirection(directionData,
                                    game.player.attributes[0],
                                    game.player.attributes[1]);
                            actor.setAction(directionData[0], directionData[4], 1);
                            // state[7] holds 4 plus the facing while walking, matching walkToward.
                            actor.state[7] = (byte) (0 + 4 + directionData[4]);
                        }
                    }
                }
            } else {// 近战
                // Melee actors re-choose only when they have no path left, so an existing path is
                // always finished first.
                if (actor.waypoints.size() == 0) {
                    if (actor.state[40] == 0) {
                        if (moveMode == 0 && game.randomInt(10) < 2) {
                            actor.state[40] = 1;
                            wander(actor, 1, true);
                        } else if (game.randomInt(10) < 7) {
                            actor.state[27] = game.player.state[0];
                            actor.state[28] = game.player.state[1];
                            if (actor.state[10] != 1) {
                                actor.computeDirection(directionData,
                                        game.player.attributes[0],
                                        game.player.attributes[1]);
                                actor.setAction(directionData[0], directionData[4], 1);
                                actor.state[7] = (byte) (0 + 4 + directionData[4]);
                            }
                        }
                    }
                }
            }
        } else {
            if (actor.state[25] == 3) {
                // Example: a state[5] of 20 gives a threshold of 6, so a state[3] of 5 switches
                // state[25] from 3 to 2.
                if (actor.state[3] < actor.state[5] / 3) {
                    actor.state[25] = 2;
                }
            }
            // 直接追击主角
            actor.state[27] = game.player.state[0];
            actor.state[28] = game.player.state[1];
            if (actor.state[10] != 1) {
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[0], directionData[4], 1);
                actor.state[7] = (byte) (0 + 4 + directionData[4]);
            }
        }
        // 只沿一个轴移动
        if (Math.abs(actor.state[27] - actor.state[0]) > Math.abs(actor.state[28] - actor.state[1])) {
            actor.state[28] = actor.state[1];
        } else {
            actor.state[27] = actor.state[0];
        }
        if (actor.state[10] != 1) {
            actor.state[10] = 1;
        }
    }

    /**
     * 在主角附近随机取一个远离主角朝向的目标格
     */
    private void wander(Actor actor, int minStep, boolean backOff) {
        // The start is a small random offset, pushed 1-2 tiles to one side diagonally. The axis
        // facing the player is then forced to point the other way by at least minStep.
        byte offsetX = (byte) (game.randomInt(3) - 1);
        byte offsetY = (byte) (game.randomInt(3) - 1);
        byte targetX, targetY;
        if (game.randomInt(2) == 1) {
            targetX = (byte) (offsetX + (game.randomInt(2) + 1));
            targetY = (byte) (offsetY + (game.randomInt(2) + 1));
        } else {
            targetX = (byte) (offsetX - (game.randomInt(2) + 1));
            targetY = (byte) (offsetY - (game.randomInt(2) + 1));
        }
        byte[] directionData = new byte[5];
        actor.computeDirection(directionData,
                game.player.attributes[0],
                game.player.attributes[1]);
        // directionData[0] is the actor's facing toward the player. Facing 0 forces a negative y
        // offset, 1 a negative x, 2 a positive y, and the rest a positive x.
        if (directionData[0] == 0) {
            if (targetY >= 0) {
                targetY = (byte) -(game.randomInt(2) + minStep);
            }
        } else if (directionData[0] == 1) {
            if (targetX >= 0) {
                targetX = (byte) -(game.randomInt(2) + minStep);
            }
        } else if (directionData[0] == 2) {
            if (targetY <= 0) {
                targetY = (byte) (game.randomInt(2) + minStep);
            }
        } else {
            if (targetX <= 0) {
                targetX = (byte) (game.randomInt(2) + minStep);
            }
        }
        // Offsets are relative to the player's tile, not the actor's. Tile coordinates are bytes,
        // so the sum is stored as a byte.
        targetX += game.player.state[0];
        targetY += game.player.state[1];
        // 修正溢出
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX > game.tileGrid[0].length - 1) {
            targetX = (byte) (game.tileGrid[0].length - 1);
        }
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY > game.tileGrid.length - 1) {
            targetY = (byte) (game.tileGrid.length - 1);
        }
        actor.state[27] = targetX;
        actor.state[28] = targetY;
        if (actor.state[10] != 1) {
            actor.state[10] = 1;
        }
    }

    /**
     * 执行动作队列中的第一步，朝向主角并设置持续帧数
     */
    private void startQueuedStep(Actor actor) {
        // The actor must have a queue. An empty or null queue leaves the current action untouched.
        if (actor.stepQueue == null || actor.stepQueue.size() <= 0) {
            return;
        }
        byte[] step = (byte[]) actor.stepQueue.firstElement();
        byte[] directionData = new byte[5];
        // Each step turns the actor toward the player and plays an action. Kinds 1-8 map to
        // actions 3, 19, 21, 25, 20, 22, 69 and 58; the other listed kinds play the action with
        // the same number. Kinds 1, 38 and 42 also zero state[12]. Kind 0 stands without turning.
        switch (step[0]) {
            case 1:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.state[12] = 0;
                actor.setAction(directionData[4], directionData[4], 3);
                actor.state[38] = step[1];
                break;
            case 3:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 21);
                actor.state[38] = step[1];
                break;
            case 2:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 19);
                actor.state[38] = step[1];
                break;
            case 4:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 25);
                actor.state[38] = step[1];
                break;
            case 5:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 20);
                actor.state[38] = step[1];
                break;
            case 6:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 22);
                actor.state[38] = step[1];
                break;
            case 7:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 69);
                actor.state[38] = step[1];
                break;
            case 8:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 58);
                actor.state[38] = step[1];
                break;
            case 13:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 13);
                actor.state[38] = step[1];
                break;
            case 14:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 14);
                actor.state[38] = step[1];
                break;
            case 26:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 26);
                actor.state[38] = step[1];
                break;
            case 32:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 32);
                actor.state[38] = step[1];
                break;
            case 33:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 33);
                actor.state[38] = step[1];
                break;
            case 34:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 34);
                actor.state[38] = step[1];
                break;
            case 35:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 35);
                actor.state[38] = step[1];
                break;
            case 36:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 36);
                actor.state[38] = step[1];
                break;
            case 38:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.state[12] = 0;
                actor.setAction(directionData[4], directionData[4], 38);
                actor.state[38] = step[1];
                break;
            case 39:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 39);
                actor.state[38] = step[1];
                break;
            case 40:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 40);
                actor.state[38] = step[1];
                break;
            case 41:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 41);
                actor.state[38] = step[1];
                break;
            case 42:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.state[12] = 0;
                actor.setAction(directionData[4], directionData[4], 42);
                actor.state[38] = step[1];
                break;
            case 43:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 43);
                actor.state[38] = step[1];
                break;
            case 44:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 44);
                actor.state[38] = step[1];
                break;
            case 45:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 45);
                actor.state[38] = step[1];
                break;
            case 46:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 46);
                actor.state[38] = step[1];
                break;
            case 0:// 原地站立
                actor.setAction(actor.state[9], actor.state[11], 0);
                actor.state[38] = step[1];
                break;
            case 76:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 76);
                actor.state[38] = step[1];
                break;
            case 78:
                actor.computeDirection(directionData,
                        game.player.attributes[0],
                        game.player.attributes[1]);
                actor.setAction(directionData[4], directionData[4], 78);
                actor.state[38] = step[1];
                break;
        }
        // The step is removed even when its kind has no case. In that case the countdown is not
        // set, and the next update moves straight on.
        actor.stepQueue.removeElementAt(0);
    }

    // 清空动作和路径，回到游走或巡逻状态
    private static void resetBehavior(Actor actor) {
        // The actor must have a stepQueue here. Everything is cleared, and the engage permission
        // in state[39] is restored from state[24].
        actor.state[38] = 0;
        actor.stepQueue.removeAllElements();
        actor.waypoints.removeAllElements();
        actor.state[27] = -1;
        actor.state[28] = -1;
        // 数值还原
        actor.state[39] = actor.state[24];
        actor.state[40] = 0;
        // Actors with patrol points return to phase 1. Others return to phase 0, with the same
        // state[21]/[22] offsets that the wander branch uses.
        if (actor.patrolPoints != null) {
            actor.state[29] = 1;
            actor.state[21] = actor.state[31];
            actor.state[22] = actor.state[32];
        } else {
            actor.state[29] = 0;
            if (actor.state[23] != 3) {
                actor.state[21] = (byte) (actor.state[31] + 1);
                actor.state[22] = (byte) (actor.state[32] - 1);
            }
        }
        actor.setAction(actor.state[11], actor.state[11], 0);// 动作还原
    }

    // 连续 10 次停留在同一格时重置行为
    final void checkStuck(Actor actor) {
        // state[34]/[35] hold the tile from the previous call, and state[33] counts the calls in a
        // row on that same tile. Ten such calls force a reset.
        if (actor.state[34] == actor.state[0] && actor.state[35] == actor.state[1]) {
            actor.state[33]++;
        } else {
            actor.state[33] = 0;
        }
        if (actor.state[33] >= 10) {
            resetBehavior(actor);
            actor.state[40] = 0;
            actor.state[33] = 0;
        }
        actor.state[34] = actor.state[0];
        actor.state[35] = actor.state[1];
    }

    // 朝目标格起步行走
    private void walkToward(Actor actor, byte tileX, byte tileY) {
        // state[23] = 4 forbids moving, as in chooseMove. The tile is converted to screen
        // coordinates because computeDirection works in screen positions.
        if (actor.state[23] == 4) {
            return;
        }
        byte[] directionData = new byte[5];
        short[] screenPos = new short[2];
        game.mapToScreen(tileX, tileY, screenPos);
        actor.computeDirection(directionData, screenPos[0], screenPos[1]);
        actor.setAction(directionData[0], directionData[4], 1);
        actor.state[7] = (byte) (directionData[4] + 4);
    }

    // 寻路到目标格，其他单位所在格临时视为障碍
    final void findPathTo(Actor actor, byte targetX, byte targetY) {
        // With no path finder set, the actor keeps its old path and action. The player path avoids
        // every live actor's tile, while an NPC path avoids only the player's tile, so NPCs may
        // route through each other.
        if (game.pathFinder != null) {
            if (actor == game.player) {
                for (int i = 0; i < game.spriteList.size(); i++) {
                    Actor other = (Actor) game.spriteList.elementAt(i);
                    if (other.frames != null && other.state[7] != -1) {
                        game.pathFinder.block(other.state[0], other.state[1]);
                    }
                }
            } else {
                game.pathFinder.block(game.player.state[0], game.player.state[1]);
            }
            game.pathFinder.findPath(actor.state[0], actor.state[1], targetX, targetY, GameWorld.directions);
            // A fresh Vector replaces the actor's old waypoint list, so code that kept the
            // previous list does not see the new path.
            actor.waypoints = new Vector<>();
            for (int i = 0; i < game.pathFinder.path.size(); i++) {
                actor.waypoints.addElement(game.pathFinder.path.elementAt(i));
            }
            // The finder's lists are emptied and trimmed between searches, so no state from one
            // search leaks into the next.
            PathFinder finder = game.pathFinder;
            finder.openList.removeAllElements();
            finder.openList.trimToSize();
            finder.closedList.removeAllElements();
            finder.closedList.trimToSize();
            finder.path.removeAllElements();
            finder.path.trimToSize();
            // The unblock calls mirror the block calls tile for tile. Nothing moves in between, so
            // every tile blocked above is freed again.
            if (actor == game.player) {
                for (int i = 0; i < game.spriteList.size(); i++) {
                    Actor other = (Actor) game.spriteList.elementAt(i);
                    if (other.frames != null && other.state[7] != -1) {
                        game.pathFinder.unblock(other.state[0], other.state[1]);
                    }
                }
            } else {
                game.pathFinder.unblock(game.player.state[0], game.player.state[1]);
            }
            // Each waypoint is a byte[] with x at [0] and y at [1]. Only the first is walked
            // toward now. An empty path leaves the actor standing in its facing.
            if (actor.waypoints.size() != 0) {
                walkToward(actor, ((byte[]) actor.waypoints.firstElement())[0], ((byte[]) actor.waypoints.firstElement())[1]);
                return;
            }
            actor.setAction(actor.state[9], actor.state[11], 0);
        }
    }
}
