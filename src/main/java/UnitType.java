import java.io.DataInputStream;
import java.io.IOException;

public final class UnitType
{
	public byte kind = -1;
	public int loadedBits, activeBits;
	public short baseValue;
	public int setFlags;

	public short[][] triples;
	public byte mode;

	public byte subtype;
	public int param;
	public int limit;

	public int interval;
	public boolean looping;
	public int delay = 0;

	public int[][] table;

	public int target;
	public boolean hasOverride;
	public byte extra;

	public byte direction;

	public int cursor;
	public int step;

	UnitType(){}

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
	 * Layout is kind, base value, loaded bits and active bits, then a count of tagged fields, each
	 * an int tag followed by that field's data.
	 */
	public final void read(DataInputStream stream) throws IOException
	{
		kind = (byte) stream.readInt();
		baseValue = stream.readShort();
		loadedBits = stream.readInt();
		activeBits = stream.readInt();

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

				triples = new short[stream.readShort()][];
				for (int i2 = 0; i2 < triples.length; i2++)
				{
					triples[i2] = new short[3];
					triples[i2][0] = (short) stream.readInt();
					triples[i2][1] = (short) stream.readInt();
					triples[i2][2] = (short) stream.readInt();
					// A zero third value is stored as 1, so this entry is never zero.
					if (0 == triples[i2][2])
					{
						triples[i2][2] = 1;
					}
				}
				break;
			case 1:
				subtype = (byte) stream.readInt();

				param = stream.readInt();
				limit = stream.readInt();

				// For subtypes 0 and 1 the limit read from the stream is replaced by param.
				switch (subtype)
				{
					case 0:
					case 1:
						limit = param;
				}
				setFlags |= (1 << field);
				return;
			case 2:
				// values are read but not used
				stream.readInt();
				stream.readInt();
				stream.readBoolean();
				break;
			case 5:
				// Every row holds exactly 12 ints, whatever the stream contains.
				table = new int[stream.readShort()][12];
				for (int i2 = 0; i2 < table.length; i2++)
				{
					for (int i3 = 0; i3 < 12; i3++)
					{
						table[i2][i3] = stream.readInt();
					}
				}
				break;
			case 6:

				interval = stream.readInt();
				looping = stream.readBoolean();
				delay = stream.readInt();
				break;
			case 7:
				// values are read but not used
				stream.readInt();
				stream.readInt();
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
				cursor = stream.readInt();
				step = stream.readInt();
				break;
		}
		setFlags |= (1 << field);
	}

	public final boolean isScaled()
	{
		return hasLoadedBits(2048);
	}

	public final short scaledValue()
	{
		if (isScaled())
		{
			return (short) GameUtil.scale(baseValue, GameUtil.status.getValue(0));
		}
		return baseValue;
	}

	public final boolean isActive()
	{
		// Active when tag 7 was read, or when tag 14 was read and loaded bit 16 is clear.
		if ((0 == (setFlags & (1 << 7))) && ((0 == (setFlags & (1 << 14))) || hasLoadedBits(16)))
		{
			return false;
		}
		return true;
	}

	final boolean hasLoadedBits(final int influenceID)
	{
		// A value of -1 matches anything; any other mask matches if it shares at least one bit
		// with loadedBits.
		if (-1 == influenceID)
		{
			return true;
		}
		if (0 != (loadedBits & influenceID))
		{
			return true;
		}
		return false;
	}

	final boolean hasActiveBits(final int influenceID)
	{
		if (-1 == influenceID)
		{
			return true;
		}
		if (0 != (activeBits & influenceID))
		{
			return true;
		}
		return false;
	}


	public static byte[] byteTable;
	public static int[] intTable;
}
