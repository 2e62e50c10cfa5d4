/*
 * Callback that receives the area the user confirmed in AreaInputDialog.
 */
package unnamed;

public interface AreaSetListener
{
	void onAreaSet(final float area_);
}
