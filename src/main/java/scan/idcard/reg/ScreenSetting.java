/*
 * Finds the largest centred rectangle of card proportions that fits in 80% of the view and strokes
 * it in red on every draw.
 */
package scan.idcard.reg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Drawn over the camera preview: the red frame the tip asks the card to be put in, with the
 * proportions of an ID card (85.6 by 54 mm), centred.
 */
public class ScreenSetting extends View
{
	private static final float CARD_RATIO = 85.6f / 54f;
	private final Paint mPaint = new Paint();
	
	public ScreenSetting(Context context)
	{
		super(context);
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The frame takes 80% of the height, or of the width when the card would not fit.
		float h = getHeight() * 0.8f;
		float w = h * CARD_RATIO;
		// For a 1280 by 720 view, h = 576 and w ≈ 913, under the 1024 limit; on 720 by 1280, w
		// would be ≈ 1623, so w becomes 576 and h ≈ 363.
		if (w > getWidth() * 0.8f) {
			w = getWidth() * 0.8f;
			h = w / CARD_RATIO;
		}
		float left = (getWidth() - w) / 2;
		float top = (getHeight() - h) / 2;
		canvas.drawRect(left, top, left + w, top + h, mPaint);
	}
}
