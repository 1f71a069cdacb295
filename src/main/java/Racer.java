/**
 * Drives one player sprite on its half of a court: it runs in eight directions, winds up and
 * swings at the shared RaceGame.ballSprite, serves with a toss meter, and plans each shot by
 * writing the ball's velocity and accelerations. Each frame, update() drives computer racers (kind
 * 1) and drawSelf() dispatches on state and strokePhase. playBall starts strokes and updateSwing
 * reaches the hit frame, where makeContact calls shoot and then planShot or setDefaultShot. Tuning
 * comes from static tables indexed by 1-based stat levels minus one. Positions are measured from X
 * 9085 and Z 18300, and nearSide flips the signs.
 */
public final class Racer extends Sprite {
	/**
	 * The tables from here down to startPercents are assigned elsewhere and indexed by a 1-based
	 * stat level minus one, so a level of 0, or one past the table length, throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] servePercents;
	public static int[] serveTopSpeeds;
	public static int[] serveBaseSpeeds;
	public static int[] fixedSpeeds;
	public static int[] reach3FixedPercents;
	public static int[] topSpeeds1;
	public static int[] topSpeeds;
	public static int[] topSpeeds4;
	public static int[] baseSpeeds1;
	public static int[] baseSpeeds;
	public static int[] baseSpeeds4;
	public static int[] reach3Percents;
	public static int[] reach3Percents4;
	public static int[] reach4Percents;
	public static int[] reach4Percents4;
	public static int[] reach5Percents;
	public static int[] reach5Percents4;
	public static int[] aimWidths;
	public static int[] aimDepths;
	public static int[] aimWidthSteps;
	public static int[][] timingPercents;
	public static int[] sideSpeeds;
	public static int[] forwardSpeeds;
	public static int[] backSpeeds;
	public static int[] diagForwardSpeeds;
	public static int[] diagBackSpeeds;
	public static int[][] swingTimings;
	public static int[][] altSwingTimings;
	/**
	 * One scratch row shared by every racer; a later swing that needs it overwrites the row even
	 * while an earlier bodyAnim.durations still refers to it.
	 */
	public static int[] swingScratch = new int[5];
	public static int[][] stretchTimings;
	public static int[] strokeTypes;
	/**
	 * Indexed as [RaceGame.surface][slide tier][speedLevel - 1], giving the frame durations used
	 * when a run turns into a slide.
	 */
	public static int[][][][] slideTimings;
	public static int[][] slideTickLimits;
	public static int[][] slidePercents;
	public static int[][] startPercents;
	/**
	 * Bit masks for Engine.keyState, indexed by aimKey 0..9 in checkAimPress.
	 */
	public static final int[] powersOfTwo = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512 };
	private static final byte[][] runAnims = {
		{ 11, 16, 3 }, { 12, 15, 4 }, { 10, 14, 2 }, { 9, 13, 1 }, { 10, 15, 6 }, { 9, 13, 7 }, { 9, 15, 5 },
		{ 10, 14, 8 } };
	/**
	 * Stays -1 until all three skid slots have been filled once; after that it cycles 0, 1, 2 over
	 * the oldest mark.
	 */
	private int ringIndex = -1;
	private boolean leavingBall;
	/**
	 * runToGoal treats a zero in either goal coordinate as no goal, which is why clearGoal writes
	 * 0 to both.
	 */
	private long goalX;
	private long goalZ;
	/**
	 * Doubles resting spot; placement and goal arrival set it, and the idle drift in runToGoal
	 * picks points beside it.
	 */
	private long homeX;
	private long homeZ;
	private long driftX;
	private long driftZ;
	/**
	 * Counts runToGoal calls before a new drift point is chosen; 0 means no countdown is running.
	 */
	private int driftDelay;
	/**
	 * A wall-clock time in milliseconds, compared with chaseDelays and recoverDelays, which are
	 * also in milliseconds.
	 */
	private long turnStartMillis;
	/**
	 * Set to 1 once the sideways chase step is done or a side limit is hit; update then skips the
	 * lateral goal and aims at the depth midpoint.
	 */
	private int lateralDone;
	/**
	 * Frame-tick timer for the computer serve: each step in aiServe waits until serveStepWait
	 * ticks have passed since serveStepTick.
	 */
	private int serveStepTick;
	private int serveStepWait;
	private int serveStyle = 0;
	/**
	 * Allocated only for computer racers, so setAiLevels, recover and rollFromWeights would throw
	 * on a human racer.
	 */
	public int[] aiLevels;
	/**
	 * Both arrays are indexed by aiLevels[4], so that value must be 0..4; the delay is in
	 * milliseconds and the margin in court units.
	 */
	public static final int[] recoverDelays = { 300, 300, 300, 300, 0 };
	public static final int[] recoverMargins = { 3000, 2000, 1000, 0, 0 };
	/**
	 * Both arrays are indexed by Engine.matchOptions[1], so that difficulty value must be 0..2.
	 */
	public static final int[] chaseDelays = { 500, 400, 300 };
	public static final int[] swingRowsCut = { 3, 2, 0 };
	/**
	 * Indexed as [table][option][column]; rollFromWeights adds the weights of the offered options
	 * to pick one against a 1..100 roll.
	 */
	public static int[][][] weights;
	boolean aimAway;
	int characterId;
	int firstNameId;
	int lastNameId;
	private int paletteIndex;
	/**
	 * Negative on purpose: planShot scales it by the speed shortfall to set a downward ball
	 * acceleration.
	 */
	static int pullLimit = -25000;
	private int runStartTick = 0;
	/**
	 * Three {x, y, direction} slots; an x of -1 marks an empty slot that drawSkidMarks skips.
	 */
	private int[][] skidMarks = new int[3][3];
	private boolean sliding;
	private int lastRunDir;
	/**
	 * Codes as the code uses them: 1 serve stance, 2 toss (startToss), 3 meter aim
	 * (confirmServeAim), 4 after contact, 5 recovering, 6 chasing, 7 idle/queue, 8 serve hit, 9
	 * receive stance, 10 playing a queued action.
	 */
	int state;
	public int runDir;
	/**
	 * 1 is the start of a run, 2 a slide or turn, 3 a full run; fillRunVector scales speed by
	 * startPercents for 1 and slidePercents for 2.
	 */
	private int runStage;
	public ItemCursor bodyAnim;
	public ItemCursor overlay;
	public boolean nearSide;
	public boolean serveRight;
	private int startTick;
	private int endTick;
	/**
	 * 0 means no stroke, 1 a windup waiting for an aim key or timing, 2 a swing animation playing.
	 */
	int strokePhase;
	int interceptX;
	int reachX;
	int pressTick;
	int hitTick;
	int reachClass;
	int strokeType;
	int lastStrokeType;
	int lastReachClass;
	boolean volley;
	int shotSpin;
	boolean ballOnRight;
	int lastWindupFrame;
	/**
	 * -1 means no aim yet, 0 the lob-style key, and 1..9 a 3x3 target grid cell with 7..9 adding
	 * backspin.
	 */
	int aimKey;
	int specialShot;
	int lastAimKey;
	/**
	 * pathLength, pathIndex and pathEnd are reused: during a swing they hold a timing row and its
	 * last index, and during a serve the meter position and its midpoint; aimPoint and
	 * computeShotSpeed read them.
	 */
	int pathLength;
	int pathIndex;
	int pathEnd;
	int swingTicks;
	/**
	 * pathBuffer and spareBuffer are scratch vectors written by fillRunVector, estimateReach,
	 * planShot and hitServe; a value is valid only until the next of those calls.
	 */
	int[] pathBuffer = new int[8];
	int[] spareBuffer = new int[8];
	int[] netPoint = new int[8];
	int[] changeoverPos = new int[8];
	private int[][] servePoints = new int[2][2];
	private int[][] serveBoxes = new int[2][4];
	private int effectId;
	protected int powerLevel;
	protected int serveLevel;
	protected int speedLevel;
	protected int reachLevel;
	protected int controlLevel;
	/**
	 * queuedAction is -1 when nothing is queued; a positive actionDuration starts it after that
	 * many ticks from actionStart.
	 */
	private int queuedAction;
	private int actionStart;
	private int actionDuration;
	public boolean covering;
	/**
	 * Countdown used by recover in doubles before two racers on the same side split;
	 * Integer.MAX_VALUE means it is not running.
	 */
	private int switchCountdown;
	int startX;
	int startZ;

	public Racer(RaceGame game, boolean human, boolean nearSide, int paletteIndex) {
		super(game, 4000, 1000, 48, 0);
		// Only computer racers switch kind to 1; every later kind == 1 check selects the computer
		// behaviour.
		if (!human) {
			kind = 1;
			aiLevels = new int[5];
		}
		firstNameId = -1;
		lastNameId = -1;
		this.paletteIndex = paletteIndex;
		this.nearSide = nearSide;
		// The receiver's spot in the later tutorial screens (startTutorialReturn); the normal baseline spot.
		startX = 9085;
		startZ = 18300 + (nearSide ? 1 : -1) * 12385;
		bodyAnim = new ItemCursor(null, 0, 0);
		// init must come after bodyAnim is created, because chooseMove resets that cursor.
		init();
	}

	final String label() {
		return Engine.buildLabel(characterId, firstNameId, lastNameId);
	}

	final int portraitFrame() {
		// Without a name id the portrait frame is characterId; otherwise it is always 10.
		if (firstNameId == -1) {
			return 0 + characterId;
		}
		return 10;
	}

	/**
	 * Clears the queue, including the timer, so drawSelf's delayed start cannot fire.
	 */
	final void clearQueue() {
		queuedAction = -1;
		actionStart = 0;
		actionDuration = 0;
	}

	public final void init() {
		clearSkidMarks();
		clearQueue();
		serveRight = true;
		// setState(7) comes before chooseMove because chooseMove only acts in states 1, 5, 6, 7
		// and 9.
		setState(7);
		clearMove();
		chooseMove(0, true);
		resetStroke();
	}

	/**
	 * Writes {animation, dx, dz} into out for a move code: 1 forward, 2 back, 3 and 4 sideways,
	 * 5..8 diagonals. Speed comes from the stat tables scaled by energy. For example, a sideways
	 * speed of 3000 at runStage 1 with a startPercents entry of 50 gives dx 1500.
	 */
	private void fillRunVector(int[] out, int move) {
		int level = speedLevel - 1;
		int dx = 0;
		int dz = 0;
		// Move 0 sets animation 0 and leaves both speeds at 0.
		if (move == 0) {
			out[0] = 0;
		} else if (move == 1) {
			dz = Engine.scaleByEnergy(-forwardSpeeds[level], this);
		} else if (move == 3) {
			dx = Engine.scaleByEnergy(sideSpeeds[level], this);
		} else if (move == 2) {
			dz = Engine.scaleByEnergy(backSpeeds[level], this);
		} else if (move == 4) {
			dx = Engine.scaleByEnergy(-sideSpeeds[level], this);
		} else if (move == 7) {
			dx = Engine.scaleByEnergy(-diagForwardSpeeds[level], this);
			dz = Engine.scaleByEnergy(-diagForwardSpeeds[level], this);
		} else if (move == 5) {
			dx = Engine.scaleByEnergy(diagForwardSpeeds[level], this);
			dz = Engine.scaleByEnergy(-diagForwardSpeeds[level], this);
		} else if (move == 6) {
			dx = Engine.scaleByEnergy(-diagBackSpeeds[level], this);
			dz = Engine.scaleByEnergy(diagBackSpeeds[level], this);
		} else if (move == 8) {
			dx = Engine.scaleByEnergy(diagBackSpeeds[level], this);
			dz = Engine.scaleByEnergy(diagBackSpeeds[level], this);
		}
		if (move != 0) {
			// Rows of runAnims are move - 1 and columns are runStage - 1, so stage must be 1..3.
			out[0] = runAnims[move - 1][runStage - 1];
		}
		// The far racer runs in mirrored court space, so both components are negated.
		if (!nearSide) {
			dx = -dx;
			dz = -dz;
		}
		if (runStage == 1) {
			dx = startPercents[RaceGame.surface][speedLevel - 1] * dx / 100;
			dz = startPercents[RaceGame.surface][speedLevel - 1] * dz / 100;
		} else if (runStage == 2) {
			dx = slidePercents[RaceGame.surface][speedLevel - 1] * dx / 100;
			dz = slidePercents[RaceGame.surface][speedLevel - 1] * dz / 100;
		}
		out[1] = dx;
		out[2] = dz;
	}

	/**
	 * Turn rules: a diagonal next to the current direction gives stage 3 and keeps running, a
	 * perpendicular direction gives stage 1 and restarts, and anything else gives stage 2, a
	 * slide. For example runDir 1 with next 5 gives 3, with next 3 gives 1, and with next 2 gives
	 * 2.
	 */
	private int pickRunStage(int next) {
		int stage = 2;
		if (runDir == 1) {
			if (next != 7 && next != 5) {
				if (next == 4 || next == 3) {
					stage = 1;
				}
			} else {
				stage = 3;
			}
		} else if (runDir == 2) {
			if (next != 6 && next != 8) {
				if (next == 4 || next == 3) {
					stage = 1;
				}
			} else {
				stage = 3;
			}
		} else if (runDir == 4) {
			if (next != 7 && next != 6) {
				if (next == 1 || next == 2) {
					stage = 1;
				}
			} else {
				stage = 3;
			}
		} else if (runDir == 3) {
			if (next != 5 && next != 8) {
				if (next == 1 || next == 2) {
					stage = 1;
				}
			} else {
				stage = 3;
			}
		} else if (runDir == 7) {
			if (next != 1 && next != 4) {
				if (next == 5 || next == 6) {
					stage = 1;
				}
			} else {
				stage = 3;
			}
		} else if (runDir == 5) {
			if (next != 1 && next != 3) {
				if (next == 7 || next == 8) {
					stage = 1;
				}
			} else {
				stage = 3;
			}
		} else if (runDir == 6) {
			if (next != 2 && next != 4) {
				if (next == 7 || next == 8) {
					stage = 1;
				}
			} else {
				stage = 3;
			}
		} else if (runDir == 8) {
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

	/**
	 * Receiver stance steps use their own animations 20..24 and half the normal run speed, without
	 * energy scaling; for example a back speed of 4000 gives dz 2000.
	 */
	private int receiverStep(int move) {
		int anim = 20;
		int dx = 0;
		int dz = 0;
		int level = speedLevel - 1;
		switch (move) {
			case 0:
				anim = 20;
				break;
			case 1:
				anim = 23;
				dz = -forwardSpeeds[level];
				break;
			case 2:
				anim = 24;
				dz = backSpeeds[level];
				break;
			case 3:
				anim = 21;
				dx = sideSpeeds[level];
				break;
			case 4:
				anim = 22;
				dx = -sideSpeeds[level];
				break;
			case 5:
				anim = 23;
				dx = diagForwardSpeeds[level];
				dz = -diagForwardSpeeds[level];
				break;
			case 6:
				anim = 24;
				dx = -diagBackSpeeds[level];
				dz = diagBackSpeeds[level];
				break;
			case 7:
				anim = 23;
				dx = -diagForwardSpeeds[level];
				dz = -diagForwardSpeeds[level];
				break;
			case 8:
				anim = 24;
				dx = diagBackSpeeds[level];
				dz = diagBackSpeeds[level];
				break;
			default:
				break;
		}
		int halfX = dx * 50 / 100;
		int halfZ = dz * 50 / 100;
		if (!nearSide) {
			halfX = -halfX;
			halfZ = -halfZ;
		}
		velX = halfX;
		velZ = halfZ;
		return anim;
	}

	/**
	 * Acts only with no stroke in states 1, 5, 6, 7 or 9, and only when the direction changes or
	 * force is set. It fills velX, velZ and the body animation from the state's rules, and for
	 * runs the stage depends on how the direction changed.
	 */
	public final void chooseMove(int dir, boolean force) {
		if (strokePhase == 0
				&& (state == 6 || state == 5 || state == 7 || state == 1 || state == 9)
				&& (runDir != dir || force)) {
			int loop = 0;
			int anim;
			if (state != 1 && state != 9) {
				// A forced move jumps straight to full speed, which is how stops and resets take
				// effect at once.
				if (force) {
					this.runStage = 3;
					fillRunVector(pathBuffer, dir);
				} else if (runDir == 0) {
					this.runStage = 1;
					// A run from a standstill starts at stage 1, and its start is backdated 3
					// ticks so the slide timing below treats it as already under way.
					runStartTick = Engine.frameTick - 3;
					fillRunVector(pathBuffer, dir);
					loop = -1;
				} else {
					int stage = this.runStage;
					int pick = pickRunStage(dir);
					// While a slide is in progress, any change becomes another slide, and a repeat
					// slide request is ignored.
					if (sliding) {
						pick = 2;
						if (stage == 2) {
							return;
						}
					}
					this.runStage = pick;
					// A slide keeps moving in the old runDir; its frame timings depend on how many
					// ticks the run was held, using the first tier whose limit for this speed
					// level is not exceeded.
					if (this.runStage == 2) {
						int held = Engine.frameTick - runStartTick;
						loop = -1;
						fillRunVector(pathBuffer, runDir);
						int tier = 0;
						for (int t = 0; t < slideTickLimits.length; t++) {
							if (held <= slideTickLimits[t][speedLevel - 1]) {
								tier = t;
								break;
							}
						}
						if (tier == 0
								|| tier == 1
								|| tier == 2
								|| tier == 3) {
							bodyAnim.durations = slideTimings[RaceGame.surface][tier][speedLevel - 1];
							// Tier 0, a run that was barely held, skips the slide and restarts at
							// stage 1 in the new direction.
							if (tier == 0) {
								this.runStage = 1;
								fillRunVector(pathBuffer, dir);
							}
						}
					} else {
						if (this.runStage == 1) {
							loop = -1;
						}
						fillRunVector(pathBuffer, dir);
					}
				}
				anim = pathBuffer[0];
				velX = pathBuffer[1];
				velZ = pathBuffer[2];
			} else if (state == 1) {
				switch (dir) {
					case 3:
						anim = 18;
						if (nearSide) {
							velX = 2500;
						} else {
							velX = -2500;
						}
						velZ = 0;
						break;
					case 4:
						anim = 19;
						if (nearSide) {
							velX = -2500;
						} else {
							velX = 2500;
						}
						velZ = 0;
						break;
					default:
						anim = 17;
						velX = 0;
						velZ = 0;
						break;
				}
			} else {
				anim = receiverStep(dir);
			}
			bodyAnim.reset(RaceGame.getSheet(nearSide, 0), anim, loop);
			// lastRunDir keeps the previous nonzero direction; drawSelf and showSkidEffect use it
			// to tell a sideways slide.
			if (runDir != 0) {
				lastRunDir = runDir;
			}
			runDir = dir;
		}
	}

	/**
	 * Only a real change has side effects: 5 and 8 stop all movement, and 6 forces a standing pose
	 * through chooseMove.
	 */
	public final void setState(int next) {
		if (state != next) {
			state = next;
			switch (next) {
				case 5:
				case 8:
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

	/**
	 * A swing already playing (phase 2) is left to finish; only a waiting or absent stroke is
	 * cancelled before the action is queued.
	 */
	public final void react(int action, int delay) {
		if (strokePhase == 1 || strokePhase == 0) {
			resetStroke();
		}
		queueAction(action, delay);
		if (kind == 1) {
			clearGoal(true);
			chooseMove(0, false);
		}
	}

	/**
	 * The track order is control, power, serve, speed, reach; each is a 1-based level for the stat
	 * tables.
	 */
	public final void setStats(int[] track) {
		controlLevel = track[0];
		powerLevel = track[1];
		serveLevel = track[2];
		speedLevel = track[3];
		reachLevel = track[4];
	}

	/**
	 * Setting runStage 3 and runDir 0 makes the next chooseMove in a direction count as a start
	 * from standstill.
	 */
	public final void clearMove() {
		velX = 0;
		velY = 0;
		velZ = 0;
		runStage = 3;
		runDir = 0;
	}

	/**
	 * velX becomes the speed needed to cover the X gap in duration milliseconds; for example a
	 * 1400 gap in 500 ms gives 2800. With no positive duration, destX itself is stored.
	 */
	private void setSpeedFromDelta(int destX, int duration) {
		if (duration > 0) {
			velX = (destX - posX) * 1000 / duration;
			return;
		}
		velX = destX;
	}

	/**
	 * Chooses a windup animation from the stroke type and distance class, and either a timed reach
	 * window (distances 1 and 2, or type 1) or a lunge target destX (distances 3..6). A
	 * combination with no animation and no reach cancels the stroke.
	 */
	private void startStroke(int type, int distance, boolean onRight) {
		int anim = -1;
		int reach = 0;
		int loop = -1;
		int destX = 0;
		int inward = 0;
		reachX = 0;
		// inward is 1 when the ball is on the racer's right on the near side or left on the far
		// side; the lunge offset is then subtracted from interceptX rather than added.
		if (nearSide && onRight || !nearSide && !onRight) {
			inward = 1;
		}
		// Type 1 only has a close-range form; at other distances it falls through with no
		// animation and is cancelled below.
		if (type == 1) {
			if (distance == 1) {
				reach = 1000;
				anim = 18;
				reachX = interceptX;
				loop = -2;
			}
		} else {
			switch (distance) {
				case 1:
				case 2:
					loop = -2;
					if (type != 3 && type != 2) {
						if (onRight) {
							anim = 2;
						} else {
							anim = 3;
						}
					} else if (onRight) {
						anim = 14;
					} else {
						anim = 15;
					}
					reach = 800;
					if (inward != 0) {
						reachX = interceptX - 750;
						break;
					}
					reachX = interceptX + 750;
					break;
				case 3:
					if (type == 3) {
						if (onRight) {
							anim = 6;
						} else {
							anim = 7;
						}
					} else if (type != 5 && type != 4) {
						if (type == 2) {
							if (onRight) {
								anim = 10;
							} else {
								anim = 11;
							}
						} else if (type == 6) {
							if (onRight) {
								anim = 10;
							} else {
								anim = 11;
							}
						}
					} else if (onRight) {
						anim = 6;
					} else {
						anim = 7;
					}
					if (inward != 0) {
						destX = interceptX - 1400;
						break;
					}
					destX = interceptX + 1400;
					break;
				case 4:
					if (type == 3) {
						if (onRight) {
							anim = 8;
						} else {
							anim = 9;
						}
					} else if (type == 5 || type == 4) {
						if (onRight) {
							anim = 8;
						} else {
							anim = 9;
						}
					}
					if (inward != 0) {
						destX = interceptX - 1400;
						break;
					}
					destX = interceptX + 1400;
					break;
				case 5:
				case 6:
					if (onRight) {
						anim = 22;
					} else {
						anim = 23;
					}
					if (inward != 0) {
						destX = interceptX - 1400;
						break;
					}
					destX = interceptX + 1400;
					break;
				default:
					break;
			}
		}
		if (anim == -1 && reach == 0) {
			resetStroke();
		} else {
			strokeType = type;
			reachClass = distance;
			this.ballOnRight = onRight;
			int ticksLeft = 0;
			// Reach strokes open phase 1 once the ball's arrival time falls within the window:
			// 1000 ms for type 1, 800 ms for distances 1 and 2.
			if (reach != 0) {
				int arrival;
				// Arrival time is in ms: the Z gap times 1000 divided by the lead's Z speed. A
				// negative result means it is moving away, so no phase starts. A zero Z speed
				// throws ArithmeticException.
				if ((arrival = (posZ - RaceGame.ballSprite.posZ) * 1000
						/ RaceGame.ballSprite.velZ) >= 0) {
					// A human racer also enters phase 1 early on any key press, and that key
					// becomes the aim.
					if (kind == 0) {
						int key;
						if ((key = RaceGame.pollAnyKey()) != -1 || arrival <= reach) {
							strokePhase = 1;
							if (key != -1) {
								setAimKey(key);
							}
							// The -118850 value is the unset marker used for ball points here, so
							// the landing mark is only set when a landing point exists.
							if (RaceGame.ballSprite.landX != -118850) {
								RaceGame.ballSprite.landMark = 3;
							}
						}
					} else if (arrival <= reach) {
						strokePhase = 1;
					}
				}
			} else if ((ticksLeft = RaceGame.ballSprite.roundedTimeTo(posZ)) > 0 && ticksLeft <= 5) {
				strokePhase = 2;
			}
			// Entering any phase stops the run and plays the windup from the swing sheet, with the
			// hit frame taken as 6.
			if (strokePhase != 0) {
				lastWindupFrame = 5;
				bodyAnim.reset(RaceGame.getSheet(nearSide, 1), anim, loop);
				clearMove();
				effectId = -1;
				if (strokePhase == 2) {
					pathLength = stretchTimings[0].length;
					pathIndex = stretchTimings[0].length;
					if (distance == 3) {
						// Offset lines ticksLeft values up with the last rows of stretchTimings. The row is
						// clamped so that out-of-range lanes reuse the first or last curve.
						int offset = stretchTimings[0].length - stretchTimings.length + 1;
						pathIndex = ticksLeft;
						int row;
						if ((row = ticksLeft - offset) < 0) {
							row = 0;
						} else if (row >= stretchTimings.length) {
							row = stretchTimings.length - 1;
						}
						bodyAnim.durations = stretchTimings[row];
						// For distance 3, for example, row 1 with offset 4 makes the lunge last 5
						// frames, 5 * 1000 / 12 = 416 ms at 12 frames per second.
						if (destX != 0) {
							setSpeedFromDelta(destX, (row + offset) * 1000 / 12);
						}
					} else {
						bodyAnim.durations = null;
						if (destX != 0) {
							// Other lunges must land by the hit frame, 5 frames or 416 ms away.
							setSpeedFromDelta(destX, lastWindupFrame * 1000 / 12);
						}
					}
					pathEnd = pathIndex;
					return;
				}
				bodyAnim.durations = null;
				return;
			}
		}
	}

	/**
	 * Returns the swing animation for strokeType and side; special shots use their own set. Type 1
	 * and unknown types give -1, which playBall replaces with 19 for type 1.
	 */
	private int swingAnim() {
		int anim = -1;
		if (specialShot >= 1) {
			switch (strokeType) {
				case 2:
					if (ballOnRight) {
						anim = 12;
						break;
					}
					anim = 13;
					break;
				case 3:
					if (ballOnRight) {
						anim = 12;
						break;
					}
					anim = 13;
					break;
				case 4:
				case 5:
					if (ballOnRight) {
						anim = 20;
						break;
					}
					anim = 21;
					break;
				case 6:
					if (ballOnRight) {
						anim = 20;
						break;
					}
					anim = 21;
					break;
				default:
					break;
			}
		} else {
			switch (strokeType) {
				case 2:
					if (ballOnRight) {
						anim = 16;
						break;
					}
					anim = 17;
					break;
				case 3:
					if (ballOnRight) {
						anim = 16;
						break;
					}
					anim = 17;
					break;
				case 4:
				case 5:
					if (ballOnRight) {
						anim = 4;
						break;
					}
					anim = 5;
					break;
				case 6:
					if (ballOnRight) {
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

	/**
	 * Fills out with {distance class, stroke type, +1 before bounce or -1 after, +1 ball on right
	 * or -1}. It works only while chasing with no stroke, and returns false when the type is 0 or
	 * the ball is too far sideways.
	 */
	public final boolean estimateReach(int[] out) {
		if (state == 6 && strokePhase == 0) {
			boolean found = false;
			int[][] pts = RaceGame.ballSprite.reachPoints;
			int point;
			if (nearSide) {
				// Skips unset points and points already passed in the travel direction; point may
				// end at pts.length, so strokeTypes needs an entry for that index.
				for (point = 0; point < pts.length
						&& (pts[point][1] <= -118850 || posZ >= pts[point][1]); point++) {
				}
			} else {
				for (point = 0; point < pts.length
						&& (pts[point][1] <= -118850 || posZ <= pts[point][1]); point++) {
				}
			}
			// interceptX is the ball's X where it crosses the racer's Z, which both the distance
			// class and later lunges use.
			interceptX = RaceGame.ballSprite.reachAt(posZ);
			int type = strokeTypes[point];
			int beforeBounce;
			// The first five reach points come before the bounce, so a match there marks a volley.
			if (point <= 4) {
				beforeBounce = 1;
			} else {
				beforeBounce = 0;
			}
			if (type != 0) {
				int onRight;
				if (interceptX >= posX) {
					onRight = 1;
				} else {
					onRight = 0;
				}
				// Sides are taken from the racer's own view, so the far racer swaps them.
				if (!nearSide) {
					onRight = onRight == 0 ? 1 : 0;
				}
				int gap;
				int distanceClass;
				// Distance classes by X gap, for example 1800 gives class 3 and 900 gives class 1;
				// beyond 4500 there is no stroke.
				if ((gap = Math.abs(posX - interceptX)) > 4500) {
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
					out[1] = type;
					out[2] = beforeBounce != 0 ? 1 : -1;
					out[3] = onRight != 0 ? 1 : -1;
				}
			}
			return found;
		}
		return false;
	}

	/**
	 * Called each frame while chasing. It starts a stroke when the ball is reachable, turns a
	 * waiting windup into a timed swing once an aim exists, and counts swing ticks until the
	 * timing key is pressed.
	 */
	public final void playBall() {
		if (state != 6) {
			return;
		}
		// The saved phase is restored when no move started, so any strokePhase changes made during
		// the attempt are undone.
		int savedPhase = strokePhase;
		if (strokePhase == 0) {
			if (estimateReach(pathBuffer)) {
				volley = pathBuffer[2] == 1;
				startStroke(pathBuffer[1], pathBuffer[0], pathBuffer[3] == 1);
			} else {
				resetStroke();
			}
		}
		if (strokePhase != 0) {
			if (strokePhase == 1) {
				int ticksLeft = RaceGame.ballSprite.roundedTimeTo(posZ);
				int anim;
				if (strokeType == 1) {
					anim = 19;
				} else {
					anim = swingAnim();
				}
				int[][] slots = swingTimings;
				int slotField = 0;
				// Close forehand-type strokes (types 4 and 5 at distances 1..2) use
				// altSwingTimings, and their timing adjustment goes into column 3 instead of 0.
				if (reachClass <= 2 && (strokeType == 4 || strokeType == 5)) {
					slots = altSwingTimings;
					slotField = 3;
				}
				int length = slots.length;
				// Computer racers drop the last rows, so they begin the swing only when the ball
				// is nearer; swingRowsCut is larger on lower difficulty values.
				if (kind == 1) {
					length -= swingRowsCut[Engine.matchOptions[1]];
				}
				// A negative tick count means the ball has already passed, so the stroke is
				// abandoned and the racer stops.
				if (kind == 0 || ticksLeft < length) {
					if (ticksLeft < 0) {
						resetStroke();
						chooseMove(0, true);
					} else if (aimKey != -1) {
						bodyAnim.reset(RaceGame.getSheet(nearSide, 1), anim, -1);
						strokePhase = 2;
						swingTicks = 0;
						lastWindupFrame = 5;
						pathLength = slots.length - 1;
						pathIndex = ticksLeft;
						pathEnd = pathIndex;
						// Past the last row, that row is copied and the extra ticks are added to
						// its adjustable entry. For example, with 10 rows (pathLength 9) and
						// ticksLeft 12, row 9 gets +3.
						if (pathIndex > pathLength) {
							pathIndex = pathLength;
							System.arraycopy(slots[pathIndex], 0,
									swingScratch, 0, slots[pathIndex].length);
							swingScratch[slotField] += ticksLeft - pathLength;
							bodyAnim.durations = swingScratch;
						} else {
							bodyAnim.durations = slots[ticksLeft];
						}
						clearMove();
						// A reach stroke slides to reachX over the remaining ticks, at 12 per
						// second.
						if (reachX != 0) {
							setSpeedFromDelta(reachX, ticksLeft * 1000 / 12);
						}
						if (strokeType == 1) {
							if (nearSide) {
								effectId = 27;
							} else {
								effectId = 30;
							}
						} else if (nearSide) {
							if (ballOnRight) {
								effectId = 25;
							} else {
								effectId = 26;
							}
						} else if (ballOnRight) {
							effectId = 28;
						} else {
							effectId = 29;
						}
					}
				}
			}
			// swingTicks counts frames until the timing key is pressed, and computeShotSpeed
			// reaches full power at 8. At 8, the near racer's animations 4 and 5 get an arrow
			// overlay.
			if (strokePhase == 2 && swingTicks >= 0) {
				if (pressTick == 0) {
					swingTicks++;
					if (swingTicks == 8) {
						int itemIdx = bodyAnim.animation;
						if (nearSide && (itemIdx == 4 || itemIdx == 5)) {
							overlay = new ItemCursor(RaceGame.arrowSheet,
									itemIdx == 4 ? 51 : 52, 0);
						}
					}
				} else {
					overlay = null;
				}
				int ticksLeft;
				// Only at normal time scale, when the ball is 3 or fewer ticks away, is its
				// arrival set from the racer's Z.
				if (RaceGame.ballSprite.timeScale == 100
						&& (ticksLeft = RaceGame.ballSprite.roundedTimeTo(posZ)) <= 3) {
					RaceGame.ballSprite.setArrival(posZ, ticksLeft);
				}
			}
			if (strokePhase == 1 || strokePhase == 2) {
				checkAimPress();
				return;
			}
		} else {
			strokePhase = savedPhase;
		}
	}

	/**
	 * Maps the press-to-hit gap to a column of the controlLevel row and scales value by that
	 * percentage. For example, with 11 columns a press on the hit tick gives column 5, and an
	 * entry of -10 turns 10000 into 9000.
	 */
	private int applyTiming(int value) {
		int length = timingPercents[0].length;
		int column;
		if ((column = pressTick - hitTick + length - 5 - 1) < 0) {
			column = 0;
		} else if (column >= length) {
			column = length - 1;
		}
		return value * (100 + timingPercents[controlLevel - 1][column]) / 100;
	}

	/**
	 * Only horizontal speed is scaled; the vertical speed stays as planShot set it.
	 */
	final void applyTimingToBall() {
		if (pressTick != 0) {
			RaceGame.ballSprite.velX = applyTiming(
					RaceGame.ballSprite.velX);
			RaceGame.ballSprite.velZ = applyTiming(
					RaceGame.ballSprite.velZ);
			game.onBallLaunched(this);
		}
	}

	/**
	 * Human racers latch the first tick the aim key is held; if contact already happened (state
	 * 4), the timing is applied to the ball at once.
	 */
	public final void checkAimPress() {
		if (kind == 1) {
			return;
		}
		if (aimKey != -1 && pressTick == 0
				&& (Engine.keyState & powersOfTwo[aimKey]) != 0) {
			overlay = null;
			pressTick = Engine.frameTick;
			if (state == 4) {
				applyTimingToBall();
			}
		}
	}

	/**
	 * Computer racers restart their chase timer and lateral step, and may again decide to leave
	 * the ball.
	 */
	public final void startChase() {
		resetStroke();
		setState(6);
		interceptX = 0;
		if (kind == 1) {
			leavingBall = false;
			turnStartMillis = System.currentTimeMillis();
			lateralDone = 0;
		}
	}

	/**
	 * Places the receiver from the court centre, X 9085 and Z 18300. Mode 0 puts it 12385 back and
	 * 3615 across, for example Z 30685 and X 12700 for the near side's right court. Other modes
	 * put it 6900 back with the X sign reversed.
	 */
	public final void placeReceiver(boolean rightCourt, int mode) {
		int zSign = 1;
		int xSign = 1;
		if (nearSide) {
			if (!rightCourt) {
				xSign = -1;
			}
		} else {
			zSign = -1;
			if (rightCourt) {
				xSign = -1;
			}
		}
		if (mode == 0) {
			setPosZ(18300 + zSign * 12385);
			setPosX(9085 + xSign * 3615);
		} else {
			setPosZ(18300 + zSign * 6900);
			setPosX(9085 - xSign * 2712);
		}
		if (RaceGame.doubles) {
			homeX = posX;
			homeZ = posZ;
		}
	}

	/**
	 * Same layout as placeReceiver, but the server stands only 1028 across in mode 0.
	 */
	public final void placeServer(boolean rightCourt, int mode) {
		int zSign = 1;
		int xSign = 1;
		if (nearSide) {
			if (!rightCourt) {
				xSign = -1;
			}
		} else {
			zSign = -1;
			if (rightCourt) {
				xSign = -1;
			}
		}
		if (mode == 0) {
			setPosZ(18300 + zSign * 12385);
			setPosX(9085 + xSign * 1028);
		} else {
			setPosZ(18300 + zSign * 6900);
			setPosX(9085 - xSign * 3615);
		}
		if (RaceGame.doubles) {
			homeX = posX;
			homeZ = posZ;
		}
	}

	/**
	 * setState runs first because chooseMove picks the receive-stance or run animation from the
	 * new state.
	 */
	public final void placeForReturn(boolean rightCourt, int mode) {
		if (mode == 0) {
			setState(9);
		} else {
			setState(6);
		}
		chooseMove(0, true);
		resetStroke();
		clearQueue();
		placeReceiver(rightCourt, mode);
		if (kind == 1) {
			if (mode == 0) {
				serveStepTick = Engine.frameTick;
				// The roll delay is in ticks, and serveStyle picks which probability table
				// pickServeAim uses.
				serveStepWait = Engine.randomInt(0, 36);
				serveStyle = pickServeStyle();
			}
			// The doubles split countdown in recover restarts from its idle value.
			switchCountdown = Integer.MAX_VALUE;
		}
	}

	public final void placeForServe(boolean rightCourt, int mode) {
		if (mode == 0) {
			setState(1);
		} else {
			setState(5);
		}
		chooseMove(0, true);
		resetStroke();
		clearQueue();
		placeServer(rightCourt, mode);
		if (kind == 1) {
			if (mode == 0) {
				serveStepTick = Engine.frameTick;
				// The computer server waits 12..48 ticks before tossing.
				serveStepWait = Engine.randomInt(12, 48);
			}
			switchCountdown = Integer.MAX_VALUE;
		}
	}

	public final void startTutorialReturn() {
		setState(6);
		chooseMove(0, true);
		resetStroke();
		clearQueue();
		if (RaceGame.pendingScreen > 44) {
			posX = startX;
			posZ = startZ;
		} else {
			posX = 9085;
			posZ = 18300 + (nearSide ? 1 : -1) * 12385;
		}
	}

	public final void startTutorialServe() {
		clearMove();
		resetStroke();
		// Setting state directly avoids setState's standing pose, so the swing animation below
		// stays, and the hit frame becomes 4.
		state = 6;
		strokePhase = 2;
		lastWindupFrame = 3;
		posX = 9085;
		posZ = 18300 + (nearSide ? 1 : -1) * 12385;
		bodyAnim.reset(RaceGame.getSheet(nearSide, 1), 24, -1);
	}

	/**
	 * Fakes a mid-strength swing for the tutorial: index 6 of 12, 4 wound-up ticks and aim cell 4,
	 * then triggers the serve.
	 */
	private void tutorialFeed() {
		pathLength = 12;
		pathIndex = pathLength >> 1;
		pathEnd = pathIndex;
		swingTicks = 4;
		setAimKey(4);
		game.onServe();
	}

	/**
	 * Zeroing startTick and endTick lets endAimHold record the first release and drawSelf compute
	 * the hold length.
	 */
	public final void startToss() {
		setState(2);
		bodyAnim.reset(RaceGame.getSheet(nearSide, 1), 0, -1);
		RaceGame.markCursor.reset(RaceGame.meterSheet, 0, -1);
		clearMove();
		startTick = 0;
		endTick = 0;
	}

	/**
	 * The meter sweeps up and back down, so positions past the midpoint are folded back. For
	 * example, with 11 positions pathLength is 5, and position 8 gives index 7, folded to 11 - 7 -
	 * 1 = 3.
	 */
	public final void confirmServeAim() {
		startTick = Engine.frameTick;
		setState(3);
		int count = RaceGame.markCursor.sheet.positionCount(RaceGame.markCursor.animation);
		pathLength = (1 + count) / 2 - 1;
		if (RaceGame.markCursor.atEnd) {
			pathIndex = 0;
		} else {
			pathIndex = RaceGame.markCursor.position - 1;
			if (pathIndex < 0) {
				pathIndex = 0;
			}
		}
		if (pathIndex > pathLength) {
			pathIndex = count - pathIndex - 1;
		}
		pathEnd = pathIndex;
		// Hitting the exact top switches the meter to animation 1.
		if (pathIndex == pathLength) {
			RaceGame.markCursor.reset(RaceGame.meterSheet, 1, 0);
		}
	}

	private void chooseServeTarget(int[] out) {
		int tier;
		if ((tier = serveSpreadTier()) > 3) {
			tier = 3;
		}
		// When serveRight, rows swap left and right grid columns (1↔3, 4↔6, 7↔9) before choosing
		// boxes.
		int cell = this.aimKey;
		if (serveRight) {
			switch (this.aimKey) {
				case 1:
				case 4:
				case 7:
					cell += 2;
					break;
				case 3:
				case 6:
				case 9:
					cell -= 2;
					break;
				default:
					break;
			}
		}
		fillServeBoxes(serveBoxes, tier, cell);
		randomPointIn(servePoints[0], serveBoxes[0]);
		randomPointIn(servePoints[1], serveBoxes[1]);
		// One of the two candidate boxes is picked at random before mirroring into court space.
		System.arraycopy(servePoints[Engine.randomInt(0, 1)], 0, out, 0, 2);
		mirrorTarget(out);
	}

	/**
	 * Returns 1..3, where higher is less accurate. Types 3 and 4 always give 1; otherwise a longer
	 * hold in startTick gives a worse tier. For example, at difficulty 1 with a meter index above
	 * 70 percent, the threshold is 9 - 2 = 7, so a hold of 8 gives tier 3 and a hold of 5 gives
	 * tier 2.
	 */
	private int serveSpreadTier() {
		int tier = 1;
		if (RaceGame.ballSprite.shotType != 4
				&& RaceGame.ballSprite.shotType != 3) {
			int limit = 11;
			if (pathIndex * 100 > pathLength * 70) {
				limit -= 2;
			}
			int threshold = limit - 2 * Engine.matchOptions[1];
			if (startTick > threshold) {
				tier = 3;
			} else if (startTick > 4) {
				tier = 2;
			}
			return tier;
		}
		return 1;
	}

	/**
	 * Mirrors across X 9085 when serving from the right, and across both axes for the far racer,
	 * so both apply for a far right-court serve and X returns to its start.
	 */
	private void mirrorTarget(int[] point) {
		if (serveRight) {
			point[0] = 9085 - (point[0] - 9085);
		}
		if (!nearSide) {
			point[0] = 9085 - (point[0] - 9085);
			point[1] = 18300 - (point[1] - 18300);
		}
	}

	// Picks a random point inside the box {x, y, width, height}.
	private static void randomPointIn(int[] point, int[] box) {
		point[0] = Engine.randomInt(box[0], box[0] + box[2]);
		point[1] = Engine.randomInt(box[1], box[1] + box[3]);
	}

	// Fills two candidate target boxes {x, y, width, height} for a tier and a 3x3 grid cell.
	private static void fillServeBoxes(int[][] out, int tier, int cell) {
		int w0 = 0;
		int w1 = 0;
		int h0 = 0;
		int h1 = 0;
		int minX = 0;
		int minY = 0;
		int maxX = 0;
		int maxY = 0;
		// The centre cell always uses the tightest tier.
		if (cell == 5) {
			tier = 1;
		}
		// Tier 1 returns one 823 by 1000 grid box for both candidates; for example cell 6 gives
		// column 2 and row 1, so x 11554 and y 13900.
		switch (tier) {
			case 1: {
					int column;
					if ((column = cell % 3 - 1) < 0) {
						column = 2;
					}
					out[0][0] = 9908 + column * 823;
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
			// Tier 2 falls into this case on purpose, and the tier check keeps its values from
			// being overwritten.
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
		// Each case is guarded by its own cell test, so the fall-through only reaches the shared
		// size code. Corners get two boxes of different shape; edge cells get one box, which is
		// copied.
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
	private void aimPoint(int[] out, int cell) {
		// The swing or meter end index widens and deepens the target, and 5 is used when no index
		// is set.
		int end;
		if ((end = this.pathEnd) == -1) {
			end = 5;
		}
		int leftSpan = aimWidths[controlLevel - 1];
		int rightSpan = aimWidths[controlLevel - 1];
		int halfCourt = 4115;
		if (RaceGame.doubles) {
			leftSpan += 1310;
			rightSpan += 1310;
			halfCourt = 5425;
		}
		// Keeps the side spans 500 inside the half-court, in singles or doubles width. Each
		// side is checked on its own.
		if (9085 - (500 + leftSpan) < 9085 - halfCourt) {
			leftSpan = 9085 - (9085 - halfCourt + 500);
		}
		if (9085 + (500 + rightSpan) > 9085 + halfCourt) {
			rightSpan = 9085 + halfCourt - 500 - 9085;
		}
		int leftReach = leftSpan + end * aimWidthSteps[controlLevel - 1];
		if (9085 - leftReach < 9085 - halfCourt + 250) {
			leftReach = 9085 - (9085 - halfCourt + 250);
		}
		int rightReach = rightSpan + end * aimWidthSteps[controlLevel - 1];
		if (9085 + rightReach > 9085 + halfCourt - 250) {
			rightReach = 9085 + halfCourt - 250 - 9085;
		}
		int dir = 1;
		if (!nearSide) {
			dir = -1;
			int tmp = leftReach;
			leftReach = rightReach;
			rightReach = tmp;
		}
		// The target rows are centred 6400 into the opponent's half. For example, an aimDepths
		// entry of 1000 with end 5 gives depth 3500, so near-side cell 2 lands at Z 8400 and cell
		// 8 at 15400.
		int baseZ = 18300 - dir * 6400;
		int frontDepth = aimDepths[controlLevel - 1] + end * 500;
		int backDepth = aimDepths[controlLevel - 1] + end * 500;
		switch (cell) {
			case 1:
				out[0] = 9085 - dir * leftReach;
				out[1] = baseZ - dir * frontDepth;
				break;
			case 2:
				out[0] = 9085;
				out[1] = baseZ - dir * frontDepth;
				break;
			case 3:
				out[0] = 9085 + dir * rightReach;
				out[1] = baseZ - dir * frontDepth;
				break;
			case 4:
				out[0] = 9085 - dir * leftReach;
				out[1] = baseZ;
				break;
			case 5:
				out[0] = 9085;
				out[1] = baseZ;
				break;
			case 6:
				out[0] = 9085 + dir * rightReach;
				out[1] = baseZ;
				break;
			case 7:
				out[0] = 9085 - dir * leftReach;
				out[1] = baseZ + dir * backDepth;
				break;
			case 8:
				out[0] = 9085;
				out[1] = baseZ + dir * backDepth;
				break;
			case 9:
				out[0] = 9085 + dir * rightReach;
				out[1] = baseZ + dir * backDepth;
				break;
			default:
				break;
		}
		// The target Z is kept 250 inside fixed depth limits for each half.
		if (nearSide) {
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

	/**
	 * Adds a random error to a projected point. Middle-row aims and serves get none. For the other
	 * aims, a press further ahead of the hit moves strength up 20 at a time, capped at 100.
	 */
	private void addAimError(int[] point) {
		int dx = 0;
		int dy = 0;
		if ((aimKey < 4 || aimKey > 6) && state != 8) {
			int spreadA = 0;
			int spreadB = 0;
			int sideMax = 0;
			switch (reachClass) {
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
			// Only reach classes 3 and above get any strength, so closer strokes add no error.
			if (reachClass >= 3) {
				int steps = 1;
				if (pressTick != 0) {
					if ((steps = hitTick - pressTick) > 5) {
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
			// For example, reach class 4 at strength 50 gives range 2750, so dy falls in
			// -2500..249 and dx is 300 toward the stretched side.
			if ((range = (spreadA + spreadB) * 100 * strength / 100) > 0) {
				dy = Engine.randomInt(0, range - 1) - spreadB * 100 * strength
						/ 100;
			}
			int side = sideMax * 100 * strength / 100;
			if (reachClass >= 3) {
				if (side > 0) {
					if (nearSide && ballOnRight
							|| !nearSide && !ballOnRight) {
						dx = side;
					} else {
						dx = -side;
					}
				}
			} else if (side > 0) {
				if (nearSide && ballOnRight
						|| !nearSide && !ballOnRight) {
					dx = Engine.randomInt(0, side - 1);
				} else {
					dx = -Engine.randomInt(0, side - 1);
				}
			}
		}
		point[0] += dx;
		point[1] += dy;
		point[2] = 18300;
	}

	/**
	 * Returns the requested ball speed from the serve meter, the reach class or the swing
	 * build-up, then applies press timing.
	 */
	private int computeShotSpeed() {
		int speed = 0;
		int tier = reachLevel - 1;
		int brake = powerLevel - 1;
		if (state == 8) {
			// Clamps pathIndex in place so the servePercents lookup stays inside the table; this
			// changes the field for later callers too.
			if (pathIndex >= servePercents.length) {
				pathIndex = servePercents.length - 1;
			}
			speed = serveBaseSpeeds[serveLevel - 1] + (serveTopSpeeds[serveLevel - 1]
					- serveBaseSpeeds[serveLevel - 1]) * servePercents[pathIndex] / 100;
		} else if (reachClass != 1 && reachClass != 2) {
			switch (reachClass) {
				case 3:
					if (strokeType == 4) {
						speed = reach3Percents4[tier] * baseSpeeds4[brake] / 100;
						break;
					}
					if (strokeType != 2
							&& strokeType != 6) {
						speed = reach3Percents[tier] * baseSpeeds[brake] / 100;
						break;
					}
					speed = reach3FixedPercents[tier] * fixedSpeeds[brake] / 100;
					break;
				case 4:
					if (strokeType == 4) {
						speed = reach4Percents4[tier] * baseSpeeds4[brake] / 100;
						break;
					}
					speed = reach4Percents[tier] * baseSpeeds[brake] / 100;
					break;
				case 5:
					if (strokeType == 4) {
						speed = reach5Percents4[tier] * baseSpeeds4[brake] / 100;
						break;
					}
					speed = reach5Percents[tier] * baseSpeeds[brake] / 100;
					break;
				default:
					break;
			}
		} else if (strokeType != 2 && strokeType != 6) {
			int top = topSpeeds[brake];
			int base = baseSpeeds[brake];
			if (strokeType == 4) {
				top = topSpeeds4[brake];
				base = baseSpeeds4[brake];
			} else if (strokeType == 1) {
				top = topSpeeds1[brake];
				base = baseSpeeds1[brake];
			}
			// A zero steer mode during an active move uses a fixed 12000 unless strokeType is 1.
			if (aimKey == 0
					&& (strokePhase == 1 || strokePhase == 2)
					&& strokeType != 1) {
				speed = 12000;
			} else if ((speed = base + swingTicks * (top - base) / 8) > top) {
				speed = top;
			}
		} else {
			speed = fixedSpeeds[brake];
		}
		if (pressTick != 0) {
			speed = applyTiming(speed);
		}
		return speed;
	}

	/**
	 * Returns the centre cell of the top row, 2, when the swing index is in the second half of its
	 * range, or the middle cell, 5, before that.
	 */
	private int lobCell() {
		int cell = 2;
		if (pathIndex < pathLength / 2) {
			cell += 3;
		}
		return cell;
	}

	/**
	 * Picks a target, solves a velocity at the computed speed, and corrects it for height and
	 * speed. The first test is a mis-hit roll that is more likely on a fast ball hit early in its
	 * window and at a low reachLevel.
	 */
	private void planShot() {
		int dropY = 0;
		if (Engine.randomInt(0, pathLength)
				* (Sprite.magnitude(
						RaceGame.ballSprite.velX,
						RaceGame.ballSprite.velY,
						RaceGame.ballSprite.velZ, 12) / 1000
						- 10) / 10 > pathIndex
				&& Engine.randomInt(0, 5 - reachLevel) >= 1
				&& Engine.randomInt(0, 10) >= (RaceGame.shotCount > 1 ? 0 : 6)) {
			// Half of the mis-hits become a straight default shot; the rest aim 500 short.
			if (Engine.randomInt(0, 1) == 0) {
				setDefaultShot(false);
				return;
			}
			dropY = -500;
		}
		int[] pathIn = pathBuffer;
		int[] pathOut = spareBuffer;
		RaceGame.ballSprite.accY = 0;
		// Non-chase states use the serve target, except a computer racer in the tutorial.
		if (state != 6 && (RaceGame.pendingScreen == -1 || kind != 1)) {
			chooseServeTarget(pathIn);
		} else if (aimKey == 0) {
			if (strokePhase != 1 && strokePhase != 2
					|| strokeType == 1) {
				setAimKey(5);
				aimPoint(pathIn, aimKey);
			} else {
				aimPoint(pathIn, lobCell());
			}
		} else {
			aimPoint(pathIn, aimKey);
		}
		// The target is rearranged to {x, 0, z}, a ground point for the solver.
		pathIn[2] = pathIn[1];
		pathIn[1] = 0;
		pathIn[0] = pathIn[0];
		int speed = computeShotSpeed();
		RaceGame.ballSprite.setSpin(shotSpin);
		if (RaceGame.ballSprite.shotType == 2) {
			speed = speed * 90 / 100;
		}
		if (RaceGame.ballSprite.solveIntervalBoth(pathOut, pathIn, speed, 1400) >= 0) {
			// Projects the peak height from vertical speed, v² over twice the net downward pull
			// plus the lead's height. Above 10000 the direct shot with no margin is used instead.
			if (pathOut[1] > 0 && (int) (
					(long) pathOut[1] * pathOut[1]
							/ (-(RaceGame.ballSprite.accY
									+ RaceGame.ballSprite.spinForce - 10000) << 1)
							+ RaceGame.ballSprite.posY) > 10000) {
				if (RaceGame.ballSprite.solveIntervalBoth(pathOut, pathIn, speed, 0) >= 0) {
					speed = 0;
					RaceGame.ballSprite.velX = pathOut[0];
					RaceGame.ballSprite.velY = pathOut[1];
					RaceGame.ballSprite.velZ = pathOut[2];
				}
			} else {
				// When the solved speed falls below 90 percent of the request, a downward pull is
				// added and the shot is solved again. For example, a ratio of 70 gives accY -7500,
				// and a ratio of 50 gives -12500 doubled to -25000 except for shot type 3.
				int ratio;
				if (RaceGame.ballSprite.shotType != 2
						&& RaceGame.ballSprite.shotType != 5
						&& RaceGame.ballSprite.shotType != 4
						&& (ratio = 100 * Sprite.magnitude(pathOut[0],
								pathOut[1], pathOut[2], 10)
								/ speed) < 90) {
					if (ratio <= 60 && RaceGame.ballSprite.shotType != 3) {
						RaceGame.ballSprite.accY = (100 - ratio)
								* pullLimit / 100 << 1;
					} else {
						RaceGame.ballSprite.accY = (100 - ratio)
								* pullLimit / 100;
					}
					RaceGame.ballSprite.solveIntervalBoth(pathOut, pathIn, speed, 1400);
				}
				// A shot type 5 that would peak under 6000 is re-solved with a fixed pull to reach
				// that height.
				if (RaceGame.ballSprite.shotType == 5
						&& (int) ((long) pathOut[1] * pathOut[1] / (-(
								RaceGame.ballSprite.accY
										+ RaceGame.ballSprite.spinForce -
										10000)
										<< 1)
								+ RaceGame.ballSprite.posY) < 6000) {
					RaceGame.ballSprite.accY = -5000;
					RaceGame.ballSprite.solveInterval(pathOut, 6000, pathIn, 1400);
				}
				// The ball's point ahead gets the aim error and drop, and the final velocity is
				// taken from that point. Setting speed to 0 marks that velocity as already set.
				RaceGame.ballSprite.projectAhead(netPoint, pathOut);
				addAimError(netPoint);
				netPoint[1] += dropY;
				RaceGame.ballSprite.velocityFor(netPoint, pathOut[3]);
				speed = 0;
			}
		}
		// When no earlier branch set a velocity, the direct solve with no margin is used.
		if (speed != 0) {
			RaceGame.ballSprite.solveIntervalBoth(pathOut, pathIn, speed, 0);
			RaceGame.ballSprite.velX = pathOut[0];
			RaceGame.ballSprite.velY = pathOut[1];
			RaceGame.ballSprite.velZ = pathOut[2];
		}
	}

	/**
	 * A fixed shot at 7000 up and 20000..24000 toward the far half, plus 5000 sideways toward the
	 * ball's side when sideways is set.
	 */
	private void setDefaultShot(boolean sideways) {
		int xSign = 1;
		int zSign = 1;
		if (nearSide) {
			zSign = -1;
			if (!ballOnRight) {
				xSign = -1;
			}
		} else if (ballOnRight) {
			xSign = -1;
		}
		RaceGame.ballSprite.accX = 0;
		RaceGame.ballSprite.accY = 0;
		RaceGame.ballSprite.accZ = 0;
		if (!sideways) {
			xSign = 0;
		}
		RaceGame.ballSprite.velX = xSign * 5000;
		RaceGame.ballSprite.velY = 7000;
		RaceGame.ballSprite.velZ = zSign * (20000
				+ Engine.randomInt(0, 4) * 1000);
	}

	public final void shoot(Sprite ball) {
		Sprite savedBall = null;
		// Temporarily swaps the global ball so planning code that reads RaceGame.ballSprite acts
		// on ball. It is restored at the end, and an exception would leave the swap in place.
		if (ball != RaceGame.ballSprite) {
			savedBall = RaceGame.ballSprite;
			RaceGame.ballSprite = ball;
		}
		// A full-stretch reach (class 5) sends a default sideways shot on a roll of 1..49 out of
		// 100.
		if (state != 8 && reachClass == 5
				&& Engine.randomInt(1, 100) < 50) {
			setDefaultShot(true);
		} else {
			planShot();
		}
		// The last stroke values are kept for the computer; shouldRushNet reads lastReachClass.
		ball.shotSpeed = Sprite.magnitude(ball.velX,
				ball.velY, ball.velZ, 12);
		lastStrokeType = strokeType;
		lastReachClass = reachClass;
		lastAimKey = aimKey;
		ball.bounceCount = 0;
		if (savedBall != null) {
			RaceGame.ballSprite = savedBall;
		}
	}

	/**
	 * Puts the ball at the racer with height 3000, or 1000 and 1000 to the left for a tutorial
	 * computer server, then hits it.
	 */
	public final void hitServe() {
		Engine.playSound(1);
		pathBuffer[0] = posX;
		pathBuffer[1] = 3000;
		pathBuffer[2] = posZ;
		if (RaceGame.pendingScreen != -1 && kind == 1) {
			pathBuffer[0] = posX - 1000;
			pathBuffer[1] = 1000;
		}
		RaceGame.ballSprite.setVectors(pathBuffer, null, null);
		if (RaceGame.ballSprite.shotType == 5) {
			RaceGame.ballSprite.shotType = 0;
		}
		// State 8 must be set before shoot so computeShotSpeed and addAimError take their serve
		// branches; resetStroke comes after because shoot reads the aim and press.
		setState(8);
		shoot(RaceGame.ballSprite);
		resetStroke();
		aimAway = false;
	}

	public final void startRecovery() {
		if (kind == 1) {
			turnStartMillis = System.currentTimeMillis();
			lateralDone = 0;
		}
		setState(5);
		if (strokePhase != 0) {
			resetStroke();
			chooseMove(0, true);
		}
	}

	/**
	 * hitTick is set before shoot because applyTiming and addAimError measure the press against
	 * it.
	 */
	private void makeContact() {
		hitTick = Engine.frameTick;
		// Human racers only set pressTick on low difficulty or in the tutorial, and outside the
		// tutorial only if it was not already set. AI racers always set it.
		if (kind == 1
				|| (Engine.matchOptions[1] <= 1 || RaceGame.pendingScreen != -1)
						&& (pressTick == 0 || RaceGame.pendingScreen != -1)) {
			pressTick = Engine.frameTick;
		}
		RaceGame.ballSprite.setTimeScale(100);
		shoot(RaceGame.ballSprite);
		// State 4 comes after shoot; planShot treats any state other than 6 as a serve.
		setState(4);
		game.onShot(this);
		if (pressTick != 0) {
			game.onBallLaunched(this);
		}
		if (kind == 1) {
			turnStartMillis = System.currentTimeMillis();
			lateralDone = 0;
		}
		// Moves the effect id from the 25..30 range to 31..36, which updateSwing maps to flag 1.
		if (effectId >= 0 && swingTicks >= 8
				&& (pressTick == 0 || hitTick - pressTick <= 1)) {
			effectId += 6;
		}
	}

	/**
	 * Fills empty slots first while ringIndex is -1, then overwrites slots 0, 1, 2 in turn.
	 * clearSkidMarks does not reset ringIndex, so later marks go straight into the ring.
	 */
	private void addSkidMark(int x, int y, int dir) {
		for (int slotIndex = 0; slotIndex < skidMarks.length && ringIndex == -1; slotIndex++) {
			if (skidMarks[slotIndex][0] == -1) {
				skidMarks[slotIndex][0] = x;
				skidMarks[slotIndex][1] = y;
				skidMarks[slotIndex][2] = dir;
				return;
			}
		}
		if (ringIndex++ >= skidMarks.length - 1) {
			ringIndex = 0;
		}
		skidMarks[ringIndex][0] = x;
		skidMarks[ringIndex][1] = y;
		skidMarks[ringIndex][2] = dir;
	}

	public final void clearSkidMarks() {
		for (int idx = 0; idx < skidMarks.length; idx++) {
			skidMarks[idx][0] = -1;
		}
	}

	/**
	 * Only surface 0 has skid frames, with separate left and right frames for human and computer
	 * racers; elsewhere it returns frame 0.
	 */
	private int skidMarkFrame(boolean left) {
		if (kind == 1) {
			if (RaceGame.surface == 0) {
				if (left) {
					return 40;
				}
				return 41;
			}
		} else if (RaceGame.surface == 0) {
			if (left) {
				return 38;
			}
			return 39;
		}
		return 0;
	}

	/**
	 * Marks are stored in map coordinates and drawn relative to the camera.
	 */
	protected final void drawSkidMarks() {
		if (RaceGame.surface == 0) {
			for (int idx = 0; idx < skidMarks.length; idx++) {
				if (skidMarks[idx][0] != -1) {
					if (this == RaceGame.playerRacer) {
						RaceGame.arrowSheet.drawFrame(Engine.graphics,
								skidMarkFrame(skidMarks[idx][2] < 0), 0,
								skidMarks[idx][0] - RaceGame.cameraX,
								skidMarks[idx][1] - RaceGame.cameraY);
					} else {
						RaceGame.arrowSheet.drawFrame(Engine.graphics,
								skidMarkFrame(skidMarks[idx][2] < 0), 0,
								skidMarks[idx][0] - RaceGame.cameraX,
								skidMarks[idx][1] - RaceGame.cameraY);
					}
				}
			}
		}
	}

	/**
	 * The palette is set on each draw, before stepping, so the racer's colours are used; the step
	 * result -1 is what callers treat as the end of the animation.
	 */
	private int drawBody() {
		bodyAnim.sheet.setPalette(paletteIndex);
		return bodyAnim.step(screenPos[0], screenPos[1]);
	}

	public final void resetStroke() {
		strokePhase = 0;
		reachClass = 0;
		strokeType = 0;
		shotSpin = 0;
		ballOnRight = false;
		pressTick = 0;
		// The aim is kept in lastAimKey before clearing.
		lastAimKey = aimKey;
		aimKey = -1;
		specialShot = -1;
		pathLength = -1;
		pathIndex = -1;
		pathEnd = -1;
		swingTicks = -1;
		overlay = null;
	}

	/**
	 * Runs each frame while swinging or after contact. At the hit frame it stops the racer,
	 * lunges, and makes or misses contact, then draws effects and sounds and cleans up when the
	 * animation ends.
	 */
	private void updateSwing() {
		int frame = bodyAnim.peek();
		int lobbed = RaceGame.ballSprite.shotType == 2 ? 1 : 0;
		// Frame lastWindupFrame + 1 is the hit frame; speed is cleared there before any push is applied.
		if (strokePhase == 2 && frame == lastWindupFrame + 1) {
			clearMove();
			// Wider reaches push past interceptX by 200 or 1000 outward.
			int push = 0;
			switch (reachClass) {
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
				// The push must land in the time left from lastWindupFrame to the end of the animation,
				// converted from frames at 12 per second to ms.
				int duration = bodyAnim.ticksThrough(-1) * 1000 / 12
						- bodyAnim.ticksThrough(lastWindupFrame) * 1000 / 12;
				if (nearSide && ballOnRight
						|| !nearSide && !ballOnRight) {
					setSpeedFromDelta(interceptX + push, duration);
				} else {
					setSpeedFromDelta(interceptX - push, duration);
				}
			}
			if (RaceGame.pendingScreen != -1 && kind == 1) {
				tutorialFeed();
			} else if (reachClass != 6 && state == 6 && aimKey != -1) {
				int gapY = RaceGame.ballSprite.posZ - posZ;
				int leadSpeed = RaceGame.ballSprite.velZ;
				// Distances 1 and 2 always connect. Wider reaches connect only while the ball
				// still heads toward this half and is less than 800 past the racer; otherwise the
				// swing misses.
				if (reachClass != 2 && reachClass != 1
						&& (!nearSide || leadSpeed <= 0 || gapY >= 800)
						&& (nearSide || leadSpeed >= 0 || gapY <= -800)) {
					effectId = -1;
				} else {
					makeContact();
				}
			} else {
				effectId = -1;
			}
		}
		// The far racer is drawn before the overlay and effects and the near racer after, so
		// effects sit between the player and the camera.
		if (!nearSide) {
			drawBody();
		}
		if (overlay != null) {
			int pos;
			if ((pos = bodyAnim.position) == 3) {
				overlay.step(screenPos[0], screenPos[1]);
			} else if (pos > 3) {
				overlay = null;
			}
		}
		// Contacts with effect ids 31..36, the well-timed ones, play sound 1; lobs, type 5 shots
		// and other ids play sound 0.
		if (!Engine.gamePaused && state == 4 && frame == lastWindupFrame + 1
				&& !bodyAnim.paused) {
			if (lobbed != 0) {
				Engine.playSound(0);
			} else if (RaceGame.ballSprite.shotType == 5) {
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
		// The effect shows two frames, on the hit frame and the frame after, then clears.
		if (effectId != -1) {
			if (frame == lastWindupFrame + 1) {
				RaceGame.arrowSheet.drawFrame(Engine.graphics, effectId, 0,
						screenPos[0], screenPos[1]);
			} else if (frame == lastWindupFrame + 2) {
				RaceGame.arrowSheet.drawFrame(Engine.graphics, effectId, 1,
						screenPos[0], screenPos[1]);
				effectId = -1;
			}
		}
		if (nearSide) {
			drawBody();
		}
		// The right-facing racer fixes pressTick one tick ahead when the animation ends or 4
		// frames after the hit frame.
		if (nearSide && (state == 5 || state == 4)
				&& pressTick == 0 && (frame == -1 || frame == lastWindupFrame + 5)) {
			pressTick = Engine.frameTick + 1;
			applyTimingToBall();
		}
		// At the end, the queued action plays only when the racer is idle in state 7; otherwise it
		// goes to recovery and stands.
		if (frame == -1) {
			bodyAnim.durations = null;
			RaceGame.ballSprite.setTimeScale(100);
			effectId = -1;
			resetStroke();
			if (state != 7 || queuedAction == -1) {
				setState(5);
				chooseMove(0, true);
				return;
			}
			queueNext();
		}
	}

	/**
	 * Only the first release is recorded.
	 */
	public final void endAimHold() {
		if (endTick == 0) {
			endTick = Engine.frameTick;
		}
	}

	private void queueNext() {
		setState(10);
		queueActionNow(queuedAction);
		clearQueue();
	}

	/**
	 * Run stages advance when an animation ends: start goes to full run, and a slide goes back to
	 * a start if still moving or to full run when stopped. Leaving a slide records a skid mark
	 * from velX's sign.
	 */
	private void advanceRunStage() {
		if (runStage != 1 && runStage != 2) {
			chooseMove(0, true);
			return;
		}
		int loop = 0;
		if (runStage == 1) {
			runStage = 3;
		} else if (runStage == 2) {
			if (runDir != 0) {
				runStage = 1;
			} else {
				runStage = 3;
				bodyAnim.durations = null;
			}
			if (sliding) {
				RaceGame.projectPoint(pathBuffer, posX, posY, posZ);
				RaceGame.normalizeToMap(pathBuffer);
				addSkidMark(pathBuffer[0], pathBuffer[1], velX);
			}
			sliding = false;
			loop = -1;
		}
		fillRunVector(pathBuffer, runDir);
		bodyAnim.reset(RaceGame.getSheet(nearSide, 0), pathBuffer[0], loop);
		velX = pathBuffer[1];
		velZ = pathBuffer[2];
	}

	public final void drawAt(int x, int y) {
		screenPos[0] = x;
		screenPos[1] = y;
		drawSelf();
	}

	private void showTossMeter() {
		int side = 1;
		if (screenPos[0] > 210) {
			side = -1;
		}
		RaceGame.markCursor.move(kind == 0 ? Engine.graphics
				: null, screenPos[0] + side * 20, screenPos[1]);
	}

	/**
	 * Per-frame drawing and logic outside swings: toss and meter handling, the end of the serve
	 * animation, run stage changes and skids. A timed queued action starts here.
	 */
	public final void drawSelf() {
		if (state != 4 && strokePhase != 2) {
			if (state == 2) {
				bodyAnim.seek(0, false);
				drawBody();
				showTossMeter();
			} else if (state == 3) {
				// While the meter's animation 0 runs, its position is pulled back one step each
				// frame.
				if (RaceGame.markCursor.animation == 0
						&& !RaceGame.markCursor.paused) {
					RaceGame.markCursor.seek(RaceGame.markCursor.position - 1,
							false);
				}
				showTossMeter();
				if (drawBody() == -1) {
					endAimHold();
					// startTick changes from a start time to the elapsed time used by serveSpreadTier.
					startTick = endTick - startTick;
					game.onServe();
					bodyAnim.reset(RaceGame.getSheet(nearSide, 1), 1, -1);
				}
			} else if (state == 8) {
				// After the serve animation the server starts recovering.
				if (drawBody() == -1) {
					setState(5);
					chooseMove(0, true);
				}
			} else if (drawBody() == -1) {
				if (strokePhase != 0) {
					resetStroke();
					bodyAnim.durations = null;
					RaceGame.ballSprite.setTimeScale(100);
					effectId = -1;
					clearMove();
				}
				if (velZ != 0 && RaceGame.eventFlags != 0
						&& bodyAnim.animation == 1) {
					velZ = 0;
				}
				if (queuedAction != -1) {
					queueNext();
				} else if (state != 10) {
					advanceRunStage();
				}
			} else {
				// During a slide after a sideways run, the racer is marked as sliding.
				showSkidEffect();
				if (runStage == 2
						&& (lastRunDir == 4 || lastRunDir == 3)) {
					sliding = true;
				}
			}
		} else {
			updateSwing();
		}
		// The queued action starts once its delay in ticks has passed.
		if (queuedAction != -1 && actionDuration > 0
				&& Engine.frameTick - actionStart >= actionDuration) {
			queueActionNow(queuedAction);
		}
	}

	final void releaseImages() {
		// A racer holds no images of its own; the intro sheet its cursor drew is dropped by the caller.
	}

	/**
	 * setState(7) goes last so the earlier clears are done before the idle state.
	 */
	final void resetAll() {
		clearQueue();
		clearMove();
		resetStroke();
		setState(7);
	}

	/**
	 * At slide frame 2 the surface-0 dust animation is chosen by side and by velX's sign; it is
	 * skipped when gameState is 16.
	 */
	private void showSkidEffect() {
		if (runStage == 2 && (lastRunDir == 4 || lastRunDir == 3) && 2 == bodyAnim.position) {
			sliding = true;
			if (RaceGame.surface == 0 && RaceGame.gameState != 16) {
				ItemCursor skid = RaceGame.skidNearRight;
				if (nearSide) {
					if (velX < 0) {
						skid = RaceGame.skidNearLeft;
					}
				} else if (velX < 0) {
					skid = RaceGame.skidFarLeft;
				} else {
					skid = RaceGame.skidFarRight;
				}
				skid.step(screenPos[0], screenPos[1]);
			}
		}
	}

	/**
	 * Flag bits 0xc stop X motion and bits 0x30 stop Z motion; the position arguments are not
	 * used.
	 */
	public final void onBounce(int flags, int x, int y, int z) {
		if ((0xc & flags) != 0) {
			velX = 0;
		}
		if ((0x30 & flags) != 0) {
			velZ = 0;
		}
	}

	/**
	 * Only a moving racer is clamped. X stays within 2510..15660, and in the serve stance within
	 * the box for the serving side.
	 */
	public final void limitMotion() {
		if (velX != 0 || velZ != 0) {
			if (nearSide) {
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
			// A computer racer that hits a side limit counts its lateral step as done.
			int minX = 2510;
			int maxX = 15660;
			// In state 1 the X range narrows to one side box, chosen by facing and serveRight.
			if (state == 1) {
				if (nearSide && serveRight
						|| !nearSide && !serveRight) {
					minX = 9285;
					maxX = 13000;
				} else {
					minX = 5170;
					maxX = 8885;
				}
			}
			if (posX < minX) {
				if (kind == 1) {
					lateralDone = 1;
				}
				setPosX(minX);
				return;
			}
			if (posX > maxX) {
				if (kind == 1) {
					lateralDone = 1;
				}
				setPosX(maxX);
			}
		}
	}

	/**
	 * A close non-type-1 stroke can turn once into a special lob: spin 32 and shot type 2.
	 * Clearing pressTick lets timing be pressed again.
	 */
	private void startSpecialShot() {
		if ((strokePhase == 1 || strokePhase == 2) && strokeType != 1
				&& (reachClass == 1 || reachClass == 2)
				&& specialShot != 1) {
			effectId = -1;
			specialShot = 1;
			bodyAnim.animation = swingAnim();
			shotSpin = 32;
			RaceGame.ballSprite.shotType = 2;
			pressTick = 0;
		}
	}

	/**
	 * Key 0 during a stroke makes a type 5 shot. A new key 1..9 sets the aim, and back-row keys
	 * add spin -20 as type 4. Pressing the same key after timing was pressed gives type 3 on the
	 * back row and a special shot elsewhere.
	 */
	public final void setAimKey(int key) {
		if (key != -1 && strokePhase == 1) {
			RaceGame.ballSprite.shotType = 0;
		}
		if (key == 0) {
			if ((strokePhase == 1 || strokePhase == 2)
					&& strokeType != 1) {
				if (this.aimKey != key) {
					this.aimKey = 0;
					specialShot = -1;
				}
				RaceGame.ballSprite.shotType = 5;
				pressTick = 0;
				return;
			}
		} else if (key >= 1 && key <= 9) {
			// Any aim change clears the press, so timing has to be pressed again.
			if (this.aimKey != key) {
				specialShot = -1;
				this.aimKey = key;
				pressTick = 0;
				if (key >= 7 && key <= 9) {
					shotSpin = -20;
					RaceGame.ballSprite.shotType = 4;
					return;
				}
			} else if (pressTick != 0) {
				if (key >= 7 && key <= 9) {
					shotSpin = -20;
					RaceGame.ballSprite.shotType = 3;
					specialShot = -1;
					this.aimKey = key;
					pressTick = 0;
					return;
				}
				startSpecialShot();
			}
		}
	}

	/**
	 * Action -1 does nothing while a swing plays. During a swing only actions 20 and 21 start now;
	 * others wait until updateSwing ends the swing.
	 */
	public final void queueAction(int action, int delay) {
		setState(7);
		if (action == -1) {
			if (strokePhase == 2) {
				return;
			}
		} else {
			this.queuedAction = action;
			// A delay of 0 or less plays the action now; otherwise drawSelf starts it after delay
			// ticks.
			if (strokePhase != 2 || action == 20
					|| action == 21) {
				if (delay <= 0) {
					queueActionNow(action);
					return;
				}
				this.actionDuration = delay;
				actionStart = Engine.frameTick;
			}
		}
		chooseMove(0, true);
	}

	/**
	 * Plays the action animation from sheet 2. Action 0 passes loop -2, and action 1 moves along Z
	 * at 600, negated for the far racer.
	 */
	private void queueActionNow(int action) {
		setState(10);
		clearMove();
		int loop = -1;
		int speed = 0;
		if (action == 0) {
			loop = -2;
		} else if (action == 1) {
			speed = 600;
		}
		if (!nearSide) {
			speed = -speed;
		}
		velZ = speed;
		bodyAnim.durations = null;
		bodyAnim.reset(RaceGame.getSheet(nearSide, 2), action, loop);
		clearQueue();
	}

	/**
	 * Steps toward a point and returns true once within 100, or when every offset is below one
	 * frame of movement.
	 */
	private boolean runToward(long x, long z) {
		long dist = Engine.integerSqrt(
				(x - posX) * (x - posX) + (z - posZ) * (z - posZ), 6);
		int dir;
		if (dist >= 100L) {
			long dx = x - posX;
			long dz = z - posZ;
			// The threshold is one frame of diagonal speed at 12 per second; for example 2400
			// gives 200. Back-moving diagonals use their own speed.
			int reach = diagForwardSpeeds[speedLevel - 1];
			if (nearSide && dz > 0L
					|| !nearSide && dz < 0L) {
				reach = diagBackSpeeds[speedLevel - 1];
			}
			// Direction codes are chosen in far-side terms and mirrored for the near racer,
			// because fillRunVector negates the far racer's motion.
			if (dx > reach / 12) {
				if (dz < -reach / 12) {
					dir = 6;
				} else if (dz > reach / 12) {
					dir = 7;
				} else {
					dir = 4;
				}
			} else if (dx < -reach / 12) {
				if (dz < -reach / 12) {
					dir = 8;
				} else if (dz > reach / 12) {
					dir = 5;
				} else {
					dir = 3;
				}
			} else if (dz > reach / 12) {
				dir = 1;
			} else if (dz < -reach / 12) {
				dir = 2;
			} else {
				dir = 0;
			}
			if (nearSide) {
				dir = Engine.mirrorDirection(dir);
			}
			// When the target is far, chooseMove is called with dir, and the unconditional call
			// below repeats it with the same dir. The second call is a no-op unless runDir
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

	/**
	 * A set goal comes first; on arrival a doubles racer also makes it its new home. With no goal,
	 * an idle doubles racer drifts beside home, and otherwise the racer stands.
	 */
	private void runToGoal() {
		if (goalX != 0L && goalZ != 0L) {
			if (runToward(goalX, goalZ)) {
				if (RaceGame.doubles) {
					homeX = goalX;
					homeZ = goalZ;
				}
				clearGoal(true);
				lateralDone = 1;
				return;
			}
		} else if (RaceGame.doubles && strokePhase == 0
				&& (state == 6 || state == 5)
				&& RaceGame.eventFlags == 0) {
			if (driftX == 0L || driftZ == 0L) {
				// After 4..8 calls the drift point is 500..600 from home, on the opposite side
				// from the racer.
				if (driftDelay == 0) {
					driftDelay = Engine.randomInt(4, 8);
				} else if (--driftDelay == 0) {
					driftX = homeX
							+ (posX > homeX ? -1 : 1)
							* Engine.randomInt(500, 600);
					driftZ = homeZ;
				}
				chooseMove(0, false);
				return;
			}
			if (runToward(driftX, driftZ)) {
				driftDelay = 0;
				driftX = 0L;
				driftZ = 0L;
				return;
			}
		} else {
			chooseMove(0, false);
		}
	}

	/**
	 * clearDrift also cancels the doubles idle drift and its countdown.
	 */
	private void clearGoal(boolean clearDrift) {
		goalX = 0L;
		goalZ = 0L;
		if (clearDrift) {
			driftX = 0L;
			driftZ = 0L;
			driftDelay = 0;
		}
	}

	/**
	 * Computer control only. On the serve screen (mode 2) it runs aiServe unless a changeover or
	 * caption is pending. In a rally (mode 5) it recovers, picks an aim during a stroke, or chases
	 * after the delay, then steers toward the goal.
	 */
	public final void update() {
		super.update();
		if (kind == 1 && !Engine.gamePaused) {
			if (RaceGame.screenMode == 2
					&& (RaceGame.endChangePending
							|| RaceGame.caption != null)) {
				return;
			}
			if (RaceGame.screenMode == 2) {
				aiServe();
				return;
			}
			if (RaceGame.screenMode == 5
					&& state != 7 && state != 10) {
				// Wait is 0 in a hard career final, otherwise chaseDelays by difficulty, in
				// milliseconds.
				int wait = Engine.careerMode && Engine.hardFinal
						? 0
						: chaseDelays[Engine.matchOptions[1]];
				if (RaceGame.eventFlags != 0) {
					clearGoal(true);
				} else if (state == 5 && velX == 0
						&& velY == 0 && velZ == 0) {
					recover();
				} else if (state == 6) {
					// Once a stroke exists, the racer stops chasing and only chooses the aim.
					if (strokePhase != 0) {
						clearGoal(true);
						chooseAiAim();
					} else if (System.currentTimeMillis() - turnStartMillis > wait
							&& RaceGame.pendingScreen == -1) {
						if (RaceGame.doubles && !covering) {
							clearGoal(false);
						} else {
							int[][] pts = RaceGame.ballSprite.reachPoints;
							// First a sideways step to interceptX at the same Z, while the gap is
							// over one frame of side speed and the last reach point is not behind
							// the racer.
							if (reachClass != 1 && Math.abs(interceptX
									- posX) >= sideSpeeds[speedLevel - 1] / 12
									&& lateralDone == 0
									&& (!nearSide || pts[pts.length
											- 1][1] >= posZ)
									&& (nearSide
											|| pts[pts.length
													- 1][1] <= posZ)) {
								if (interceptX != 0) {
									goalX = interceptX;
									goalZ = posZ;
								} else {
									clearGoal(true);
								}
							} else {
								// Then a depth target: X midway between reach points 3 and 5 (4
								// and 13 if point 5 is unset), and Z midway between points 2 and
								// 3, or 100 past point 3.
								if (pts[5][0] == -118850) {
									goalX = pts[13][0]
											+ pts[4][0] >> 1;
								} else {
									goalX = pts[5][0]
											+ pts[3][0] >> 1;
								}
								if (pts[2][0] > -118850) {
									goalZ = pts[3][1]
											+ pts[2][1] >> 1;
								} else if (nearSide) {
									goalZ = pts[3][1] - 100;
								} else {
									goalZ = pts[3][1] + 100;
								}
								lateralDone = 1;
							}
						}
					}
				}
				runToGoal();
				return;
			}
			return;
		}
	}

	/**
	 * If reach point 4 is classified as nonzero, the computer leaves the ball about 90 percent of
	 * the time.
	 */
	private static boolean leavesOutBall() {
		if (RaceGame.classifyPosition(RaceGame.ballSprite.reachPoints[4][0],
				RaceGame.ballSprite.reachPoints[4][1]) != 0
				&& Engine.randomInt(0, 100) < 90) {
			return true;
		}
		return false;
	}

	/**
	 * Runs once per stroke while no aim is set, choosing a cell, then perhaps a special shot
	 * (advance 1) or a lob (advance 2; not in doubles).
	 */
	private void chooseAiAim() {
		if (aimKey == -1 && !leavingBall) {
			leavingBall = leavesOutBall();
			if (leavingBall) {
				return;
			}
			Racer rival = RaceGame.getOpponent(this);
			if (RaceGame.doubles) {
				// In doubles the opponent's teammate is targeted when it is farther forward.
				Racer teammate = RaceGame.getTeammate(rival);
				if (rival.nearSide && teammate.posZ > rival.posZ
						|| !rival.nearSide && teammate.posZ < rival.posZ) {
					rival = teammate;
				}
			}
			int advance = 0;
			if (RaceGame.pendingScreen != -1) {
				setAimKey(4);
			} else {
				setAimKey(pickAimCell(rival));
				if ((advance = pickShotVariant(rival, RaceGame.ballSprite.posX)) == 2
						&& RaceGame.doubles) {
					advance = 0;
				}
			}
			if (advance == 1) {
				if (strokePhase == 1
						&& (strokeType == 5
								|| strokeType == 4)) {
					startSpecialShot();
					return;
				}
			} else if (advance == 2) {
				setAimKey(0);
			}
		}
	}

	private void aiServe() {
		switch (state) {
			case 1:
				// State 1: after the wait, toss, then wait a quarter to three quarters of the
				// meter's length.
				if (Engine.frameTick - serveStepTick >= serveStepWait) {
					serveStepTick = Engine.frameTick;
					int frames = RaceGame.meterSheet.positionCount(0);
					serveStepWait = Engine.randomInt(frames / 4, frames * 3 / 4);
					startToss();
					return;
				}
				break;
			case 2:
				if (Engine.frameTick - serveStepTick >= serveStepWait) {
					setAimKey(pickServeAim());
					confirmServeAim();
					serveStepTick = Engine.frameTick;
					// A first serve holds for 80..100 * 12 / 200 = 4..6 ticks and a second serve
					// for 0..1, so second serves get a tighter tier in serveSpreadTier.
					serveStepWait = rollServeHold() * 12 / 200;
					// reachClass -1 becomes lastReachClass after the serve, which shouldRushNet
					// treats like a close stroke.
					reachClass = -1;
					return;
				}
				break;
			case 3:
				if (Engine.frameTick - serveStepTick >= serveStepWait) {
					endAimHold();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Hints are 1-based and stored 0-based in a different order; aiLevels[4] also indexes
	 * recoverDelays and recoverMargins.
	 */
	public final void setAiLevels(int[] hint) {
		aiLevels[0] = hint[0] - 1;
		aiLevels[1] = hint[3] - 1;
		aiLevels[2] = hint[2] - 1;
		aiLevels[3] = hint[4] - 1;
		aiLevels[4] = hint[1] - 1;
	}

	private int pickServeAim() {
		// A second serve always aims at the centre cell 5.
		if (RaceGame.faults == 1) {
			return 5;
		}
		int cell = -1;
		int roll = Engine.randomInt(1, 100);
		switch (serveStyle) {
			case 0:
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
		// Serving from the left swaps the side columns, 1 with 3 and 4 with 6.
		if (!serveRight) {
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

	private int pickServeStyle() {
		int roll = Engine.randomInt(1, 100);
		// Ten percent chance for each of tiers 3 and 4, swapped by serveRight; otherwise 0.
		if (0 < roll && roll <= 10) {
			if (serveRight) {
				return 3;
			}
			return 4;
		}
		if (roll <= 20) {
			if (serveRight) {
				return 4;
			}
			return 3;
		}
		return 0;
	}

	/**
	 * Chooses a grid cell from the X of top-row cells 1..3 and the rival's X. aimAway picks one of
	 * the other two columns; otherwise the nearest column is used twice.
	 */
	private int pickAimCell(Racer rival) {
		aimAway = 0 == rollFromWeights(0, new int[] { 0, 1 });
		// choices and choices2 are the same Engine.scratchA array, so x1..x3 must be read before
		// the column choices overwrite it.
		int[] choices = Engine.scratchA;
		aimPoint(choices, 1);
		int x1 = choices[0];
		aimPoint(choices, 2);
		int x2 = choices[0];
		aimPoint(choices, 3);
		int x3 = choices[0];
		int rivalX = rival.posX;
		int gap1 = Math.abs(x1 - rivalX);
		int gap2 = Math.abs(x2 - rivalX);
		int gap3 = Math.abs(x3 - rivalX);
		int[] choices2 = Engine.scratchA;
		int best;
		if (gap1 <= gap2) {
			best = gap1;
			if (aimAway) {
				choices2[0] = 2;
				choices2[1] = 3;
			} else {
				choices2[0] = 1;
				choices2[1] = 1;
			}
		} else {
			best = gap2;
			if (aimAway) {
				choices2[0] = 1;
				choices2[1] = 3;
			} else {
				choices2[0] = 2;
				choices2[1] = 2;
			}
		}
		if (best > gap3) {
			if (aimAway) {
				choices2[0] = 1;
				choices2[1] = 2;
			} else {
				choices2[0] = 3;
				choices2[1] = 3;
			}
		}
		int pick = Engine.randomInt(0, 1);
		// Near the net the row is top or middle at random; farther back, a table-1 roll of 4 picks
		// the bottom row.
		if (Math.abs(posZ - 18300) <= 2000) {
			return choices2[pick] + 3
					* Engine.randomInt(0, 1);
		}
		// Column bases are mapped from the nearest lane: aimAway avoids it, otherwise it is
		// repeated.
		if (4 == rollFromWeights(1, new int[] { 4, 5 })) {
			return choices2[pick] + 6;
		}
		return choices2[pick] + 3 * Engine.randomInt(0, 1);
	}

	/**
	 * Ball at least 2000 off centre may give advance 1; a rival within 4000 of the net may give
	 * advance 2, which wins.
	 */
	private int pickShotVariant(Racer rival, int ballX) {
		int advance = 0;
		if (Math.abs(ballX - 9085) >= 2000
				&& 0 == rollFromWeights(1, new int[] { 0, 1 })) {
			advance = 1;
		}
		if (Math.abs(rival.posZ - 18300) <= 4000
				&& 2 == rollFromWeights(1, new int[] { 2, 3 })) {
			advance = 2;
		}
		return advance;
	}

	/**
	 * Never in doubles, and never after a close or serve stroke unless aiming away; otherwise
	 * decided by a table-3 roll.
	 */
	private boolean shouldRushNet() {
		if (RaceGame.doubles) {
			return false;
		}
		if (!aimAway && (lastReachClass == -1 || lastReachClass == 2
				|| lastReachClass == 1)) {
			return false;
		}
		if (0 == rollFromWeights(3, new int[] { 0, 1 })) {
			return true;
		}
		return false;
	}

	private static int rollServeHold() {
		if (RaceGame.faults == 0) {
			return Engine.randomInt(80, 100);
		}
		return Engine.randomInt(0, 20);
	}

	private void recover() {
		if (RaceGame.pendingScreen != -1) {
			clearGoal(false);
			return;
		}
		// Rushing sets a goal 4000 from the net at X 9085.
		if (shouldRushNet()) {
			if (nearSide) {
				goalZ = 22300L;
			} else {
				goalZ = 14300L;
			}
			if (0 < Math.abs(9085 - this.posX)) {
				if (9085 < this.posX) {
					goalX = 9085L;
					return;
				}
				goalX = 9085L;
				return;
			}
			goalX = this.posX;
			return;
		}
		// After the recoverDelays wait, singles aims back toward X 9085.
		if (System.currentTimeMillis()
				- turnStartMillis >= recoverDelays[aiLevels[4]]) {
			int spotX = 9085;
			goalZ = posZ;
			// In doubles, a racer on the same side as its partner counts down to a split; the
			// limit falls as it nears the sideline. For example, X 12000 gives (5425 - 2915) * 8 /
			// 5425 = 3. At 0 it moves to the opposite spot, 6373 or 11797.
			if (RaceGame.doubles) {
				Racer partner;
				int partnerX = (partner = RaceGame.getTeammate(this)).posX;
				switchCountdown--;
				if (this.posX <= 9085 && partnerX < 9085
						&& partner.goalX <= 0L
						|| this.posX >= 9085 && partnerX > 9085
								&& partner.goalX >= 0L) {
					int limit;
					if ((limit = (5425 - Math
							.abs(this.posX - 9085)) * 8 / 5425) < 0) {
						switchCountdown = 0;
					} else if (limit < switchCountdown) {
						switchCountdown = limit;
					}
					if (switchCountdown == 0) {
						if (this.posX <= 9085) {
							spotX = 11797;
						} else if (this.posX > 9085) {
							spotX = 6373;
						}
						switchCountdown = Integer.MAX_VALUE;
					}
				} else {
					if (this.posX <= 9085) {
						spotX = 6373;
					} else if (this.posX > 9085) {
						spotX = 11797;
					}
					switchCountdown = Integer.MAX_VALUE;
				}
			}
			// For example, a margin of 2000 at X 14000 toward spot 9085 gives the goal 11085.
			int offset = this.posX - spotX;
			if (spotX != 0 && Math.abs(offset) > recoverMargins[aiLevels[4]]) {
				// Stops the target recoverMargins units short of spotX on the racer's current side.
				goalX = spotX + (offset > 0
						? 1
						: offset == 0 ? 0 : -1) * recoverMargins[aiLevels[4]];
				return;
			}
			clearGoal(false);
			return;
		}
		clearGoal(false);
	}

	/**
	 * Adds the weights of the offered options in the column and returns the first whose running
	 * total reaches a 1..100 roll. For example, weights 30 and 70 give option 0 for rolls 1..30.
	 */
	private int rollFromWeights(int table, int[] options) {
		// Column comes from the per-racer tier indices set by setAiLevels, and from level 6 a
		// difficulty bonus is added, capped at 4.
		int column = aiLevels[table];
		if (table == 0 && RaceGame.shotCount >= 6) {
			column = Math.min(column + Engine.aiTierBonus[Engine.matchOptions[1]], 4);
		}
		int roll = Engine.randomInt(1, 100);
		int sum = 0;
		for (int idx = 0; idx < options.length; idx++) {
			int weight = weights[table][options[idx]][column];
			if (roll <= sum + weight) {
				return options[idx];
			}
			sum += weight;
		}
		// If the offered weights add to less than the roll, the last option is returned.
		return options[options.length - 1];
	}
}
