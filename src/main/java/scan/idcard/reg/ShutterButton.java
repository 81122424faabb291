/*
 * Routes clicks to one listener as shutter presses and changes of the pressed state as focus
 * events; with no listener set, both are dropped.
 */
package scan.idcard.reg;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * The shutter of the camera screen: a click takes the picture, and every change of the pressed
 * state is reported as a focus request.
 */
public class ShutterButton extends ImageView
{
	public interface OnShutterButtonListener
	{
		void onShutterButtonFocus(ShutterButton button, boolean pressed);
		void onShutterButtonClick(ShutterButton button);
	}
	
	private OnShutterButtonListener mListener;
	/**
	 * Last pressed state reported, so drawable-state refreshes without a change in pressing send
	 * no duplicate focus call.
	 */
	private boolean mOldPressed = false;
	
	public ShutterButton(Context context)
	{
		super(context);
		// Shutter handling lives in the platform click listener, so a later setOnClickListener by
		// a caller would replace it.
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onShutterButtonClick(ShutterButton.this);
				}
			}
		});
	}
	
	public void setOnShutterButtonListener(OnShutterButtonListener listener)
	{
		mListener = listener;
	}
	
	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		boolean pressed = isPressed();
		if (pressed != mOldPressed) {
			mOldPressed = pressed;
			if (mListener != null) {
				mListener.onShutterButtonFocus(this, pressed);
			}
		}
	}
}
