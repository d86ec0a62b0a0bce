// One of the effect slots: the effect type playing in it, where, for how long and for whom.
public final class Slot
{
	public EffectType effect; // null when the slot is free
	public int[] position = new int[3]; // copy of the world position the effect was started at
	public int time; // ms played
	public Object owner; // the source passed to EffectType.start

	public final void reset()
	{
		effect = null;
		time = 0;
		owner = null;
	}
}
