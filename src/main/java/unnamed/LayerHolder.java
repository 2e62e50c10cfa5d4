package unnamed;

import android.view.View;

import java.util.ArrayList;

/**
 * Holds a layer's options, state, view and items. The owner is fixed at construction.
 */
public class LayerHolder {
	final ControlHost owner;
	public LayerOptions options;
	public LayerState state;
	public View view;
	public ArrayList items;

	public LayerHolder(ControlHost owner) {
		this.owner = owner;
		state = new LayerState();
		items = new ArrayList();
		options = new LayerOptions();
	}
}
