// An effect type: a short animation played in a Slot at a world position.
import java.io.DataInputStream;
import java.io.IOException;

public final class EffectType
{
	public int duration; // ms
	public int frameSet; // frame set id for GameCanvas.loadFrames
	public byte layer; // the only layer the effect is drawn on

	/**
	 * Binary layout of one record (DataInputStream, big-endian):
	 *
	 *   int  duration  ms the effect plays before its slot is freed (must not be 0)
	 *   int  frameSet  frame set id; direction 0 is drawn, its steps spread evenly over the
	 *                  duration. An id without a frame set draws nothing.
	 *   int  layer     draw layer, kept as a byte
	 */
	public final void load(DataInputStream stream) throws IOException
	{
		duration = stream.readInt();
		frameSet = stream.readInt();
		layer = (byte) stream.readInt();
	}

	public final void start(Slot slot, int[] position, Object source)
	{
		slot.effect = this;
		GameCanvas.copyVector(slot.position, position);
		slot.time = 0;
		slot.owner = source;
	}

	/**
	 * Advances the slot by dt ms; false once the duration has been played.
	 */
	public final boolean update(Slot slot, int dt)
	{
		slot.time += dt;
		return slot.time < duration;
	}

	public final void draw(Slot slot, Painter painter, byte layer)
	{
		if (layer != this.layer)
		{
			return;
		}
		final short[][] frames = GameCanvas.loadFrames(frameSet);
		if (null == frames || 0 == frames[0].length)
		{
			return;
		}
		// The step is picked by the share of the duration played: 4 steps over 400 ms at 250 ms
		// gives step 2.
		final short[] steps = frames[0];
		GameScreen.queueDraw(painter, steps[slot.time * steps.length / duration],
				GameScreen.entityScreenX(slot.position), GameScreen.entityScreenY(slot.position));
	}
}
