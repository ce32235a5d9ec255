package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {

	private GameWorld state;
	private int lastMapIndex = -1;
	private static int lastOffsetX = 0;
	private static int lastOffsetY = 0;
	private static int offsetX = 0;
	private static int offsetY = 0;
	private Image buffer = null;
	private Graphics bufferGraphics = null;
	private int bufferWidth = 0;
	private int bufferHeight = 0;
	private short viewWidth = 0;
	private short viewHeight = 0;
	private static int cellStartX;
	private static int cellEndX;
	private static int cellStartY;
	private static int cellEndY;
	private static boolean firstFrame = true;
	private static int shakeCounter = 0;
	protected short shakeTime;
	protected byte shakeMask;
	protected byte shakeOffsetX;
	protected byte shakeOffsetY;
	protected byte flashTimer;
	protected boolean blackout;
	protected static boolean fadeActive;
	protected int fadeAlpha;
	protected boolean dirty = false;
	protected boolean fadingOut;
	protected short letterboxHeight;
	protected boolean hold;
	protected boolean finished;

	public GameCanvas(GameWorld world) {
		this.state = world;
		viewWidth = GameUtil.screenWidth;
		viewHeight = this.state.clipBounds[3];
	}

	public final void reset() {
		firstFrame = true;
		flashTimer = 0;
		blackout = false;
		shakeTime = 0;
		shakeMask = 0;
		shakeOffsetY = 0;
		shakeOffsetX = 0;
		fadingOut = false;
		letterboxHeight = 0;
	}

	public final void moveCamera(Actor actor) {
		short oldScrollX = state.scrollX;
		short oldScrollY = state.scrollY;
		int speed = actor.state[22] << 1;
		int halfSpeed = speed / 2;
		int targetX;
		if ((targetX = actor.attributes[0] + state.directions[actor.state[9]][0] * state.tileSize[0]) <= state.scrollX) {
			if (targetX < state.scrollX) {
				if (targetX - state.scrollX < -state.tileSize[0] << 1) {
					state.scrollX -= speed;
				} else {
					if (halfSpeed > state.scrollX - targetX) {
						state.scrollX -= state.scrollX - targetX;
					} else {
						state.scrollX -= halfSpeed;
					}
				}
			}
		} else if (targetX - state.scrollX > state.tileSize[0] << 1) {
			state.scrollX += speed;
		} else {
			if (halfSpeed > targetX - state.scrollX) {
				state.scrollX += targetX - state.scrollX;
			} else {
				state.scrollX += halfSpeed;
			}
		}
		int targetY;
		if ((targetY = actor.attributes[1] + state.directions[actor.state[9]][1] * state.tileSize[1]) > state.scrollY) {
			if (targetY - state.scrollY > state.tileSize[1] << 1) {
				state.scrollY += speed;
			} else {
				if (halfSpeed > targetY - state.scrollY) {
					state.scrollY += targetY - state.scrollY;
				} else {
					state.scrollY += halfSpeed;
				}
			}
		} else if (targetY < state.scrollY) {
			if (targetY - state.scrollY < -state.tileSize[1] << 1) {
				state.scrollY -= speed;
			} else {
				if (halfSpeed > state.scrollY - targetY) {
					state.scrollY -= state.scrollY - targetY;
				} else {
					state.scrollY -= halfSpeed;
				}
			}
		}
		if (targetY != oldScrollY || targetX != oldScrollX) {
			state.updateCamera(state.scrollX, state.scrollY, false, false);
			state.dirtyFlags |= 2;
		}
	}

	public final synchronized void render(Graphics g) {
		offsetX = -state.viewport[6];
		offsetY = -state.viewport[7];
		if (buffer == null) {
			bufferWidth = ((viewWidth / 16) + 2) << 4;
			bufferHeight = ((viewHeight / 16) + 2) << 4;
			buffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = buffer.getGraphics();
		}
		if (firstFrame) {
			int mapIndex;
			if (lastMapIndex != (mapIndex = state.getStat(2, 0, false))) {
				lastMapIndex = mapIndex;
				offsetX = -state.viewport[6];
				offsetY = -state.viewport[7];
			}
			lastOffsetX = offsetX;
			lastOffsetY = offsetY;
		}
		if (lastOffsetX != offsetX || lastOffsetY != offsetY) {
			lastOffsetX = offsetX;
			lastOffsetY = offsetY;
		}
		int startX;
		int endX = (startX = offsetX / 16) + viewWidth / 16 + 1;
		int startY;
		int endY = (startY = offsetY / 16) + viewHeight / 16 + 1;
		if (firstFrame) {
			firstFrame = false;
			drawTiles(bufferGraphics, startX, startY, endX, endY);
			cellStartX = startX;
			cellStartY = startY;
			cellEndX = endX;
			cellEndY = endY;
		}
		// only the newly exposed columns and rows are drawn into the buffer
		if (cellStartX != startX) {
			int fromX;
			int toX;
			if (cellStartX < startX) {
				fromX = cellEndX + 1;
				toX = endX;
			} else {
				fromX = startX;
				toX = cellStartX - 1;
			}
			drawTiles(bufferGraphics, fromX, startY, toX, endY);
			cellStartX = startX;
			cellEndX = endX;
		}
		if (cellStartY != startY) {
			int fromY;
			int toY;
			if (cellStartY < startY) {
				fromY = cellEndY + 1;
				toY = endY;
			} else {
				fromY = startY;
				toY = cellStartY - 1;
			}
			drawTiles(bufferGraphics, startX, fromY, endX, toY);
			cellStartY = startY;
			cellEndY = endY;
		}
		// the buffer wraps around, so the view is copied in up to four pieces
		int startOffsetX = offsetX % bufferWidth;
		int startOffsetY = offsetY % bufferHeight;
		int endOffsetX = (offsetX + viewWidth) % bufferWidth;
		int endOffsetY = (offsetY + viewHeight) % bufferHeight;
		if (endOffsetX > startOffsetX) {
			if (endOffsetY > startOffsetY) {
				drawTileClipped(g, startOffsetX, startOffsetY, viewWidth, viewHeight, 0, 0);
			} else {
				drawTileClipped(g, startOffsetX, startOffsetY, viewWidth, viewHeight - endOffsetY, 0, 0);
				drawTileClipped(g, startOffsetX, 0, viewWidth, endOffsetY, 0,
						viewHeight - endOffsetY);
			}
		} else if (endOffsetY > startOffsetY) {
			drawTileClipped(g, startOffsetX, startOffsetY, viewWidth - endOffsetX, viewHeight,
					0, 0);
			drawTileClipped(g, 0, startOffsetY, endOffsetX, viewHeight,
					viewWidth - endOffsetX, 0);
		} else {
			drawTileClipped(g, startOffsetX, startOffsetY, viewWidth - endOffsetX,
					viewHeight - endOffsetY, 0, 0);
			drawTileClipped(g, startOffsetX, 0, viewWidth - endOffsetX, endOffsetY, 0,
					viewHeight - endOffsetY);
			drawTileClipped(g, 0, startOffsetY, endOffsetX, viewHeight - endOffsetY,
					viewWidth - endOffsetX, 0);
			drawTileClipped(g, 0, 0, endOffsetX, endOffsetY, viewWidth - endOffsetX, viewHeight - endOffsetY);
		}
		g.setClip(0, 0, viewWidth, viewHeight);
	}

	private void drawTileClipped(Graphics g, int x, int y, int width, int height, int drawX, int drawY) {
		g.setClip(drawX, drawY, width, height);
		g.drawImage(buffer, drawX - x, drawY - y, 0);
	}

	private void drawTiles(Graphics g, int startX, int startY, int endX, int endY) {
		if (startY < 0) {
			startY = 0;
		}
		if (endY > state.tileGrid.length - 1) {
			endY = state.tileGrid.length - 1;
		}
		if (startX < 0) {
			startX = 0;
		}
		if (endX > state.tileGrid[0].length - 1) {
			endX = state.tileGrid[0].length - 1;
		}
		int currentY = (startY << 4) % bufferHeight;
		for (int row = startY; row <= endY; row++) {
			int currentX = (startX << 4) % bufferWidth;
			for (int col = startX; col <= endX; col++) {
				int tileIndex;
				if ((tileIndex = (state.tileGrid[row][col] >> state.mapParams[1]
						& state.bitMasks[0]) << 1) > 0 && tileIndex <= state.tileFlags.length) {
					state.engine.drawTile(g, state.tileFlags[tileIndex - 2], currentX + 8, currentY + 8, null, 0, bufferWidth, bufferHeight);
				} else {
					g.setClip(currentX, currentY, 16, 16);
					g.setColor(0);
					g.fillRect(currentX, currentY, 16, 16);
				}
				currentX += 16;
				if (currentX >= bufferWidth) {
					currentX -= bufferWidth;
				}
			}
			currentY += 16;
			if (currentY >= bufferHeight) {
				currentY -= bufferHeight;
			}
		}
	}

	public final void renderSprites(Graphics g) {
		if (state.tileGrid == null) {
			return;
		}
		int padX;
		int padUp;
		int padRight;
		int padDown;
		switch (state.lastKey) {
			case 0:
			case 39:
			case 40:
			case 41:
			case 44:
			case 45:
				padX = 13;
				padUp = 5;
				padRight = 5;
				padDown = 12;
				break;
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 19:
			case 42:
			case 43:
				padX = 9;
				padUp = 6;
				padDown = 4;
				padRight = 1;
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 18:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 46:
			default:
				padX = 3;
				padUp = 1;
				padRight = 3;
				padDown = 5;
				break;
			case 26:
			case 27:
			case 28:
				padX = 10;
				padUp = 10;
				padRight = 10;
				padDown = 11;
		}
		short rowsAbove = state.viewport[3] - padUp > 0 ? (short) padUp : state.viewport[3];
		int colLimit;
		int lastCol = (colLimit = state.viewport[4] + padRight) > state.tileGrid[0].length - 1 ? state.tileGrid[0].length - 1 : colLimit;
		state.mapToScreen(lastCol, state.viewport[3], state.viewport);
		int rowX = state.viewport[0] + state.viewport[6];
		int rowY = state.viewport[1] + state.viewport[7];
		int actorIndex = 0;
		int halfTileWidth = state.mapParams[10] >> 1;
		int halfTileHeight = state.mapParams[11] >> 1;
		int effectIndex = 0;
		int firstRow = state.viewport[3] - rowsAbove;
		int endRow = state.viewport[5] + padDown;
		int firstCol;
		if ((firstCol = state.viewport[2] - padX) < 0) {
			firstCol = 0;
		}
		if (firstRow < 0) {
			firstRow = 0;
		}
		if (endRow > state.tileGrid.length) {
			endRow = state.tileGrid.length;
		}
		for (int row = firstRow; row < endRow; row++) {
			int tileX = rowX;
			int tileY = rowY;
			for (int col = lastCol; col >= firstCol; col--) {
				boolean actorsVisible = false;
				boolean effectsVisible = false;
				if (tileX + halfTileWidth > state.clipBounds[0] - padX << 4 && tileY + halfTileHeight > state.clipBounds[1] - rowsAbove << 4
						&& tileX - halfTileWidth < state.clipBounds[2] + padX << 4 && tileY - halfTileHeight < state.clipBounds[3] + padDown << rowsAbove + 4 << 4) {
					actorsVisible = true;
					effectsVisible = true;
					int spriteId = state.tileGrid[row][col] >> state.mapParams[2] & state.bitMasks[1];
					if (spriteId > 0 && !blackout && (flashTimer == 0 || flashTimer % 2 == 1)) {
						state.engine.drawSprite(g, state.engine.sprites[state.tileSets[0][spriteId - 1]][0],
								tileX, tileY - (rowsAbove << 4), state.counters[0] / 2, -1,
								state.clipBounds, GameUtil.screenWidth, GameUtil.screenHeight);
					}
				}

				Actor actor;
				while (actorIndex < state.sortedSprites.size()
						&& ((actor = (Actor) state.sortedSprites.elementAt(actorIndex)).state[1] <= row && (actor.state[1] != row || actor.state[0] >= col))) {
					if (actorsVisible) {
						if (actor == state.player) {
							for (int spawnIndex = 0; spawnIndex < state.spriteManager.pendingSpawns.size(); spawnIndex++) {
								short[] spawn;
								byte iconIndex;
								if ((spawn = (short[]) state.spriteManager.pendingSpawns.elementAt(spawnIndex))[3] == 4) {
									iconIndex = 20;
								} else if (spawn[3] == 5) {
									iconIndex = (byte) (GameUtil.readEntry(state.engine.consumables, spawn[0], 6, 0, null, false) - 1);
								} else {
									iconIndex = (byte) (GameUtil.readEntry(state.engine.textTable, spawn[0], 16, 0, null, false) - 1);
								}
								state.engine.drawImage(g, state.engine.cursorImage, spawn[1] + state.viewport[6] - 8, spawn[2] + state.viewport[7] - 8, 9, iconIndex, state.clipBounds);
							}
							if (!state.player.hidden) {
								actor.draw(g, state.clipBounds);
								actor.drawOverlay(g, state.clipBounds);
								actor.drawEffect(g);
							}
						} else {
							actor.drawTarget(g);
							actor.draw(g, state.clipBounds);
							actor.drawOverlay(g, state.clipBounds);
							actor.drawEffect(g);
						}
					}
					actorIndex++;
				}
				for (; effectIndex < state.spriteManager.monsters.size(); effectIndex++) {
					SkillEffect effect;
					if ((effect = (SkillEffect) state.spriteManager.monsters.elementAt(effectIndex)).state[3] == -1) {
						effectIndex++;
						break;
					}
					if (effect.state[1] > row || effect.state[1] == row && effect.state[0] < col) {
						break;
					}
					if (effectsVisible) {
						effect.draw(g, state.clipBounds);
					}
				}
				tileX -= state.mapParams[6];
				tileY += state.mapParams[7];
			}
			rowX += state.mapParams[9];
			rowY += state.mapParams[8];
		}
		if (fadeActive) {
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
			directGraphics.fillPolygon(new int[]{0,
					GameUtil.screenWidth, GameUtil.screenWidth, 0}, 0, new int[]{0, 0,
					GameUtil.screenHeight, GameUtil.screenHeight}, 0, 4, fadeAlpha * 255 / 100 << 24);
		}
	}

	protected final void applyShake(Graphics g) {
		if (shakeTime <= 0) {
			shakeMask = 0;
			return;
		}
		if (shakeTime > 0) {
			shakeTime--;
		}
		if ((shakeMask & 1) == 0) {
			shakeOffsetX = (byte) ((state.randomInt(3) - 1) * 3);
		}
		if ((shakeMask & 2) == 0) {
			shakeOffsetY = (byte) ((state.randomInt(3) - 1) * 3);
		}
		if (shakeTime <= 0) {
			shakeOffsetY = 0;
			shakeOffsetX = 0;
		}
		g.translate(shakeOffsetX, shakeOffsetY);
	}

	final boolean drawFlash(Graphics g) {
		if (flashTimer > 0) {
			if ((flashTimer % 2) == 0) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, viewWidth, viewHeight);
				return true;
			}
		}
		return false;
	}

	final boolean drawBlackout(Graphics g) {
		if (blackout) {
			g.setColor(0);
			g.fillRect(0, 0, viewWidth, viewHeight);
			return true;
		}
		return false;
	}

	final void drawLetterbox(Graphics g) {
		if (fadingOut) {
			if (letterboxHeight < 50) {
				letterboxHeight += 4;
			}
			g.setColor(0);
			g.fillRect(0, 0, viewWidth, letterboxHeight);
			g.fillRect(0, GameUtil.screenHeight - letterboxHeight, viewWidth, GameUtil.screenHeight);
		} else if (letterboxHeight > 0) {
			letterboxHeight -= 4;
			g.setColor(0);
			g.fillRect(0, 0, viewWidth, letterboxHeight);
			g.fillRect(0, GameUtil.screenHeight - letterboxHeight, viewWidth, GameUtil.screenHeight);
		}
	}
}
