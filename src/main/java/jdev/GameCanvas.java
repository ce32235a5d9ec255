/*
 * Draws a game level in layers. The ground tiles go into an off-screen buffer that wraps around,
 * and only newly exposed tile columns and rows are redrawn as the camera offset changes.
 * renderSprites walks the tile grid row by row and draws each cell's sprite, then the actors and
 * skill effects that belong at that cell, in the order of their presorted lists. moveCamera eases
 * the world scroll toward a point ahead of an actor. Per-frame overlays (shake, flash, blackout,
 * letterbox, fade) are driven by counters that other code sets. firstFrame, the buffered cell
 * range, the offsets and fadeActive are static, so all instances share them.
 */
package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {

	private GameWorld world;
	/**
	 * Starts at -1 so that the first packedState value read in render always counts as a change.
	 */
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
	/**
	 * Tile range currently painted in the buffer, inclusive; render compares it with the new range
	 * to find which columns and rows are exposed.
	 */
	private static int cellStartX;
	private static int cellEndX;
	private static int cellStartY;
	private static int cellEndY;
	/**
	 * Set by reset; the next render repaints the whole visible tile range instead of only the
	 * edges.
	 */
	private static boolean firstFrame = true;
	private static int shakeCounter = 0;
	/**
	 * Frames of shake left; bit 1 of shakeMask freezes the X offset and bit 2 freezes the Y
	 * offset.
	 */
	protected short shakeTime;
	protected byte shakeMask;
	protected byte shakeOffsetX;
	protected byte shakeOffsetY;
	/**
	 * While positive, even values paint the screen white in drawFlash and hide tile sprites in
	 * renderSprites, so the two alternate frame by frame.
	 */
	protected byte flashTimer;
	protected boolean blackout;
	protected static boolean fadeActive;
	/**
	 * Percentage from 0 to 100, scaled to a 0–255 alpha when the fade is drawn.
	 */
	protected int fadeAlpha;
	protected boolean dirty = false;
	protected boolean letterboxing;
	protected short letterboxHeight;
	protected boolean hold;
	protected boolean finished;

	public GameCanvas(GameWorld world) {
		this.world = world;
		viewWidth = GameUtil.screenWidth;
		viewHeight = this.world.clipBounds[3];
	}

	public final void reset() {
		firstFrame = true;
		flashTimer = 0;
		blackout = false;
		shakeTime = 0;
		shakeMask = 0;
		shakeOffsetY = 0;
		shakeOffsetX = 0;
		letterboxing = false;
		letterboxHeight = 0;
	}

	/**
	 * Target is the actor's position plus one tile in its facing direction. Beyond two tiles the
	 * scroll moves a full step (state[22] doubled); otherwise it moves half a step, but never past
	 * the target. For example, speed 4 with 16-pixel tiles gives: 40 pixels away moves 4, 20 away
	 * moves 2, 1 away moves 1.
	 */
	public final void moveCamera(Actor actor) {
		short oldScrollX = world.scrollX;
		short oldScrollY = world.scrollY;
		int speed = actor.state[22] << 1;
		int halfSpeed = speed / 2;
		int targetX;
		if ((targetX = actor.attributes[0] + world.directions[actor.state[9]][0] * world.tileSize[0]) <= world.scrollX) {
			if (targetX < world.scrollX) {
				if (targetX - world.scrollX < -world.tileSize[0] << 1) {
					world.scrollX -= speed;
				} else {
					if (halfSpeed > world.scrollX - targetX) {
						world.scrollX -= world.scrollX - targetX;
					} else {
						world.scrollX -= halfSpeed;
					}
				}
			}
		} else if (targetX - world.scrollX > world.tileSize[0] << 1) {
			world.scrollX += speed;
		} else {
			if (halfSpeed > targetX - world.scrollX) {
				world.scrollX += targetX - world.scrollX;
			} else {
				world.scrollX += halfSpeed;
			}
		}
		int targetY;
		if ((targetY = actor.attributes[1] + world.directions[actor.state[9]][1] * world.tileSize[1]) > world.scrollY) {
			if (targetY - world.scrollY > world.tileSize[1] << 1) {
				world.scrollY += speed;
			} else {
				if (halfSpeed > targetY - world.scrollY) {
					world.scrollY += targetY - world.scrollY;
				} else {
					world.scrollY += halfSpeed;
				}
			}
		} else if (targetY < world.scrollY) {
			if (targetY - world.scrollY < -world.tileSize[1] << 1) {
				world.scrollY -= speed;
			} else {
				if (halfSpeed > world.scrollY - targetY) {
					world.scrollY -= world.scrollY - targetY;
				} else {
					world.scrollY -= halfSpeed;
				}
			}
		}
		// The camera is refreshed and bit 2 of dirtyFlags is set so later code sees that the
		// scroll changed.
		if (targetY != oldScrollY || targetX != oldScrollX) {
			world.updateCamera(world.scrollX, world.scrollY, false, false);
			world.dirtyFlags |= 2;
		}
	}

	public final synchronized void render(Graphics g) {
		offsetX = -world.viewport[6];
		offsetY = -world.viewport[7];
		if (buffer == null) {
			// The buffer is the view rounded down to 16-pixel tiles plus two tiles. For a
			// 176-pixel view: (11+2)*16 = 208, which is exactly the columns startX..endX computed
			// below, so wrapping never overwrites a visible tile.
			bufferWidth = ((viewWidth / 16) + 2) << 4;
			bufferHeight = ((viewHeight / 16) + 2) << 4;
			buffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = buffer.getGraphics();
		}
		if (firstFrame) {
			int mapIndex;
			if (lastMapIndex != (mapIndex = world.packedState(2, 0, false))) {
				lastMapIndex = mapIndex;
				offsetX = -world.viewport[6];
				offsetY = -world.viewport[7];
			}
			lastOffsetX = offsetX;
			lastOffsetY = offsetY;
		}
		if (lastOffsetX != offsetX || lastOffsetY != offsetY) {
			lastOffsetX = offsetX;
			lastOffsetY = offsetY;
		}
		int startX;
		// Example: offsetX 40 and viewWidth 176 give startX 2 and endX 2+11+1 = 14.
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
			// Scrolling right draws the columns after the old end up to the new end; scrolling
			// left draws from the new start to one before the old start. Example: range 2..14
			// moving to 3..15 draws only column 15.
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
		// Restores a full-view clip after the clipped copies.
		g.setClip(0, 0, viewWidth, viewHeight);
	}

	/**
	 * Clips to the destination rectangle and shifts the whole buffer so that buffer point (x, y)
	 * lands on (drawX, drawY).
	 */
	private void drawTileClipped(Graphics g, int x, int y, int width, int height, int drawX, int drawY) {
		g.setClip(drawX, drawY, width, height);
		g.drawImage(buffer, drawX - x, drawY - y, 0);
	}

	/**
	 * Clamps the range to the grid and places cell (col, row) at (col*16, row*16) modulo the
	 * buffer size, the same mapping render reads back. The ground field is extracted with
	 * mapParams[1] and bitMasks[0], then doubled. For example, field 3 gives 6 and selects
	 * groundTiles[4]. A zero or out-of-range field paints a black cell. The +8 passes the centre
	 * of the 16-pixel cell.
	 */
	private void drawTiles(Graphics g, int startX, int startY, int endX, int endY) {
		if (startY < 0) {
			startY = 0;
		}
		if (endY > world.tileGrid.length - 1) {
			endY = world.tileGrid.length - 1;
		}
		if (startX < 0) {
			startX = 0;
		}
		if (endX > world.tileGrid[0].length - 1) {
			endX = world.tileGrid[0].length - 1;
		}
		int currentY = (startY << 4) % bufferHeight;
		for (int row = startY; row <= endY; row++) {
			int currentX = (startX << 4) % bufferWidth;
			for (int col = startX; col <= endX; col++) {
				int tileIndex;
				if ((tileIndex = (world.tileGrid[row][col] >> world.mapParams[1]
						& world.bitMasks[0]) << 1) > 0 && tileIndex <= world.groundTiles.length) {
					world.engine.drawTile(g, world.groundTiles[tileIndex - 2], currentX + 8, currentY + 8, null, 0, bufferWidth, bufferHeight);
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
		if (world.tileGrid == null) {
			return;
		}
		int padX;
		int padUp;
		int padRight;
		int padDown;
		// Padding in tiles around the viewport range, chosen per level, so that sprites larger
		// than a tile near the edges are still reached.
		switch (world.levelId) {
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
		// Uses padUp unless the viewport's top row is not above it, so firstRow cannot go below
		// zero. Example: top row 3 with padUp 5 gives rowsAbove 3 and firstRow 0.
		short rowsAbove = world.viewport[3] - padUp > 0 ? (short) padUp : world.viewport[3];
		int colLimit;
		int lastCol = (colLimit = world.viewport[4] + padRight) > world.tileGrid[0].length - 1 ? world.tileGrid[0].length - 1 : colLimit;
		world.mapToScreen(lastCol, world.viewport[3], world.viewport);
		int rowX = world.viewport[0] + world.viewport[6];
		int rowY = world.viewport[1] + world.viewport[7];
		int actorIndex = 0;
		int halfTileWidth = world.mapParams[10] >> 1;
		int halfTileHeight = world.mapParams[11] >> 1;
		int effectIndex = 0;
		int firstRow = world.viewport[3] - rowsAbove;
		int endRow = world.viewport[5] + padDown;
		int firstCol;
		if ((firstCol = world.viewport[2] - padX) < 0) {
			firstCol = 0;
		}
		if (firstRow < 0) {
			firstRow = 0;
		}
		if (endRow > world.tileGrid.length) {
			endRow = world.tileGrid.length;
		}
		// Rows go top to bottom and columns right to left. Each cell steps the screen position by
		// mapParams[6] and [7], and each new row by mapParams[9] and [8].
		for (int row = firstRow; row < endRow; row++) {
			int tileX = rowX;
			int tileY = rowY;
			for (int col = lastCol; col >= firstCol; col--) {
				boolean actorsVisible = false;
				boolean effectsVisible = false;
				if (tileX + halfTileWidth > world.clipBounds[0] - padX << 4 && tileY + halfTileHeight > world.clipBounds[1] - rowsAbove << 4
						&& tileX - halfTileWidth < world.clipBounds[2] + padX << 4 && tileY - halfTileHeight < world.clipBounds[3] + padDown << rowsAbove + 4 << 4) {
					actorsVisible = true;
					effectsVisible = true;
					// The sprite id comes from the second bitfield of the cell. It is drawn
					// shifted up by rowsAbove tiles and skipped during blackout or on even flash
					// ticks.
					int spriteId = world.tileGrid[row][col] >> world.mapParams[2] & world.bitMasks[1];
					if (spriteId > 0 && !blackout && (flashTimer == 0 || flashTimer % 2 == 1)) {
						world.engine.drawSprite(g, world.engine.sprites[world.spriteSets[0][spriteId - 1]][0],
								tileX, tileY - (rowsAbove << 4), world.counters[0] / 2, -1,
								world.clipBounds, GameUtil.screenWidth, GameUtil.screenHeight);
					}
				}

				Actor actor;
				// One index runs through sortedSprites for the whole pass. An actor is taken at
				// the cell where the scan reaches its row and column, so the list must follow the
				// same row-then-descending-column order. Actors taken at a cell that fails the
				// bounds test are passed over without drawing.
				while (actorIndex < world.sortedSprites.size()
						&& ((actor = (Actor) world.sortedSprites.elementAt(actorIndex)).state[1] <= row && (actor.state[1] != row || actor.state[0] >= col))) {
					if (actorsVisible) {
						if (actor == world.player) {
							// Drops are drawn only in the player's turn, just before the player.
							// Type 4 uses icon 20; types 5 and others look up the icon in the
							// material or item table, minus one.
							for (int spawnIndex = 0; spawnIndex < world.eventManager.drops.size(); spawnIndex++) {
								short[] spawn;
								byte iconIndex;
								if ((spawn = (short[]) world.eventManager.drops.elementAt(spawnIndex))[3] == 4) {
									iconIndex = 20;
								} else if (spawn[3] == 5) {
									iconIndex = (byte) (GameUtil.readEntry(world.engine.materialTable, spawn[0], 6, 0, null, false) - 1);
								} else {
									iconIndex = (byte) (GameUtil.readEntry(world.engine.itemTable, spawn[0], 16, 0, null, false) - 1);
								}
								world.engine.drawImage(g, world.engine.cursorImage, spawn[1] + world.viewport[6] - 8, spawn[2] + world.viewport[7] - 8, 9, iconIndex, world.clipBounds);
							}
							if (!world.player.hidden) {
								actor.draw(g, world.clipBounds);
								actor.drawOverlay(g, world.clipBounds);
								actor.drawEffect(g);
							}
						} else {
							actor.drawProjectile(g);
							actor.draw(g, world.clipBounds);
							actor.drawOverlay(g, world.clipBounds);
							actor.drawEffect(g);
						}
					}
					actorIndex++;
				}
				// Effects share a single index across the pass and stop at the first one lying
				// further along the scan. An entry with state[3] of -1 acts as a stop marker: the
				// explicit increment steps past it, since break skips the loop's own increment.
				for (; effectIndex < world.eventManager.effects.size(); effectIndex++) {
					SkillEffect effect;
					if ((effect = (SkillEffect) world.eventManager.effects.elementAt(effectIndex)).state[3] == -1) {
						effectIndex++;
						break;
					}
					if (effect.state[1] > row || effect.state[1] == row && effect.state[0] < col) {
						break;
					}
					if (effectsVisible) {
						effect.draw(g, world.clipBounds);
					}
				}
				tileX -= world.mapParams[6];
				tileY += world.mapParams[7];
			}
			rowX += world.mapParams[9];
			rowY += world.mapParams[8];
		}
		// Fills the screen with translucent black. Example: fadeAlpha 50 gives alpha 127, that is
		// colour 0x7F000000.
		if (fadeActive) {
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
			directGraphics.fillPolygon(new int[]{0,
					GameUtil.screenWidth, GameUtil.screenWidth, 0}, 0, new int[]{0, 0,
					GameUtil.screenHeight, GameUtil.screenHeight}, 0, 4, fadeAlpha * 255 / 100 << 24);
		}
	}

	/**
	 * Counts shakeTime down once per call and picks a new offset, a multiple of 3, for each axis
	 * not frozen by shakeMask. On the last frame the offsets are zeroed, and the result is applied
	 * to g by translation.
	 */
	protected final void applyShake(Graphics g) {
		if (shakeTime <= 0) {
			shakeMask = 0;
			return;
		}
		if (shakeTime > 0) {
			shakeTime--;
		}
		if ((shakeMask & 1) == 0) {
			shakeOffsetX = (byte) ((world.randomInt(3) - 1) * 3);
		}
		if ((shakeMask & 2) == 0) {
			shakeOffsetY = (byte) ((world.randomInt(3) - 1) * 3);
		}
		if (shakeTime <= 0) {
			shakeOffsetY = 0;
			shakeOffsetX = 0;
		}
		g.translate(shakeOffsetX, shakeOffsetY);
	}

	/**
	 * Returns true when a white frame was painted. The timer is only read here, never counted
	 * down.
	 */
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

	/**
	 * Bars grow by 4 pixels per frame while letterboxing is on, from 0 up to 52 (the last step
	 * starts at 48), and shrink by 4 once it is off. The bottom bar's height runs past the screen
	 * edge and is clipped there.
	 */
	final void drawLetterbox(Graphics g) {
		if (letterboxing) {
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
