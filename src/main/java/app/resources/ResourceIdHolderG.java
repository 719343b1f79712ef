/*
 * Exposes R.id.btn_back_up through one static field, set when the class loads.
 */
package app.resources;

public abstract class ResourceIdHolderG {
	
	/**
	 * Not final, so any code may reassign it.
	 */
	public static int resourceId = R.id.btn_back_up;
}
