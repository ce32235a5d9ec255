/*
 * Runs one skill or attack effect. init fills state and values from the owner's stats and the
 * effect kind. update then advances the animation each tick. With a range of 0 it checks a hit box
 * on flagged frames; otherwise it moves the effect step by step until its range runs out or it
 * meets a sprite. draw renders the current frame offset by the viewport. Hits go through
 * applyToTarget, which filters by target type and kind, then applyDamage rolls crits, applies
 * defence and bonuses, lowers hit points, queues a popup and updates the boss bar. state[3] of -1
 * marks a finished effect.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class SkillEffect{
	//	Identifiers
	private int flags;
	/**
	 * state[3] of -1 means inactive; the constructor sets it so a fresh effect does nothing until
	 * init.
	 */
	protected byte[] state;
	protected short[] values;

	//	Owner
	private Actor owner;

	/**
	 * Frame ids per animation sequence, decoded through engine.packedFrame; state[3] picks the
	 * sequence and state[5] the frame.
	 */
	private short[][] frames;

	//	Animation & Images
	private byte[] hitOffsets;
	protected byte[] areaOffsets;
	/**
	 * tickCount counts update calls; frameDelay is a per-frame multiplier read from the packed
	 * frame.
	 */
	private byte tickCount, frameDelay;

	//	Location
	private int fromX, fromY, toX, toY;

	//	Reference
	private GameWorld game;

	public SkillEffect(GameWorld game){
		this.game = game;
		state = new byte[15];
		state[3] = -1;

		frameDelay = 1;
		hitOffsets = new byte[4];
		areaOffsets = new byte[4];
		values = new short[5];
	}

	// 00 : mapX
	// 01 : mapY
	// 02 : increaseXY
	// 03 : indexXY
	// 04 : id
	// 05 : indexContainer
	// 06 : hasAttributes
	// 07 : ending
	// 08 : direction
	// 09 : dataItem
	// 10 : attributeToUse
	// 11 : checkSolids
	// 12 : isSchool
	// 13 : hitFlags
	// 14 : hitType

	// 00 : screenX
	// 01 : screenY
	// 02 : range
	// 03 : travelled
	// 04 : damage

	final void init(int x, int y, short[][] frames, int flags, int kind, 
			int direction, int skillId, Actor owner, int serial){
		this.flags = flags;
		this.frames = frames;
		this.owner = owner;

		values[3] = 0;
		values[0] = (short) x;
		values[1] = (short) y;

		// Without an owner, state[10] keeps its previous value.
		if (this.owner != null)
			state[10] = this.owner.skillData[skillId][1];

		// Bits 10 to 15 of flags give the step per move and the low 4 bits the frame delay used in
		// update; e.g. flags 0x1403 gives step 5 and delay 3.
		state[2] = (byte)((this.flags >> 10) & 63);
		state[3] = (byte) direction;
		state[8] = state[3];
		if (skillId == 80)
			state[4] = 80;
		else
	 		state[4] = (byte) kind;

		// Initialise default values...
		state[5] = 0;
		state[6] = 0;
		state[7] = 0;
		state[9] = 1;
		state[11] = 0;
		state[12] = 0;
		tickCount = 0;
		frameDelay = 1;
		areaOffsets[0] = 0;
		areaOffsets[1] = 0;
		areaOffsets[2] = 0;
		areaOffsets[3] = 0;
		// The serial is written to each actor this effect hits, so update skips actors already hit
		// by the same serial.
		state[13] = (byte) serial;
		state[14] = 1;
		values[4] = 0;

		decodeFrame(0,0,2);
		// state[12] marks the owner's side; update only hits actors whose state[13]==1 test
		// differs from it.
		if (this.owner != null){
			if (this.owner.state[13] == 1)
				state[12] = 1;
		}

		GameUtil.readEntry(game.engine.skillTable, skillId, 2, 0, null, false);

		// Additional setup
		switch (state[4]){ 
			// CASE 80 IS NORMAL ATTACK [REFERRAL TO SKILL.ID = 80]
			case 80:
				values[2] = 0;
				state[7] = 0;
				// state[14] of 0 turns off the frame hit check in update for normal attacks.
				state[14] = 0;
				break;
			case 3:
			case 21:
				// The owner's attributes 10 and 11 act as the low and high ends of the damage
				// roll.
				values[4] = (short) (this.owner.attributes[10] +
						game.randomInt(this.owner.attributes[11] -
								this.owner.attributes[10] + 1));
				values[2] = 0;
				state[7] = 0;
				state[3] = 0;
				state[11] = 0;
				break;
			case 22:
				// Both the base and the random part are doubled for this kind.
				values[4] = (short) ((this.owner.attributes[10] << 1) +
						(game.randomInt(this.owner.attributes[11] -
								this.owner.attributes[10] + 1) << 1));
				values[2] = 72;
				state[2] = 8;
				state[7] = 0;

				// Odd directions start a third of the owner's height higher, then the start moves
				// half the owner's size along the direction vector.
				if (state[8] % 2 != 0)
					values[1] -= (this.owner.height / 3);

				values[0] += (GameWorld.directions[state[8]][0] *
						  this.owner.width / 2);

				if (state[8] != 0)
					values[1] += (GameWorld.directions[state[8]][1] *
							this.owner.height / 2);

				state[3] = 0;
				state[11] = 1;
				break;
			case 23:
				values[4] = (short) (this.owner.attributes[10] +
						game.randomInt(this.owner.attributes[11] -
								this.owner.attributes[10] + 1));
				// The start point and the player's position are kept so update can move along the
				// line between them; values[3] grows by state[2] (6) each move, so range 1200 ends
				// it after 200 moves unless something is met.
				values[2] = 1200;
				state[7] = 0;
				// Attack target location
				fromX = values[0];
				fromY = values[1];				 
				toX = game.player.attributes[0];
				toY = game.player.attributes[1];

				state[3] = 0;
				state[2] = 6;
				state[11] = 1;
				break;
			case 25:
				// DAMAGE ROUTINE
				if (this.owner == game.player){
					// Recomputes the player's roll bounds from attributes 21 and 7; e.g. 100 and
					// 60 give low 50+4+20=74 and high 50+100+20=170.
					this.owner.attributes[10] = (short)((this.owner.attributes[21] / 2) +
						((this.owner.attributes[21]*this.owner.attributes[7]) / 1300) +
						(this.owner.attributes[7] / 3));
					this.owner.attributes[11] = (short)((this.owner.attributes[21] / 2) +
						(this.owner.attributes[21]) +
						(this.owner.attributes[7] / 3));

					// The roll is scaled by (5 + skill 13 level)/5, so level 5 doubles it, then
					// gains an attribute-8 share over 4000.
					values[4] = (short)(((this.owner.attributes[10] +
							game.randomInt(this.owner.attributes[11] -
									this.owner.attributes[10] + 1)) *
									(5+game.player.skillData[13][1])) / 5);

					values[4] += (values[4] * game.player.attributes[8]) / 4000;
				}else{
					// Non-player damage starts at the high end and adds twice a random part of the
					// spread.
					values[4] = (short) (this.owner.attributes[11] +
							(game.randomInt((this.owner.attributes[11] -
									this.owner.attributes[10])) << 1));
				}
				values[2] = 0;
				state[7] = 0;
				state[3] = 0;
				state[11] = 0;
				break;
			case 28:
				this.owner.attributes[10] = (short)((this.owner.attributes[21] / 2) +
						((this.owner.attributes[21]*this.owner.attributes[7]) / 1300) +
						(this.owner.attributes[7] / 3));
				this.owner.attributes[11] = (short)((this.owner.attributes[21] / 2) +
						(this.owner.attributes[21]) +
						(this.owner.attributes[7] / 3));

				values[2] = 1200;
				state[7] = 0;
				state[11] = 0;
				if (this.owner == game.player){
					// Roll times (40 + skill 2 level)/2, then doubled and raised by an attribute-8
					// share; non-player owners deal a flat 100.
					values[4] = (short)(((this.owner.attributes[10] +
							game.randomInt(this.owner.attributes[11] -
									this.owner.attributes[10] + 1)) *
									(40+game.player.skillData[2][1])) / 2);
					values[4] = (short)((values[4] << 1) + 
							(values[4] * game.player.attributes[8]) / 4000);
				}else
					values[4] = 100;

				break;
			case 34:
				// Kinds 34 to 40 share kind 3's setup: one roll, range 0, stationary.
				values[4] = (short) (this.owner.attributes[10] +
						game.randomInt(this.owner.attributes[11] -
								this.owner.attributes[10] + 1));
				values[2] = 0;
				state[7] = 0;
				state[3] = 0;
				state[11] = 0;
				break;
			case 36:
				values[4] = (short) (this.owner.attributes[10] +
						game.randomInt(this.owner.attributes[11] -
								this.owner.attributes[10] + 1));
				values[2] = 0;
				state[7] = 0;
				state[3] = 0;
				state[11] = 0;
				break;
			case 37:
				values[4] = (short) (this.owner.attributes[10] +
						game.randomInt(this.owner.attributes[11] -
								this.owner.attributes[10] + 1));
				values[2] = 0;
				state[7] = 0;
				state[3] = 0;
				state[11] = 0;
				break;
			case 38:
				values[4] = (short) (this.owner.attributes[10] +
						game.randomInt(this.owner.attributes[11] -
								this.owner.attributes[10] + 1));
				values[2] = 0;
				state[7] = 0;
				state[3] = 0;
				state[11] = 0;
				break;
			case 39:
				values[4] = (short) (this.owner.attributes[10] +
						game.randomInt(this.owner.attributes[11] -
								this.owner.attributes[10] + 1));
				values[2] = 0;
				state[7] = 0;
				state[3] = 0;
				state[11] = 0;
				break;
			case 40:
				values[4] = (short) (this.owner.attributes[10] +
						game.randomInt(this.owner.attributes[11] -
								this.owner.attributes[10] + 1));
				values[2] = 0;
				state[7] = 0;
				state[3] = 0;
				state[11] = 0;
				break;
		}

		// The map cell of the start position goes into state[0] and state[1]; update recomputes it
		// after each move.
		short[] coordinates = game.screenToMap(values[0], values[1], null, true);
		state[0] = (byte) coordinates[0];
		state[1] = (byte) coordinates[1];
	}

	final void update(){
		// Check for non-existent or removed skill
		if (state[3] == -1){
			owner = null;
			game.dirtyFlags |= 2;
			return;
		}

		boolean endOfAnimation = false;

		// Advance the animation frame according to the frame delay
		if (state[3] >= 0)
			if (frames != null){
				// Wrapping at 126 keeps the counter inside byte range.
				tickCount++;
				tickCount %= 126;

				int delay;
				// A delay under 2 advances every tick; otherwise a frame advances when tickCount
				// divides by delay*frameDelay, e.g. delay 3 and frameDelay 2 give every 6th tick.
				if ((delay = (flags & 15)) < 2 ||
						tickCount % (delay * frameDelay) == 0){
					tickCount = 0;

					int count = frames[state[3]].length;
					if ((state[5] + 1) < count)
						state[5]++;
					else{
						// Past the last frame the sequence restarts at 0 and the end of the
						// animation is flagged.
						state[5] = 0;
						endOfAnimation = true;
					}	

					// Rereads the new frame's delay so frameDelay follows each frame.
					decodeFrame(state[3], state[5], 0);
					game.dirtyFlags |= 1;
				}
			}

		// With state[7] at 1, the last sequence ends the effect once its animation completes.
		if ((state[3] == frames.length - 1) && (state[7] == 1)){
			if (endOfAnimation){
				game.dirtyFlags |= 2;
				state[3] = -1;
			}
		}else{
			if (values[2] == 0){
				if (endOfAnimation){
					if (owner != null){
						// owner.state[42] counts repeats; each finished cycle spawns another
						// effect at the owner's position and decrements it.
						if (owner.state[42] > 0){
							owner.state[42]--;
							game.eventManager.
							spawnEffect(owner.attributes[0],
									owner.attributes[1],
									owner.state[9],
									owner.skillData[owner.state[44]][3],
									1,
									owner);
						}
					}

					// Clears hitByEffect on every sorted sprite, so marks set by kind 27 last one
					// animation cycle.
					for (int c = 0; c < game.sortedSprites.size(); c++){
						((Actor) game.sortedSprites.elementAt(c)).hitByEffect = false;
					}

					// Kind 28 stays alive past the end of its animation.
					if (state[4] != 28){
						game.dirtyFlags |= 2;
						state[3] = -1;
					}
				}else{
					// Overlay effects on specific frames
					if (state[4] == 13 && state[5] == 7){
						game.canvas.shakeMask = 1;
						game.canvas.shakeTime = 4;
					}
					else if (state[4] == 11 && state[5] == 1){
						game.canvas.shakeMask = 1;
						game.canvas.shakeTime = 6;
					}

					// Hit check on frames flagged as hitting
					if (state[4] != 80)
						if (state[14] == 1)
							if ((((decodeFrame(state[3], state[5], 1) >> 1) & 1) == 1)){
								// Hit box as two corners, offset from the effect position.
								short[] rect =
										new short[]{(short)(hitOffsets[0] +
												values[0]),
											(short)(hitOffsets[1] +
												values[1]),
											(short)(hitOffsets[2] +
												values[0]),						
											(short)(hitOffsets[3] +
												values[1])};
								for (int c = 0; c < game.sortedSprites.size(); c++){
									Actor actor;
									// Target within range, can be hit and has sprite?
									if (((actor =
											(Actor) game.sortedSprites.elementAt(c)).visible)
												&&
											!(actor.isInactive(true))
												&&
									((actor.state[13] == 1 ? 1 : 0) != state[12])
												&&
											(actor.state[41] != state[13])
												&&
											(actor.overlapsRect(rect))){
										if (actor.frames != null){
											applyToTarget(actor, owner);
											actor.state[41] = state[13];
										}
									}
								}
								return;
							}
				}
			}else{
				// Range exhausted
				if (values[3] >= values[2]){
					state[3] = -1;
					return;
				}

				// Moving branch: step is the per-move distance taken from flags, or set per kind
				// in init.
				int step = state[2];

				// Skill 23 moves along a line towards the recorded target
				int searchMode = 3;
				short[] coordinates;
				// Kind 23 follows the line from its recorded start to the target and searches with
				// mode 1; other kinds step along state[8].
				if (state[4] == 23){
					coordinates =
							Actor.interpolate(fromX,
								fromY,
								toX,
								toY,
								values[0],
								values[1],
								8);
					searchMode = 1;
					// Only kind 23 advances the travelled counter here.
					values[3] += state[2];
				}else
					coordinates = game.stepFrom
						(values[0],
								values[1],
								step,
								state[8]);

				short x = coordinates[0];
				short y = coordinates[1];

				// Find target sprite
				Actor found;
				// Meeting another sprite applies the effect; meeting only the owner ends it.
				if ((found =
						game.findSpriteAt(x, y,
								owner, true, this, searchMode)) != null && found != owner)
					applyToTarget(found, owner);
				else if (found != null)
					state[3] = -1;

				// Nothing hit: move to the new location
				if (found == null){
					// Nothing met: the effect moves and its map cell is refreshed.
					values[0] = x;
					values[1] = y;
					short[] cell = game.screenToMap(values[0], values[1], null, true);
					state[0] = (byte) cell[0];
					state[1] = (byte) cell[1];
					game.dirtyFlags |= 2;
				}	
			}
		}

	}

	private void applyToTarget(Actor target, Actor attacker){
		if (target != null){
			// The player is not hit while level is above zero
			if ((game.player.invulnerableTime > 0) && (target == game.player)){
				return;
			}
			// Certain actor types are never damaged
			if (target.state[10] == 17 ||
					(target.state[10] == 16 && target != game.player) ||
					target.state[10] == 31 ||
					target.state[10] == 27 ||
					target.state[10] == 28 ||
					target.state[10] == 39){
				// These target types are skipped, and type 16 is skipped unless it is the player.
				return;
			}
			// Not already affected
			if (target.hitByEffect)
				return;

			// computeDirection fills dir from the owner's position; dir[4] is used as the hit
			// direction.
			byte[] dir = new byte[5];

			target.computeDirection(dir, owner.attributes[0], owner.attributes[1]);

			// Cases that return keep the effect alive for more hits; cases that break fall through
			// and end it.
			switch (state[4]){
				case 3:
				case 40:
					applyDamage(target, dir[4], (short) 0, attacker);
					return;
				case 19:
					// Kind 19 damage comes from the player's state[5], e.g. 3 gives 130.
					values[4] = (short)((((game.player.state[5] * 10) + 100)));
					applyDamage(target, dir[4], (short) 0, attacker);
					return;
				case 21:
				case 25:
				case 34:
				case 36:
				case 37:
				case 38:
				case 39:
					// Check hostiles
					if (target.aggressive)
						return;
					applyDamage(target, dir[4], (short) 0, attacker);
					return;
				case 22:
				case 23:
				case 28:
					// Check hostiles
					if (target.aggressive)
						return;
					applyDamage(target, dir[4], (short) 0, attacker);
					break;
				case 27:
					// The mark blocks repeat hits until update clears it, and action index 1 skips
					// armor reduction.
					target.hitByEffect = true;
					applyDamage(target, dir[4], (short) 1, attacker);
					break;
				case 30:
					// Kind 30: player state[5] of 3 gives 35 damage.
					values[4] = (short)((((game.player.state[5] * 5) + 20)));
					applyDamage(target, dir[4], (short) 0, attacker);
					return;
				// NORMAL ATTACKS
				case 80:
					// Normal attacks deal no damage here but still end the effect.
					break;
				default:
					return;
			}
			// These effects end after a hit
			state[3] = -1;
		}
	}

	final void draw(Graphics g, short[] clip){
		if (state[3] < 0)
			return;

		// viewport[6] and viewport[7] shift map-space positions to the screen.
		int x = values[0] + game.viewport[6];
		int y = values[1] + game.viewport[7];

		game.engine.drawSprite(g, frames[state[3]],
				x, y, GameUtil.clamp(state[5],
						frames[state[3]].length - 1), -1, clip, GameUtil.screenWidth, GameUtil.screenHeight);
	}

	// TYPE:
	// 0 : FindDelay
	// 1 : FindFloat
	// 2 : FindArea
	private int decodeFrame(int sequenceIndex, int frame, int type){
		// Hit offsets are zeroed on each call, so a frame without a hit box leaves them at 0.
		hitOffsets[3] = (hitOffsets[2] = (hitOffsets[1] = hitOffsets[0] = 0));

		if (type == 0)
			frameDelay = 1;

		int packed, box, result = 0;
		// Returns 1, 2 or 4 when a delay, hit box or area box is found, and 0 otherwise.
		if ((packed = game.engine.packedFrame(frames[sequenceIndex][frame])) != -1){
			switch (type){
				// Delay
				case 0:
					// The delay sits in bits 26 to 29 of the packed frame.
					frameDelay = (byte)((packed >> 26) & 15);
					result = 1;
					break;
					// Hit Damage Offsets
				case 1:
					// Bits 13 to 25 index the hit box; the low 13 bits index the area box.
					if ((box = game.engine.packedBox((packed >> 13) & 8191)) != 0){
						// Each byte stores an offset biased by 128: 0x85 becomes 5 and 0x7B
						// becomes -5.
						hitOffsets[0] = (byte)(((byte)(box >>> 24)) - (byte) 128);
						hitOffsets[1] = (byte)(((byte)(box >> 16)) - (byte) 128);
						hitOffsets[2] = (byte)(((byte)(box >> 8)) - (byte) 128);
						hitOffsets[3] = (byte)(((byte)box) - (byte) 128);
						result = 2;
					}
					break;
					// Area Offsets
				case 2:
					if ((box = game.engine.packedBox(packed & 8191)) != 0){
						areaOffsets[0] = (byte)(((byte)(box >>> 24)) - (byte) 128);
						areaOffsets[1] = (byte)(((byte)(box >> 16)) - (byte) 128);
						areaOffsets[2] = (byte)(((byte)(box >> 8)) - (byte) 128);
						areaOffsets[3] = (byte)(((byte)box) - (byte) 128);
						result = 4;
					}
					break;
			}
		}

		return result;
	}

	private void applyDamage(Actor target, byte direction, short actionIndex, Actor attacker){
		// Marks the target with the owner's state[13].
		target.state[41] = owner.state[13];

		// 10 means normal damage; a crit raises it to 20, doubling damage at the end.
		int multiplier = 10;
		// Critical
		int roll = game.randomInt(100);
		int bonus = 0;

		// Against non-players, a positive equipment value that divides by 3 adds crit chance, e.g.
		// 6 adds 5*(2+1)=15.
		if ((target != game.player) &&
				(game.player.equipment[0][4] % 3 == 0) && (game.player.equipment[0][4] > 0)){
			bonus = 5 * ((game.player.equipment[0][4] / 3) + 1);
		}

		if (roll < (attacker.critChance +
				(attacker.attributes[8] / 20) + (attacker.statusTimers[0]) +
				bonus))
			multiplier = 20;

		target.statusTimers[11] = 0;

		if (attacker != game.player){
			// Non-player attacker: damage 200 against attribute 9 of 50 gives 190; attributes 8
			// and 12 summing 100 remove 19, leaving 171.
			target.attributes[13] =
					(short)(values[4] - (target.attributes[9] / 5) -
							((values[4] - (target.attributes[9] / 5)) *
									(target.attributes[8] + target.attributes[12])) / 1000);

			// Then reduced by twice the player's skill 0 level as a percent.
			target.attributes[13] -=
					((target.attributes[13] << 1) * game.player.skillData[0][1]) / 100;
		}else{
			// Armor reduction is skipped if action index is equal to 1
			if (actionIndex != 1)
				target.attributes[13] = (short)(values[4] -
						((values[4] * target.attributes[12]) / 100));
			else
				target.attributes[13] = values[4];

			// Raised by twice the player's skill 3 level as a percent.
			target.attributes[13] +=
					((target.attributes[13] << 1) * game.player.skillData[3][1]) / 100;

			// An equipment value leaving remainder 1 adds (value/3 + 2)*5 percent, e.g. 4 adds
			// 15%.
			if (game.player.equipment[0][4] % 3 == 1){
				bonus = game.player.equipment[0][4] / 3;
				target.attributes[13] += (short)((target.attributes[13] * (bonus + 2) * 5) / 100);
			}

			// X% damage increase to certain monster types
			if (game.achievementLevels[0][1] == 1 && 
					((((target.typeCode >> 4) & 63) == 2) ||
							(((target.typeCode >> 4) & 63) >= 4 &&
							(((target.typeCode >> 4) & 63) <= 7)) ||
							(((target.typeCode >> 4) & 63) == 22)))
				target.attributes[13] += 
				(short)(((target.attributes[13] << 1) * 
						game.achievementLevels[0][0]) / 100);

			if (game.achievementLevels[1][1] == 1 &&
					(((((target.typeCode >> 4) & 63) == 20) ||
							(((target.typeCode >> 4) & 63) == 21))))
				target.attributes[13] += 
				(short)(((target.attributes[13] << 1) * 
						game.achievementLevels[1][0]) / 100);

			if (game.achievementLevels[2][1] == 1 &&
					(((((target.typeCode >> 4) & 63) == 12) ||
							(((target.typeCode >> 4) & 63) == 13))))
				target.attributes[13] += 
				(short)(((target.attributes[13] << 1) *
						game.achievementLevels[2][0]) / 100);

			// Entry 4 applies to every target.
			if (game.achievementLevels[4][1] == 1)
				target.attributes[13] += 
				(short)(((target.attributes[13] << 1) *
						game.achievementLevels[4][0]) / 100);
		}

		target.attributes[13] = (short)((target.attributes[13] * multiplier) / 10);

		// The popup holds the damage, a glyph-table length from the large font on crits or the
		// small font otherwise, and the multiplier.
		short[] popup = new short[]{target.attributes[13],
					(multiplier > 10) ?
							(short)(((short[]) game.engine.largeFont.elementAt(1)).length) :
								(short)(((short[]) game.engine.smallFont.elementAt(1)).length),
								(short) multiplier};

		target.popups.addElement(popup);

		if (target.state[10] == 11){
			target.state[21] = target.state[31];
			target.state[22] = target.state[32];
		}

		if (target != game.player){
			// Hits on non-players grow the player's combo and reset its timer to 20.
			game.player.comboCount++;
			game.player.comboTime = 20;
		}

		// Most actor types react to the hit
		if ((target.state[10] != 18) &&
				(target.state[10] != 19) &&
				(target.state[10] != 20) &&
				(target.state[10] != 21) &&
				(target.state[10] != 22) &&
				(target.state[10] != 23) &&
				(target.state[10] != 24) &&
				(target.state[10] != 25) &&
				(target.state[10] != 69) &&
				(target.state[10] != 76) &&
				(target.state[10] != 32) &&
				(target.state[10] != 45)){
			target.setAction(direction, direction, 8);
			target.state[42] = 0;
		}

		// Damage is clamped to 0..9999 before it lowers hit points.
		if (target.attributes[13] > 9999)
			target.attributes[13] = 9999;
		else if (target.attributes[13] < 0)
			target.attributes[13] = 0;

		if (target.state[39] == 1)
			target.state[39] = 2;

		// On level 45, targets with state[13] of 1 take a third of the damage.
		if ((game.levelId == 45) && (target.state[13] == 1))
			target.hitPoints[0] -= target.attributes[13] / 3;
		else
			target.hitPoints[0] -= target.attributes[13];

		// Hit points floor at 0 and the target is set to action 8.
		if (target.hitPoints[0] <= 0){
			target.hitPoints[0] = 0;
			target.state[42] = 0;
			target.setAction(direction, direction, 8);
		}

		if (multiplier > 10){
			target.state[43] = 6;
			target.state[45] = 4;
		}else{
			target.state[43] = 5;
			target.state[45] = 0;
		}

		// Record the hit target's details on the player
		if (target.state[13] > 1){
			// The first hit while not busy takes a full boss-bar snapshot with a name lookup;
			// later hits refresh only the bar of a target whose state[13] matches the recorded
			// one.
			if (!game.busy){
				game.busy = true;
				game.player.bossBarTime = 30;
				game.player.bossBar[0] = target.hitPoints[1];
				game.player.bossBar[1] = target.hitPoints[0];
				game.player.bossBar[2] = target.state[5];
				game.player.bossBar[3] = target.state[13];
				game.player.bossBar[4] = target.state[24];

				String[] name = new String[1];
				name[0] = "";
				GameUtil.readEntry(game.engine.unitTable, target.unitId,
						0, 0,
						name, false);
				game.player.bossName = name[0];
			}else{
				if ((target.state[13] == game.player.bossBar[3])){
					game.player.bossBarTime = 30;
					game.player.bossBar[1] = target.hitPoints[0];
				}
			}
		}
	}
}
