/**
 * Models one game object and advances it one turn at a time against the tile map and object list
 * of the canvas it belongs to. Positions are in 1/256 of a tile, and an actor's tile is column
 * (posX>>8)-1, row (posY>>8)+1. Each tile word packs a type, an item field, an occupant mark (an
 * object's stats[0]+1), owner bits and two high flag bits. update runs a state machine: 1 dying, 2
 * wandering, 3 pursuing, 5 bouncing. It picks targets through acquireTarget, checkTargets and
 * scanNearby, deals damage through attackTarget, fires level triggers through runScript and
 * scatters dying objects through spawnAt. The constructor, spawnAt and update each advance the
 * shared randomSeed, and update lifts the actor's mark from its old tile and writes it under its
 * final position.
 */
public class Actor {
	/**
	 * Owning canvas; all tile, object, score, input and random state is read and written through
	 * it.
	 */
	private final IsometricGameCanvas game;

	// [0] plane, [1] attack table index, [3] stun counter, [4] script index,
	// [5] type, [6] speed, [7] facing direction, [8] state,
	// [9] distance to the current target.
	public byte[] stats;
	/**
	 * Current target; pointing at the actor itself means no target, which acquireTarget never
	 * accepts because the facing dot product is then zero.
	 */
	public Actor target;
	/**
	 * In 1/256 of a tile; the constructor puts the actor at a tile centre, e.g. tile 5 gives
	 * 5*256+128 = 1408.
	 */
	public int posX;
	public int posY;
	/**
	 * Incremented every update and reset on state changes; its low bits pace scans, scripts,
	 * turning and animation.
	 */
	public int age;
	/**
	 * Low byte is the sprite image; update adds the facing rotation from bit 8 up.
	 */
	public int frame;
	/**
	 * Bits used here: 1 flying, 2 blocking, 4 rotates with facing, 0x80 set on the player's chosen
	 * target, 0x100 attack pending, 0x200 attack signal, 0x400 floating, 0x800 stuck to floor,
	 * 0x20000 seen by scanNearby, 0x10000 set by script op 18; bits 24-31 link actors sharing a
	 * tile.
	 */
	public int flags;
	/**
	 * Below zero the actor starts dying on its next update.
	 */
	public int health;

	/**
	 * Spawn a dying actor at the given position and change the tile below it.
	 */
	public void spawnAt(int x, int y) {
		int bx;
		int by;

		// Advanced before the cap check, so the random sequence moves on even when nothing is
		// spawned.
		game.randomSeed = game.randomSeed * -1644122275 + -1644122275;
		// 70 objects is the cap; at the cap neither an object nor the tile change is made.
		if (game.objectCount >= 70)
			return;
		game.addObject(12, 12, 11, 0, 0);
		// The new object is read back from the last slot, so addObject must append.
		Actor spawned = game.objects[game.objectCount - 1];
		spawned.flags = 6144;
		// State 1 puts the new object straight into the dying branch of update.
		spawned.stats[8] = 1;
		spawned.frame = 99;
		spawned.health = -50;
		// Age starts between 200 and 263; the type 11 dying branch removes an object once age
		// passes 300, i.e. after 38 to 101 updates.
		spawned.age = 200 + (game.randomSeed >> 10 & 0x3f);
		spawned.posX = x;
		spawned.posY = y;

		// Record the tile below and change its type.
		bx = (x >> 8) - 1;
		by = (y >> 8) + 1;
		// Tiles already of type 31 are not logged again, and at most 200 are kept. Two entries
		// share an int: entry n goes to burntTiles[n>>1], low half for even n, high half for odd,
		// column in the low byte, row in the high byte; e.g. n=3, column 5, row 7 ORs 0x0705<<16
		// into burntTiles[1].
		if (game.burntCount < 200 && (game.tileMap[by][bx] & 0x3f) != 31) {
			game.burntTiles[game.burntCount >> 1] |= ((bx | (by << 8)) << ((game.burntCount & 1) * 16));
			game.burntCount++;
		}
		// Read before masking so the occupant mark and bit 30 are still known.
		int c = game.tileMap[by][bx];
		int occupant = (c >> 11 & 0x7f) - 1; // index of the object on the tile.
		// Clears the low 11 bits (tile type and item field) and keeps the occupant mark and high
		// bits.
		game.tileMap[by][bx] &= 0xfffff800;
		// Bit 30 on the old tile carries over as bit 31.
		if ((c & 0x40000000) != 0)
			game.tileMap[by][bx] |= 0x80000000;
		game.tileMap[by][bx] |= 30 + 1; // new tile type.
		game.drawTile(bx, by, game.graphics);
		// A live occupant is set floating and bouncing and loses 50 health; one already dying is
		// removed only when it is type 11.
		if (occupant > 0) { // float or remove the tile's object.
			if (game.objects[occupant] != null) {
				if (game.objects[occupant].stats[8] != 1) {
					game.objects[occupant].flags |= 0x400;
					game.objects[occupant].stats[8] = 5;
					game.objects[occupant].age = 0;
					game.objects[occupant].health -= 50;
				} else {
					if (game.objects[occupant].stats[5] == 11)
						game.removeObject(game.objects[occupant]);
				}
			}
		}
	}

	/**
	 * ptx and pty are tile coordinates; bits 5, 6 and 7 of type become flags 0x8000, 0x2000 and
	 * 0x4000, and only its low five bits are the actor type.
	 */
	public Actor(IsometricGameCanvas game, int ptx, int pty, int type,
			int scripti, int ssp, int force, int flo) {
		this.game = game;
		stats = new byte[10];
		target = null;
		age = 0;
		frame = 4;
		health = 200;
		flags = 0;
		if ((type & 0x40) != 0)
			flags |= 0x2000;
		if ((type & 0x80) != 0)
			flags |= 0x4000;
		if ((type & 0x20) != 0)
			flags |= 0x8000;
		type &= 0x1f;
		// Every actor starts wandering.
		stats[8] = 2;
		age = (game.randomSeed >> 8) & 0xff;
		this.posX = (ptx << 8) + 128;
		this.posY = (pty << 8) + 128;
		// This value replaces the age set just above: bits 17-23 of the seed, 0 to 127, which
		// staggers the age-paced checks between actors.
		this.age = (game.randomSeed >> 17) & 0x7f;
		game.randomSeed = game.randomSeed * -1644122275 + -1644122275;
		// With a speed, facing is a random direction 0 to 7; without one it is fixed at 7.
		if (ssp > 0)
			stats[7] = (byte) (game.randomSeed & 0x7);
		else
			stats[7] = 7;
		stats[5] = (byte) type;
		// Each listed type sets its sprite, movement flags, health and attack table index
		// stats[1]; other types keep frame 4 and 200 health.
		if (type == 6) {
			frame = 20;
			flags |= 6;
			// The player registers itself on the canvas, where other methods reach it as
			// playerObject.
			game.playerObject = this;
			health = 8000;
			stats[1] = game.extraParam;
		}
		if (type == 3) {
			frame = 76;
			flags |= 6;
			stats[1] = 1;
		}
		if (type == 2) {
			frame = 36;
			flags |= 6;
		}
		if (type == 4) {
			frame = 52;
			flags |= 6;
			stats[1] = 0;
			health = 300;

		}
		if (type == 7) {
			frame = 94;
			flags |= 2;
			health = 1000;
			stats[1] = 3;
		}
		if (type == 9) {
			frame = 92;
			flags |= 2;
		}
		if (type == 8) {
			frame = 109;
			flags |= 1; // flying.
		}
		if (type == 10) {
			frame = 101;
			flags |= 0x1001; // flying and solid.
		}
		if (type == 1) { // big snake.
			frame = 3;
			flags |= 2;
			health = 425;
		}
		if (type == 11) { // exploding tiny snake.
			health = 260;
			frame = 108;
			flags |= 3;
		}
		if (type == 12) { // normal plant.
			health = 55;
			frame = 107;
			flags |= 3;
		}
		if (type == 13) { // red plant.
			health = 55;
			frame = 107;
			flags |= 3;
		}
		// Starts with no target.
		this.target = this;
		// stats[0]+1 is what update writes into tile occupant marks and stack links, which are
		// resolved as objects[mark-1].
		stats[0] = (byte) flo;
		stats[6] = (byte) ssp;
		stats[4] = (byte) scripti;
	}

	public boolean checkTargets() {
		Actor o;
		boolean found = false;
		// 122 is above every distance acquireTarget accepts (under 30), so the first candidate
		// seen becomes the target.
		this.stats[9] = 122;
		// Only the slice starting at pendingSpawns with length roofCount, clipped to objectCount,
		// is searched.
		int kmax = game.pendingSpawns + game.roofCount;
		if (kmax > game.objectCount)
			kmax = game.objectCount;
		for (int i = game.pendingSpawns; i < kmax; i++) {
			o = game.objects[i];
			byte otype = o.stats[5];
			// Candidates are pursuing actors, the player and red plants; acquireTarget keeps the
			// nearest seen one as target as a side effect.
			if ((o.stats[8] == 3 || otype == 6 || otype == 13)
					&& acquireTarget(o))
				found = true;
		}
		return found;
	}

	/**
	 * Acquire target if close enough and in front.
	 */
	public boolean acquireTarget(Actor o) {
		int i;
		int j;
		int dx;
		int dy;
		int rlx;
		int rly;
		int stx;
		int sty;
		int stn;

		// Offsets in 1/16 tile; dist is the squared distance in whole tiles, e.g. 3 tiles along x
		// gives i=48, dx=2304, dist=9. Under 30 means within about 5.4 tiles.
		i = (o.posX - this.posX) >> 4;
		j = (o.posY - this.posY) >> 4;
		dx = i * i;
		dy = j * j;
		int dist = (dx + dy) >> 8;
		if (dist < 30) {
			// A positive dot product with the facing offset puts the target in the front
			// half-plane.
			if (i * game.directionOffsets[this.stats[7] & 7][0] + j
					* game.directionOffsets[this.stats[7] & 7][1] > 0) { // target is in front.
				boolean occluded = true;
				// About one ray step per half tile along the longer axis; a negative or zero count
				// becomes -stn+1 so the divisor is at least 1, e.g. i=-40 gives -5, then 6.
				if (dx > dy)
					stn = i >> 3;
				else
					stn = j >> 3;
				if (stn <= 0)
					stn = -stn + 1;
				stx = i / stn;
				sty = j / stn;
				// The ray walks in 1/16-tile units and maps to tiles with the same column-1, row+1
				// rule as positions.
				rlx = this.posX >> 4;
				rly = this.posY >> 4;
				// a wall on the sight line hides the target.
				for (int n = 0; n < stn; n++) {
					rlx += stx;
					rly += sty;
					// Any nonzero item field blocks sight, so occluded stays true only when the
					// ray is clear.
					if ((game.tileMap[(rly >> 4) + 1][(rlx >> 4) - 1] & 0x7c0) != 0) {
						occluded = false;
						break;
					}
				}
				// Only the current target steers the actor: speed 20 when more than 7 away, -10
				// when close.
				if (o == this.target && occluded) { // current target is in sight.
					if (dist > 7)
						this.stats[6] = 20;
					else
						this.stats[6] = -10; // rush the target.
					// The two cross products ask whether the target lies past the next or the
					// previous facing, and the actor turns one step that way; only when neither
					// holds is it straight ahead, and then an attack is flagged under distance 16,
					// or at any accepted range for type 7.
					if (i * game.directionOffsets[(this.stats[7] + 1) & 7][1]
							- j * game.directionOffsets[(this.stats[7] + 1) & 7][0] < 0)
						this.stats[7]++;
					else if (i
							* game.directionOffsets[(this.stats[7] - 1) & 7][1]
							- j
							* game.directionOffsets[(this.stats[7] - 1) & 7][0] > 0)
						this.stats[7]--;
					else {
						if (dist < 16 || this.stats[5] == 7)
							this.flags |= 0x100; // attack target.
					}
				}
				// The byte comparison holds because dist is under 30.
				if (dist < this.stats[9]) {
					this.stats[9] = (byte) dist; // save new distance.
					this.target = o; // save new target.
				}
				// True means seen, whether or not it became the nearest target.
				return true;
			} else {
				// In range but behind: a negative speed becomes 30, and a stunned actor turns two
				// steps.
				if (this.stats[6] < 0)
					this.stats[6] = 30;
				if (this.stats[3] > 0)
					this.stats[7] -= 2;
			}
		}
		return false;
	}

	/**
	 * Player's sweep: picks up items underfoot, alerts nearby wanderers, marks what it sees and,
	 * outside wandering, picks the nearest blocking actor in its facing arc as target; it always
	 * returns false.
	 */
	public boolean scanNearby() {
		int i;
		int j;
		int stx;
		int sty;
		int n;
		int rlx;
		int rly;
		int stn;
		int sxm;
		int sym;

		// Outside wandering the target is chosen afresh each call, so the old one loses its 0x80
		// mark first.
		if (this.stats[8] != 2) {
			this.target.flags &= 0xffffff7f;
			this.target = this;
			this.stats[9] = 122;
		}
		for (int k = 0; k < game.objectCount; k++) {
			Actor o = game.objects[k];
			// The seen flag is cleared on every object, including those out of range.
			o.flags &= 0xfffdffff;
			if (o != this) {
				i = (o.posX - this.posX) >> 4;
				j = (o.posY - this.posY) >> 4;
				int dx = i * i;
				int dy = j * j;
				int dist = (dx + dy) >> 8;
				if (dist < 30) {
					// While input bit 0x20 is held, wanderers within range and without flag 0x2000
					// switch to pursuing.
					if ((game.inputSaved & 0x20) != 0 && o.stats[8] == 2
							&& (o.flags & 0x2000) == 0) {
						o.stats[8] = 3;
					}
					// Squared distance under 2 means within about 1.4 tiles.
					if (dist < 2) {
						switch (o.stats[5]) {
							case 10: // EXIT.
								game.setViewSize(game.screenWidth - 20,
										game.viewHeight - 20);
								game.redrawNeeded = true;
								// An exit keeps its label number plus one in its script slot
								// stats[4].
								game.wrapText(GameMIDlet.getLabel(o.stats[4] - 1));
								game.gameState = 2;
								game.inputBits = 0;
								game.inputSaved = 0;
								game.removeObject(o);
								game.nextTickAt = game.currentTime + 1000;
								break;
							case 8: // HEART.
								// A heart is taken only below full health; it adds 1600, capped at
								// 8000, and ends floating.
								if (this.health < 8000) {
									game.redrawNeeded = true;
									this.health += 50 * 32;
									this.flags &= 0xfffffbff;
									if (this.health > 8000)
										this.health = 8000;
									game.removeObject(o);
								}
								break;
						}
					}
					if (i * game.directionOffsets[this.stats[7] & 7][0] + j
							* game.directionOffsets[this.stats[7] & 7][1] > 0) { // object is in front.
						boolean occluded = true;
						if (dx > dy)
							stn = i >> 3;
						else
							stn = j >> 3;
						if (stn <= 0)
							stn = -stn + 1;
						stx = i / stn;
						sty = j / stn;
						rlx = this.posX >> 4;
						rly = this.posY >> 4;
						// Unlike acquireTarget this ray does not stop at the first blocking tile;
						// the result is the same.
						for (n = 0; n < stn; n++) {
							rlx += stx;
							rly += sty;
							if ((game.tileMap[(rly >> 4) + 1][(rlx >> 4) - 1] & 0x7c0) != 0)
								occluded = false;
						}
						if (occluded) {
							// Seen by the player this call.
							o.flags |= 0x20000;
							if ((o.flags & 2) != 0 && (o.flags & 0x2000) == 0) {
								if (this.stats[8] != 2) { // not wandering.
									sxm = i * game.directionOffsets[(this.stats[7] + 1) & 7][1]
											- j
											* game.directionOffsets[(this.stats[7] + 1) & 7][0];
									sym = i * game.directionOffsets[(this.stats[7] - 1) & 7][1]
											- j
											* game.directionOffsets[(this.stats[7] - 1) & 7][0];
									// sxm >= 0 and sym <= 0 keep the object between the two
									// neighbouring facings, narrower than the half-plane test.
									if (sxm >= 0 && sym <= 0) { // object lies within the facing arc.
										// Ties pass, so a later object at the same distance
										// replaces an earlier one.
										if (dist < this.stats[9] + 1) {
											// Types 9 and 2 are taken only when the current choice
											// is also one of them or none, so any other type wins
											// over them.
											if ((o.stats[5] != 9 && o.stats[5] != 2)
													|| (this.target.stats[5] == 9
															|| this.target.stats[5] == 2 || this.target == this)) {
												this.target = o;
												this.stats[9] = (byte) dist;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// The chosen target is flagged 0x80 on each call outside wandering.
		if (this.stats[8] != 2 && this.target != this)
			this.target.flags |= 0x80;
		return false;
	}

	/**
	 * Attack target, or cancel attack.
	 */
	public void attackTarget() {
		// The player attacks only while input bit 0x20 is held.
		if (game.playerObject == this) {
			if ((game.inputSaved & 0x20) == 0)
				return;
		}
		// Bits 8-15 of the entry give the cooldown and bits 16-23 times 4 the base damage, e.g. 25
		// there gives 100.
		int attack = game.attackTable[stats[1]];
		int hit = 16;
		Actor oldtarg = target;
		int dx = attack >> 8 & 0xff;
		int damage = ((attack >> 16 & 0xff) * 4);
		this.flags &= 0xfffffeff;
		if (target != this) {
			// Under 5 (16/3) the damage is doubled and the player also gains criticalBonus; 5 to 9
			// unchanged; 10 or more halved. With base 100, distance 3 deals 200 and distance 12
			// deals 50.
			if (this.stats[9] < hit / 3) {
				damage *= 2; // critical.
				if (this == game.playerObject)
					game.score += game.criticalBonus;
			} else if (this.stats[9] < hit * 2 / 3)
				;
			else
				damage /= 2;

			if (damage > 0) {
				oldtarg.health -= damage; // hurt target.
				// A stun of 3 is set only when none is running.
				if (oldtarg.stats[3] == 0) // if not already stunned.
					oldtarg.stats[3] = 3;
				if (oldtarg.health < 0) {
					// A killed target stops the attacker.
					this.stats[6] = 0;
				}
			}
		}
		// Pursuit attacks only once age passes 10, so this is a cooldown of dx+1 updates, e.g. dx
		// 4 sets age 6 and the next attack waits five updates.
		this.age = (10 - dx);
		if (this.stats[5] == 4) this.frame = 68;
		if (this.stats[5] == 7) this.frame = 94;
		if (game.playerObject == this) {
			// Attack index 2 keeps the button held for repeated attacks; any other index clears it
			// so one press attacks once.
			if (stats[1] != 2) {
				game.inputBits &= ~0x20;
				game.inputSaved &= ~0x20;
			}
		}
		this.flags |= 0x200; // attack code activate signal.
	}

	/**
	 * Runs one packed script entry: its trigger fires when the actor's tile is in range of the
	 * entry's point, then stats[4] moves to the entry's next field; out of range, a wandering
	 * non-player steers toward the point.
	 */
	public void runScript(int scripti) {
		int next;
		int op;
		int type;
		int range;
		int pty;
		int tx;
		int ty;
		int dx;
		int dy;
		long script;

		// Byte fields from low to high: tx, ty, range, next, type, pty, op; type and pty serve as
		// object index, tile column and row, label number or script indices depending on op.
		script = game.scripts[scripti];
		range = (int) (script >> 16) & 0xff; // range.
		op = (int) (script >> 48) & 0xff;
		type = (int) (script >> 32) & 0xff;
		pty = (int) (script >> 40) & 0xff;
		next = (int) (script >> 24) & 0xff;
		tx = (int) (script >> 0) & 0xff;
		ty = (int) (script >> 8) & 0xff;
		switch (op) {
		// Op 18 marks its object 0x10000 and falls through; ops 18, 6 and 10 take the point from
		// that object's position instead of tx, ty.
		case 18: // ROOM EXIT.
			game.objects[type].flags |= 0x10000;
		case 6:
		case 10:
			tx = game.objects[type].posX >>> 8;
			ty = game.objects[type].posY >>> 8;
			break;
		case 13:
			// Op 13 runs two entries by index and returns without changing stats[4].
			runScript(type);
			runScript(pty);
			return;
		}
		dx = tx - ((posX >> 8) - 1);
		dy = ty - ((posY >> 8) + 1);
		// Strict test on squared tile distance: range 3 with offsets 2 and 2 fires (9 > 8), with
		// offsets 3 and 0 it does not.
		if (range * range > (dx * dx + dy * dy)) { // range applies.
			switch (op) {
				case 1: { // EXIT.
					game.gameState = 2;
					game.setViewSize(game.screenWidth - 20,
							game.viewHeight - 20);
					game.wrapText(GameMIDlet.getLabel(type - 1));
					game.inputBits = 0;
					game.inputSaved = 0;
					game.nextTickAt = game.currentTime + 1000;
					game.redrawNeeded = true;
					if (game.levelNumber == 3 && type - 1 == 18)
						game.pendingQuit = true;
					break;
				}
				case 18: { // EXIT.
					// Clears the 0x10000 mark set before the range test.
					game.objects[type].flags &= 0xfffeffff;
					game.gameState = 2;
					game.setViewSize(game.screenWidth - 20,
							game.viewHeight - 20);
					game.wrapText(GameMIDlet.getLabel(pty - 1));
					game.inputBits = 0;
					game.inputSaved = 0;
					game.redrawNeeded = true;
					game.nextTickAt = game.currentTime + 1000;
					break;
				}
				case 2: {
					game.levelFlags |= 0x1;
					break;
				}
				case 3: {
					game.levelFlags &= 0xfffffffe;
					break;
				}
				case 4: {
					// Clears the item field and bit 30, sets bit 31, and logs the tile in
					// clearedTiles with the same two-per-int packing as burntTiles.
					game.tileMap[pty][type] &= 0xbffff83f;
					game.tileMap[pty][type] |= 0x80000000;
					game.clearedTiles[game.clearedCount >> 1] |= (type | (pty << 8)) << ((game.clearedCount & 1) * 16);
					game.clearedCount++;
					break;
				}
				case 5: {
					// Bits 30 and 31 go too; bit 30 and a nonzero item are then set, so the tile
					// blocks sight rays and movement.
					game.tileMap[pty][type] &= 0x3ffff83f; // erase previous tile
															// type.
					game.tileMap[pty][type] |= 0x40000540;
					break;
				}
				case 7: {
					game.gameState = 11;
					break;
				}
				case 10:
					// Advances only once its object is dying; otherwise it returns and the same
					// entry is tried on the next call.
					if (game.objects[type].stats[8] == 1) {
						break;
					}
					return;
				case 14:
					game.gameState = 12;
					break;
				case 16:
					game.levelFlags |= 0x80;
					break;
				case 17:
					game.levelFlags &= 0xffffff7f;
					break;
				case 32:
					game.levelFlags |= 0x20;
					break;
				case 64:
					game.levelFlags |= 0x40;
					break;
				case 15:
					// Acts only while turnsLeft is negative: picks the dying type 3 actor in the
					// first pendingSpawns slots that lies farthest from the player by squared tile
					// distance.
					int found = 0, dist = 0;
					int oi;
					if (game.turnsLeft < 0) {
						for (oi = 0; oi < game.pendingSpawns; oi++) {
							if (game.objects[oi].stats[5] != 3)
								continue;
							if (game.objects[oi].stats[8] != 1)
								continue;
							int ox = (game.objects[oi].posX - game.playerObject.posX) >> 8;
							int oy = (game.objects[oi].posY - game.playerObject.posY) >> 8;
							int d2 = (ox * ox + oy * oy);
							if (d2 > dist) {
								dist = d2;
								found = oi;
							}
						} // Find dead worker distant from player and send it
							// to the trigger tile.
						if (found != 0) { // if found a unit to teleport.
							// Revival needs a trigger tile with no occupant mark.
							if (((game.tileMap[pty][type] >> 11) & 0x7f) == 0) { // no unit here yet.
								Actor o = game.objects[found];
								o.health = 200;
								o.stats[8] = 2;
								o.stats[6] = 30;
								// Its mark is lifted from the old tile before it moves; update
								// writes it again under the new position.
								game.tileMap[(o.posY >> 8) + 1][(o.posX >> 8) - 1] &= 0xfffc07ff; // clear
																												// unit
																												// tile.
								o.posX = (type << 8) - 127;
								o.posY = (pty << 8) - 127;
								o.flags = 6;
								// turnsLeft restarts from targetScore, which then drops by 10
								// while above 10, e.g. 35 now, then 25.
								game.turnsLeft = game.targetScore; // resurrection countdown.
								if (game.targetScore > 10)
									game.targetScore -= 10;
							}
						}
					}
			}
			// Reached by every in-range op except 10 while its object is alive.
			stats[4] = (byte) next;
			return;
		} else if (this.stats[8] == 2 && this.stats[5] != 6) { // wandering non-player: turn toward the target.
			// Point in front: turn one step toward it with the same cross product tests as
			// acquireTarget; behind: turn one way or the other by age bit 0x40, which flips every
			// 64 updates.
			if (dx * game.directionOffsets[this.stats[7] & 7][0] + dy * game.directionOffsets[this.stats[7] & 7][1] > 0) {
				if (dx * game.directionOffsets[(this.stats[7] + 1) & 7][1]
						- dy * game.directionOffsets[(this.stats[7] + 1) & 7][0] < 0)
					this.stats[7]++;
				else if (dx * game.directionOffsets[(this.stats[7] - 1) & 7][1]
						- dy * game.directionOffsets[(this.stats[7] - 1) & 7][0] > 0)
					this.stats[7]--;
			} else {
				if ((this.age & 0x40) == 0)
					this.stats[7]++;
				else
					this.stats[7]--;
			}
		}
	}

	/**
	 * Update actor state.
	 */
	public void update() {
		int rx2;
		int ry2;

		this.age++;
		// Tile under the actor before it moves.
		int rx = (this.posX >> 8) - 1;
		int ry = (this.posY >> 8) + 1;
		byte type = this.stats[5]; // actor type.
		byte flo = this.stats[0]; // original plane.
		byte ocstate = this.stats[8]; // old state.
		// One random step per update; bouncing reads bit 16 of it.
		game.randomSeed = game.randomSeed * -1644122275 + -1644122275;
		int tile = game.tileMap[ry][rx];
		// Occupant mark: index plus one of the object recorded on this tile, 0 for none.
		int lower = (tile >> 11) & 0x7f;
		// Lifted when the mark is stats[0]+1 or higher; the end of update writes it for the final
		// tile. A big snake also covers the two rows below and the column to its left on its own
		// row and the next.
		if (lower - 1 >= flo) { // remove the object mark from the tile.
			game.tileMap[ry][rx] &= 0xfffc07ff;
			if (type == 1) { // big snake.
				game.tileMap[ry + 1][rx] &= 0xfffc07ff;
				game.tileMap[ry + 2][rx] &= 0xfffc07ff;
				game.tileMap[ry][rx - 1] &= 0xfffc07ff;
				game.tileMap[ry + 1][rx - 1] &= 0xfffc07ff;
			}
		}
		// Floating costs 1 health per update, 21 for type 7.
		if ((this.flags & 0x400) != 0) { // floating.
			this.health--;
			if (type == 7) {
				this.health -= 20;
			}
		}
		// Death effects run once, on the first update with negative health; the state switch below
		// reads ocstate, so dying behaviour starts next update.
		if (this.health < 0) {
			if (ocstate != 1) {
				this.stats[8] = 1; // dying.
				this.age = 0;
				switch (type) {
					case 1: { // big snake.
						// Scatters ten dying objects over the surrounding tiles, then removes the
						// snake and skips the rest of update.
						game.score += game.snakeScore;
						spawnAt(this.posX, this.posY);
						spawnAt(this.posX, this.posY + 256);
						spawnAt(this.posX, this.posY - 256);
						spawnAt(this.posX + 256, this.posY);
						spawnAt(this.posX - 256, this.posY);
						spawnAt(this.posX, this.posY + 256 * 2);
						spawnAt(this.posX + 256, this.posY + 256);
						spawnAt(this.posX - 256, this.posY + 256);
						spawnAt(this.posX + 256, this.posY - 256);
						spawnAt(this.posX - 256, this.posY - 256);
						game.removeObject(this);
						return;
					}
					case 3: { // worker.
						game.workerKills++;
						game.score += game.workerScore;
						break;
					}
					case 7: {
						game.score += game.gunmanScore;
						game.gunmanKills++;
						break;
					}
					case 4: { // tank.
						game.tankKills++;
						game.score += game.tankScore;
						// levelFlags 0x20 also lets tanks chase the player whatever the player's
						// state.
						game.levelFlags |= 0x20;
						break;
					}
					case 2: // bouncer.
					case 9: { // spitter.
						game.score += game.bouncerScore;
						game.levelFlags |= 0x20;
						break;
					}
					case 6: { // player.
						break;
					}
					case 11: { // tiny exploding snake.
						spawnAt(posX, posY);
						game.removeObject(this);
						return;
					}
					case 12: // plant.
					case 13: { // red plant.
						game.plantKills++;
						game.score += game.plantScore;
						// Plants cover the full 3 by 3 block around them.
						spawnAt(this.posX, this.posY);
						spawnAt(this.posX, this.posY + 256);
						spawnAt(this.posX, this.posY - 256);
						spawnAt(this.posX + 256, this.posY);
						spawnAt(this.posX - 256, this.posY);
						spawnAt(this.posX + 256, this.posY + 256);
						spawnAt(this.posX + 256, this.posY - 256);
						spawnAt(this.posX - 256, this.posY + 256);
						spawnAt(this.posX - 256, this.posY - 256);
						game.removeObject(this);
						return;
					}
				}
			}
		}
		// A stun of 3 lasts about six updates because it drops only on odd ages; it starts pursuit
		// unless the actor is pursuing, dying or the player, and a bouncer's age 4 makes it bounce
		// off seven updates later.
		if (this.stats[3] > 0) { // stunned.
			if ((this.age & 1) != 0) { // if alternate game turn.
				this.stats[3]--;
				if (ocstate != 3 && ocstate != 1 && type != 6) {
					this.stats[8] = 3; // pursuing.
					this.age = 0;
					if (type == 2)
						this.age = 4;
				}
			}
		}
		// Flying actors skip states, movement, scripts and rotation; only the tile marking at the
		// end runs.
		if ((this.flags & 1) == 0) { // not flying.
			byte speed = this.stats[6]; // basic speed.
			if (type == 6) {
				// hurt by a stuck object below.
				if (lower > 0 && game.objects[lower - 1] != null
						&& (game.objects[lower - 1].flags & 0x800) != 0)
					this.health -= 10;
				// Roofs are drawn unless the player's tile has owner bits 24-28 set together with
				// bit 31, which also turns on godView; owner 0 leaves godView as it was.
				game.drawRoofs = true;
				game.currentOwner = tile >> 24 & 0x1f;
				if (game.currentOwner > 0) {
					if((tile& 0x80000000) != 0) {
						game.drawRoofs = false;
						game.godView = true;
					}  else
						game.godView = false;
				}
			}
			// Uses the state from the start of this update, so changes made above take effect next
			// time.
			switch (ocstate) { // actor state that determines its capabilities.
				case 0:
					break;
				case 1: // dying.
					this.stats[7] = 7;
					this.stats[6] = 0;
					this.frame = 96;

					if (type == 11) { // exploding snake
						// Blinks between frames 99 and 100 every two updates and drains 25 per
						// update from the object marked on its tile when that is the player.
						this.frame = 99 + ((this.age >> 1) & 1);
						this.flags |= 0x800; // stuck to floor.
						if (lower > 0)
							if (game.objects[lower - 1] != null) {
								if (game.objects[lower - 1].stats[5] == 6) {
									game.objects[lower - 1].health -= 25;
								}
							}
						if (this.age > 300) {
							game.removeObject(this);
							return;
						}
					} else if (type == 6 && this.age > 30) {
						// After 30 dying updates the player's death sets state 11 on level 8,
						// otherwise 12.
						if (game.levelNumber == 8)
							game.gameState = 11;
						else
							game.gameState = 12;
					}
					this.flags &= 0xfffffffd; // not considered for blocking.
					break;
				case 2: // wandering.
					switch (type) {
						case 1: // big snake.
							// Moves only up its road: a step onto a tile whose type is not 7 is
							// undone, and rows past 60 and above 2 wrap to each other.
							this.posY -= speed;
							if ((game.tileMap[(this.posY >> 8) + 1][(this.posX >> 8) - 1] & 0x3f) != 0x7) // keep to the road.
								this.posY += speed;
							if (this.posY >> 8 > 60)
								this.posY = 2 * 256;
							if (this.posY < 512)
								this.posY = 60 * 256;
							break;
						case 2: // bouncer.
							this.frame = 36;
							break;
						case 3: // worker.
							this.frame = 76;
							break;
						case 4: // tank.
							this.frame = 52;
							break;
						case 6: // player.
							this.frame = 4;
							if ((this.age & 0x2) == 0)
								scanNearby();
							break;
						case 7:
							// Only the local speed is zeroed, so type 7 never walks while stats[6]
							// keeps its value.
							speed = 0;
							this.frame = 94;
							break;
						case 9: // spitter.
							if ((this.age & 0x40) == 0) {
								this.frame = 92;
							} else {
								this.frame = 93;
							}
							break;
					}
					// A worker on a level with roofs runs checkTargets when age&31 is 18;
					// otherwise every eighth update these types look for the player, tanks only
					// while the player pursues or levelFlags 0x20 is set. Failing both, the attack
					// signal is dropped.
					if (type == 3 || type == 4 || type == 7) {
						if ((this.age & 0x1f) == 18 && type == 3
								&& game.roofCount > 0) {
							if (checkTargets() && (this.flags & 0x2000) == 0) {
								this.stats[8] = 3;
								this.age = 1;
							}
						} else if ((age & 7) == 5
								&& (this.flags & 0x2000) == 0
								&& ((type == 3 || type == 7) && acquireTarget(game.playerObject) ||
								// has sighted player.
								type == 4
										&& (game.playerObject.stats[8] == 3 || (game.levelFlags & 0x20) != 0) && acquireTarget(game.playerObject))) {
							this.target = game.playerObject;
							this.stats[8] = 3;
							this.age = 1;
						} else {
							this.flags &= 0xfffffdff;
						}
					} else if (type == 6) { // player.
						// The player clears its target's highlight; scanNearby sets it only
						// outside wandering.
						this.target.flags &= 0xffffff7f;
						this.flags &= 0xfffffdff;
					}
					break;
				case 3: // pursuing, various behaviors for each actor
						// type.
					if (this.age > 10) {
						switch (type) {
							case 2: // bouncer.
								this.stats[8] = 5; // bounce off.
								break;
							case 3: // worker.
								if (speed == 0 && (this.age & 0xf) == 0)
									this.stats[7]++;
								this.frame = 76;
								break;
							case 4: // tank.
								if (speed == 0 && (this.age & 0xf) == 0)
									this.stats[7]++;
								if (this.age < 20) {
									// From age 11 to 19 the tank stands still on this frame.
									this.frame = 68;
									speed = 0;
								} else {
									this.frame = 52;
								}
								break;
							case 6: // player.
								this.frame = 20;
								break;
							case 7:
								speed = 0;
								this.frame = 95;
								break;
							case 9: // spitter.
								if ((this.age & 0x40) == 0) {
									this.frame = 92;
								} else {
									this.frame = 93;
								}
								break;
						}

					}
					if ((flags & 0x100) != 0 && age > 10) { // attack has been
															// triggered, do.
						attackTarget();
						flags &= 0xfffffeff;
					}
					if (type != 6) { // not player. chasing and
										// attacking code.
						if ((this.age & 0x3) == 2 && (this.flags & 0x2000) == 0) {
							Actor oldtarg = this.target;
							this.flags &= 0xfffffeff;
							// Hold on to targets if can't find anything better.
							if ((this.age & 0xf) == 2 && type == 3
									&& game.roofCount > 0) { // not too often.
								if (!checkTargets())
									this.target = oldtarg;
							} else {
								// seek player, else drop the target.
								if ((type == 3 || type == 7)
										&& acquireTarget(game.playerObject))
									this.target = game.playerObject;
								else if (type == 4
										&& (game.playerObject.stats[8] == 3 || (game.levelFlags & 0x20) != 0)
										&& acquireTarget(game.playerObject)) {
									this.target = game.playerObject;
								} else
									this.target = this;
							}
							// A dropped target points at the actor itself and always fails; past
							// age 40 each check turns the actor and stops it, and past 60 it
							// returns to wandering at speed 20.
							if (!acquireTarget(this.target)
									&& this.age > 40) {
								this.stats[7]--; // turn aimless if you lost
													// target.
								this.stats[6] = 0;
								if (this.age > 60) {
									this.stats[8] = 2;
									this.age = 0;
									this.stats[6] = 20;
								}
							}
						}
					} else {
						// The player in pursuit scans on two of every four updates.
						if ((this.age & 0x2) == 0)
							scanNearby();
					}
					break;
				case 5: // bouncing.
					// Forces speed 40 and, in the first 16 of every 32 updates, turns one step per
					// update in a direction picked by seed bit 16.
					this.stats[6] = 40;
					if ((this.age & 0x10) == 0) {
						if ((game.randomSeed & 0x10000) == 0)
							this.stats[7]++;
						else
							this.stats[7]--;
					}
					if (type == 6 && this.age > 70) { // if player bounced a
														// long time, reengage.
						this.stats[8] = 3;
						// Leaving bounce also ends floating.
						this.flags &= 0xfffffbff;
					}
					break;
			}
			// Parsed as (nonzero speed and not types 1 or 7) or player, so the player always runs
			// the collision code, even at speed 0.
			if (speed != 0 && type != 1 && type != 7 || type == 6) { // basic
																		// movement
																		// for
																		// most
																		// actors
																		// and
																		// player.
				int item;
				int occupant;
				// Step is the facing offset times speed divided by 4, in 1/256 tile; a negative
				// speed steps backwards.
				int i = game.directionOffsets[this.stats[7] & 7][0] * speed >> 2;
				int j = game.directionOffsets[this.stats[7] & 7][1] * speed >> 2;
				// X and Y move and are checked separately, so a blocked axis is undone while the
				// other still slides.
				this.posX += i;
				int c = game.tileMap[(this.posY >> 8) + 1][(this.posX >> 8) - 1];
				// check obstacle tile type and blocking objects.
				if ((c & 0x3ffc0) != 0) {
					item = (c >> 6) & 0x1f;
					occupant = (c >> 11) & 0x7f;
					if (((item > 0 && item != 14) || (occupant > 0 && ((game.objects[occupant - 1].flags & 2) != 0 || (game.objects[occupant - 1].flags & 0x800) != 0 && ocstate != 5 && type != 6)))
							&& (type != 3 && type != 4 && type != 2
									|| occupant <= 0
									|| game.objects[occupant - 1].stats[5] != 3
											&& game.objects[occupant - 1].stats[5] != 4
											&& game.objects[occupant - 1].stats[5] != 2)) {
						this.posX -= i;
						if (type != 6) {
							// Non-players turn away, the side chosen by age bit 5, which flips
							// every 32 updates.
							if ((this.age & 32) == 0)
								this.stats[7]++; // turn to avoid obstacle.
							else
								this.stats[7]--;
						}
					}
				}
				this.posY += j;
				c = game.tileMap[(this.posY >> 8) + 1][(this.posX >> 8) - 1];
				if ((c & 0x3ffc0) != 0) {
					item = (c >> 6) & 0x1f;
					occupant = (c >> 11) & 0x7f;
					if (((item > 0 && item != 14)
					|| (occupant > 0 && ((game.objects[occupant - 1].flags & 2) != 0
					|| (game.objects[occupant - 1].flags & 0x800) != 0 && ocstate != 5 && type != 6)))
							&& (type != 3 && type != 4 && type != 2
									|| occupant <= 0
									|| game.objects[occupant - 1].stats[5] != 3
											&& game.objects[occupant - 1].stats[5] != 4
											&& game.objects[occupant - 1].stats[5] != 2)) {
						this.posY -= j;
						if (type != 6) {
							if ((this.age & 32) == 0)
								this.stats[7]++; // turn to avoid obstacle.
							else
								this.stats[7]--;
						}
					}
				}
			}
			// Scripts run every fourth update.
			if ((this.age & 0x3) == 0) {
				runScript(this.stats[4]);
			}
			this.frame &= 0xff; // reset all rotation.
			if ((flags & 0x4) != 0) { // rotates to match facing.
				// Rotation is (-1 - facing) & 7, e.g. facing 2 gives 5; adding 8 picks the
				// alternate walking image. No stepping when stopped, dying or on frame 68; below
				// 10 fps the step follows the canvas frameCount, otherwise the actor's own age.
				int pt2 = -1 - stats[7] & 0x7;
				if (speed == 0 || ocstate == 1 || frame == 68)
					;
				else if (game.fpsValue < 10) {// animate between two
												// frames.
					if ((game.frameCount & 0x4) == 0)
						pt2 += 8;
				} else if ((this.age & 0x4) == 0)
					pt2 += 8;
				frame |= (pt2 << 8);
			}
		}
		// Final tile, re-marked below.
		rx2 = (this.posX >> 8) - 1;
		ry2 = (this.posY >> 8) + 1;
		int newplane = (game.tileMap[ry2][rx2] >> 11) & 0x7f;
		// Clears the stacking link; it is rebuilt below on every update.
		this.flags &= 0xffffff;
			// A mark above stats[0]+1, or any mark under a big snake, is overwritten: newplane 0
			// makes this actor claim the tile.
			if (newplane > flo || type == 1) { // remove the object mark
											// from the tile.
				newplane = 0;
				game.tileMap[ry2][rx2] &= 0xfffc07ff;
				if (type == 1) { // big snake.
					game.tileMap[ry2 + 1][rx2] &= 0xfffc07ff;
					game.tileMap[ry2 + 2][rx2] &= 0xfffc07ff;
					game.tileMap[ry2][rx2 - 1] &= 0xfffc07ff;
					game.tileMap[ry2 + 1][rx2 - 1] &= 0xfffc07ff;
				}
			}
			if (newplane == 0) {
				game.tileMap[ry2][rx2] |= (this.stats[0] + 1) << 11;
				if (type == 1) { // big snake.
					game.tileMap[ry2 + 1][rx2] |= (this.stats[0] + 1) << 11;
					game.tileMap[ry2 + 2][rx2] |= (this.stats[0] + 1) << 11;
					game.tileMap[ry2][rx2 - 1] |= (this.stats[0] + 1) << 11;
					game.tileMap[ry2 + 1][rx2 - 1] |= (this.stats[0] + 1) << 11;
				}
			} else {
				// Actors on one tile form a list linked through flags bits 24-31 (index plus one),
				// headed by the tile mark; a smaller posX - posY makes this actor the new head,
				// otherwise it joins further down.
				int diag = this.posX - this.posY;
				Actor below = game.objects[newplane - 1];
				// Skipped when both are dying and of the same type, so such remains stay unlinked.
				if (ocstate != 1 || below.stats[8] != 1
						|| below.stats[5] != type) { // piling up.
					int lowerDiag = below.posX - below.posY;
					if (diag < lowerDiag) {
						this.flags |= (newplane) << 24;
						game.tileMap[ry2][rx2] &= 0xfffc07ff;
						game.tileMap[ry2][rx2] |= (this.stats[0] + 1) << 11;
					} else {
						int pt = (below.flags >> 24) & 0xff;
						// lowerDiag is not updated in the loop, so once diag exceeds it the walk
						// goes to the end of the list; on equal values it stays at the head.
						while (pt != 0 && diag > lowerDiag) { // walk to the bottom of the stack.
							below = game.objects[pt - 1];
							pt = (below.flags >> 24) & 0xff;
						}
						// Splices this actor in after below, taking over below's link.
						this.flags |= below.flags & 0xff000000;
						below.flags &= 0x00ffffff;
						below.flags |= (this.stats[0] + 1) << 24;
					}
				}
			}
	}
}
