/*
 * Exposes R.drawable.ic_launcher through one static field, set when the class loads.
 */
package app.resources;

public abstract class ResourceIdHolderF {
	
	/**
	 * Not final, so any code may reassign it.
	 */
	public static int resourceId = R.drawable.ic_launcher;
}
