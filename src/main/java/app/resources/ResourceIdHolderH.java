/*
 * Exposes R.layout.week_append_month_item through one static field, set when the class loads.
 */
package app.resources;

public abstract class ResourceIdHolderH {
	
	/**
	 * Not final, so any code may reassign it.
	 */
	public static int resourceId = R.layout.week_append_month_item;
}
