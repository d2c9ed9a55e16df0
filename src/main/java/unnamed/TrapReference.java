/*
 * Labels a map item and compares equal by that item, either against another TrapReference or
 * against a MapItem directly. The constructor stores only the target and the label. Calling
 * hashCode always throws a RuntimeException.
 */
package unnamed;

public final class TrapReference
{
	public final MapItem target;	
	public String label;
	
	public TrapReference(MapItem targ, String lbl, String regID, String street, String rts, PropertyStore props)
	{
		this.target = targ;
		this.label = lbl;
	}
	
	public final boolean equals(Object other)
	{
		// A MapItem argument is compared directly with the target, so a reference can be matched
		// against the item it wraps.
		if (other instanceof MapItem && this.target != null)
		{
			MapItem otherMapItem = (MapItem)other;
			
			return this.target.equals(otherMapItem);
		}
		
		if (!(other instanceof TrapReference)) return false;
		
		TrapReference otherTrapReference = (TrapReference)other;
		// Two references that both have a null target are equal.
		return this.target == null ? otherTrapReference.target == null : this.target.equals(otherTrapReference.target);
	}

	public final int hashCode()
	{
		throw new RuntimeException("hashCode() has not been implemented");
	}
}
