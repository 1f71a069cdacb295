public final class Racer extends Sprite {
	public static int[] rollScale;
	public static int[] maxSpeeds;
	public static int[] minSpeeds;
	public static int[] torques;
	public static int[] gripA;
	public static int[] gripB;
	public static int[] gripC;
	public static int[] gripD;
	public static int[] gripE;
	public static int[] speedA;
	public static int[] speedB;
	public static int[] speedC;
	public static int[] speedD;
	public static int[] speedE;
	public static int[] speedF;
	public static int[] speedG;
	public static int[] speedH;
	public static int[] offsetA;
	public static int[] offsetB;
	public static int[] offsetC;
	public static int[][] pathTable;
	public static int[] widthA;
	public static int[] widthB;
	public static int[] heightA;
	public static int[] widthC;
	public static int[] widthD;
	public static int[][] slotTable;
	public static int[][] altSlotTable;
	public static int[] scratchSlots = new int[5];
	public static int[][] lanePaths;
	public static int[] laneCounts;
	public static int[][][][] curveTable;
	public static int[][] tierTable;
	public static int[][] scaleB;
	public static int[][] scaleA;
	public static final int[] powersOfTwo = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512 };
	private static final byte[][] cardTable = {
		{ 11, 16, 3 }, { 12, 15, 4 }, { 10, 14, 2 }, { 9, 13, 1 }, { 10, 15, 6 }, { 9, 13, 7 }, { 9, 15, 5 },
		{ 10, 14, 8 } };
	private int ringIndex = -1;
	private boolean scanDone;
	private long lastTargetX;
	private long lastTargetY;
	private long anchorX;
	private long anchorY;
	private long lockX;
	private long lockY;
	private int lockRetry;
	private long turnStartMillis;
	private int calloutState;
	private int lastRollTick;
	private int rollInterval;
	private int rollTier = 0;
	public int[] tierIndices;
	public static final int[] delayTable = { 300, 300, 300, 300, 0 };
	public static final int[] gapTable = { 3000, 2000, 1000, 0, 0 };
	public static final int[] waitTable = { 500, 400, 300 };
	public static final int[] countTable = { 3, 2, 0 };
	public static int[][][] weights;
	boolean leftClear;
	int countA;
	int countB;
	int countC;
	private int slot;
	static int pullLimit = -25000;
	private int pathStart = 0;
	private int[][] markers = new int[3][3];
	private boolean overtakeHeld;
	private int lastMoveCode;
	int state;
	public int moveCode;
	private int moveStage;
	public ItemCursor cursor;
	public ItemCursor overlay;
	public boolean facingRight;
	public boolean flipped;
	private int startTick;
	private int endTick;
	int subPhase;
	int targetX;
	int rewardOffset;
	int finishTick;
	int lastFinishTick;
	int moveClass;
	int moveSide;
	int prevSide;
	int prevClass;
	boolean firstLane;
	int turnDelay;
	boolean leftTurn;
	int stepCount;
	int steerMode;
	int prevMode;
	int prevSteer;
	int pathLength;
	int pathIndex;
	int pathEnd;
	int pathStep;
	int[] pathBuffer = new int[8];
	int[] spareBuffer = new int[8];
	int[] projectBuffer = new int[8];
	int[] unusedBuffer = new int[8];
	private int[][] laneBox = new int[2][2];
	private int[][] boxes = new int[2][4];
	private int effectId;
	protected int brakeIndex;
	protected int spinA;
	protected int spinB;
	protected int tierIndex;
	protected int rowIndex;
	private int queuedAction;
	private int actionStart;
	private int actionDuration;
	public boolean ready;
	private int switchCountdown;
	int startX;
	int startY;

	public Racer(RaceGame game, boolean human, boolean facingRight, int slot) {
		// Starts with speed 4000 and 1000 and size 48.
		super(game, 4000, 1000, 48, 0);
		if (!human) {
			super.kind = 1;
			tierIndices = new int[5];
		}
		countB = -1;
		countC = -1;
		this.slot = slot;
		this.facingRight = facingRight;
		// The receiver's spot in the later tutorial screens (placeAtStart); the normal baseline spot.
		startX = 9085;
		startY = 18300 + (facingRight ? 1 : -1) * 12385;
		cursor = new ItemCursor(null, 0, 0);
		init();
	}

	final String label() {
		return Engine.buildLabel(countA, countB, countC);
	}

	final int rank() {
		// Without a second count the rank is countA; otherwise it is always 10.
		if (countB == -1) {
			return 0 + countA;
		}
		return 10;
	}

	final void clearQueue() {
		queuedAction = -1;
		actionStart = 0;
		actionDuration = 0;
	}

	public final void init() {
		clearMarks();
		clearQueue();
		flipped = true;
		setState(7);
		clearMove();
		chooseMove(0, true);
		resetMove();
	}

	private void fillMoveVector(int[] out, int move) {
		int spin = spinB - 1;
		int dx = 0;
		int dz = 0;
		if (move == 0) {
			out[0] = 0;
		} else if (move == 1) {
			dz = Engine.applyHardModeBonus(-widthB[spin], this);
		} else if (move == 3) {
			dx = Engine.applyHardModeBonus(widthA[spin], this);
		} else if (move == 2) {
			dz = Engine.applyHardModeBonus(heightA[spin], this);
		} else if (move == 4) {
			dx = Engine.applyHardModeBonus(-widthA[spin], this);
		} else if (move == 7) {
			dx = Engine.applyHardModeBonus(-widthC[spin], this);
			dz = Engine.applyHardModeBonus(-widthC[spin], this);
		} else if (move == 5) {
			dx = Engine.applyHardModeBonus(widthC[spin], this);
			dz = Engine.applyHardModeBonus(-widthC[spin], this);
		} else if (move == 6) {
			dx = Engine.applyHardModeBonus(-widthD[spin], this);
			dz = Engine.applyHardModeBonus(widthD[spin], this);
		} else if (move == 8) {
			dx = Engine.applyHardModeBonus(widthD[spin], this);
			dz = Engine.applyHardModeBonus(widthD[spin], this);
		}
		if (move != 0) {
			// Rows of cardTable are move - 1 and columns are moveStage - 1, so stage must be 1..3.
			out[0] = cardTable[move - 1][moveStage - 1];
		}
		if (!facingRight) {
			dx = -dx;
			dz = -dz;
		}
		if (moveStage == 1) {
			// Stages 1 and 2 scale by a per-colour percent; stage 3 keeps the full vector.
			dx = scaleA[RaceGame.carColorIndex][spinB - 1] * dx / 100;
			dz = scaleA[RaceGame.carColorIndex][spinB - 1] * dz / 100;
		} else if (moveStage == 2) {
			dx = scaleB[RaceGame.carColorIndex][spinB - 1] * dx / 100;
			dz = scaleB[RaceGame.carColorIndex][spinB - 1] * dz / 100;
		}
		out[1] = dx;
		out[2] = dz;
	}

	/**
	 * Reversing into the opposite diagonal yields stage 3, a side turn yields stage 1, and
	 * anything else yields 2.
	 */
	private int pickStage(int next) {
		int stage = 2;
		if (moveCode == 1) {
			if (next != 7 && next != 5) {
				if (next == 4 || next == 3) {
					stage = 1;
				}
			} else {
				stage = 3;
			}
		} else if (moveCode == 2) {
			if (next != 6 && next != 8) {
				if (next == 4 || next == 3) {
					stage = 1;
				}
			} else {
				stage = 3;
			}
		} else if (moveCode == 4) {
			if (next != 7 && next != 6) {
				if (next == 1 || next == 2) {
					stage = 1;
				}
			} else {
				stage = 3;
			}
		} else if (moveCode == 3) {
			if (next != 5 && next != 8) {
				if (next == 1 || next == 2) {
					stage = 1;
				}
			} else {
				stage = 3;
			}
		} else if (moveCode == 7) {
			if (next != 1 && next != 4) {
				if (next == 5 || next == 6) {
					stage = 1;
				}
			} else {
				stage = 3;
			}
		} else if (moveCode == 5) {
			if (next != 1 && next != 3) {
				if (next == 7 || next == 8) {
					stage = 1;
				}
			} else {
				stage = 3;
			}
		} else if (moveCode == 6) {
			if (next != 2 && next != 4) {
				if (next == 7 || next == 8) {
					stage = 1;
				}
			} else {
				stage = 3;
			}
		} else if (moveCode == 8) {
			if (next != 2 && next != 3) {
				if (next == 5 || next == 6) {
					stage = 1;
				}
			} else {
				stage = 3;
			}
		}
		return stage;
	}

	private int fillEffectVector(int move) {
		int anim = 20;
		int dx = 0;
		int dz = 0;
		int spin = spinB - 1;
		switch (move) {
			case 0:
				anim = 20;
				break;
			case 1:
				anim = 23;
				dz = -widthB[spin];
				break;
			case 2:
				anim = 24;
				dz = heightA[spin];
				break;
			case 3:
				anim = 21;
				dx = widthA[spin];
				break;
			case 4:
				anim = 22;
				dx = -widthA[spin];
				break;
			case 5:
				anim = 23;
				dx = widthC[spin];
				dz = -widthC[spin];
				break;
			case 6:
				anim = 24;
				dx = -widthD[spin];
				dz = widthD[spin];
				break;
			case 7:
				anim = 23;
				dx = -widthC[spin];
				dz = -widthC[spin];
				break;
			case 8:
				anim = 24;
				dx = widthD[spin];
				dz = widthD[spin];
				break;
			default:
				break;
		}
		// The effect moves at half the vector, truncated toward zero.
		int halfX = dx * 50 / 100;
		int halfZ = dz * 50 / 100;
		if (!facingRight) {
			halfX = -halfX;
			halfZ = -halfZ;
		}
		super.velX = halfX;
		super.velZ = halfZ;
		return anim;
	}

	public final void chooseMove(int dir, boolean force) {
		if (subPhase == 0
				&& (state == 6 || state == 5 || state == 7 || state == 1 || state == 9)
				&& (moveCode != dir || force)) {
			int spare = 0;
			int loop = 0;
			int anim;
			if (state != 1 && state != 9) {
				if (force) {
					this.moveStage = 3;
					fillMoveVector(pathBuffer, dir);
				} else if (moveCode == 0) {
					this.moveStage = 1;
					// The start is backdated 3 ticks so held time is never zero.
					pathStart = Engine.frameCounter2 - 3;
					fillMoveVector(pathBuffer, dir);
					loop = -1;
				} else {
					int stage = this.moveStage;
					int pick = pickStage(dir);
					// While overtaking, stage 2 is forced and a repeat stage 2 request is ignored.
					if (overtakeHeld) {
						pick = 2;
						if (stage == 2) {
							return;
						}
					}
					this.moveStage = pick;
					if (this.moveStage == 2) {
						int held = Engine.frameCounter2 - pathStart;
						loop = -1;
						fillMoveVector(pathBuffer, moveCode);
						int tier = 0;
						for (int t = 0; t < tierTable.length; t++) {
							// Picks the first tier whose hold limit covers the ticks held; tier 0
							// falls back to a stage 1 start.
							if (held <= tierTable[t][spinB - 1]) {
								tier = t;
								break;
							}
						}
						if (tier == 0
								|| tier == 1
								|| tier == 2
								|| tier == 3) {
							cursor.durations = curveTable[RaceGame.carColorIndex][tier][spinB - 1];
							if (tier == 0) {
								this.moveStage = 1;
								fillMoveVector(pathBuffer, dir);
							}
						}
					} else {
						if (this.moveStage == 1) {
							loop = -1;
						}
						fillMoveVector(pathBuffer, dir);
					}
				}
				anim = pathBuffer[0];
				super.velX = pathBuffer[1];
				super.velZ = pathBuffer[2];
			} else if (state == 1) {
				switch (dir) {
					case 3:
						anim = 18;
						if (facingRight) {
							super.velX = 2500;
						} else {
							super.velX = -2500;
						}
						super.velZ = 0;
						break;
					case 4:
						anim = 19;
						if (facingRight) {
							super.velX = -2500;
						} else {
							super.velX = 2500;
						}
						super.velZ = 0;
						break;
					default:
						anim = 17;
						super.velX = 0;
						super.velZ = 0;
						break;
				}
			} else {
				anim = fillEffectVector(dir);
			}
			cursor.reset(RaceGame.getSheet(facingRight, 0), anim, loop);
			if (moveCode != 0) {
				lastMoveCode = moveCode;
			}
			moveCode = dir;
		}
	}

	public final void setState(int next) {
		if (state != next) {
			state = next;
			switch (next) {
				case 5:
				case 8:
					// States 5 and 8 clear motion and skip the move reset used by state 6.
					clearMove();
					return;
				case 6:
					chooseMove(0, true);
					break;
				default:
					break;
			}
		}
	}

	public final void moveTo(int action, int delay) {
		if (subPhase == 1 || subPhase == 0) {
			resetMove();
		}
		queueAction(action, delay);
		if (super.kind == 1) {
			setTarget(true);
			chooseMove(0, false);
		}
	}

	public final void setTrack(int[] track) {
		rowIndex = track[0];
		brakeIndex = track[1];
		spinA = track[2];
		spinB = track[3];
		tierIndex = track[4];
	}

	public final void clearMove() {
		super.velX = 0;
		super.velY = 0;
		super.velZ = 0;
		moveStage = 3;
		moveCode = 0;
	}

	private void setSpeedFromDelta(int destX, int duration) {
		if (duration > 0) {
			// The speed covers the X gap in duration ms. For example, a gap of 700 over 500 ms
			// gives 1400 per second. A zero or negative duration instead stores destX itself as
			// the speed.
			super.velX = (destX - posX) * 1000 / duration;
			return;
		}
		super.velX = destX;
	}

	private void applyMoveRequest(int kind, int distance, boolean left) {
		int anim = -1;
		int reach = 0;
		int loop = -1;
		int destX = 0;
		int inward = 0;
		rewardOffset = 0;
		if (facingRight && left || !facingRight && !left) {
			inward = 1;
		}
		if (kind == 1) {
			if (distance == 1) {
				reach = 1000;
				anim = 18;
				rewardOffset = targetX;
				loop = -2;
			}
		} else {
			switch (distance) {
				case 1:
				case 2:
					loop = -2;
					if (kind != 3 && kind != 2) {
						if (left) {
							anim = 2;
						} else {
							anim = 3;
						}
					} else if (left) {
						anim = 14;
					} else {
						anim = 15;
					}
					reach = 800;
					if (inward != 0) {
						rewardOffset = targetX - 750;
						break;
					}
					rewardOffset = targetX + 750;
					break;
				case 3:
					if (kind == 3) {
						if (left) {
							anim = 6;
						} else {
							anim = 7;
						}
					} else if (kind != 5 && kind != 4) {
						if (kind == 2) {
							if (left) {
								anim = 10;
							} else {
								anim = 11;
							}
						} else if (kind == 6) {
							if (left) {
								anim = 10;
							} else {
								anim = 11;
							}
						}
					} else if (left) {
						anim = 6;
					} else {
						anim = 7;
					}
					if (inward != 0) {
						destX = targetX - 1400;
						break;
					}
					destX = targetX + 1400;
					break;
				case 4:
					if (kind == 3) {
						if (left) {
							anim = 8;
						} else {
							anim = 9;
						}
					} else if (kind == 5 || kind == 4) {
						if (left) {
							anim = 8;
						} else {
							anim = 9;
						}
					}
					if (inward != 0) {
						destX = targetX - 1400;
						break;
					}
					destX = targetX + 1400;
					break;
				case 5:
				case 6:
					if (left) {
						anim = 22;
					} else {
						anim = 23;
					}
					if (inward != 0) {
						destX = targetX - 1400;
						break;
					}
					destX = targetX + 1400;
					break;
				default:
					break;
			}
		}
		if (anim == -1 && reach == 0) {
			resetMove();
		} else {
			moveSide = kind;
			moveClass = distance;
			this.leftTurn = left;
			int lane = 0;
			if (reach != 0) {
				int arrival;
				// Arrival time is in ms: the Z gap times 1000 divided by the lead's Z speed. A
				// negative result means it is moving away, so no phase starts. A zero Z speed
				// throws ArithmeticException.
				if ((arrival = (posZ - RaceGame.leadVehicle.posZ) * 1000
						/ ((Sprite) RaceGame.leadVehicle).velZ) >= 0) {
					if (super.kind == 0) {
						int key;
						if ((key = RaceGame.pollAnyKey()) != -1 || arrival <= reach) {
							subPhase = 1;
							if (key != -1) {
								setSteerMode(key);
							}
							// This value marks an unset point and is compared against throughout
							// this class.
							if (((Sprite) RaceGame.leadVehicle).landX != -118850) {
								((Sprite) RaceGame.leadVehicle).landMark = 3;
							}
						}
					} else if (arrival <= reach) {
						subPhase = 1;
					}
				}
			} else if ((lane = RaceGame.leadVehicle.roundedTimeTo(posZ)) > 0 && lane <= 5) {
				subPhase = 2;
			}
			if (subPhase != 0) {
				stepCount = 5;
				cursor.reset(RaceGame.getSheet(facingRight, 1), anim, loop);
				clearMove();
				effectId = -1;
				if (subPhase == 2) {
					pathLength = lanePaths[0].length;
					pathIndex = lanePaths[0].length;
					if (distance == 3) {
						// Offset lines lane numbers up with the last rows of lanePaths. The row is
						// clamped so that out-of-range lanes reuse the first or last curve.
						int offset = lanePaths[0].length - lanePaths.length + 1;
						pathIndex = lane;
						int row;
						if ((row = lane - offset) < 0) {
							row = 0;
						} else if (row >= lanePaths.length) {
							row = lanePaths.length - 1;
						}
						cursor.durations = lanePaths[row];
						if (destX != 0) {
							// The duration is in ms at 12 ticks per second. For example, row +
							// offset = 6 gives 500 ms.
							setSpeedFromDelta(destX, (row + offset) * 1000 / 12);
						}
					} else {
						cursor.durations = null;
						if (destX != 0) {
							setSpeedFromDelta(destX, stepCount * 1000 / 12);
						}
					}
					pathEnd = pathIndex;
					return;
				}
				cursor.durations = null;
				return;
			}
		}
	}

	private int computeTierEffect() {
		int anim = -1;
		if (prevMode >= 1) {
			switch (moveSide) {
				case 2:
					if (leftTurn) {
						anim = 12;
						break;
					}
					anim = 13;
					break;
				case 3:
					if (leftTurn) {
						anim = 12;
						break;
					}
					anim = 13;
					break;
				case 4:
				case 5:
					if (leftTurn) {
						anim = 20;
						break;
					}
					anim = 21;
					break;
				case 6:
					if (leftTurn) {
						anim = 20;
						break;
					}
					anim = 21;
					break;
				default:
					break;
			}
		} else {
			switch (moveSide) {
				case 2:
					if (leftTurn) {
						anim = 16;
						break;
					}
					anim = 17;
					break;
				case 3:
					if (leftTurn) {
						anim = 16;
						break;
					}
					anim = 17;
					break;
				case 4:
				case 5:
					if (leftTurn) {
						anim = 4;
						break;
					}
					anim = 5;
					break;
				case 6:
					if (leftTurn) {
						anim = 10;
						break;
					}
					anim = 11;
					break;
				default:
					break;
			}
		}
		return anim;
	}

	public final boolean findTarget(int[] out) {
		if (state == 6 && subPhase == 0) {
			boolean found = false;
			int spareA = 0;
			int spareB = 0;
			int spareC = 0;
			int[][] pts = RaceGame.leadVehicle.reachPoints;
			int point;
			if (facingRight) {
				// Skips unset points and points already passed in the travel direction; point may
				// end at pts.length, so laneCounts needs an entry for that index.
				for (point = 0; point < pts.length
						&& (pts[point][1] <= -118850 || posZ >= pts[point][1]); point++) {
				}
			} else {
				for (point = 0; point < pts.length
						&& (pts[point][1] <= -118850 || posZ <= pts[point][1]); point++) {
				}
			}
			targetX = RaceGame.leadVehicle.reachAt(posZ);
			int laneCount = laneCounts[point];
			int nearSide;
			if (point <= 4) {
				nearSide = 1;
			} else {
				nearSide = 0;
			}
			if (laneCount != 0) {
				int ahead;
				if (targetX >= posX) {
					ahead = 1;
				} else {
					ahead = 0;
				}
				// Ahead is relative to travel direction, so it is inverted for the left-facing
				// racer.
				if (!facingRight) {
					ahead = ahead == 0 ? 1 : 0;
				}
				int gap;
				int distanceClass;
				// Gap bands: over 4500 is out of reach (class 0). Class 1 is within 1000, and the
				// remaining bands run up to class 6, covering 4000 to 4500.
				if ((gap = Math.abs(posX - targetX)) > 4500) {
					distanceClass = 0;
				} else if (gap > 4000) {
					distanceClass = 6;
				} else if (gap > 2600) {
					distanceClass = 5;
				} else if (gap > 2400) {
					distanceClass = 4;
				} else if (gap > 1600) {
					distanceClass = 3;
				} else if (gap > 1000) {
					distanceClass = 2;
				} else {
					distanceClass = 1;
				}
				if (distanceClass != 0) {
					found = true;
					out[0] = distanceClass;
					out[1] = laneCount;
					out[2] = nearSide != 0 ? 1 : -1;
					out[3] = ahead != 0 ? 1 : -1;
				}
			}
			return found;
		}
		return false;
	}

	public final void updateRoute() {
		if (state != 6) {
			return;
		}
		// The saved phase is restored when no move started, so any subPhase changes made during
		// the attempt are undone.
		int savedPhase = subPhase;
		if (subPhase == 0) {
			if (findTarget(pathBuffer)) {
				firstLane = pathBuffer[2] == 1;
				applyMoveRequest(pathBuffer[1], pathBuffer[0], pathBuffer[3] == 1);
			} else {
				resetMove();
			}
		}
		if (subPhase != 0) {
			if (subPhase == 1) {
				int spare = 0;
				int laneNow = RaceGame.leadVehicle.roundedTimeTo(posZ);
				int anim;
				if (moveSide == 1) {
					anim = 19;
				} else {
					anim = computeTierEffect();
				}
				int[][] slots = slotTable;
				int slotField = 0;
				if (moveClass <= 2 && (moveSide == 4 || moveSide == 5)) {
					slots = altSlotTable;
					slotField = 3;
				}
				int length = slots.length;
				if (super.kind == 1) {
					// AI racers lose the last table rows according to difficulty, so they start
					// the reaction later.
					length -= countTable[Engine.currentItems[1]];
				}
				if (super.kind == 0 || laneNow < length) {
					if (laneNow < 0) {
						resetMove();
						chooseMove(0, true);
					} else if (steerMode != -1) {
						cursor.reset(RaceGame.getSheet(facingRight, 1), anim, -1);
						subPhase = 2;
						pathStep = 0;
						stepCount = 5;
						pathLength = slots.length - 1;
						pathIndex = laneNow;
						pathEnd = pathIndex;
						// For lanes past the table, the last slot row is copied into the shared
						// scratch array and its field is shifted by the overflow, so the table
						// itself is never altered.
						if (pathIndex > pathLength) {
							pathIndex = pathLength;
							System.arraycopy(slots[pathIndex], 0,
									scratchSlots, 0, slots[pathIndex].length);
							scratchSlots[slotField] += laneNow - pathLength;
							cursor.durations = scratchSlots;
						} else {
							cursor.durations = slots[laneNow];
						}
						clearMove();
						if (rewardOffset != 0) {
							setSpeedFromDelta(rewardOffset, laneNow * 1000 / 12);
						}
						if (moveSide == 1) {
							if (facingRight) {
								effectId = 27;
							} else {
								effectId = 30;
							}
						} else if (facingRight) {
							if (leftTurn) {
								effectId = 25;
							} else {
								effectId = 26;
							}
						} else if (leftTurn) {
							effectId = 28;
						} else {
							effectId = 29;
						}
					}
				}
			}
			if (subPhase == 2 && pathStep >= 0) {
				if (finishTick == 0) {
					pathStep++;
					// The overlay is created only once, on the eighth path step, and only for
					// items 4 and 5 when facing right.
					if (pathStep == 8) {
						int itemIdx = cursor.animation;
						if (facingRight && (itemIdx == 4 || itemIdx == 5)) {
							overlay = new ItemCursor(RaceGame.arrowSheet,
									itemIdx == 4 ? 51 : 52, 0);
						}
					}
				} else {
					overlay = null;
				}
				int laneNow;
				if (((Sprite) RaceGame.leadVehicle).timeScale == 100
						&& (laneNow = RaceGame.leadVehicle.roundedTimeTo(posZ)) <= 3) {
					RaceGame.leadVehicle.setArrival(posZ, laneNow);
				}
			}
			if (subPhase == 1 || subPhase == 2) {
				checkFinish();
				return;
			}
		} else {
			subPhase = savedPhase;
		}
	}

	private int applyRollScale(int value) {
		int length = pathTable[0].length;
		int column;
		// The finish-to-finish gap picks a column counted back from the table's end, then clamps
		// it. With length 10 and a gap of 0, column = 4; each tick of gap moves one column right,
		// up to 9.
		if ((column = finishTick - lastFinishTick + length - 5 - 1) < 0) {
			column = 0;
		} else if (column >= length) {
			column = length - 1;
		}
		// Table values are percentages added to 100. For example, an entry of -20 turns 5000 into
		// 4000.
		return value * (100 + pathTable[rowIndex - 1][column]) / 100;
	}

	final void applyScale() {
		if (finishTick != 0) {
			((Sprite) RaceGame.leadVehicle).velX = applyRollScale(
					((Sprite) RaceGame.leadVehicle).velX);
			((Sprite) RaceGame.leadVehicle).velZ = applyRollScale(
					((Sprite) RaceGame.leadVehicle).velZ);
			game.onRacerMoved(this);
		}
	}

	public final void checkFinish() {
		if (super.kind == 1) {
			return;
		}
		if (steerMode != -1 && finishTick == 0
				&& (Engine.keyState & powersOfTwo[steerMode]) != 0) {
			overlay = null;
			finishTick = Engine.frameCounter2;
			if (state == 4) {
				applyScale();
			}
		}
	}

	public final void startRacer() {
		resetMove();
		setState(6);
		targetX = 0;
		if (super.kind == 1) {
			scanDone = false;
			turnStartMillis = System.currentTimeMillis();
			calloutState = 0;
		}
	}

	public final void setAiSpeed(boolean left, int mode) {
		int ySign = 1;
		int xSign = 1;
		if (facingRight) {
			if (!left) {
				xSign = -1;
			}
		} else {
			ySign = -1;
			if (left) {
				xSign = -1;
			}
		}
		if (mode == 0) {
			setPosZ(18300 + ySign * 12385);
			setPosX(9085 + xSign * 3615);
		} else {
			setPosZ(18300 + ySign * 6900);
			setPosX(9085 - xSign * 2712);
		}
		if (RaceGame.multiplayer) {
			anchorX = posX;
			anchorY = posZ;
		}
	}

	public final void setAiSpeedAlt(boolean left, int mode) {
		int ySign = 1;
		int xSign = 1;
		if (facingRight) {
			if (!left) {
				xSign = -1;
			}
		} else {
			ySign = -1;
			if (left) {
				xSign = -1;
			}
		}
		if (mode == 0) {
			setPosZ(18300 + ySign * 12385);
			setPosX(9085 + xSign * 1028);
		} else {
			setPosZ(18300 + ySign * 6900);
			setPosX(9085 - xSign * 3615);
		}
		if (RaceGame.multiplayer) {
			anchorX = posX;
			anchorY = posZ;
		}
	}

	public final void startFlight(boolean left, int mode) {
		if (mode == 0) {
			setState(9);
		} else {
			setState(6);
		}
		chooseMove(0, true);
		resetMove();
		clearQueue();
		setAiSpeed(left, mode);
		if (super.kind == 1) {
			if (mode == 0) {
				lastRollTick = Engine.frameCounter2;
				// The roll delay is in ticks, and rollTier picks which probability table
				// rollMoveTier uses.
				rollInterval = Engine.randomInt(0, 36);
				rollTier = rollPatience();
			}
			switchCountdown = Integer.MAX_VALUE;
		}
	}

	public final void startCruise(boolean left, int mode) {
		if (mode == 0) {
			setState(1);
		} else {
			setState(5);
		}
		chooseMove(0, true);
		resetMove();
		clearQueue();
		setAiSpeedAlt(left, mode);
		if (super.kind == 1) {
			if (mode == 0) {
				lastRollTick = Engine.frameCounter2;
				rollInterval = Engine.randomInt(12, 48);
			}
			switchCountdown = Integer.MAX_VALUE;
		}
	}

	public final void placeAtStart() {
		setState(6);
		chooseMove(0, true);
		resetMove();
		clearQueue();
		if (RaceGame.pendingScreen > 44) {
			posX = startX;
			posZ = startY;
		} else {
			posX = 9085;
			posZ = 18300 + (facingRight ? 1 : -1) * 12385;
		}
	}

	public final void startRoll() {
		clearMove();
		resetMove();
		state = 6;
		subPhase = 2;
		stepCount = 3;
		posX = 9085;
		posZ = 18300 + (facingRight ? 1 : -1) * 12385;
		cursor.reset(RaceGame.getSheet(facingRight, 1), 24, -1);
	}

	private void startBonus() {
		pathLength = 12;
		pathIndex = pathLength >> 1;
		pathEnd = pathIndex;
		pathStep = 4;
		setSteerMode(4);
		game.startTurn();
	}

	public final void startWait() {
		setState(2);
		cursor.reset(RaceGame.getSheet(facingRight, 1), 0, -1);
		RaceGame.touchPad.reset(RaceGame.titleSheet, 0, -1);
		clearMove();
		startTick = 0;
		endTick = 0;
	}

	public final void startChoose() {
		startTick = Engine.frameCounter2;
		setState(3);
		int count = RaceGame.touchPad.sheet.positionCount(RaceGame.touchPad.animation);
		// Half of the items, rounded up, minus one. For example, 7 items give 3. An anchor past
		// the middle is mirrored back.
		pathLength = (1 + count) / 2 - 1;
		if (RaceGame.touchPad.atEnd) {
			pathIndex = 0;
		} else {
			pathIndex = RaceGame.touchPad.position - 1;
			if (pathIndex < 0) {
				pathIndex = 0;
			}
		}
		if (pathIndex > pathLength) {
			pathIndex = count - pathIndex - 1;
		}
		pathEnd = pathIndex;
		if (pathIndex == pathLength) {
			RaceGame.touchPad.reset(RaceGame.titleSheet, 1, 0);
		}
	}

	private void chooseTarget(int[] out) {
		int tier;
		if ((tier = chooseTier()) > 3) {
			tier = 3;
		}
		// When flipped, rows swap left and right grid columns (1↔3, 4↔6, 7↔9) before choosing
		// boxes.
		int row = this.steerMode;
		if (flipped) {
			switch (this.steerMode) {
				case 1:
				case 4:
				case 7:
					row += 2;
					break;
				case 3:
				case 6:
				case 9:
					row -= 2;
					break;
				default:
					break;
			}
		}
		fillFormation(boxes, tier, row);
		clampPoint(laneBox[0], boxes[0]);
		clampPoint(laneBox[1], boxes[1]);
		System.arraycopy(laneBox[Engine.randomInt(0, 1)], 0, out, 0, 2);
		mirrorTarget(out);
	}

	private int chooseTier() {
		int tier = 1;
		if (((Sprite) RaceGame.leadVehicle).shotType != 4
				&& ((Sprite) RaceGame.leadVehicle).shotType != 3) {
			int limit = 11;
			// Past 70% of the path the threshold drops by 2, so the higher tiers come sooner.
			if (pathIndex * 100 > pathLength * 70) {
				limit -= 2;
			}
			int threshold = limit - 2 * Engine.currentItems[1];
			if (startTick > threshold) {
				tier = 3;
			} else if (startTick > 4) {
				tier = 2;
			}
			return tier;
		}
		return 1;
	}

	private void mirrorTarget(int[] point) {
		if (flipped) {
			// Reflects x about the centre line 9085. For example, 10000 becomes 8170. Both flags
			// together cancel out on x.
			point[0] = 9085 - (point[0] - 9085);
		}
		if (!facingRight) {
			point[0] = 9085 - (point[0] - 9085);
			point[1] = 18300 - (point[1] - 18300);
		}
	}

	// Picks a random point inside the box {x, y, width, height}.
	private static void clampPoint(int[] point, int[] box) {
		point[0] = Engine.randomInt(box[0], box[0] + box[2]);
		point[1] = Engine.randomInt(box[1], box[1] + box[3]);
	}

	// Fills two candidate target boxes {x, y, width, height} for a tier and a 3x3 grid cell.
	private static void fillFormation(int[][] out, int tier, int cell) {
		int w0 = 0;
		int w1 = 0;
		int h0 = 0;
		int h1 = 0;
		int minX = 0;
		int minY = 0;
		int maxX = 0;
		int maxY = 0;
		// The centre cell always uses the single tier 1 box whatever tier was asked for.
		if (cell == 5) {
			tier = 1;
		}
		switch (tier) {
			case 1: {
					int column;
					// Column order is 2, 0, 1 for cells in column 0, 1, 2. For example, cell 4
					// gives 4 % 3 - 1 = 0, so x = 9908; cell 3 gives -1, which maps to column 2,
					// so x = 9908 + 1646.
					if ((column = cell % 3 - 1) < 0) {
						column = 2;
					}
					out[0][0] = 9908 + column * 823;
					// Row step is 1000 per grid row. For example, cell 7 gives (7 - 1) / 3 = 2, so
					// y = 14900.
					out[0][1] = 12900 + (cell - 1) / 3 * 1000;
					out[0][2] = 823;
					out[0][3] = 1000;
					System.arraycopy(out[0], 0, out[1], 0, 4);
					return;
				}
			case 2:
				w0 = 1371;
				w1 = 823;
				h0 = 1000;
				h1 = 1666;
				minX = 9086;
				minY = 11900;
				maxX = 13198;
				maxY = 16900;
			// Tier 2 falls through into this case on purpose; the tier == 3 guard keeps the tier 2
			// bounds from being overwritten.
			case 3:
				if (tier == 3) {
					w0 = 1920;
					w1 = 823;
					h0 = 1400;
					h1 = 2600;
					minX = 8262;
					minY = 10500;
					maxX = 14022;
					maxY = 18300;
				}
				break;
			default:
				break;
		}
		// Cells 1, 3, 7 and 9 fall through to the shared size assignment, with each guard letting
		// only the matching cell set a position. Corner cells get two boxes of different size, and
		// the other cells get one box copied into both slots.
		switch (cell) {
			case 1:
				if (cell == 1) {
					out[0][0] = minX;
					out[0][1] = minY;
					out[1][0] = minX;
					out[1][1] = minY;
				}
			case 3:
				if (cell == 3) {
					out[0][0] = maxX - w0;
					out[0][1] = minY;
					out[1][0] = maxX - w1;
					out[1][1] = minY;
				}
			case 7:
				if (cell == 7) {
					out[0][0] = minX;
					out[0][1] = maxY - h0;
					out[1][0] = minX;
					out[1][1] = maxY - h1;
				}
			case 9:
				if (cell == 9) {
					out[0][0] = maxX - w0;
					out[0][1] = maxY - h0;
					out[1][0] = maxX - w1;
					out[1][1] = maxY - h1;
				}
				out[0][2] = w0;
				out[0][3] = h0;
				out[1][2] = w1;
				out[1][3] = h1;
				break;
			case 2:
				if (cell == 2) {
					out[0][0] = minX + w0;
					out[0][1] = minY;
				}
			case 4:
				if (cell == 4) {
					out[0][0] = minX;
					out[0][1] = minY + h1;
				}
			case 6:
				if (cell == 6) {
					out[0][0] = maxX - w1;
					out[0][1] = minY + h1;
				}
			case 8:
				if (cell == 8) {
					out[0][0] = minX + w0;
					out[0][1] = maxY - h0;
				}
				out[0][2] = w0;
				out[0][3] = h0;
				System.arraycopy(out[0], 0, out[1], 0, 4);
				return;
			default:
				break;
		}
	}

	// Target point for a 3x3 grid cell on the far half, kept inside the court.
	private void computeLane(int[] out, int cell) {
		int end;
		if ((end = this.pathEnd) == -1) {
			end = 5;
		}
		int leftSpan = offsetA[rowIndex - 1];
		int rightSpan = offsetA[rowIndex - 1];
		int halfCourt = 4115;
		if (RaceGame.multiplayer) {
			leftSpan += 1310;
			rightSpan += 1310;
			halfCourt = 5425;
		}
		// Keeps the side spans 500 inside the half-court, in single or multiplayer width. Each
		// side is checked on its own.
		if (9085 - (500 + leftSpan) < 9085 - halfCourt) {
			leftSpan = 9085 - (9085 - halfCourt + 500);
		}
		if (9085 + (500 + rightSpan) > 9085 + halfCourt) {
			rightSpan = 9085 + halfCourt - 500 - 9085;
		}
		int leftReach = leftSpan + end * offsetC[rowIndex - 1];
		if (9085 - leftReach < 9085 - halfCourt + 250) {
			leftReach = 9085 - (9085 - halfCourt + 250);
		}
		int rightReach = rightSpan + end * offsetC[rowIndex - 1];
		if (9085 + rightReach > 9085 + halfCourt - 250) {
			rightReach = 9085 + halfCourt - 250 - 9085;
		}
		int dir = 1;
		if (!facingRight) {
			dir = -1;
			int tmp = leftReach;
			leftReach = rightReach;
			rightReach = tmp;
		}
		// Base row is 6400 from the centre line, on the side the racer faces.
		int baseY = 18300 - dir * 6400;
		int frontDepth = offsetB[rowIndex - 1] + end * 500;
		int backDepth = offsetB[rowIndex - 1] + end * 500;
		switch (cell) {
			case 1:
				out[0] = 9085 - dir * leftReach;
				out[1] = baseY - dir * frontDepth;
				break;
			case 2:
				out[0] = 9085;
				out[1] = baseY - dir * frontDepth;
				break;
			case 3:
				out[0] = 9085 + dir * rightReach;
				out[1] = baseY - dir * frontDepth;
				break;
			case 4:
				out[0] = 9085 - dir * leftReach;
				out[1] = baseY;
				break;
			case 5:
				out[0] = 9085;
				out[1] = baseY;
				break;
			case 6:
				out[0] = 9085 + dir * rightReach;
				out[1] = baseY;
				break;
			case 7:
				out[0] = 9085 - dir * leftReach;
				out[1] = baseY + dir * backDepth;
				break;
			case 8:
				out[0] = 9085;
				out[1] = baseY + dir * backDepth;
				break;
			case 9:
				out[0] = 9085 + dir * rightReach;
				out[1] = baseY + dir * backDepth;
				break;
			default:
				break;
		}
		// Keeps the target's Y at least 250 inside the opponent half, which depends on facing.
		if (facingRight) {
			if (out[1] + 250 > 16800) {
				out[1] = 16550;
				return;
			}
			if (out[1] - 250 < 6415) {
				out[1] = 6665;
				return;
			}
		} else {
			if (out[1] - 250 < 19800) {
				out[1] = 20050;
				return;
			}
			if (out[1] + 250 > 30185) {
				out[1] = 29935;
			}
		}
	}

	private void applyBonus(int[] point) {
		int dx = 0;
		int dy = 0;
		if ((steerMode < 4 || steerMode > 6) && state != 8) {
			int spreadA = 0;
			int spreadB = 0;
			int sideMax = 0;
			switch (moveClass) {
				case 3:
					spreadA = 5;
					spreadB = 40;
					sideMax = 4;
					break;
				case 4:
					spreadA = 5;
					spreadB = 50;
					sideMax = 6;
					break;
				case 5:
					spreadA = 5;
					spreadB = 50;
					sideMax = 6;
					break;
				default:
					break;
			}
			int strength = 0;
			if (moveClass >= 3) {
				int steps = 1;
				if (finishTick != 0) {
					// Steps are capped to 0..5; zero steps leaves strength at 0, so no offset is
					// added.
					if ((steps = lastFinishTick - finishTick) > 5) {
						steps = 5;
					} else if (steps <= 0) {
						steps = 0;
					}
				}
				if (steps > 0) {
					strength = Engine.randomInt((steps - 1) * 20, steps * 20);
				}
			}
			int range;
			// Spread is scaled by a strength from 0 to 100. For example, spreads 5 + 40 at
			// strength 50 give a range of 2250, and dy ends up between -2000 and 249, weighted
			// toward negative values.
			if ((range = (spreadA + spreadB) * 100 * strength / 100) > 0) {
				int randVal;
				dy = (randVal = Engine.randomInt(0, range - 1)) - spreadB * 100 * strength
						/ 100;
			}
			int side = sideMax * 100 * strength / 100;
			if (moveClass >= 3) {
				if (side > 0) {
					if (facingRight && leftTurn
							|| !facingRight && !leftTurn) {
						dx = side;
					} else {
						dx = -side;
					}
				}
			} else if (side > 0) {
				if (facingRight && leftTurn
						|| !facingRight && !leftTurn) {
					dx = Engine.randomInt(0, side - 1);
				} else {
					dx = -Engine.randomInt(0, side - 1);
				}
			}
		}
		point[0] += dx;
		point[1] += dy;
		// The third coordinate is pinned to the court's middle line 18300 whatever the earlier
		// path returned.
		point[2] = 18300;
	}

	private int computeSpeed() {
		int speed = 0;
		int tier = tierIndex - 1;
		int brake = brakeIndex - 1;
		if (state == 8) {
			// Clamps pathIndex in place so the rollScale lookup stays inside the table; this
			// changes the field for later callers too.
			if (pathIndex >= rollScale.length) {
				pathIndex = rollScale.length - 1;
			}
			// Interpolates between the min and max speed by a percent. For example, min 5000, max
			// 9000 and scale 50 give 7000.
			speed = minSpeeds[spinA - 1] + (maxSpeeds[spinA - 1]
					- minSpeeds[spinA - 1]) * rollScale[pathIndex] / 100;
		} else if (moveClass != 1 && moveClass != 2) {
			switch (moveClass) {
				case 3:
					if (moveSide == 4) {
						speed = speedD[tier] * speedB[brake] / 100;
						break;
					}
					if (moveSide != 2
							&& moveSide != 6) {
						speed = speedC[tier] * speedA[brake] / 100;
						break;
					}
					speed = gripA[tier] * torques[brake] / 100;
					break;
				case 4:
					if (moveSide == 4) {
						speed = speedF[tier] * speedB[brake] / 100;
						break;
					}
					speed = speedE[tier] * speedA[brake] / 100;
					break;
				case 5:
					if (moveSide == 4) {
						speed = speedH[tier] * speedB[brake] / 100;
						break;
					}
					speed = speedG[tier] * speedA[brake] / 100;
					break;
				default:
					break;
			}
		} else if (moveSide != 2 && moveSide != 6) {
			int top = gripC[brake];
			int base = speedA[brake];
			if (moveSide == 4) {
				top = gripD[brake];
				base = speedB[brake];
			} else if (moveSide == 1) {
				top = gripB[brake];
				base = gripE[brake];
			}
			// A zero steer mode during an active move uses a fixed 12000 unless moveSide is 1.
			if (steerMode == 0
					&& (subPhase == 1 || subPhase == 2)
					&& moveSide != 1) {
				speed = 12000;
			} else if ((speed = base + pathStep * (top - base) / 8) > top) {
				speed = top;
			}
		} else {
			speed = torques[brake];
		}
		if (finishTick != 0) {
			speed = applyRollScale(speed);
		}
		return speed;
	}

	private int patienceTier() {
		int cell = 2;
		if (pathIndex < pathLength / 2) {
			cell += 3;
		}
		return cell;
	}

	private void planStep() {
		int dropY = 0;
		// Random chance of a plain default step, rising with lead speed and falling with path
		// progress. Levels above 1 skip the last 6-in-11 filter.
		if (Engine.randomInt(0, pathLength)
				* (Sprite.magnitude(
						(long) ((Sprite) RaceGame.leadVehicle).velX,
						(long) ((Sprite) RaceGame.leadVehicle).velY,
						(long) ((Sprite) RaceGame.leadVehicle).velZ, 12) / 1000
						- 10) / 10 > pathIndex
				&& Engine.randomInt(0, 5 - tierIndex) >= 1
				&& Engine.randomInt(0, 10) >= (RaceGame.moveCount > 1 ? 0 : 6)) {
			if (Engine.randomInt(0, 1) == 0) {
				setDefaultStep(false);
				return;
			}
			dropY = -500;
		}
		int[] pathIn = pathBuffer;
		int[] pathOut = spareBuffer;
		((Sprite) RaceGame.leadVehicle).accY = 0;
		if (state != 6 && (RaceGame.pendingScreen == -1 || super.kind != 1)) {
			chooseTarget(pathIn);
		} else if (steerMode == 0) {
			if (subPhase != 1 && subPhase != 2
					|| moveSide == 1) {
				setSteerMode(5);
				computeLane(pathIn, steerMode);
			} else {
				computeLane(pathIn, patienceTier());
			}
		} else {
			computeLane(pathIn, steerMode);
		}
		// Converts the lane point {x, y} into the path input layout {x, 0, y}.
		pathIn[2] = pathIn[1];
		pathIn[1] = 0;
		pathIn[0] = pathIn[0];
		int speed = computeSpeed();
		RaceGame.leadVehicle.setSpin(turnDelay);
		if (((Sprite) RaceGame.leadVehicle).shotType == 2) {
			speed = speed * 90 / 100;
		}
		if (RaceGame.leadVehicle.solveIntervalBoth(pathOut, pathIn, speed, 1400) >= 0) {
			// Projects the peak height from vertical speed, v² over twice the net downward pull
			// plus the lead's height. Above 10000 the direct shot with no margin is used instead.
			if (pathOut[1] > 0 && (int) (
					(long) pathOut[1] * pathOut[1]
							/ (-(((Sprite) RaceGame.leadVehicle).accY
									+ ((Sprite) RaceGame.leadVehicle).spinForce - 10000) << 1)
							+ RaceGame.leadVehicle.posY) > 10000) {
				if (RaceGame.leadVehicle.solveIntervalBoth(pathOut, pathIn, speed, 0) >= 0) {
					speed = 0;
					((Sprite) RaceGame.leadVehicle).velX = pathOut[0];
					((Sprite) RaceGame.leadVehicle).velY = pathOut[1];
					((Sprite) RaceGame.leadVehicle).velZ = pathOut[2];
				}
			} else {
				int ratio;
				if (((Sprite) RaceGame.leadVehicle).shotType != 2
						&& ((Sprite) RaceGame.leadVehicle).shotType != 5
						&& ((Sprite) RaceGame.leadVehicle).shotType != 4
						&& (ratio = 100 * Sprite.magnitude((long) pathOut[0],
								(long) pathOut[1], (long) pathOut[2], 10)
								/ speed) < 90) {
					if (ratio <= 60 && ((Sprite) RaceGame.leadVehicle).shotType != 3) {
						((Sprite) RaceGame.leadVehicle).accY = (100 - ratio)
								* pullLimit / 100 << 1;
					} else {
						((Sprite) RaceGame.leadVehicle).accY = (100 - ratio)
								* pullLimit / 100;
					}
					RaceGame.leadVehicle.solveIntervalBoth(pathOut, pathIn, speed, 1400);
				}
				if (((Sprite) RaceGame.leadVehicle).shotType == 5
						&& (int) ((long) pathOut[1] * pathOut[1] / (-(
								((Sprite) RaceGame.leadVehicle).accY
										+ ((Sprite) RaceGame.leadVehicle).spinForce -
										10000)
										<< 1)
								+ RaceGame.leadVehicle.posY) < 6000) {
					((Sprite) RaceGame.leadVehicle).accY = -5000;
					RaceGame.leadVehicle.solveInterval(pathOut, 6000, pathIn, 1400);
				}
				RaceGame.leadVehicle.projectAhead(projectBuffer, pathOut);
				applyBonus(projectBuffer);
				projectBuffer[1] += dropY;
				RaceGame.leadVehicle.velocityFor(projectBuffer, pathOut[3]);
				speed = 0;
			}
		}
		if (speed != 0) {
			RaceGame.leadVehicle.solveIntervalBoth(pathOut, pathIn, speed, 0);
			((Sprite) RaceGame.leadVehicle).velX = pathOut[0];
			((Sprite) RaceGame.leadVehicle).velY = pathOut[1];
			((Sprite) RaceGame.leadVehicle).velZ = pathOut[2];
		}
	}

	private void setDefaultStep(boolean sideways) {
		int xSign = 1;
		int zSign = 1;
		if (facingRight) {
			zSign = -1;
			if (!leftTurn) {
				xSign = -1;
			}
		} else if (leftTurn) {
			xSign = -1;
		}
		((Sprite) RaceGame.leadVehicle).accX = 0;
		((Sprite) RaceGame.leadVehicle).accY = 0;
		((Sprite) RaceGame.leadVehicle).accZ = 0;
		if (!sideways) {
			xSign = 0;
		}
		((Sprite) RaceGame.leadVehicle).velX = xSign * 5000;
		((Sprite) RaceGame.leadVehicle).velY = 7000;
		((Sprite) RaceGame.leadVehicle).velZ = zSign * (20000
				+ Engine.randomInt(0, 4) * 1000);
	}

	public final void applyPlan(Sprite lead) {
		Sprite saved = null;
		// Temporarily swaps the global lead so planning code that reads RaceGame.leadVehicle acts
		// on lead. It is restored at the end, and an exception would leave the swap in place.
		if (lead != RaceGame.leadVehicle) {
			saved = RaceGame.leadVehicle;
			RaceGame.leadVehicle = lead;
		}
		if (state != 8 && moveClass == 5
				&& Engine.randomInt(1, 100) < 50) {
			setDefaultStep(true);
		} else {
			planStep();
		}
		lead.shotSpeed = Sprite.magnitude((long) lead.velX,
				(long) lead.velY, (long) lead.velZ, 12);
		prevSide = moveSide;
		prevClass = moveClass;
		prevSteer = steerMode;
		lead.bounceCount = 0;
		if (saved != null) {
			RaceGame.leadVehicle = saved;
		}
	}

	public final void startOpening() {
		Engine.playSound(1);
		pathBuffer[0] = posX;
		pathBuffer[1] = 3000;
		pathBuffer[2] = posZ;
		if (RaceGame.pendingScreen != -1 && super.kind == 1) {
			pathBuffer[0] = posX - 1000;
			pathBuffer[1] = 1000;
		}
		RaceGame.leadVehicle.setVectors(pathBuffer, null, null);
		if (((Sprite) RaceGame.leadVehicle).shotType == 5) {
			((Sprite) RaceGame.leadVehicle).shotType = 0;
		}
		setState(8);
		applyPlan(RaceGame.leadVehicle);
		resetMove();
		leftClear = false;
	}

	public final void resumeMove() {
		if (super.kind == 1) {
			turnStartMillis = System.currentTimeMillis();
			calloutState = 0;
		}
		setState(5);
		if (subPhase != 0) {
			resetMove();
			chooseMove(0, true);
		}
	}

	private void forceNext() {
		lastFinishTick = Engine.frameCounter2;
		// Human racers only set finishTick on low difficulty or in the tutorial, and outside the
		// tutorial only if it was not already set. AI racers always set it.
		if (super.kind == 1
				|| (Engine.currentItems[1] <= 1 || RaceGame.pendingScreen != -1)
						&& (finishTick == 0 || RaceGame.pendingScreen != -1)) {
			finishTick = Engine.frameCounter2;
		}
		RaceGame.leadVehicle.setTimeScale(100);
		applyPlan(RaceGame.leadVehicle);
		setState(4);
		game.onRacerStop(this);
		if (finishTick != 0) {
			game.onRacerMoved(this);
		}
		if (super.kind == 1) {
			turnStartMillis = System.currentTimeMillis();
			calloutState = 0;
		}
		// Moves the effect id from the 25..30 range to 31..36, which updateFinish maps to flag 1.
		if (effectId >= 0 && pathStep >= 8
				&& (finishTick == 0 || lastFinishTick - finishTick <= 1)) {
			effectId += 6;
		}
	}

	private void addMark(int x, int y, int dir) {
		// Fill free slots (x == -1) first while the ring has never wrapped; a free slot ends the
		// call.
		for (int slotIndex = 0; slotIndex < markers.length && ringIndex == -1; slotIndex++) {
			if (markers[slotIndex][0] == -1) {
				markers[slotIndex][0] = x;
				markers[slotIndex][1] = y;
				markers[slotIndex][2] = dir;
				return;
			}
		}
		// Ring overwrite only runs once every slot is filled; after the first wrap ringIndex stays
		// >= 0, so the fill loop above is skipped for good and each new mark replaces the oldest,
		// cycling 0,1,2,0.
		if (ringIndex++ >= markers.length - 1) {
			ringIndex = 0;
		}
		markers[ringIndex][0] = x;
		markers[ringIndex][1] = y;
		markers[ringIndex][2] = dir;
	}

	public final void clearMarks() {
		for (int idx = 0; idx < markers.length; idx++) {
			markers[idx][0] = -1;
		}
	}

	private int markerSprite(boolean left) {
		if (super.kind == 1) {
			if (RaceGame.carColorIndex == 0) {
				if (left) {
					return 40;
				}
				return 41;
			}
		} else if (RaceGame.carColorIndex == 0) {
			if (left) {
				return 38;
			}
			return 39;
		}
		return 0;
	}

	protected final void drawMarks() {
		if (RaceGame.carColorIndex == 0) {
			for (int idx = 0; idx < markers.length; idx++) {
				if (markers[idx][0] != -1) {
					if (this == RaceGame.playerRacer) {
						RaceGame.arrowSheet.drawFrame(Engine.graphics,
								markerSprite(markers[idx][2] < 0), 0,
								markers[idx][0] - RaceGame.cameraX,
								markers[idx][1] - RaceGame.cameraY);
					} else {
						RaceGame.arrowSheet.drawFrame(Engine.graphics,
								markerSprite(markers[idx][2] < 0), 0,
								markers[idx][0] - RaceGame.cameraX,
								markers[idx][1] - RaceGame.cameraY);
					}
				}
			}
		}
	}

	private int updateCursor() {
		cursor.sheet.setPalette(slot);
		int frame;
		return frame = cursor.step(screenPos[0], screenPos[1]);
	}

	public final void resetMove() {
		subPhase = 0;
		moveClass = 0;
		moveSide = 0;
		turnDelay = 0;
		leftTurn = false;
		finishTick = 0;
		prevSteer = steerMode;
		steerMode = -1;
		prevMode = -1;
		pathLength = -1;
		pathIndex = -1;
		pathEnd = -1;
		pathStep = -1;
		overlay = null;
	}

	private void updateFinish() {
		int frame = cursor.peek();
		int lobbed = ((Sprite) RaceGame.leadVehicle).shotType == 2 ? 1 : 0;
		// Frame stepCount + 1 is the hit frame; speed is cleared there before any push is applied.
		if (subPhase == 2 && frame == stepCount + 1) {
			clearMove();
			int push = 0;
			switch (moveClass) {
				case 3:
					push = 200;
					break;
				case 4:
					push = 1000;
					break;
				case 5:
				case 6:
					push = 1000;
					break;
				default:
					break;
			}
			if (push != 0) {
				// The push must land in the time left from stepCount to the end of the animation,
				// converted from frames at 12 per second to ms.
				int duration = cursor.ticksThrough(-1) * 1000 / 12
						- cursor.ticksThrough(stepCount) * 1000 / 12;
				if (facingRight && leftTurn
						|| !facingRight && !leftTurn) {
					setSpeedFromDelta(targetX + push, duration);
				} else {
					setSpeedFromDelta(targetX - push, duration);
				}
			}
			if (RaceGame.pendingScreen != -1 && super.kind == 1) {
				startBonus();
			} else if (moveClass != 6 && state == 6 && steerMode != -1) {
				int gapY = RaceGame.leadVehicle.posZ - posZ;
				int leadSpeed = ((Sprite) RaceGame.leadVehicle).velZ;
				// Short classes, or a lead still closing within 800 units, end the move; otherwise
				// only the effect is cleared.
				if (moveClass != 2 && moveClass != 1
						&& (!facingRight || leadSpeed <= 0 || gapY >= 800)
						&& (facingRight || leadSpeed >= 0 || gapY <= -800)) {
					effectId = -1;
				} else {
					forceNext();
				}
			} else {
				effectId = -1;
			}
		}
		if (!facingRight) {
			updateCursor();
		}
		if (overlay != null) {
			int pos;
			if ((pos = cursor.position) == 3) {
				overlay.step(screenPos[0], screenPos[1]);
			} else if (pos > 3) {
				overlay = null;
			}
		}
		if (!Engine.focusLocked && state == 4 && frame == stepCount + 1
				&& !cursor.paused) {
			if (lobbed != 0) {
				Engine.playSound(0);
			} else if (((Sprite) RaceGame.leadVehicle).shotType == 5) {
				Engine.playSound(0);
			} else {
				switch (effectId) {
					case -1:
						Engine.playSound(0);
						break;
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
						Engine.playSound(0);
						break;
					case 31:
					case 32:
					case 33:
					case 34:
					case 35:
					case 36:
						Engine.playSound(1);
						break;
					default:
						break;
				}
			}
		}
		if (effectId != -1) {
			if (frame == stepCount + 1) {
				RaceGame.arrowSheet.drawFrame(Engine.graphics, effectId, 0,
						screenPos[0], screenPos[1]);
			} else if (frame == stepCount + 2) {
				RaceGame.arrowSheet.drawFrame(Engine.graphics, effectId, 1,
						screenPos[0], screenPos[1]);
				effectId = -1;
			}
		}
		if (facingRight) {
			updateCursor();
		}
		// The right-facing racer fixes finishTick one tick ahead when the animation ends or 4
		// frames after the hit frame.
		if (facingRight && (state == 5 || state == 4)
				&& finishTick == 0 && (frame == -1 || frame == stepCount + 5)) {
			finishTick = Engine.frameCounter2 + 1;
			applyScale();
		}
		if (frame == -1) {
			cursor.durations = null;
			RaceGame.leadVehicle.setTimeScale(100);
			effectId = -1;
			resetMove();
			// Once the move animation ends, any queued action starts only in state 7; otherwise
			// the racer returns to cruising.
			if (state != 7 || queuedAction == -1) {
				setState(5);
				chooseMove(0, true);
				return;
			}
			queueNext();
		}
	}

	public final void recordMarkTick() {
		if (endTick == 0) {
			endTick = Engine.frameCounter2;
		}
	}

	private void queueNext() {
		setState(10);
		queueActionNow(queuedAction);
		clearQueue();
	}

	private void revertMove() {
		if (moveStage != 1 && moveStage != 2) {
			chooseMove(0, true);
			return;
		}
		int loop = 0;
		if (moveStage == 1) {
			moveStage = 3;
		} else if (moveStage == 2) {
			// Stage 2 falls back to 1 when a direction is still held. Leaving an overtake records
			// a mark at the projected ground point.
			if (moveCode != 0) {
				moveStage = 1;
			} else {
				moveStage = 3;
				cursor.durations = null;
			}
			if (overtakeHeld) {
				RaceGame.projectPoint(pathBuffer, posX, posY, posZ);
				RaceGame.normalizeToMap(pathBuffer);
				addMark(pathBuffer[0], pathBuffer[1], super.velX);
			}
			overtakeHeld = false;
			loop = -1;
		}
		fillMoveVector(pathBuffer, moveCode);
		cursor.reset(RaceGame.getSheet(facingRight, 0), pathBuffer[0], loop);
		super.velX = pathBuffer[1];
		super.velZ = pathBuffer[2];
	}

	public final void setPosition(int x, int y) {
		screenPos[0] = x;
		screenPos[1] = y;
		drawSelf();
	}

	private void showMarker() {
		int side = 1;
		if (screenPos[0] > 210) {
			side = -1;
		}
		RaceGame.touchPad.move(super.kind == 0 ? Engine.graphics
				: null, screenPos[0] + side * 20, screenPos[1]);
	}

	public final void drawSelf() {
		if (state != 4 && subPhase != 2) {
			if (state == 2) {
				cursor.seek(0, false);
				updateCursor();
				showMarker();
			} else if (state == 3) {
				if (RaceGame.touchPad.animation == 0
						&& !RaceGame.touchPad.paused) {
					RaceGame.touchPad.seek(RaceGame.touchPad.position - 1,
							false);
				}
				showMarker();
				if (updateCursor() == -1) {
					recordMarkTick();
					// startTick changes from a start time to the elapsed time used by chooseTier.
					startTick = endTick - startTick;
					game.startTurn();
					cursor.reset(RaceGame.getSheet(facingRight, 1), 1, -1);
				}
			} else if (state == 8) {
				if (updateCursor() == -1) {
					setState(5);
					chooseMove(0, true);
				}
			} else if (updateCursor() == -1) {
				if (subPhase != 0) {
					resetMove();
					cursor.durations = null;
					RaceGame.leadVehicle.setTimeScale(100);
					effectId = -1;
					clearMove();
				}
				if (super.velZ != 0 && RaceGame.eventFlags != 0
						&& cursor.animation == 1) {
					super.velZ = 0;
				}
				if (queuedAction != -1) {
					queueNext();
				} else if (state != 10) {
					revertMove();
				}
			} else {
				showSkidEffect();
				if (moveStage == 2
						&& (lastMoveCode == 4 || lastMoveCode == 3)) {
					overtakeHeld = true;
				}
			}
		} else {
			updateFinish();
		}
		// A queued action with a delay starts once its duration in ticks has passed since it was
		// queued.
		if (queuedAction != -1 && actionDuration > 0
				&& Engine.frameCounter2 - actionStart >= actionDuration) {
			queueActionNow(queuedAction);
		}
	}

	final void releaseImages() {
		// A racer holds no images of its own; the intro sheet its cursor drew is dropped by the caller.
	}

	final void resetAll() {
		clearQueue();
		clearMove();
		resetMove();
		setState(7);
	}

	private void showSkidEffect() {
		if (moveStage == 2 && (lastMoveCode == 4 || lastMoveCode == 3) && 2 == cursor.position) {
			overtakeHeld = true;
			if (RaceGame.carColorIndex == 0 && RaceGame.gameState != 16) {
				ItemCursor skid = RaceGame.leftSteerButton;
				if (facingRight) {
					if (super.velX < 0) {
						skid = RaceGame.rightSteerButton;
					}
				} else if (super.velX < 0) {
					skid = RaceGame.brakeButton;
				} else {
					skid = RaceGame.gasButton;
				}
				skid.step(screenPos[0], screenPos[1]);
			}
		}
	}

	public final void onBounce(int flags, int x, int y, int z) {
		// Mask bits 2-3 stop X motion and bits 4-5 stop Z motion; the coordinates are ignored.
		if ((0xc & flags) != 0) {
			super.velX = 0;
		}
		if ((0x30 & flags) != 0) {
			super.velZ = 0;
		}
	}

	public final void limitMotion() {
		if (super.velX != 0 || super.velZ != 0) {
			if (facingRight) {
				// Clamps Z to the racer's own half, which depends on facing.
				if (posZ < 19300) {
					setPosZ(19300);
				} else if (posZ > 35185) {
					setPosZ(35185);
				}
			} else if (posZ > 17300) {
				setPosZ(17300);
			} else if (posZ < 1415) {
				setPosZ(1415);
			}
			int minX = 2510;
			int maxX = 15660;
			// In state 1 the X range narrows to one side box, chosen by facing and flipped.
			if (state == 1) {
				if (facingRight && flipped
						|| !facingRight && !flipped) {
					minX = 9285;
					maxX = 13000;
				} else {
					minX = 5170;
					maxX = 8885;
				}
			}
			if (posX < minX) {
				if (super.kind == 1) {
					calloutState = 1;
				}
				setPosX(minX);
				return;
			}
			if (posX > maxX) {
				if (super.kind == 1) {
					calloutState = 1;
				}
				setPosX(maxX);
			}
		}
	}

	private void enterDuel() {
		if ((subPhase == 1 || subPhase == 2) && moveSide != 1
				&& (moveClass == 1 || moveClass == 2)
				&& prevMode != 1) {
			effectId = -1;
			prevMode = 1;
			cursor.animation = computeTierEffect();
			turnDelay = 32;
			((Sprite) RaceGame.leadVehicle).shotType = 2;
			finishTick = 0;
		}
	}

	public final void setSteerMode(int steer) {
		if (steer != -1 && subPhase == 1) {
			((Sprite) RaceGame.leadVehicle).shotType = 0;
		}
		if (steer == 0) {
			if ((subPhase == 1 || subPhase == 2)
					&& moveSide != 1) {
				if (this.steerMode != steer) {
					this.steerMode = 0;
					prevMode = -1;
				}
				((Sprite) RaceGame.leadVehicle).shotType = 5;
				finishTick = 0;
				return;
			}
		} else if (steer >= 1 && steer <= 9) {
			if (this.steerMode != steer) {
				prevMode = -1;
				this.steerMode = steer;
				finishTick = 0;
				if (steer >= 7 && steer <= 9) {
					turnDelay = -20;
					((Sprite) RaceGame.leadVehicle).shotType = 4;
					return;
				}
			} else if (finishTick != 0) {
				if (steer >= 7 && steer <= 9) {
					turnDelay = -20;
					((Sprite) RaceGame.leadVehicle).shotType = 3;
					prevMode = -1;
					this.steerMode = steer;
					finishTick = 0;
					return;
				}
				enterDuel();
			}
		}
	}

	public final void queueAction(int action, int delay) {
		setState(7);
		if (action == -1) {
			if (subPhase == 2) {
				return;
			}
		} else {
			this.queuedAction = action;
			// During phase 2 only actions 20 and 21 are queued; a non-positive delay starts them
			// at once.
			if (subPhase != 2 || action == 20
					|| action == 21) {
				if (delay <= 0) {
					queueActionNow(action);
					return;
				}
				this.actionDuration = delay;
				actionStart = Engine.frameCounter2;
			}
		}
		chooseMove(0, true);
	}

	private void queueActionNow(int action) {
		setState(10);
		clearMove();
		int loop = -1;
		int speed = 0;
		// Action 0 uses loop -2 and action 1 moves forward 600, with the sign set by facing.
		if (action == 0) {
			loop = -2;
		} else if (action == 1) {
			speed = 600;
		}
		if (!facingRight) {
			speed = -speed;
		}
		super.velZ = speed;
		cursor.durations = null;
		cursor.reset(RaceGame.getSheet(facingRight, 2), action, loop);
		clearQueue();
	}

	private boolean checkTarget(long x, long y) {
		long dist = Engine.integerSqrt(
				(x - posX) * (x - posX) + (y - posZ) * (y - posZ), 6);
		int spare = 0;
		int dir;
		// Within 100 units the racer counts as having arrived: dir 0 stops the move, and true
		// tells the caller the target is reached.
		if (dist >= 100L) {
			long dx = x - posX;
			long dy = y - posZ;
			int reach = widthC[spinB - 1];
			if (facingRight && dy > 0L
					|| !facingRight && dy < 0L) {
				reach = widthD[spinB - 1];
			}
			// Dead zone is reach / 12 on each axis. For example, reach 1200 gives ±100, and inside
			// it both axes count as zero and dir stays 0.
			if (dx > reach / 12) {
				if (dy < -reach / 12) {
					dir = 6;
				} else if (dy > reach / 12) {
					dir = 7;
				} else {
					dir = 4;
				}
			} else if (dx < -reach / 12) {
				if (dy < -reach / 12) {
					dir = 8;
				} else if (dy > reach / 12) {
					dir = 5;
				} else {
					dir = 3;
				}
			} else if (dy > reach / 12) {
				dir = 1;
			} else if (dy < -reach / 12) {
				dir = 2;
			} else {
				dir = 0;
			}
			// Direction codes are built for the left-facing view and mirrored for the right-facing
			// racer.
			if (facingRight) {
				dir = Engine.pairIndex(dir);
			}
			// When the target is far, chooseMove is called with dir, and the unconditional call
			// below repeats it with the same dir. The second call is a no-op unless moveCode
			// changed in between.
			chooseMove(dir, false);
		} else {
			dir = 0;
		}
		chooseMove(dir, false);
		if (dir == 0) {
			return true;
		}
		return false;
	}

	private void steerTowardTarget() {
		// A zero coordinate means there is no target, so a real target on either axis at 0 is
		// ignored.
		if (lastTargetX != 0L && lastTargetY != 0L) {
			if (checkTarget(lastTargetX, lastTargetY)) {
				if (RaceGame.multiplayer) {
					anchorX = lastTargetX;
					anchorY = lastTargetY;
				}
				setTarget(true);
				calloutState = 1;
				return;
			}
		} else if (RaceGame.multiplayer && subPhase == 0
				&& (state == 6 || state == 5)
				&& RaceGame.eventFlags == 0) {
			// Multiplayer drift: after a random 4-8 tick delay it targets a point 500-600 from the
			// anchor on the racer's side.
			if (lockX == 0L || lockY == 0L) {
				if (lockRetry == 0) {
					lockRetry = Engine.randomInt(4, 8);
				} else if (--lockRetry == 0) {
					lockX = anchorX
							+ (posX > anchorX ? -1 : 1)
							* Engine.randomInt(500, 600);
					lockY = anchorY;
				}
				chooseMove(0, false);
				return;
			}
			if (checkTarget(lockX, lockY)) {
				lockRetry = 0;
				lockX = 0L;
				lockY = 0L;
				return;
			}
		} else {
			chooseMove(0, false);
		}
	}

	private void setTarget(boolean clearLock) {
		lastTargetX = 0L;
		lastTargetY = 0L;
		if (clearLock) {
			lockX = 0L;
			lockY = 0L;
			lockRetry = 0;
		}
	}

	public final void update() {
		super.update();
		if (super.kind == 1 && !Engine.focusLocked) {
			if (RaceGame.screenMode == 2
					&& (RaceGame.restartPending
							|| RaceGame.caption != null)) {
				return;
			}
			if (RaceGame.screenMode == 2) {
				startRollMode();
				return;
			}
			if (RaceGame.screenMode == 5
					&& state != 7 && state != 10) {
				int wait = Engine.hardMode && Engine.isFinished
						? 0
						: waitTable[Engine.currentItems[1]];
				if (RaceGame.eventFlags != 0) {
					setTarget(true);
				} else if (state == 5 && super.velX == 0
						&& super.velY == 0 && super.velZ == 0) {
					idleSteer();
				} else if (state == 6) {
					if (subPhase != 0) {
						setTarget(true);
						seekRival();
					} else if (System.currentTimeMillis() - turnStartMillis > wait
							&& RaceGame.pendingScreen == -1) {
						if (RaceGame.multiplayer && !ready) {
							setTarget(false);
						} else {
							int[][] pts = RaceGame.leadVehicle.reachPoints;
							if (moveClass != 1 && Math.abs(targetX
									- posX) >= widthA[spinB - 1] / 12
									&& calloutState == 0
									&& (!facingRight || pts[pts.length
											- 1][1] >= posZ)
									&& (facingRight
											|| pts[pts.length
													- 1][1] <= posZ)) {
								if (targetX != 0) {
									lastTargetX = targetX;
									lastTargetY = posZ;
								} else {
									setTarget(true);
								}
							} else {
								// Aims at midpoints of path points, falling back to other indices
								// when one is unset.
								if (pts[5][0] == -118850) {
									lastTargetX = pts[13][0]
											+ pts[4][0] >> 1;
								} else {
									lastTargetX = pts[5][0]
											+ pts[3][0] >> 1;
								}
								if (pts[2][0] > -118850) {
									lastTargetY = pts[3][1]
											+ pts[2][1] >> 1;
								} else if (facingRight) {
									lastTargetY = pts[3][1] - 100;
								} else {
									lastTargetY = pts[3][1] + 100;
								}
								calloutState = 1;
							}
						}
					}
				}
				steerTowardTarget();
				return;
			}
			return;
		}
	}

	private static boolean hasBonusAhead() {
		// There is a 90% chance to skip the rival scan when the fourth path point lies on a
		// racer's side.
		if (RaceGame.classifyPosition(RaceGame.leadVehicle.reachPoints[4][0],
				RaceGame.leadVehicle.reachPoints[4][1]) != 0
				&& Engine.randomInt(0, 100) < 90) {
			return true;
		}
		return false;
	}

	private void seekRival() {
		if (steerMode == -1 && !scanDone) {
			scanDone = hasBonusAhead();
			if (scanDone) {
				return;
			}
			Racer other = RaceGame.getOpponent(this);
			if (RaceGame.multiplayer) {
				// In multiplayer the opponent's teammate is targeted when it is farther forward.
				Racer teammate = RaceGame.getTeammate(other);
				if (other.facingRight && teammate.posZ > other.posZ
						|| !other.facingRight && teammate.posZ < other.posZ) {
					other = teammate;
				}
			}
			int advance = 0;
			if (RaceGame.pendingScreen != -1) {
				setSteerMode(4);
			} else {
				setSteerMode(pickDirection(other));
				if ((advance = pickAdvance(other, RaceGame.leadVehicle.posX)) == 2
						&& RaceGame.multiplayer) {
					advance = 0;
				}
			}
			if (advance == 1) {
				if (subPhase == 1
						&& (moveSide == 5
								|| moveSide == 4)) {
					enterDuel();
					return;
				}
			} else if (advance == 2) {
				setSteerMode(0);
			}
		}
	}

	private void startRollMode() {
		switch (state) {
			case 1:
				if (Engine.frameCounter2 - lastRollTick >= rollInterval) {
					lastRollTick = Engine.frameCounter2;
					int frames = RaceGame.titleSheet.positionCount(0);
					// The next wait is a random point in the middle half of the title animation's
					// frame count.
					rollInterval = Engine.randomInt(frames / 4, frames * 3 / 4);
					startWait();
					return;
				}
				break;
			case 2:
				if (Engine.frameCounter2 - lastRollTick >= rollInterval) {
					setSteerMode(rollMoveTier());
					startChoose();
					lastRollTick = Engine.frameCounter2;
					// The interval scales a 0..100 level to 0..6 ticks.
					rollInterval = rollSpeedLevel() * 12 / 200;
					moveClass = -1;
					return;
				}
				break;
			case 3:
				if (Engine.frameCounter2 - lastRollTick >= rollInterval) {
					recordMarkTick();
				}
				break;
			default:
				break;
		}
	}

	public final void setHint(int[] hint) {
		tierIndices[0] = hint[0] - 1;
		tierIndices[1] = hint[3] - 1;
		tierIndices[2] = hint[2] - 1;
		tierIndices[3] = hint[4] - 1;
		tierIndices[4] = hint[1] - 1;
	}

	private int rollMoveTier() {
		if (RaceGame.promptStage == 1) {
			return 5;
		}
		int cell = -1;
		int roll = Engine.randomInt(1, 100);
		switch (rollTier) {
			case 0:
				// Each tier lists cumulative percent bands for cells 1, 3, 4 and 6; an unmatched
				// tier returns -1.
				if (0 < roll && roll <= 25) {
					cell = 1;
					break;
				}
				if (25 < roll && roll <= 50) {
					cell = 3;
					break;
				}
				if (50 < roll && roll <= 75) {
					cell = 4;
					break;
				}
				if (75 < roll && roll <= 100) {
					cell = 6;
				}
				break;
			case 3:
				if (0 < roll && roll <= 60) {
					cell = 1;
					break;
				}
				if (60 < roll && roll <= 70) {
					cell = 3;
					break;
				}
				if (70 < roll && roll <= 90) {
					cell = 4;
					break;
				}
				if (90 < roll && roll <= 100) {
					cell = 6;
				}
				break;
			case 4:
				if (0 < roll && roll <= 10) {
					cell = 1;
					break;
				}
				if (10 < roll && roll <= 50) {
					cell = 3;
					break;
				}
				if (50 < roll && roll <= 60) {
					cell = 4;
					break;
				}
				if (60 < roll && roll <= 100) {
					cell = 6;
				}
				break;
			default:
				break;
		}
		// Unflipped racers mirror the cell across the grid's columns.
		if (!flipped) {
			switch (cell) {
				case 1:
				case 4:
					cell += 2;
					break;
				case 3:
				case 6:
					cell -= 2;
					break;
				default:
					break;
			}
		}
		return cell;
	}

	private int rollPatience() {
		int roll = Engine.randomInt(1, 100);
		// Ten percent chance for each of tiers 3 and 4, swapped by flipped; otherwise 0.
		if (0 < roll && roll <= 10) {
			if (flipped) {
				return 3;
			}
			return 4;
		}
		if (roll <= 20) {
			if (flipped) {
				return 4;
			}
			return 3;
		}
		return 0;
	}

	private int pickDirection(Racer other) {
		leftClear = 0 == rollFromWeights(0, new int[] { 0, 1 });
		// Both names point at the same shared scratch array; the lane Xs are copied out first
		// because the choices overwrite it.
		int[] choices = Engine.colors;
		computeLane(choices, 1);
		int x1 = choices[0];
		computeLane(choices, 2);
		int x2 = choices[0];
		computeLane(choices, 3);
		int x3 = choices[0];
		int otherX = other.posX;
		int gap1 = Math.abs(x1 - otherX);
		int gap2 = Math.abs(x2 - otherX);
		int gap3 = Math.abs(x3 - otherX);
		int[] choices2 = Engine.colors;
		int best;
		if (gap1 <= gap2) {
			best = gap1;
			if (leftClear) {
				choices2[0] = 2;
				choices2[1] = 3;
			} else {
				choices2[0] = 1;
				choices2[1] = 1;
			}
		} else {
			best = gap2;
			if (leftClear) {
				choices2[0] = 1;
				choices2[1] = 3;
			} else {
				choices2[0] = 2;
				choices2[1] = 2;
			}
		}
		if (best > gap3) {
			if (leftClear) {
				choices2[0] = 1;
				choices2[1] = 2;
			} else {
				choices2[0] = 3;
				choices2[1] = 3;
			}
		}
		// Near the centre line (within 2000), row 0 or 1 is random; farther out, a weighted roll
		// may choose the back row (+6).
		int pick = Engine.randomInt(0, 1);
		if (Math.abs(posZ - 18300) <= 2000) {
			return choices2[pick] + 3
					* Engine.randomInt(0, 1);
		}
		// Column bases are mapped from the nearest lane: leftClear avoids it, otherwise it is
		// repeated.
		if (4 == rollFromWeights(1, new int[] { 4, 5 })) {
			return choices2[pick] + 6;
		}
		return choices2[pick] + 3 * Engine.randomInt(0, 1);
	}

	private int pickAdvance(Racer other, int ballX) {
		int advance = 0;
		if (Math.abs(ballX - 9085) >= 2000
				&& 0 == rollFromWeights(1, new int[] { 0, 1 })) {
			advance = 1;
		}
		if (Math.abs(other.posZ - 18300) <= 4000
				&& 2 == rollFromWeights(1, new int[] { 2, 3 })) {
			advance = 2;
		}
		return advance;
	}

	private boolean shouldFollow() {
		if (RaceGame.multiplayer) {
			return false;
		}
		if (!leftClear && (prevClass == -1 || prevClass == 2
				|| prevClass == 1)) {
			return false;
		}
		if (0 == rollFromWeights(3, new int[] { 0, 1 })) {
			return true;
		}
		return false;
	}

	private static int rollSpeedLevel() {
		if (RaceGame.promptStage == 0) {
			return Engine.randomInt(80, 100);
		}
		return Engine.randomInt(0, 20);
	}

	private void idleSteer() {
		if (RaceGame.pendingScreen != -1) {
			setTarget(false);
			return;
		}
		if (shouldFollow()) {
			if (facingRight) {
				lastTargetY = 22300L;
			} else {
				lastTargetY = 14300L;
			}
			if (0 < Math.abs(9085 - this.posX)) {
				if (9085 < this.posX) {
					lastTargetX = 9085L;
					return;
				}
				lastTargetX = 9085L;
				return;
			}
			lastTargetX = this.posX;
			return;
		}
		if (System.currentTimeMillis()
				- turnStartMillis >= delayTable[tierIndices[4]]) {
			int goalX = 9085;
			lastTargetY = posZ;
			if (RaceGame.multiplayer) {
				Racer other;
				int otherX = (other = RaceGame.getTeammate(this)).posX;
				switchCountdown--;
				if (this.posX <= 9085 && otherX < 9085
						&& other.lastTargetX <= 0L
						|| this.posX >= 9085 && otherX > 9085
								&& other.lastTargetX >= 0L) {
					int limit;
					// Countdown limit shrinks as the racer nears the side edge. For example, 2712
					// from the centre gives (5425 - 2712) * 8 / 5425 = 4 ticks; past the
					// half-court edge it is 0, which switches at once.
					if ((limit = (5425 - Math
							.abs(this.posX - 9085)) * 8 / 5425) < 0) {
						switchCountdown = 0;
					} else if (limit < switchCountdown) {
						switchCountdown = limit;
					}
					if (switchCountdown == 0) {
						if (this.posX <= 9085) {
							goalX = 11797;
						} else if (this.posX > 9085) {
							goalX = 6373;
						}
						switchCountdown = Integer.MAX_VALUE;
					}
				} else {
					if (this.posX <= 9085) {
						goalX = 6373;
					} else if (this.posX > 9085) {
						goalX = 11797;
					}
					switchCountdown = Integer.MAX_VALUE;
				}
			}
			int offset = this.posX - goalX;
			if (goalX != 0 && Math.abs(offset) > gapTable[tierIndices[4]]) {
				// Stops the target gapTable units short of goalX on the racer's current side.
				lastTargetX = goalX + (offset > 0
						? 1
						: offset == 0 ? 0 : -1) * gapTable[tierIndices[4]];
				return;
			}
			setTarget(false);
			return;
		}
		setTarget(false);
	}

	private int rollFromWeights(int table, int[] options) {
		// Column comes from the per-racer tier indices set by setHint, and from level 6 a
		// difficulty bonus is added, capped at 4.
		int column = tierIndices[table];
		if (table == 0 && RaceGame.moveCount >= 6) {
			int boosted;
			column = Math.min(boosted = column + Engine.bonuses[Engine.currentItems[1]],
					4);
		}
		int roll = Engine.randomInt(1, 100);
		int sum = 0;
		// Weights are cumulative percents over a roll of 1..100; whatever they leave unused falls
		// to the last option.
		for (int idx = 0; idx < options.length; idx++) {
			int weight = weights[table][options[idx]][column];
			if (roll <= sum + weight) {
				return options[idx];
			}
			sum += weight;
		}
		return options[options.length - 1];
	}
}
