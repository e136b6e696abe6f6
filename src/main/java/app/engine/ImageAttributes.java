package app.engine;

/**
 * Attribute set holding {@code android:src}.
 */

public final class ImageAttributes {

	/**
	 * Pass to obtainStyledAttributes; index 0 holds android:src.
	 */
	public static final int[] ATTRS = {
			android.R.attr.src
	};

}
