/*
 * An ImageView whose Paint setup depends on the constructor used; only the two-argument (XML)
 * constructor adds anti-aliasing, fill-and-stroke and fake bold. onDraw draws the image normally,
 * then reads the view's tag.
 */
package com.TorveZo.Inteks.org;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class myImgView extends ImageView {

    public myImgView(Context context) {
        super(context);
        paint.setColor(0xFF00ff00);
    }

    public myImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF00ff00);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setFakeBoldText(true);
    }

    public myImgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setColor(0xFF000000);

    }

    Paint paint = new Paint();

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The tag must be a Fileinfos or null, or this cast throws.
        Fileinfos fileInfo = (Fileinfos) this.getTag();
        if (fileInfo != null) {
            if (fileInfo.checked) {
            }
        }
    }
}
