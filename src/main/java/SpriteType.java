import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteType
{
	public byte type = -1;
	public int flags, initialFlags;
	public short baseValue;
	public int setFlags;

	public int[][] stateAnims = new int[0][];
	public byte mode;

	public byte shape;
	public int radius;
	public int halfDepth;

	public int collisionMask;
	public int passMask;
	public boolean slidesAlongWalls;

	public int fireInterval;
	public boolean looping;
	public int delay = 0;

	public int[][] attacks;

	public int target;
	public boolean hasOverride;
	public byte extra;

	public byte direction;

	public int attachX;
	public int attachY;

	public int abilities; // ability bits an Actor of this type starts with
	public byte layer; // draw layer
	public int idleStateId, walkStateId, painStateId;
	public int speed; // path and walk speed, units per second
	public int[][] stateMap = new int[0][]; // rows of from state, to state
	public int actionState; // state imposed on the other Actor
	public int effectId = -1; // effect type, -1 for none
	public int damage;
	public int hitSoundId;
	public int[][][] attackOffsets; // per attack, per view direction: muzzle x, y in tile units
	public int aimSpread;
	public int pathCollisionMask;
	public boolean startsWalking;
	public int[] doorInfo; // slide x, slide y, frame set, draw layer
	public int[] lineInfo; // rope length, anchor height, line colour, end frame or -1
	public int[] spawnInfo; // spawn slot count, sprite type spawned with each minion or -1
	public int minLeap;
	public int[] physics; // mass factor, ground friction
	public int overlaySlot; // -1 random sequence, else fixed sequence
	public boolean finishAtOnce;
	public int promptButton; // 0 up, 1 down, 2 left, 3 right

	/**
	 * Per Actor state (0 to 33): loop mode (0 wrap, 1 hold, 2 stop on the last frame) and the
	 * state flags added to Actor.flags while that state is current.
	 */
	public static byte[] loopModes;
	public static int[] stateFlags;

	SpriteType(){}

	/**
	 * Reads a short count, then that many records in the layout described above read().
	 */
	public static final SpriteType[] readAll(DataInputStream stream) throws IOException
	{
		final SpriteType[] types = new SpriteType[stream.readShort()];
		for (int index = 0; index < types.length; index++)
		{
			types[index] = new SpriteType();
			types[index].read(stream);
		}
		return types;
	}

	/**
	 * Reads count records of state id, loop mode and state flags. The tables hold states 0 to 33,
	 * the range of Actor's frame map; states not listed get loop mode 0 and no flags.
	 */
	public static final void readStateTables(DataInputStream stream) throws IOException
	{
		loopModes = new byte[34];
		stateFlags = new int[34];
		final short count = stream.readShort();
		for (int index = 0; index < count; index++)
		{
			final int id = stream.readInt();
			loopModes[id] = (byte) stream.readInt();
			stateFlags[id] = stream.readInt();
		}
	}

	/**
	 * Reads count records of id, mask and data. Id 15 is skipped because both tables hold only ids
	 * 0 to 14, and any other id outside that range throws.
	 */
	public static final void loadTable(DataInputStream stream) throws IOException
	{
		byteTable = new byte[15];
		intTable = new int[15];
		final short count = stream.readShort();
		for (int index = 0; index < count; index++)
		{
			final int id = stream.readInt();
			final int mask = stream.readInt();
			final int data = stream.readInt();
			if (15 != id)
			{
				byteTable[id] = (byte) mask;
				intTable[id] = data;
			}
		}
	}

	/**
	 * Binary layout of one record (DataInputStream, big-endian):
	 *
	 *   int    type          behaviour kind, kept as a byte
	 *   short  baseValue     maximum health before scaling (maxHealth)
	 *   int    flags         option bits (hasOption): 1 counts damage (player), 2 enemy,
	 *                        8 counted by kill triggers, 16 weapon ignores state, 0x20 always
	 *                        active, 64 random start frame, 2048 health scaled by setting 0
	 *   int    initialFlags  starting Actor state flags (hasFlag)
	 *   short  count         number of tagged fields
	 *   count times: int tag (0 to 31, any order), then its payload:
	 *
	 *   0   int mode; short n; n times: int state, int frameSetId, int altFrameSetId (-1 none),
	 *       int durationMs (0 is read as 1)
	 *   1   int shape (0 circle, 1 square box, 2 box); int radius; int halfDepth (ignored and
	 *       set to radius for shapes 0 and 1)
	 *   2   int collisionMask; int passMask; boolean slidesAlongWalls
	 *   3   int abilities; int layer
	 *   4   int idleState; int walkState; int painState
	 *   5   short n; n times 12 ints (attack rows)
	 *   6   int fireInterval (ms); boolean looping; int delay
	 *   7   int; int (read and ignored)
	 *   8   int speed
	 *   9   short n; n times: int fromState, int toState (mapState)
	 *   10  int actionState; int effectId (-1 none); int damage
	 *   11  int target
	 *   12  int target; boolean hasOverride; byte extra
	 *   13  int direction
	 *   14  int attachX; int attachY
	 *   15  int hitSound
	 *   16  short n (one per attack row of tag 5); n times: short m (view directions), m times:
	 *       int x, int y. Needed whenever tag 5 is present.
	 *   17  int aimSpread
	 *   18  int pathCollisionMask; boolean startsWalking
	 *   19  4 ints doorInfo
	 *   20  4 ints lineInfo
	 *   21  2 ints spawnInfo
	 *   22  int minLeap
	 *   23  2 ints physics
	 *   24  int overlaySlot; boolean finishAtOnce
	 *   25  int promptButton
	 *   any other tag has no payload.
	 *
	 * A missing tag leaves its members 0, false or null, except stateAnims and stateMap (empty)
	 * and effectId (-1).
	 */
	public final void read(DataInputStream stream) throws IOException
	{
		type = (byte) stream.readInt();
		baseValue = stream.readShort();
		flags = stream.readInt();
		initialFlags = stream.readInt();

		final short count = stream.readShort();
		for (int index = 0; index < count; index++)
		{
			readField(stream, stream.readInt());
		}
	}

	/**
	 * Each handled tag sets its bit in setFlags, so tags must stay below 32. An unhandled tag
	 * reads nothing but still sets its bit.
	 */
	protected final void readField(DataInputStream stream, final int field) throws IOException
	{
		switch (field)
		{
			case 0:
				mode = (byte) stream.readInt();

				stateAnims = new int[stream.readShort()][];
				for (int i2 = 0; i2 < stateAnims.length; i2++)
				{
					stateAnims[i2] = new int[4];
					stateAnims[i2][0] = stream.readInt();
					stateAnims[i2][1] = stream.readInt();
					stateAnims[i2][2] = stream.readInt();
					stateAnims[i2][3] = stream.readInt();
					// A zero duration is stored as 1, so this entry is never zero.
					if (0 == stateAnims[i2][3])
					{
						stateAnims[i2][3] = 1;
					}
				}
				break;
			case 1:
				shape = (byte) stream.readInt();

				radius = stream.readInt();
				halfDepth = stream.readInt();

				// For shapes 0 and 1 the halfDepth read from the stream is replaced by radius.
				switch (shape)
				{
					case 0:
					case 1:
						halfDepth = radius;
				}
				setFlags |= (1 << field);
				return;
			case 2:
				collisionMask = stream.readInt();
				passMask = stream.readInt();
				slidesAlongWalls = stream.readBoolean();
				break;
			case 3:
				abilities = stream.readInt();
				layer = (byte) stream.readInt();
				break;
			case 4:
				idleStateId = stream.readInt();
				walkStateId = stream.readInt();
				painStateId = stream.readInt();
				break;
			case 5:
				// Every row holds exactly 12 ints, whatever the stream contains.
				attacks = new int[stream.readShort()][12];
				for (int i2 = 0; i2 < attacks.length; i2++)
				{
					for (int i3 = 0; i3 < 12; i3++)
					{
						attacks[i2][i3] = stream.readInt();
					}
				}
				break;
			case 6:

				fireInterval = stream.readInt();
				looping = stream.readBoolean();
				delay = stream.readInt();
				break;
			case 7:
				// values are read but not used
				stream.readInt();
				stream.readInt();
				break;
			case 8:
				speed = stream.readInt();
				break;
			case 9:
				stateMap = new int[stream.readShort()][2];
				for (int i2 = 0; i2 < stateMap.length; i2++)
				{
					stateMap[i2][0] = stream.readInt();
					stateMap[i2][1] = stream.readInt();
				}
				break;
			case 10:
				actionState = stream.readInt();
				effectId = stream.readInt();
				damage = stream.readInt();
				break;
			case 11:
				target = stream.readInt();
				break;
			case 12:
				target = stream.readInt();
				hasOverride = stream.readBoolean();
				extra = stream.readByte();
				break;
			case 13:
				direction = (byte) stream.readInt();
				break;
			case 14:
				attachX = stream.readInt();
				attachY = stream.readInt();
				break;
			case 15:
				hitSoundId = stream.readInt();
				break;
			case 16:
				attackOffsets = new int[stream.readShort()][][];
				for (int i2 = 0; i2 < attackOffsets.length; i2++)
				{
					attackOffsets[i2] = new int[stream.readShort()][2];
					for (int i3 = 0; i3 < attackOffsets[i2].length; i3++)
					{
						attackOffsets[i2][i3][0] = stream.readInt();
						attackOffsets[i2][i3][1] = stream.readInt();
					}
				}
				break;
			case 17:
				aimSpread = stream.readInt();
				break;
			case 18:
				pathCollisionMask = stream.readInt();
				startsWalking = stream.readBoolean();
				break;
			case 19:
				doorInfo = readInts(stream, 4);
				break;
			case 20:
				lineInfo = readInts(stream, 4);
				break;
			case 21:
				spawnInfo = readInts(stream, 2);
				break;
			case 22:
				minLeap = stream.readInt();
				break;
			case 23:
				physics = readInts(stream, 2);
				break;
			case 24:
				overlaySlot = stream.readInt();
				finishAtOnce = stream.readBoolean();
				break;
			case 25:
				promptButton = stream.readInt();
				break;
		}
		setFlags |= (1 << field);
	}

	public final boolean isScaled()
	{
		return hasOption(2048);
	}

	public final short maxHealth()
	{
		if (isScaled())
		{
			return (short) GameCanvas.fixedMul(baseValue, GameScreen.current.setting(0));
		}
		return baseValue;
	}

	/**
	 * Option 1: damage taken is added to counters[4], and none is taken while the screen is busy.
	 */
	public final boolean countsDamage()
	{
		return hasOption(1);
	}

	/**
	 * Option 2: a live Actor of this type can be picked as a target.
	 */
	public final boolean isEnemy()
	{
		return hasOption(2);
	}

	public final int idleState()
	{
		return idleStateId;
	}

	public final int walkState()
	{
		return walkStateId;
	}

	public final int painState()
	{
		return painStateId;
	}

	public final int hitSound()
	{
		return hitSoundId;
	}

	public final int mapState(final int state)
	{
		// States without a row in stateMap keep their own id.
		for (int i = 0; i < stateMap.length; i++)
		{
			if (state == stateMap[i][0])
			{
				return stateMap[i][1];
			}
		}
		return state;
	}

	public final boolean isActive()
	{
		// Active when tag 7 was read, or when tag 14 was read and option 16 is clear.
		if ((0 == (setFlags & (1 << 7))) && ((0 == (setFlags & (1 << 14))) || hasOption(16)))
		{
			return false;
		}
		return true;
	}

	final boolean hasOption(final int mask)
	{
		// A value of -1 matches anything; any other mask matches if it shares at least one bit
		// with flags.
		if (-1 == mask)
		{
			return true;
		}
		if (0 != (flags & mask))
		{
			return true;
		}
		return false;
	}

	final boolean hasFlag(final int mask)
	{
		if (-1 == mask)
		{
			return true;
		}
		if (0 != (initialFlags & mask))
		{
			return true;
		}
		return false;
	}


	public static byte[] byteTable;
	public static int[] intTable;

	private static int[] readInts(DataInputStream stream, final int length) throws IOException
	{
		final int[] values = new int[length];
		for (int i = 0; i < length; i++)
		{
			values[i] = stream.readInt();
		}
		return values;
	}
}
