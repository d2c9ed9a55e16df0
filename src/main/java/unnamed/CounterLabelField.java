/*
 * A LabelField carrying three public int fields for other code.
 */
package unnamed;

import net.rim.device.api.ui.component.LabelField;

public final class CounterLabelField extends LabelField {
	public int first;
	public int second;
	public int third;
}
